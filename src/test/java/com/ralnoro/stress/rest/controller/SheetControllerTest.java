/*
 * Drives the sheet endpoints through MockMvc on a SheetProject built in setUp for each test,
 * checking the sheet list, a sheet's columns and row tree, its data per scenario and its change
 * history as JSON and CSV. Requests go through perform with the stressadmin header and the
 * project's entity parameter. The slicer case skips MockMvc: it adds a slicer axis row in SQL and
 * calls ISheetService inside a ServiceSession, which it signs out in a finally block.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.rest.services.ISheetService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The sheet jobs on a project made for each test.
 */
public class SheetControllerTest extends RestTestSupport {

	private static final String ADMIN = basic("stressadmin");
	private static final String JSON = "application/json";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private ISheetService sheetService;

	private SheetProject p;
	private String sheets;

	@Before
	public void setUp() throws Exception {
		p = new SheetProject(jdbcTemplate, mvc);
		// Base path of this project's sheets, with sheet keys appended below.
		sheets = "/projects/" + p.project + "/sheets";
	}

	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		// Adds the stressadmin header and p's entity, which every request here carries.
		return mvc.perform(request.header(AUTHORIZATION, ADMIN).param("entity", Integer.toString(p.entity)));
	}

	@Test
	public void listSheets() throws Exception {
		perform(get(sheets).accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].name", contains("Balance " + p.run, "Income " + p.run)))
				.andExpect(jsonPath("$.items[0].links[0].href").value("/SASStressTestingWorkbench/rest" + sheets + "/" + p.balance));
	}

	@Test
	public void getSheetWithItsRowsAndColumns() throws Exception {
		// Y2025Q1 is expected read-only, and TOTAL is a locked row whose children are LOANS and
		// CASH in that order.
		perform(get(sheets + "/" + p.balance).accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$.name").value("Balance " + p.run))
				.andExpect(jsonPath("$.columns", contains("Y2025Q1", "Y2025Q2", "Y2025Q3", "Y2025Q4")))
				.andExpect(jsonPath("$.readOnlyColumns", contains("Y2025Q1")))
				.andExpect(jsonPath("$.rows[0].liKey").value("TOTAL")).andExpect(jsonPath("$.rows[0].locked").value(true))
				.andExpect(jsonPath("$.rows[0].children[*].liKey", contains("LOANS", "CASH")))
				.andExpect(jsonPath("$.links[*].title", hasItem("Base " + p.run)));
		perform(get(sheets + "/0").accept(JSON)).andExpect(status().isNotFound());
	}

	@Test
	public void sheetDataOfEachScenario() throws Exception {
		// The project has one scenario, and the Q2 total is returned as its formula, not as a
		// number.
		perform(get(sheets + "/" + p.balance + "/data").accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$.scenarios", hasSize(1))).andExpect(jsonPath("$.scenarios[0].scenarioName").value("Base " + p.run))
				.andExpect(jsonPath("$.scenarios[0].values[*].value.value", hasItem("=SUM($Y2025Q2$LOANS:$Y2025Q2$CASH)")));
	}

	@Test
	public void historyAsJsonAndCsv() throws Exception {
		// The save writes two formulas, which the history lists in column order with stressadmin
		// as their user.
		p.saveFormulasAndComment(mvc, ADMIN, p.balance, p.lastUpdate(jdbcTemplate)).andExpect(status().isOk());
		perform(get(sheets + "/" + p.balance + "/history").accept(JSON)).andExpect(status().isOk())
				.andExpect(jsonPath("$[*].cell", contains("=$Y2025Q2$CASH*10", "=$Y2025Q3$CASH*10")))
				.andExpect(jsonPath("$[0].user").value("stressadmin"));
		perform(get(sheets + "/" + p.balance + "/history").accept("text/csv")).andExpect(status().isOk())
				.andExpect(header().string("Content-Disposition", containsString("sheetHistory.csv")))
				.andExpect(content().string(containsString("Ten times the cash")));
	}

	/**
	 * The slicer values that a report of the sheet reads: the line items of a hierarchy on its slicer, in
	 * the hierarchy's order, each with its parent.
	 */
	@Test
	public void slicerValuesCarryTheirParents() throws Exception {
		// Puts the project's hierarchy on the slicer axis ('S') of the Balance sheet's template,
		// levels 1 to 2, taking the template key from sheet_definition.
		jdbcTemplate.update("insert into sheet_template_axis (sheet_template_sk, hierarchy_definition_sk, axis_cd, order_no, start_level_no, end_level_no)"
				+ " select sheet_template_sk, ?, 'S', 1, 1, 2 from sheet_definition where sheet_definition_sk = ?", p.hierarchy, p.balance);
		// The service is called outside any request, so it needs this session; signOut in finally
		// leaves no session behind if the assertion fails.
		ServiceSession.signIn("stressadmin", "StressAdministrators");
		try {
			List<String> items = new ArrayList<String>();
			for (HierarchyLineItem item : sheetService.getSheetFilterValues(p.balance).get(0).getLineItems()) {
				items.add(item.getLiKey() + " < " + item.getParentLiKey());
			}
			// TOTAL has no parent, which the string join prints as "null".
			assertEquals(Arrays.asList("TOTAL < null", "LOANS < TOTAL", "CASH < TOTAL"), items);
		} finally {
			ServiceSession.signOut();
		}
	}
}
