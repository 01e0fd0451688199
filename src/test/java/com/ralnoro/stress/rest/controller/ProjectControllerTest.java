/*
 * Drives the project endpoints through MockMvc against a SheetProject that setUp builds anew for
 * each test, whose keys and run suffix shape both the URLs and the expected names. Most calls go
 * through perform, which adds the stressadmin header and the entity parameter. Results are checked
 * on the JSON or CSV response and, after saves, straight in the sheet_cell_value and sheet_comment
 * tables through JdbcTemplate. Saves and uploads pass the project's last-update time read just
 * before the call. A save moves that time on, so a second change based on the old time is answered
 * with 409 Conflict.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.stress.RestTestSupport;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The project jobs on a project made for each test.
 */
public class ProjectControllerTest extends RestTestSupport {

	/**
	 * Header value for stressadmin, shared by perform and by saveFormulasAndComment; the conflict
	 * case expects this name back in the error details.
	 */
	private static final String ADMIN = basic("stressadmin");
	private static final String JSON = "application/json";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Rebuilt by setUp before every test, so no test sees another's cells or comments; project
	 * holds its URL path.
	 */
	private SheetProject p;
	private String project;

	@Before
	public void setUp() throws Exception {
		p = new SheetProject(jdbcTemplate, mvc);
		project = "/projects/" + p.project;
	}

