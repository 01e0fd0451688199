/*
 * Drives the scenario endpoints through MockMvc on a project that setUp makes for each test, with
 * scenarios sent as JSON or as generated Excel workbooks. Each setUp bumps the static counter
 * next, and run, its space-prefixed form, is appended to scenario and variable names so rows left
 * from earlier runs don't match. Helpers build the JSON bodies and workbooks, post them through
 * perform with the stressadmin header, and read results back from scenario_value and
 * variable_history by scenario key. Custom media types choose between the collection, summary and
 * full scenario forms in the Accept, Accept-Item and Content-Item headers.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.stress.RestTestSupport;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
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
 * The scenario jobs on projects made for each test, with the quarters Y2018Q1 and Y2018Q2. Names carry a
 * number of the run, as the scenario repository and the variables outlive it.
 */
public class ScenarioControllerTest extends RestTestSupport {

	private static final String ADMIN = basic("stressadmin");
	private static final String JSON = "application/json";
	private static final String COLLECTION = "application/vnd.sas.collection+json";
	private static final String SCENARIO = "application/vnd.sas.risk.scenario+json;charset=utf-8";
	private static final String SUMMARY = "application/vnd.sas.risk.scenario.summary+json;charset=utf-8";
	/**
	 * Seeded from the clock modulo 1,000,000, so it starts between 0 and 999999, and static so it
	 * keeps counting across the tests of one run.
	 */
	private static int next = (int) (System.currentTimeMillis() % 1000000);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	private String run;
	private int project;

	@Before
	public void setUp() throws Exception {
		// With next at 4521 this gives " 4522"; newProject appends the same number without the
		// space, as "Scenarios4522".
		run = " " + (++next);
		project = newProject();
	}

	private int newProject() throws Exception {
		// Every project starts on 2018-03-31, the date the helpers' quarters are built around.
		return newProject(mvc, "Scenarios" + next, "2018-03-31");
	}

