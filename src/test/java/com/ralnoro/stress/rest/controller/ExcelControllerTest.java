/*
 * Drives the Excel endpoints through MockMvc with an admin basic-auth header and the project's
 * entity as a parameter, then parses each response body into an XSSFWorkbook and reads its cells.
 * setUp builds a SheetProject and writes a template workbook whose only cell holds an _OG
 * directive into the public report templates folder. It then loads LOANS 120 and CASH 12 for
 * Y2025Q2 through the data-load service under a signed-in session, and creates two report
 * configurations through the REST API. The template file is deleted after each test. Several tests
 * overwrite it before asking for the report, so the same configuration reads a new directive.
 */
package com.ralnoro.stress.rest.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.mapper.ReportHistoryMapper;
import com.ralnoro.stress.rest.reps.DrilldownRequest;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IDataLoadService;
import com.ralnoro.stress.rest.services.IReportConfigService;
import com.ralnoro.stress.rest.services.IReportService;
import com.ralnoro.stress.rest.services.IScriptService;
import com.ralnoro.stress.util.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The Excel workbook of a project and its reports, live and from history, on a project with two
 * report configurations: one on a template made here whose directive embeds the Balance sheet's LOANS
 * and CASH of Y2025Q2, one on the shipped plain template.
 */
public class ExcelControllerTest extends RestTestSupport {

	/**
	 * Authorization header value for stressadmin, made by basic and attached to every request by
	 * perform.
	 */
	private static final String ADMIN = basic("stressadmin");

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private IDataLoadService dataLoadService;

	@Autowired
	private IReportService reportService;

	@Autowired
	private IReportConfigService reportConfigService;

	@Autowired
	private IConfigService configService;

	@Autowired
	private IScriptService scriptService;

	/**
	 * p holds the keys of the project made for each test, template is the file setUp writes, and
	 * report is the key of the Balances configuration that uses it.
	 */
	private SheetProject p;
	private File template;
	private int report;

	@Before
	public void setUp() throws Exception {
		p = new SheetProject(jdbcTemplate, mvc);
		// p.run in the file name keeps each test's template apart within the shared templates
		// folder.
		template = new File(AppSettings.getPublicReportTemplatesDir(), "Balances" + p.run + ".xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(template)) {
			// The sheet is named as the project titles it, "Balance " plus p.run, followed by a
			// comma-separated key list and a period.
			workbook.createSheet("Report").createRow(0).createCell(0).setCellValue("_OG(\"Balance " + p.run + "\",\"LOANS,CASH\",\"Y2025Q2\")");
			workbook.write(out);
		}
		// the values of LOANS and CASH in Y2025Q2, as a data load stores them for reports
		ServiceSession.signIn("stressadmin");
		try {
			dataLoadService.trustedDataLoad(p.project, Arrays.asList(value("LOANS", "120"), value("CASH", "12")));
		} finally {
			ServiceSession.signOut();
		}
		// Only the Balances key is kept for the tests. Plain gives the project a second
		// configuration on the plain template.
		report = addReportConfig("Balances", template.getName());
		addReportConfig("Plain", "Plain.xlsx");
	}

	/**
	 * Builds a numeric, project-scope data-load value for one key in Y2025Q2 of the project's
	 * iteration, stamped with the current time for stressadmin.
	 */
	private DataPointValue value(String liKey, String value) {
		return new DataPointValue(DataPointSource.dataLoad, 0, DataPointType.numeric, Arrays.asList(liKey), "Y2025Q2", value, p.project,
				p.iteration, DataPointScope.project, "stressadmin", new Timestamp(System.currentTimeMillis()), null);
	}

	@After
	public void deleteTemplate() {
		template.delete();
	}