	/**
	 * Every admin request made here carries p's entity as the entity parameter; calls for
	 * stressuser bypass this and add the parameter themselves.
	 */
	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.header(AUTHORIZATION, ADMIN).param("entity", Integer.toString(p.entity)));
	}

	/** The saved cells of the Balance sheet, as "column@row=value (previous value)". */
	private List<String> savedCells() {
		// Rows are built in SQL as text and ordered by column name, so a Y2025Q2 cell comes before
		// a Y2025Q3 one; only Balance cells are read.
		return jdbcTemplate.queryForList("select column_nm || '@' || li_key || '=' || cell_value || ' (' || previous_cell_value || ')' from sheet_cell_value"
				+ " where sheet_definition_sk = ? order by column_nm", String.class, p.balance);
	}

	@Test
	public void getProjectWithItsSheets() throws Exception {
		// The ETag is the project's last-update time in double quotes, and the sheet links come
		// back in the order Balance, then Income.
		perform(get(project).accept(JSON)).andExpect(status().isOk()).andExpect(header().string("ETag", "\"" + p.lastUpdate(jdbcTemplate) + "\""))
				.andExpect(jsonPath("$.name").value("Sheets " + p.run))
				.andExpect(jsonPath("$.links[*].title", contains("Balance " + p.run, "Income " + p.run)))
				.andExpect(jsonPath("$.sheetCategories[*].name", contains("Statements " + p.run)));
		// Project key 0 is expected not to exist, giving 404.
		perform(get("/projects/0").accept(JSON)).andExpect(status().isNotFound());
		// another project lists its own sheets' category only
		SheetProject other = new SheetProject(jdbcTemplate, mvc);
		perform(get("/projects/" + other.project).accept(JSON)).andExpect(jsonPath("$.sheetCategories[*].name", contains("Statements " + other.run)));
	}

	@Test
	public void listProjects() throws Exception {
		// hasItem rather than contains, as the list also holds projects made by other tests.
		perform(get("/projects").accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].name", hasItem("Sheets " + p.run)));
	}

	@Test
	public void saveFormulasAndCommentsOnlyOnTheLatestProject() throws Exception {
		// Read once and reused for both saves, so the second save carries a time the first one has
		// made stale.
		String lastUpdate = p.lastUpdate(jdbcTemplate);
		p.saveFormulasAndComment(mvc, ADMIN, p.balance, lastUpdate).andExpect(status().isOk());
		// Each saved cell keeps its earlier value in parentheses: LOANS under Y2025Q2 held 110
		// before the formula.
		assertEquals(Arrays.asList("Y2025Q2@LOANS==$Y2025Q2$CASH*10 (110)", "Y2025Q3@LOANS==$Y2025Q3$CASH*10 (120)"), savedCells());
		assertEquals("Ten times the cash", jdbcTemplate.queryForObject("select comment_txt from sheet_comment where sheet_definition_sk = ?", String.class, p.balance));
		// the save moved the project on, so a change based on the time read before is refused
		p.saveFormulasAndComment(mvc, ADMIN, p.balance, lastUpdate).andExpect(status().isConflict())
				.andExpect(jsonPath("$.details[0]").value("stressadmin"));
		// Still two rows, so the refused save wrote no cells.
		assertEquals(2, savedCells().size());
	}

	@Test
	public void uploadTakesTheChangedCellsOfTheWorkbook() throws Exception {
		// the worksheet of Balance under Base: headers in row 0 and columns 0 to 2, LOANS in row 2, Y2025Q3 in column 5
		XSSFWorkbook workbook = new XSSFWorkbook();
		// The worksheet is found by "<sheet> - <scenario>" with both run suffixes; only one cell
		// is written, and only that one is expected to be saved.
		workbook.createSheet("Balance " + p.run + " - Base " + p.run).createRow(2).createCell(5).setCellValue(123);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The workbook is written to bytes and closed before those bytes go into the upload.
		workbook.write(out);
		workbook.close();
		// Here the If-Match value is the bare last-update time, without the quotes the ETag
		// carries, and the file has no content type.
		perform(fileUpload(project + "/upload").file(new MockMultipartFile("file", "sheets.xlsx", null, out.toByteArray()))
				.header("If-Match", p.lastUpdate(jdbcTemplate)).accept(JSON)).andExpect(status().isOk()).andExpect(content().string("\"Done\""));
		// The numeric cell is stored as 123.0, and its previous value 120 is kept beside it.
		assertEquals(Arrays.asList("Y2025Q3@LOANS=123.0 (120)"), savedCells());
	}

	/**
	 * stressuser, of the role of the project's task, takes it and works on stressadmin's project: lists and reads
	 * it, reads and saves the cells of its sheet and attaches a file to the task.
	 */
	@Test
	public void aUserOfTheActiveTaskWorksOnTheProject() throws Exception {
		// A second project whose process has a single task, draft, so stressuser's access comes
		// through that task.
		SheetProject shared = new SheetProject(jdbcTemplate, mvc, oneTaskDefinition(jdbcTemplate, "Draft " + p.run, "draft"));
		// The process key of the shared project addresses its draft task in the next call.
		int process = jdbcTemplate.queryForObject("select process_def_x_project_sk from process_def_x_project where project_definition_sk = ?", Integer.class, shared.project);
		String user = basic("stressuser");
		// stressuser makes the draft task ACTIVE; the reads, save and attachment below rely on
		// this step coming first.
		mvc.perform(put("/tasks/processes/" + process + "/tasks/draft").header(AUTHORIZATION, user).contentType(MediaType.APPLICATION_JSON).content("{\"value\":\"ACTIVE\"}"))
				.andExpect(status().isOk());

		mvc.perform(get("/projects").header(AUTHORIZATION, user).accept(JSON)).andExpect(jsonPath("$.items[*].name", hasItem("Sheets " + shared.run)));
		mvc.perform(get("/projects/" + shared.project).header(AUTHORIZATION, user).accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$.name").value("Sheets " + shared.run));
		// perform is not used for stressuser, so the entity parameter is added here by hand.
		mvc.perform(get("/projects/" + shared.project + "/sheets/" + shared.balance + "/data").header(AUTHORIZATION, user).param("entity", Integer.toString(shared.entity))
				.accept(JSON)).andExpect(status().isOk()).andExpect(jsonPath("$.scenarios[0].scenarioName").value("Base " + shared.run));
		shared.saveFormulasAndComment(mvc, user, shared.balance, shared.lastUpdate(jdbcTemplate)).andExpect(status().isOk());
		// Both saved cells record stressuser as their user_id.
		assertEquals(2, (int) jdbcTemplate.queryForObject("select count(*) from sheet_cell_value where sheet_definition_sk = ? and user_id = 'stressuser'",
				Integer.class, shared.balance));
		mvc.perform(fileUpload("/attachments/project/" + shared.project + "/task/draft").file(new MockMultipartFile("file", "notes.txt", "text/plain", new byte[] { 'x' }))
				.param("name", "notes.txt").param("description", "Notes").header(AUTHORIZATION, user)).andExpect(status().isCreated());
	}

	@Test
	public void historyAsJsonAndCsv() throws Exception {
		// Saving on Income gives two history entries, one per saved cell, both under the Income
		// sheet.
		p.saveFormulasAndComment(mvc, ADMIN, p.income, p.lastUpdate(jdbcTemplate)).andExpect(status().isOk());
		perform(get(project + "/history").accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$[*].sheetName", contains("Income " + p.run, "Income " + p.run)))
				.andExpect(jsonPath("$[*].comment", hasItem("Ten times the cash")));
		// The CSV form is sent as an attachment named projectHistory.csv and begins with this
		// header row.
		perform(get(project + "/history").accept("text/csv")).andExpect(status().isOk())
				.andExpect(header().string("Content-Disposition", containsString("projectHistory.csv")))
				.andExpect(content().string(containsString("Project,Sheet,Scenario,Column,Row,User,Timestamp,Cell,Previous")));
	}
}