	/** A scenario of two quarters in the JSON form the detail reader takes, with the values of variable GDP. */
	private String scenario(String name, double q1, double q2) {
		// Both periods carry quarter-end dates and one GDP stress; scenario("Base", 1, 2) with run
		// " 4522" names "Base 4522" and sends perturbations [1.0,2.0].
		return "{\"scenarioId\":0,\"baselineId\":-1,\"name\":\"" + name + run + "\",\"periodType\":\"QUARTER\",\"readOnly\":false,\"deprecated\":false,"
				+ "\"periods\":[{\"horizon\":0,\"periodType\":\"QUARTER\",\"date\":\"2018-03-31\"},{\"horizon\":0,\"periodType\":\"QUARTER\",\"date\":\"2018-06-30\"}],"
				+ "\"stresses\":[{\"variable\":\"GDP\",\"perturbType\":\"VALUE\",\"perturbations\":[" + q1 + "," + q2 + "]}],"
				+ "\"userModified\":\"stressadmin\",\"dateModified\":\"2018-07-01T00:00:00.000Z\",\"userCreated\":\"stressadmin\",\"dateCreated\":\"2018-07-01T00:00:00.000Z\"}";
	}

	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.header(AUTHORIZATION, ADMIN));
	}

	/**
	 * Arrays.toString joins the objects as "[a, b]", a valid JSON array; update goes as a query
	 * parameter, and the headers ask for summaries of the saved scenarios.
	 */
	private ResultActions addJson(int projectKey, boolean update, String... scenarios) throws Exception {
		return perform(post("/projects/" + projectKey + "/scenarios").param("update", String.valueOf(update)).contentType(MediaType.APPLICATION_JSON).accept(COLLECTION)
				.header("Accept-Item", SUMMARY).header("Content-Item", SCENARIO).content(Arrays.toString(scenarios)));
	}

	/**
	 * Finds the key by name plus run within this test's project; queryForObject fails if there is
	 * no such row or more than one.
	 */
	private int scenarioKey(String name) {
		return jdbcTemplate.queryForObject("select scenario_definition_sk from scenario_definition where project_definition_sk = ? and scenario_nm = ?",
				Integer.class, project, name + run);
	}

	private List<Double> values(int scenarioKey) {
		// Ordered by period_id, so the Y2018Q1 value precedes Y2018Q2; every variable of the
		// scenario is included.
		return jdbcTemplate.queryForList("select scenario_value from scenario_value where scenario_definition_sk = ? order by period_id", Double.class, scenarioKey);
	}

	/**
	 * A workbook of the repository's layout: Scenario, Period Type, Variable and the two quarters' values; a
	 * row without a scenario gives the variable's history.
	 */
	private XSSFWorkbook workbook(String periodType, String... scenarios) {
		XSSFWorkbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet("Scenarios");
		// The date headers name the two quarters' columns, and the data rows below follow the same
		// order.
		List<String> header = Arrays.asList("Scenario", "Period Type", "Variable", "2018-03-31", "2018-06-30");
		Row row = sheet.createRow(0);
		for (int c = 0; c < header.size(); c++) {
			row.createCell(c).setCellValue(header.get(c));
		}
		for (int r = 0; r < scenarios.length; r++) {
			row = sheet.createRow(r + 1);
			// An empty name stays empty, without run, which marks that row as the variable's
			// history.
			row.createCell(0).setCellValue(scenarios[r].isEmpty() ? "" : scenarios[r] + run);
			row.createCell(1).setCellValue(periodType);
			row.createCell(2).setCellValue("Unemployment" + run);
			// Row r holds r+4.5 and r+5.5: Base (r=0) gets 4.5 and 5.5, Adverse (r=1) 5.5 and 6.5,
			// and a history row at r=2 gets 6.5 and 7.5.
			row.createCell(3).setCellValue(r + 4.5);
			row.createCell(4).setCellValue(r + 5.5);
		}
		return workbook;
	}

	/**
	 * Writes and closes the workbook, so it can't be changed after this call.
	 */
	private static MockMultipartFile file(XSSFWorkbook workbook) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		workbook.close();
		return new MockMultipartFile("file", "scenarios.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", out.toByteArray());
	}

	@Test
	public void addJsonScenariosAddsThenUpdatesByName() throws Exception {
		// The summaries come back in the order the scenarios were sent.
		addJson(project, true, scenario("Base", 1, 2), scenario("Adverse", 3, 4)).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].name", contains("Base" + run, "Adverse" + run)));
		int base = scenarioKey("Base");
		// Lower-case "base" still matches the stored Base, so the same key is updated and its
		// values become 5 and 6.
		addJson(project, true, scenario("base", 5, 6)).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[0].scenarioKey").value(base));
		assertEquals(Arrays.asList(5.0, 6.0), values(base));
		// only updates are taken
		addJson(project, false, scenario("Base", 7, 8)).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.message").value("Scenarios can only be imported as an update (update=true)."));
	}

	@Test
	public void periodsInReverseDateOrderKeepTheirValues() throws Exception {
		// Periods and perturbations are listed June first, so each value has to follow its date,
		// not its position.
		String reversed = "{\"scenarioId\":0,\"baselineId\":-1,\"name\":\"Reversed" + run + "\",\"periodType\":\"QUARTER\",\"readOnly\":false,\"deprecated\":false,"
				+ "\"periods\":[{\"horizon\":0,\"periodType\":\"QUARTER\",\"date\":\"2018-06-30\"},{\"horizon\":0,\"periodType\":\"QUARTER\",\"date\":\"2018-03-31\"}],"
				+ "\"stresses\":[{\"variable\":\"GDP\",\"perturbType\":\"VALUE\",\"perturbations\":[2,1]},{\"variable\":\"CPI\",\"perturbType\":\"VALUE\",\"perturbations\":[4,3]}],"
				+ "\"userModified\":\"stressadmin\",\"dateModified\":\"2018-07-01T00:00:00.000Z\",\"userCreated\":\"stressadmin\",\"dateCreated\":\"2018-07-01T00:00:00.000Z\"}";
		addJson(project, true, reversed).andExpect(status().isOk());
		// Ordered by the joined text, which sorts by variable and then by quarter.
		assertEquals(Arrays.asList("CPI Y2018Q1=3", "CPI Y2018Q2=4", "GDP Y2018Q1=1", "GDP Y2018Q2=2"), jdbcTemplate.queryForList(
				"select v.variable_nm || ' ' || s.period_id || '=' || s.scenario_value from scenario_value s join variable_definition v"
						+ " on v.variable_definition_sk = s.variable_definition_sk where s.scenario_definition_sk = ? order by 1", String.class, scenarioKey("Reversed")));
	}

	@Test
	public void listAndGetScenarioWithItsData() throws Exception {
		addJson(project, true, scenario("Base", 1, 2), scenario("Adverse", 3, 4)).andExpect(status().isOk());
		int base = scenarioKey("Base");
		perform(get("/projects/" + project + "/scenarios").accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].name", containsInAnyOrder("Base" + run, "Adverse" + run)));
		perform(get("/projects/" + project + "/scenarios/" + base).accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$.name").value("Base" + run)).andExpect(jsonPath("$.periodType").value("QUARTER"));
		// The scenario media type returns the full form, whose period dates come back as quarter
		// starts, not the quarter ends that were sent.
		perform(get("/projects/" + project + "/scenarios/" + base).accept(SCENARIO)).andExpect(status().isOk())
				.andExpect(jsonPath("$.periods[*].date", contains("2018-01-01", "2018-04-01")))
				.andExpect(jsonPath("$.stresses[0].variable").value("GDP"))
				.andExpect(jsonPath("$.stresses[0].perturbations", contains(1.0, 2.0)));
		perform(get("/projects/" + project + "/scenarios/0").accept(SCENARIO)).andExpect(status().isNotFound());
		perform(get("/projects/0/scenarios").accept(JSON)).andExpect(status().isNotFound());
	}

	@Test
	public void addScenarioMetasTakesTheRepositoryScenarios() throws Exception {
		String added = addJson(project, true, scenario("Base", 1, 2)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		// Cuts the text from the first '[' to the first ']', which here is the items array of
		// summaries.
		String metas = added.substring(added.indexOf('['), added.indexOf(']') + 1);
		int other = newProject(mvc, "Other scenarios" + run, "2018-03-31");
		// Posting those summaries to another project copies the repository scenario there, values
		// included.
		perform(post("/projects/" + other + "/scenarios").contentType(MediaType.valueOf(COLLECTION)).accept(JSON).header("Content-Item", SUMMARY).content(metas))
				.andExpect(status().isOk()).andExpect(jsonPath("$.items[0].projectKey").value(other));
		// The other project is new, so its only scenario is the copy.
		int copy = jdbcTemplate.queryForObject("select scenario_definition_sk from scenario_definition where project_definition_sk = ?", Integer.class, other);
		assertEquals(Arrays.asList(1.0, 2.0), values(copy));
	}

	@Test
	public void previewSortsTheWorkbookScenariosIntoNewAndKnown() throws Exception {
		addJson(project, true, scenario("Base", 1, 2)).andExpect(status().isOk());
		// Without update the upload only sorts the workbook's scenarios: group 0 holds new ones,
		// group 1 ones already known, group 3 the history rows.
		perform(fileUpload("/projects/" + project + "/scenarios").file(file(workbook("QUARTER", "Base", "Adverse", ""))).accept(JSON))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.items[0][*].name", contains("Adverse" + run)))
				.andExpect(jsonPath("$.items[1][*].name", contains("Base" + run)))
				.andExpect(jsonPath("$.items[3][*].name", contains("<<VARIABLE_HISTORY_DATA>>")));
		// The preview left the stored Base values unchanged.
		assertEquals(Arrays.asList(1.0, 2.0), values(scenarioKey("Base")));
	}

	@Test
	public void importTakesTheWorkbookScenariosAndHistoryOfTheDate() throws Exception {
		perform(fileUpload("/projects/" + project + "/scenarios").file(file(workbook("QUARTER", "Base", "Adverse", ""))).param("update", "true")
				.param("historyDate", "2018-07-15").accept(COLLECTION).header("Accept-Item", SUMMARY))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].name", contains("Base" + run, "Adverse" + run)));
		// Adverse is workbook row r=1, so its values are 5.5 and 6.5.
		assertEquals(Arrays.asList(5.5, 6.5), values(scenarioKey("Adverse")));
		List<String> history = jdbcTemplate.queryForList("select h.period_id || '=' || h.historic_value || '@' || h.observation_dt from variable_history h"
				+ " join variable_definition v on v.variable_definition_sk = h.variable_definition_sk where v.variable_nm = ? order by h.period_id",
				String.class, "Unemployment" + run);
		// The history row (r=2) gives 6.5 and 7.5, each stamped with the historyDate passed in.
		assertEquals(Arrays.asList("Y2018Q1=6.5@2018-07-15", "Y2018Q2=7.5@2018-07-15"), history);
	}

	@Test
	public void workbooksOfDailyPeriodsOrTextValuesAreRejected() throws Exception {
		perform(fileUpload("/projects/" + project + "/scenarios").file(file(workbook("DAY", "Base"))).accept(JSON)).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.message").value("The period type of the scenario is not supported."));
		XSSFWorkbook textValue = workbook("QUARTER", "Base");
		// Sheet row 1, cell 4, which the error reports one-based as row 2, column 5.
		textValue.getSheetAt(0).getRow(1).getCell(4).setCellValue("n/a");
		perform(fileUpload("/projects/" + project + "/scenarios").file(file(textValue)).param("update", "true").accept(COLLECTION).header("Accept-Item", SUMMARY))
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("Row 2, column 5: a number is needed"));
		// Neither refused upload stored a scenario.
		perform(get("/projects/" + project + "/scenarios").accept(JSON)).andExpect(jsonPath("$.items", hasSize(0)));
	}

	@Test
	public void removeScenarioDeletesItAndItsValues() throws Exception {
		addJson(project, true, scenario("Base", 1, 2)).andExpect(status().isOk());
		int base = scenarioKey("Base");
		perform(delete("/projects/" + project + "/scenarios/" + base)).andExpect(status().isNoContent());
		perform(get("/projects/" + project + "/scenarios/" + base).accept(JSON)).andExpect(status().isNotFound());
		// The values of the deleted scenario are gone as well.
		assertEquals(0, values(base).size());
	}
}
