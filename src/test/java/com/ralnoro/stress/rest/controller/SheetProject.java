package com.ralnoro.stress.rest.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.ralnoro.stress.RestTestSupport;

import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * A project made for a test: two sheets (Balance and Income) whose columns are the quarters of 2025
 * on a time hierarchy and whose rows are one hierarchy (TOTAL with the children LOANS and CASH), a
 * scenario Base, the history of Y2025Q1 and the Base values of Y2025Q2 to Y2025Q4 (LOANS 110, 120 and 130)
 * for the root entity. The as-of date 2025-03-31 makes Y2025Q1 read-only; TOTAL sums its children. The
 * project is made through REST by stressadmin, with a process of the definition given, if any. Names carry a number of the run.
 */
class SheetProject {

	private static int next = (int) (System.currentTimeMillis() % 1000000);

	final int run = ++next;
	final int project;
	final int iteration;
	final int entity;
	final int hierarchy;
	final int time;
	final int balance;
	final int income;
	final int scenario;

	SheetProject(JdbcTemplate jdbc, MockMvc mvc) throws Exception {
		this(jdbc, mvc, 0);
	}

	SheetProject(JdbcTemplate jdbc, MockMvc mvc, int processDefinition) throws Exception {
		entity = jdbc.queryForObject("select entity_definition_sk from entity_definition where parent_entity_definition_sk is null", Integer.class);
		int category = key(jdbc, "insert into hierarchy_category (hierarchy_category_nm, hierarchy_category_cd) values (?, 0) returning hierarchy_category_sk", "Accounts " + run);
		hierarchy = key(jdbc, "insert into hierarchy_definition (hierarchy_nm, hierarchy_category_sk, created_dttm) values (?, ?, now()) returning hierarchy_definition_sk",
				"Accounts " + run, category);
		lineItem(jdbc, hierarchy, "TOTAL", 1, "Total", null);
		lineItem(jdbc, hierarchy, "LOANS", 2, "Total", "Loans");
		lineItem(jdbc, hierarchy, "CASH", 3, "Total", "Cash");
		time = key(jdbc, "insert into hierarchy_definition (hierarchy_nm, hierarchy_category_sk, created_dttm)"
				+ " select ?, hierarchy_category_sk, now() from hierarchy_category where hierarchy_category_cd = 4 returning hierarchy_definition_sk", "Quarters " + run);
		for (int quarter = 1; quarter <= 4; quarter++) {
			lineItem(jdbc, time, "Y2025Q" + quarter, quarter, "Y2025Q" + quarter, null);
		}
		int sheetCategory = key(jdbc, "insert into category_definition (category_definition_nm, object_cd) values (?, 'SheetTemplateCategory') returning category_definition_sk",
				"Statements " + run);
		int balanceTemplate = template(jdbc, "Balance " + run, sheetCategory);
		int incomeTemplate = template(jdbc, "Income " + run, sheetCategory);
		project = RestTestSupport.newProject(mvc, "Sheets " + run, "2025-03-31", processDefinition, new int[] { balanceTemplate, incomeTemplate });
		iteration = key(jdbc, "select iteration_sk from project_iteration where project_definition_sk = ? and iteration_no = 1", project);
		balance = key(jdbc, "select sheet_definition_sk from sheet_definition where project_definition_sk = ? and sheet_template_sk = ?", project, balanceTemplate);
		income = key(jdbc, "select sheet_definition_sk from sheet_definition where project_definition_sk = ? and sheet_template_sk = ?", project, incomeTemplate);
		scenario = key(jdbc, "insert into scenario_definition (project_definition_sk, scenario_nm, period_type_cd) values (?, ?, 'QUARTER') returning scenario_definition_sk",
				project, "Base " + run);
		jdbc.update("insert into line_item_history (entity_definition_sk, hierarchy_definition_sk, li_key, period_id, measure_val, source_cd) values"
				+ " (?, ?, 'LOANS', 'Y2025Q1', 100, 0), (?, ?, 'CASH', 'Y2025Q1', 10, 0)", entity, hierarchy, entity, hierarchy);
		for (int quarter = 2; quarter <= 4; quarter++) {
			String period = "Y2025Q" + quarter;
			jdbc.update("insert into line_item_scenario (entity_definition_sk, hierarchy_definition_sk, iteration_sk, scenario_definition_sk, li_key, period_id, measure_val, source_cd)"
					+ " values (?, ?, ?, ?, 'LOANS', ?, ?, 0), (?, ?, ?, ?, 'CASH', ?, 11, 0)",
					entity, hierarchy, iteration, scenario, period, 90 + 10 * quarter, entity, hierarchy, iteration, scenario, period);
		}
	}

	/**
	 * Saves under Base on a sheet, as a client does, the formulas of LOANS in Y2025Q2 and Y2025Q3 and a
	 * comment on LOANS in Y2025Q2.
	 */
	ResultActions saveFormulasAndComment(MockMvc mvc, String authorization, int sheet, String lastUpdate) throws Exception {
		String body = "[{\"sheetId\":" + sheet + ",\"scenarioId\":" + scenario + ",\"values\":["
				+ "{\"dataKey\":\"Y2025Q2@LOANS\",\"value\":{\"value\":\"=$Y2025Q2$CASH*10\"}},"
				+ "{\"dataKey\":\"Y2025Q3@LOANS\",\"value\":{\"value\":\"=$Y2025Q3$CASH*10\"}}],"
				+ "\"comments\":[{\"rowId\":\"LOANS\",\"columnId\":\"Y2025Q2\",\"comment\":\"Ten times the cash\"}]}]";
		return mvc.perform(put("/projects/" + project).param("entity", Integer.toString(entity)).header("Authorization", authorization)
				.header("If-Match", lastUpdate).contentType(MediaType.APPLICATION_JSON).content(body));
	}

	/** The project's update time, which a change must send as If-Match. */
	String lastUpdate(JdbcTemplate jdbc) {
		return Long.toString(jdbc.queryForObject("select updated_dttm from project_definition where project_definition_sk = ?", java.sql.Timestamp.class, project).getTime());
	}

	private static void lineItem(JdbcTemplate jdbc, int hierarchy, String liKey, int order, String level1, String level2) {
		jdbc.update("insert into hierarchy_line_item (li_key, hierarchy_definition_sk, li_order, contra_flg, aggregation_cd, format_cd, formula_cd, level_1, level_2)"
				+ " values (?, ?, ?, 0, 1, '1.2', 0, ?, ?)", liKey, hierarchy, order, level1, level2);
	}

	/** A template of one quarter of history and three ahead. */
	private int template(JdbcTemplate jdbc, String name, int category) {
		int template = key(jdbc, "insert into sheet_template (sheet_template_nm, sheet_template_version_txt, category_definition_sk, history_period_no, future_period_no)"
				+ " values (?, '1', ?, 1, 3) returning sheet_template_sk", name, category);
		jdbc.update("insert into sheet_template_axis (sheet_template_sk, hierarchy_definition_sk, axis_cd, order_no, start_level_no, end_level_no)"
				+ " values (?, ?, 'Y', 1, 1, 2), (?, ?, 'X', 1, 1, 1)", template, hierarchy, template, time);
		return template;
	}

	private static int key(JdbcTemplate jdbc, String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}
}
