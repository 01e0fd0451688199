/*
 * Exercises the REST endpoints for report configurations and report maps on a new project made
 * before each test. It sends JSON as stressadmin through MockMvc and checks status codes and JSON
 * paths. Configuration keys are read back from out_gen_config by project and name, and map keys
 * from out_gen_map, because later paths need them. One test runs a report through the report
 * service and polls its history row until it leaves Executing. It then checks that deleting the
 * configuration removes the history row, the attachment row and the attachment file.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IReportConfigService;
import com.ralnoro.stress.rest.services.IReportService;
import com.ralnoro.stress.util.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Report configurations and report maps of a project, on the plain template shipped in the
 * report templates folder.
 */
public class ReportConfigControllerTest extends RestTestSupport {

	private static final String ADMIN = basic("stressadmin");

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private IReportService reportService;

	@Autowired
	private IReportConfigService reportConfigService;

	@Autowired
	private IConfigService configService;

	private int projectKey;

	private String path;

	@Before
	public void addProject() throws Exception {
		// The nanoTime suffix keeps project names apart across tests. The second argument is
		// today's date, which java.sql.Date.toString gives as yyyy-MM-dd.
		projectKey = newProject(mvc, "Reports " + System.nanoTime(), new java.sql.Date(System.currentTimeMillis()).toString());
		path = "/config/projects/" + projectKey + "/reportConfigs";
	}

	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		// Every request sends and accepts JSON and carries the admin header.
		return mvc.perform(request.header(AUTHORIZATION, ADMIN).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON));
	}

	private int addReportConfig(String name, String template) throws Exception {
		// Checks the 201 and the echoed name, then reads the key by project and name, since the
		// response is not parsed for it.
		perform(post(path).content("{\"reportName\":\"" + name + "\",\"template\":\"" + template + "\"}")).andExpect(status().isCreated())
				.andExpect(jsonPath("$.reportName").value(name));
		return jdbcTemplate.queryForObject("select out_gen_cfg_sk from out_gen_config where project_definition_sk = ? and report_nm = ?",
				Integer.class, projectKey, name);
	}

	@Test
	public void addListGetUpdateAndDeleteReportConfigs() throws Exception {
		// contains matches the whole list in order, so the listing must return exactly these two,
		// in the order they were created.
		int first = addReportConfig("Balances", "Plain.xlsx");
		addReportConfig("Balances again", "Plain.xlsx");
		perform(get(path)).andExpect(status().isOk()).andExpect(jsonPath("$.items[*].reportName", contains("Balances", "Balances again")))
				// no category given: the project's default category
				.andExpect(jsonPath("$.items[*].reportConfigCategory", contains("Default", "Default")))
				// the generator and data source follow from the template
				.andExpect(jsonPath("$.items[0].generatorName").value("com.ralnoro.risk.output.generators.XlsxEmbedGenerator"))
				.andExpect(jsonPath("$.items[0].dataName").value("com.ralnoro.risk.output.data.StressData"));

		// An update answers 204 with no body, so the new name is checked with a GET.
		perform(put(path + "/" + first).content("{\"reportName\":\"Loans\",\"template\":\"Plain.xlsx\"}")).andExpect(status().isNoContent());
		perform(get(path + "/" + first)).andExpect(status().isOk()).andExpect(jsonPath("$.reportName").value("Loans"));

		// After the delete, only the second configuration is listed and the deleted key gives 404.
		perform(delete(path + "/" + first)).andExpect(status().isNoContent());
		perform(get(path)).andExpect(jsonPath("$.items[*].reportName", contains("Balances again")));
		perform(get(path + "/" + first)).andExpect(status().isNotFound());
	}

	/** A report configuration that was run is deleted with its history and the history's attachment. */
	@Test
	public void deleteReportConfigWithHistory() throws Exception {
		int report = addReportConfig("Balances", "Plain.xlsx");
		ServiceSession.signIn("stressadmin");
		try {
			reportService.generateReports(configService.getProject(projectKey), Arrays.asList(reportConfigService.getReportConfig(projectKey, report)),
					new ArrayList<SheetFilter>(), "Run", false);
		} finally {
			ServiceSession.signOut();
		}
		// the report runs in a thread of its own
		String sql = "select report_status_cd from out_gen_history where out_gen_cfg_sk = " + report;
		// This query reads report_status_cd as raw text, so it is compared with the status codes.
		// It polls every 100 ms, up to 100 times, while the job is Executing.
		for (int i = 0; i < 100 && jdbcTemplate.queryForObject(sql, String.class).equals(JobStatus.Executing.getCode()); i++) {
			Thread.sleep(100);
		}
		assertEquals(JobStatus.Success.getCode(), jdbcTemplate.queryForObject(sql, String.class));
		// The attachment key and the document path are read before the delete, because both rows
		// are gone afterwards.
		int attachment = jdbcTemplate.queryForObject("select attachment_definition_sk from out_gen_history where out_gen_cfg_sk = ?", Integer.class, report);
		// document_path is resolved against the public attachments folder to find the file on
		// disk.
		File document = new File(AppSettings.getPublicAttachmentsDir(), jdbcTemplate.queryForObject(
				"select document_path from attachment_definition where attachment_definition_sk = ?", String.class, attachment));

		perform(delete(path + "/" + report)).andExpect(status().isNoContent());
		perform(get(path + "/" + report)).andExpect(status().isNotFound());
		assertEquals(0, (int) jdbcTemplate.queryForObject("select count(*) from out_gen_history where out_gen_cfg_sk = ?", Integer.class, report));
		assertEquals(0, (int) jdbcTemplate.queryForObject("select count(*) from attachment_definition where attachment_definition_sk = ?",
				Integer.class, attachment));
		// Deleting the configuration also removes the attachment's file from disk.
		assertFalse(document.exists());
	}

	@Test
	public void addListGetUpdateAndDeleteReportMaps() throws Exception {
		String maps = "/config/projects/" + projectKey + "/reportMaps";
		// Key 0 in both the path and the body creates a new map. It ties the Balance scenario to
		// the Report sheet, row LOANS to row 3, column 2020Q1 to column B, and writes the text
		// Loans into cell A1.
		String map = "{\"key\":0,\"templateName\":\"Plain.xlsx\",\"scenarioMaps\":[{\"sourceId\":\"Balance\",\"targetId\":\"Report\"}],"
				+ "\"rowMaps\":[{\"sourceId\":\"Balance\",\"sourceRecordId\":\"LOANS\",\"targetRecordId\":\"3\"}],"
				+ "\"columnMaps\":[{\"sourceId\":\"Balance\",\"sourceRecordId\":\"2020Q1\",\"targetRecordId\":\"B\"}],"
				+ "\"cellValues\":[{\"targetId\":\"Report\",\"targetRowId\":\"1\",\"targetColumnId\":\"A\",\"cellValue\":\"Loans\"}]}";
		perform(put(maps + "/0").content(map)).andExpect(status().isNoContent());
		// The new key is taken as the largest out_gen_map_sk, which holds only while no other map
		// is created at the same time.
		int key = jdbcTemplate.queryForObject("select max(out_gen_map_sk) from out_gen_map", Integer.class);

		// hasItem is used because other projects' maps may also appear in the list.
		perform(get(maps)).andExpect(status().isOk()).andExpect(jsonPath("$.items[*].key", org.hamcrest.Matchers.hasItem(key)));
		perform(get(maps + "/" + key)).andExpect(status().isOk()).andExpect(jsonPath("$.templateName").value("Plain.xlsx"))
				.andExpect(jsonPath("$.rowMaps[*].targetRecordId", contains("3")))
				.andExpect(jsonPath("$.columnMaps[*].sourceRecordId", contains("2020Q1")))
				.andExpect(jsonPath("$.cellValues[*].cellValue", contains("Loans")));

		// The body now carries the real key and moves the row target from 3 to 4.
		perform(put(maps + "/" + key).content(map.replace("\"key\":0", "\"key\":" + key).replace("\"3\"", "\"4\""))).andExpect(status().isNoContent());
		// containsInAnyOrder with one item also requires a single row map, so the update replaced
		// the row map rather than adding one.
		perform(get(maps + "/" + key)).andExpect(jsonPath("$.rowMaps[*].targetRecordId", containsInAnyOrder("4")));
		// the path names the map that changes, whatever key the body holds
		perform(put(maps + "/" + key).content(map.replace("\"3\"", "\"5\""))).andExpect(status().isNoContent());
		perform(get(maps + "/" + key)).andExpect(jsonPath("$.rowMaps[*].targetRecordId", containsInAnyOrder("5")));

		// Deleting the map answers 204, and reading it afterwards gives 404.
		perform(delete(maps + "/" + key)).andExpect(status().isNoContent());
		perform(get(maps + "/" + key)).andExpect(status().isNotFound());
	}
}
