/*
 * Tests the mock model inventory's REST endpoints as stressuser. One model is written straight
 * into the inventory tables through JDBC. The test then lists it, reads it, fetches its code,
 * deletes it and checks that it is gone, all over MockMvc. The static addModel is also called by
 * ModelControllerTest to seed its models, so its table layout is shared by both tests.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.stress.RestTestSupport;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The mock model inventory's requests over the mim_model tables.
 */
public class MockModelInventoryControllerTest extends RestTestSupport {

	/**
	 * Seeded from the clock modulo 1000000, so a clock of 1234567890 ms gives 567890. Each test
	 * takes the next value as a name suffix, so runs against the same database keep apart.
	 */
	private static int next = (int) (System.currentTimeMillis() % 1000000);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Adds a model of the given execution type and code to the mock inventory, with version 1 and
	 * the variables given as its inputs, and returns its id.
	 */
	static int addModel(JdbcTemplate jdbcTemplate, String name, String executionType, String code, String... inputVars) {
		// The insert's returning clause yields the new model_sk. The name fills both model_id and
		// model_nm.
		int id = jdbcTemplate.queryForObject("insert into mim_model (model_id, model_nm, model_desc, model_form_cd, date_interval)"
				+ " values (?, ?, 'A model of the mock inventory', 'linear', 'QUARTER') returning model_sk", Integer.class, name, name);
		// Adds two attribute rows in one statement. Each row has its own placeholder for the key,
		// so id is bound twice.
		jdbcTemplate.update("insert into model_custom_attribute (model_sk, attribute_nm, attribute_val) values (?, 'modelExecutionType', ?), (?, 'version', '1')",
				id, executionType, id);
		jdbcTemplate.update("insert into model_detail (model_fk, model_code) values (?, ?)", id, code);
		// With no inputVars the loop does nothing and the model has no variables, as with the
		// script in ModelControllerTest.
		for (String var : inputVars) {
			// A new definition row is added even when the name already exists.
			jdbcTemplate.update("insert into variable_definition (variable_nm) values (?)", var);
			// The link takes the highest key among rows of that name, so it does not depend on how
			// many same-named rows earlier runs left.
			jdbcTemplate.update("insert into model_x_variable (model_sk, variable_definition_sk)"
					+ " select ?, max(variable_definition_sk) from variable_definition where variable_nm = ?", id, var);
		}
		return id;
	}

	/**
	 * Signs each request in with basic authentication as stressuser.
	 */
	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.header(AUTHORIZATION, basic("stressuser")));
	}

	@Test
	public void listGetCodeAndDeleteModels() throws Exception {
		// The suffix goes into the variable name as well, so the exact-list matchers below see
		// only this model's variable.
		String name = "Mock" + next++;
		int id = addModel(jdbcTemplate, name, "sasModel", "VALUE = 2 * GDP" + name + ";", "GDP" + name);

		perform(get("/mockModels")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].name", hasItem(name)));
		// Reading one model lists its variables and, as the first custom attribute, a code
		// location that ends in .sas.
		perform(get("/mockModels/" + id)).andExpect(status().isOk())
				.andExpect(jsonPath("$.variables[*].name", contains("GDP" + name)))
				// the code is written to a file that the code location names
				.andExpect(jsonPath("$.customAttributes[0].name").value("codeLocation"))
				.andExpect(jsonPath("$.customAttributes[0].value", endsWith(".sas")));
		// The code endpoint gives the stored code back unchanged, with the input variables as root
		// variable names.
		perform(get("/mockModels/" + id + "/code")).andExpect(status().isOk())
				.andExpect(jsonPath("$.code").value("VALUE = 2 * GDP" + name + ";"))
				.andExpect(jsonPath("$.rootVarNames", contains("GDP" + name)));

		// Delete answers 204 with no body. The list that follows must no longer hold the name.
		perform(delete("/mockModels/" + id)).andExpect(status().isNoContent());
		perform(get("/mockModels")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].name", not(hasItem(name))));
	}
}