	/**
	 * The POST is checked only for 201, so the key is read afterwards from out_gen_config by
	 * project and report name, which must be unique for the lookup to return one row.
	 */
	private int addReportConfig(String name, String templateName) throws Exception {
		perform(post("/config/projects/" + p.project + "/reportConfigs").contentType(MediaType.APPLICATION_JSON)
				.content("{\"reportName\":\"" + name + "\",\"template\":\"" + templateName + "\"}")).andExpect(status().isCreated());
		return jdbcTemplate.queryForObject("select out_gen_cfg_sk from out_gen_config where project_definition_sk = ? and report_nm = ?",
				Integer.class, p.project, name);
	}

	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		// Every request carries the admin header and the project's entity, which the endpoints are
		// scoped by.
		return mvc.perform(request.header(AUTHORIZATION, ADMIN).param("entity", Integer.toString(p.entity)));
	}

	private static XSSFWorkbook workbook(ResultActions result) throws Exception {
		// Reads the whole response body as an xlsx workbook; a body that is not a workbook makes
		// the constructor throw and fails the test.
		return new XSSFWorkbook(new ByteArrayInputStream(result.andReturn().getResponse().getContentAsByteArray()));
	}

	/** LOANS and CASH of Y2025Q2 in the directive's row and the one below. */
	private static void assertReportValues(XSSFWorkbook workbook) {
		Sheet sheet = workbook.getSheet("Report");
		assertEquals(120, sheet.getRow(0).getCell(0).getNumericCellValue(), 0);
		assertEquals(12, sheet.getRow(1).getCell(0).getNumericCellValue(), 0);
	}

	@Test
	public void projectWorkbook() throws Exception {
		// None of the values checked here is the 120 or 12 loaded in setUp: Loans shows 100, and
		// the Y2025Q2 column, at index 4, holds 11 in row 3.
		XSSFWorkbook workbook = workbook(perform(get("/excel/" + p.project)).andExpect(status().isOk()));
		// a worksheet a sheet and scenario: periods across, row headers and keys down, then the values
		assertEquals(2, workbook.getNumberOfSheets());
		Sheet sheet = workbook.getSheet("Balance " + p.run + " - Base " + p.run);
		assertEquals("Y2025Q2", sheet.getRow(0).getCell(4).getStringCellValue());
		assertEquals("Loans", sheet.getRow(2).getCell(1).getStringCellValue());
		assertEquals(100, sheet.getRow(2).getCell(3).getNumericCellValue(), 0);
		assertEquals(11, sheet.getRow(3).getCell(4).getNumericCellValue(), 0);
		// the row headers are styled as headers
		assertEquals(FillPatternType.SOLID_FOREGROUND, sheet.getRow(1).getCell(0).getCellStyle().getFillPatternEnum());
	}

	@Test
	public void reportFromTemplate() throws Exception {
		// The Balances configuration reads the template setUp wrote, so its directive cell is
		// replaced by LOANS and CASH.
		assertReportValues(workbook(perform(get("/excel/" + p.project + "/report/" + report)).andExpect(status().isOk())));
	}

	@Test
	public void reportOfAllRows() throws Exception {
		// a directive of all the sheet's rows, which the report's data source lists none of
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(template)) {
			// The file is overwritten under the same name, so the existing configuration reads the
			// new directive without being changed. Only a 200 is checked.
			workbook.createSheet("Report").createRow(0).createCell(0).setCellValue("_OG(\"Balance " + p.run + "\",\"*\",\"Y2025Q2\")");
			workbook.write(out);
		}
		perform(get("/excel/" + p.project + "/report/" + report)).andExpect(status().isOk());
	}

	@Test
	public void reportOfColumnsOfPeriodsAndVersions() throws Exception {
		// the Balance sheet's columns hold the quarters and, within each, the versions: a column key
		// names the period first
		int versions = jdbcTemplate.queryForObject("insert into hierarchy_definition (hierarchy_nm, hierarchy_category_sk, created_dttm)"
				+ " select ?, hierarchy_category_sk, now() from hierarchy_category where hierarchy_category_nm = ? returning hierarchy_definition_sk",
				Integer.class, "Versions " + p.run, "Accounts " + p.run);
		jdbcTemplate.update("insert into hierarchy_line_item (li_key, hierarchy_definition_sk, li_order, contra_flg, aggregation_cd, format_cd, formula_cd, level_1)"
				+ " values ('BASE', ?, 1, 0, 1, '1.2', 0, 'Base')", versions);
		jdbcTemplate.update("insert into sheet_template_axis (sheet_template_sk, hierarchy_definition_sk, axis_cd, order_no, start_level_no, end_level_no)"
				+ " select sheet_template_sk, ?, 'X', 2, 1, 1 from sheet_definition where sheet_definition_sk = ?", versions, p.balance);
		ServiceSession.signIn("stressadmin");
		try {
			// The value is keyed by both BASE and LOANS, and 125 keeps it apart from the 120
			// loaded in setUp.
			dataLoadService.trustedDataLoad(p.project, Arrays.asList(new DataPointValue(DataPointSource.dataLoad, 0, DataPointType.numeric,
					Arrays.asList("BASE", "LOANS"), "Y2025Q2", "125", p.project, p.iteration, DataPointScope.project, "stressadmin",
					new Timestamp(System.currentTimeMillis()), null)));
		} finally {
			ServiceSession.signOut();
		}
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(template)) {
			// The directive's period is the whole column key, so the cell reads the 125 stored
			// under BASE and not the plain 120.
			workbook.createSheet("Report").createRow(0).createCell(0).setCellValue("_OG(\"Balance " + p.run + "\",\"LOANS\",\"Y2025Q2@BASE\")");
			workbook.write(out);
		}
		Sheet sheet = workbook(perform(get("/excel/" + p.project + "/report/" + report)).andExpect(status().isOk())).getSheet("Report");
		assertEquals(125, sheet.getRow(0).getCell(0).getNumericCellValue(), 0);
	}

	/**
	 * Posts a history entry with the comment First, checks that the comment is echoed back, and
	 * returns the entry's key read from the JSON body.
	 */
	private int postReportHistory() throws Exception {
		String entry = perform(post("/excel/" + p.project + "/report/" + report + "/history").contentType(MediaType.APPLICATION_JSON).content("{\"comment\":\"First\"}"))
				.andExpect(status().isCreated()).andExpect(jsonPath("$.comment").value("First")).andReturn().getResponse().getContentAsString();
		return JsonPath.read(entry, "$.key");
	}

	@Test
	public void addReportHistory() throws Exception {
		int history = postReportHistory();
		// the entry holds the values the report read
		assertEquals(Arrays.asList("120.0", "12.0"), jdbcTemplate.queryForList(
				"select data_value from out_gen_history_data where history_sk = ? order by tuple3 desc", String.class, history));
	}

	@Test
	public void reportFromHistory() throws Exception {
		int history = postReportHistory();
		// the entry keeps the values it was made with
		jdbcTemplate.update("delete from project_data" + p.project);
		assertReportValues(workbook(perform(get("/excel/" + p.project + "/report/" + report + "/history/" + history)).andExpect(status().isOk())));
	}

	@Test
	public void generateReports() throws Exception {
		ServiceSession.signIn("stressadmin");
		try {
			// Called on the service directly under a signed-in session, as a job named Run with no
			// sheet filters.
			reportService.generateReports(configService.getProject(p.project), Arrays.asList(reportConfigService.getReportConfig(p.project, report)),
					new ArrayList<SheetFilter>(), "Run", false);
		} finally {
			ServiceSession.signOut();
		}
		// the report runs in a thread of its own
		String sql = "select * from out_gen_history where out_gen_cfg_sk = " + report;
		ReportHistory history = jdbcTemplate.queryForObject(sql, new ReportHistoryMapper());
		for (int i = 0; i < 100 && history.getReportStatus() == JobStatus.Executing; i++) {
			Thread.sleep(100);
			history = jdbcTemplate.queryForObject(sql, new ReportHistoryMapper());
		}
		assertEquals(JobStatus.Success, history.getReportStatus());
		assertEquals(1, history.getIterationNum());
		// the run's workbook downloads from its attachment, which has no process node link
		assertReportValues(workbook(perform(get("/attachments/" + history.getAttachmentKey())).andExpect(status().isOk())));
	}

	@Test
	public void drilldown() throws Exception {
		// The script named drilldown is created first. The drilldown then targets the Balance
		// sheet and the Y2025Q2@LOANS point loaded in setUp.
		ServiceSession.signIn("stressadmin");
		try {
			Script script = new Script();
			script.setName("drilldown");
			script.setVersion("1.0");
			scriptService.createScript(script);
			DrilldownRequest drilldown = new DrilldownRequest();
			drilldown.setSheetKey(p.balance);
			drilldown.setDataKeys(Arrays.asList("Y2025Q2@LOANS"));
			reportService.getDrilldownReport(p.project, 1, drilldown, new ByteArrayOutputStream(), "", new MockHttpServletResponse());
			// Reached only if getDrilldownReport returns without throwing, which the test treats
			// as a failure.
			fail("no output file");
		} catch (StressException e) {
			// the loaded point's source found, the script runs, but the code-execution stand-in writes no output file
			assertEquals("services.report.drilldown.no.output.txt", e.getMessageKey());
		} finally {
			ServiceSession.signOut();
		}
	}
}
