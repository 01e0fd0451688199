/*
 * Each test builds a SheetProject, then saves its formulas and comment on the Balance sheet using
 * the project's last-update value. It then calls the scenario endpoints under
 * /projects/{project}/sheets/{sheet}/scenarios/{scenario} as stressadmin, with the project entity
 * as a parameter. Responses are checked with JSON paths, and once as CSV. Two tests change data
 * before calling: one writes a hierarchy formula straight into hierarchy_line_item, and another
 * adds a child entity and PUTs values for it.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.stress.RestTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The sheet-scenario jobs on the Balance sheet of a project made for each test, under Base, after
 * two formulas and a comment were saved.
 */
public class SheetScenarioControllerTest extends RestTestSupport {

	private static final String ADMIN = basic("stressadmin");
	/**
	 * Accept type for the JSON endpoints; historyAsCsv asks for text/csv instead.
	 */
	private static final String JSON = "application/json";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	private SheetProject p;
	private String scenario;

	@Before
	public void setUp() throws Exception {
		p = new SheetProject(jdbcTemplate, mvc);
		scenario = "/projects/" + p.project + "/sheets/" + p.balance + "/scenarios/" + p.scenario;
		// The last-update value is read from the database just before the save and passed to it,
		// and the save must answer 200 before any test runs.
		p.saveFormulasAndComment(mvc, ADMIN, p.balance, p.lastUpdate(jdbcTemplate)).andExpect(status().isOk());
	}

	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.header(AUTHORIZATION, ADMIN).param("entity", Integer.toString(p.entity)));
	}

	@Test
	public void rowDataAndOverlays() throws Exception {
		// Overlays carry period@key data keys and include the cells the saved formulas cover.
		perform(get(scenario + "/data").accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$.scenarioName").value("Base " + p.run))
				.andExpect(jsonPath("$.rowdata[*].liKey", containsInAnyOrder("LOANS", "CASH", "TOTAL")))
				.andExpect(jsonPath("$.overlays[*].dataKey", hasItems("Y2025Q1@TOTAL", "Y2025Q2@LOANS", "Y2025Q3@LOANS")));
	}

	@Test
	public void formulas() throws Exception {
		// The saved cells come back as formula text: a SUM over LOANS to CASH in Y2025Q4, and ten
		// times CASH in Q2 and Q3.
		perform(get(scenario + "/formulas").accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$.cellValues[*].value.value", hasItems("=SUM($Y2025Q4$LOANS:$Y2025Q4$CASH)", "=$Y2025Q2$CASH*10", "=$Y2025Q3$CASH*10")));
	}

	@Test
	public void sumOfAKeyOnTheSameSheetSpansTheQuartersMonths() throws Exception {
		// ={SUM}$LOANS on CASH expands, for each quarter, into a SUM of LOANS over that quarter's
		// months: Y2025Q2 gives M04 to M06, and Y2025Q4 gives M10 to M12.
		jdbcTemplate.update("update hierarchy_line_item set hierarchy_formula = '={SUM}$LOANS' where hierarchy_definition_sk = ? and li_key = 'CASH'", p.hierarchy);
		perform(get(scenario + "/formulas").accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$.cellValues[*].value.value", hasItems("=SUM($Y2025M04$LOANS:$Y2025M06$LOANS)", "=SUM($Y2025M10$LOANS:$Y2025M12$LOANS)")));
	}

	@Test
	public void numbersOfAnotherEntityOverrideItsScenarioValuesBesideTextAndEmptyValues() throws Exception {
		// The branch is a child of the project's entity, and the PUT below is made as the branch.
		int branch = jdbcTemplate.queryForObject("insert into entity_definition (entity_nm, parent_entity_definition_sk) values (?, ?) returning entity_definition_sk",
				Integer.class, "Branch " + p.run, p.entity);
		// Seeds the branch's LOANS Y2025Q4 row with value 1 and source_cd 0.
		jdbcTemplate.update("insert into line_item_scenario (entity_definition_sk, hierarchy_definition_sk, iteration_sk, scenario_definition_sk, li_key, period_id, measure_val, source_cd)"
				+ " values (?, ?, ?, ?, 'LOANS', 'Y2025Q4', 1, 0)", branch, p.hierarchy, p.iteration, p.scenario);
		// Three values in one request: an empty string for Q2, the text n/a for Q3, and the number
		// 140 for Q4.
		String body = "[{\"sheetId\":" + p.balance + ",\"scenarioId\":" + p.scenario + ",\"values\":["
				+ "{\"dataKey\":\"Y2025Q2@LOANS\",\"value\":{\"value\":\"\"}},{\"dataKey\":\"Y2025Q3@LOANS\",\"value\":{\"value\":\"n/a\"}},"
				+ "{\"dataKey\":\"Y2025Q4@LOANS\",\"value\":{\"value\":\"140\"}}],\"comments\":[]}]";
		// The If-Match header carries the project's current last-update value, read just before
		// the PUT.
		mvc.perform(put("/projects/" + p.project).param("entity", Integer.toString(branch)).header(AUTHORIZATION, ADMIN)
				.header("If-Match", p.lastUpdate(jdbcTemplate)).contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isOk());
		// The row read back has source_cd 1, unlike the 0 seeded above, and holds 140.
		assertEquals(140, jdbcTemplate.queryForObject("select measure_val from line_item_scenario where entity_definition_sk = ? and period_id = 'Y2025Q4' and source_cd = 1",
				Integer.class, branch).intValue());
	}

	@Test
	public void comments() throws Exception {
		// The one comment saved in setUp sits on row LOANS.
		perform(get(scenario + "/comments").accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$.comments[*].comment", contains("Ten times the cash")))
				.andExpect(jsonPath("$.comments[0].rowId").value("LOANS"));
	}

	@Test
	public void historyOfTheScenarioAndOfOneCell() throws Exception {
		// Setup changed two cells, Q2 and Q3 of LOANS, so the scenario history holds exactly two
		// entries.
		perform(get(scenario + "/history").accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$[*].columnId", hasItems("Y2025Q2", "Y2025Q3"))).andExpect(jsonPath("$", hasSize(2)));
		// The LOANS Y2025Q2 cell's history shows the formula that replaced 110, with the comment
		// saved along with it.
		perform(get(scenario + "/history").param("rowId", "LOANS").param("columnId", "Y2025Q2").accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$", hasSize(1))).andExpect(jsonPath("$[0].cell").value("=$Y2025Q2$CASH*10"))
				.andExpect(jsonPath("$[0].previousCell").value("110")).andExpect(jsonPath("$[0].comment").value("Ten times the cash"));
		// a cell needs both its row and its column
		perform(get(scenario + "/history").param("rowId", "LOANS").accept(JSON)).andExpect(status().isBadRequest());
	}

	@Test
	public void historyAsCsv() throws Exception {
		// The CSV is sent as an attachment named scenarioHistory.csv and contains the formula
		// text.
		perform(get(scenario + "/history").accept("text/csv")).andExpect(status().isOk())
				.andExpect(header().string("Content-Disposition", containsString("scenarioHistory.csv")))
				.andExpect(content().string(containsString("=$Y2025Q3$CASH*10")));
	}
}
