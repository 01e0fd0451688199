/*
 * Tests the model endpoints end to end against a project built in setUp through JDBC. The project
 * has a hierarchy with line items LOSS and PD, a sheet template on that hierarchy, an entity under
 * the root entity, and a scenario with one GDP value. Two inventory models, a generated-code model
 * and a script, are mapped to those line items. The context's restTemplate bean is rerouted into
 * MockMvc and placed in a RiskSession that rides in the mock HTTP session of every request. Tests
 * then list, run, poll, read and delete models, check import locations, and check that an emptied
 * inventory lists nothing.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.setup.MockMvcBuilders.webAppContextSetup;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionFilter;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.rest.services.ModelService;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.client.MockMvcClientHttpRequestFactory;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * The model jobs of a project whose sheet uses a hierarchy that two models of the mock model
 * inventory write: a generated-code model and a script. The model service reaches the mock
 * inventory at the address the settings give, served here by MockMvc behind the sign-in filters,
 * as the started server serves it.
 */
public class ModelControllerTest extends RestTestSupport {

	/**
	 * Clock-seeded counter. Its value suffixes the names setUp creates, so repeated runs do not
	 * clash on names.
	 */
	private static int next = (int) (System.currentTimeMillis() % 1000000);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * A fresh mock session is built for each test in setUp. perform attaches it to every request.
	 */
	private MockHttpSession session;
	/**
	 * Keys of the rows setUp creates. They are used in request paths and bodies and by runStatus.
	 */
	private int project;
	private int entity;
	private int scenario;
	private int model;
	private int script;

	@Before
	public void setUp() throws Exception {
		// The inventory client's request factory is swapped so its calls are handled in-process by
		// MockMvc rather than sent over a network.
		RestTemplate inventory = (RestTemplate) context.getBean("restTemplate");
		// The filter order matters. KeepCallerSignIn is outermost, so its finally block runs after
		// the security chain and RiskSessionFilter have returned. The default request sets the
		// context and servlet paths so that inventory paths map as they do under the servlet.
		inventory.setRequestFactory(new MockMvcClientHttpRequestFactory(webAppContextSetup(context)
				.addFilters(new KeepCallerSignIn(), context.getBean("springSecurityFilterChain", Filter.class), new RiskSessionFilter())
				.defaultRequest(get("/").contextPath("/SASStressTestingWorkbench").servletPath("/rest")).build()));
		// The session user is stressadmin, matching the basic header that perform sends. The
		// RiskSession is stored under its class name in the HTTP session.
		RiskSession riskSession = new RiskSession(new RiskSession.User("stressadmin", "stressadmin"), Locale.US);
		riskSession.setAttribute("restTemplate", inventory);
		session = new MockHttpSession();
		session.setAttribute(RiskSession.class.getName(), riskSession);

		// One suffix per setUp names the hierarchy, template, project and entity alike.
		int run = next++;
		// A new category is added each run. The next insert takes the highest category key, so it
		// does not depend on rows left by earlier runs.
		jdbcTemplate.update("insert into hierarchy_category (hierarchy_category_nm) values ('Models')");
		int hierarchy = jdbcTemplate.queryForObject("insert into hierarchy_definition (hierarchy_nm, hierarchy_category_sk)"
				+ " select ?, max(hierarchy_category_sk) from hierarchy_category returning hierarchy_definition_sk", Integer.class, "Losses" + run);
		// The two line items are later mapped one to the model and one to the script.
		jdbcTemplate.update("insert into hierarchy_line_item (li_key, hierarchy_definition_sk) values ('LOSS', ?), ('PD', ?)", hierarchy, hierarchy);
		int template = jdbcTemplate.queryForObject("insert into sheet_template (sheet_template_nm, sheet_template_version_txt)"
				+ " values (?, '1') returning sheet_template_sk", Integer.class, "Losses" + run);
		jdbcTemplate.update("insert into sheet_template_axis (sheet_template_sk, hierarchy_definition_sk) values (?, ?)", template, hierarchy);
		// newProject creates the project over MockMvc with this report date and template.
		project = newProject(mvc, "Models" + run, "2019-03-31", template);
		// The entity's parent is the entity with no parent. The select must find exactly one such
		// row, since queryForObject needs a single returned key.
		entity = jdbcTemplate.queryForObject("insert into entity_definition (entity_nm, parent_entity_definition_sk)"
				+ " select ?, entity_definition_sk from entity_definition where parent_entity_definition_sk is null returning entity_definition_sk",
				Integer.class, "Bank" + run);
		scenario = jdbcTemplate.queryForObject("insert into scenario_definition (project_definition_sk, scenario_nm, period_type_cd)"
				+ " values (?, 'Adverse', 'QUARTER') returning scenario_definition_sk", Integer.class, project);

		// The model reads GDP. The script gets no input variables and reads the scenario values
		// instead.
		model = MockModelInventoryControllerTest.addModel(jdbcTemplate, "Loss" + run, "sasModel", "VALUE = 0.2 * GDP;\n", "GDP");
		script = MockModelInventoryControllerTest.addModel(jdbcTemplate, "PD" + run, "sasScript", "data &_outputData; set &_inputData; run;");
		// the script reads the variables that have values in the project's scenarios
		jdbcTemplate.update("insert into scenario_value (scenario_definition_sk, variable_definition_sk, period_id, scenario_value)"
				+ " select ?, max(variable_definition_sk), 'Y2019Q1', 1.5 from variable_definition where variable_nm = 'GDP'", scenario);
		// Each model is mapped to its own line item of the template's hierarchy. This mapping is
		// what puts both models in the project's list.
		jdbcTemplate.update("insert into model_hierarchy_mapping (model_fk, hierarchy_definition_sk, li_key) values (?, ?, 'LOSS'), (?, ?, 'PD')",
				model, hierarchy, script, hierarchy);
	}

	/**
	 * The inventory's requests are served on the caller's thread: the caller's sign-in, which the
	 * sign-in filters replace and clear, is given back after each.
	 */
	private static class KeepCallerSignIn implements Filter {
		public void init(FilterConfig config) {}

		public void destroy() {}

		/**
		 * Saves the thread's security context and RiskSession before the nested request and
		 * restores them in finally, even when the chain throws. Without this the outer request
		 * would continue with the inner request's sign-in or with none.
		 */
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			SecurityContext signIn = SecurityContextHolder.getContext();
			RiskSession session = RiskSessionHolder.getSession();
			try {
				chain.doFilter(request, response);
			} finally {
				SecurityContextHolder.setContext(signIn);
				RiskSessionHolder.setSession(session);
			}
		}
	}

	/**
	 * Every request carries the shared session and stressadmin's basic header.
	 */
	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.session(session).header(AUTHORIZATION, basic("stressadmin")));
	}

	/**
	 * Reads the run status for one model in this project. queryForObject throws if there is no run
	 * row or more than one, so it is only called after runSelected.
	 */
	private int runStatus(int modelKey) {
		return jdbcTemplate.queryForObject("select run_status from model_run where project_definition_sk = ? and model_fk = ?",
				Integer.class, project, modelKey);
	}

	@Test
	public void listRunReadAndDeleteModels() throws Exception {
		// The general list holds every inventory model, including these two.
		perform(get("/models")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].id", hasItem(model))).andExpect(jsonPath("$.items[*].id", hasItem(script)));
		// Only the two models mapped to the template's line items belong to the project.
		perform(get("/models/" + project)).andExpect(status().isOk()).andExpect(jsonPath("$.items", hasSize(2)));

		// The body is three arrays: model keys, entity keys and scenario keys. The response has
		// one item per model run.
		perform(post("/models/" + project + "/runSelected").contentType(MediaType.APPLICATION_JSON)
				.content("[[" + model + "," + script + "],[" + entity + "],[" + scenario + "]]")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items", hasSize(2)));
		// Polls at most 100 times, 200 ms apart, so for about 20 seconds, until both runs report
		// Completed. The assertions after the loop fail with the last status seen if a run never
		// finishes.
		int completed = ModelService.ModelStatus.Completed.getDBValue();
		for (int i = 0; i < 100 && (runStatus(model) != completed || runStatus(script) != completed); i++) {
			Thread.sleep(200);
		}
		assertEquals(completed, runStatus(model));
		assertEquals(completed, runStatus(script));

		// The output variable VALUE comes from the model's code. The stored code comes back
		// unchanged.
		perform(get("/models/" + project + "/model/" + model)).andExpect(status().isOk())
				.andExpect(jsonPath("$.modelRep.executionType").value("sasModel"))
				.andExpect(jsonPath("$.modelRep.outputVars[0]").value("VALUE"))
				.andExpect(jsonPath("$.modelCode.code").value("VALUE = 0.2 * GDP;\n"))
				.andExpect(jsonPath("$.modelRun.status").value("Completed"));
		// The run log names the model and says that the submitted code was not run.
		perform(get("/models/" + project + "/model/" + model + "/log")).andExpect(status().isOk())
				.andExpect(content().string(containsString("Running model=Loss")))
				.andExpect(content().string(containsString("the submitted code was not run")));
		// The code endpoint takes a model key alone, with no project key.
		perform(get("/models/" + script + "/code")).andExpect(status().isOk())
				.andExpect(jsonPath("$.code").value("data &_outputData; set &_inputData; run;"));

		// Delete takes a JSON array of model keys and answers 204.
		perform(delete("/models").contentType(MediaType.APPLICATION_JSON).content("[" + model + "," + script + "]"))
				.andExpect(status().isNoContent());
		perform(get("/models")).andExpect(status().isOk()).andExpect(jsonPath("$.items[*].id", not(hasItem(model))));
	}

	@Test
	public void importLocationsAndLoading() throws Exception {
		// The settings give 8 import locations. Loading from the folder "one" reports 4 failed
		// load statuses.
		perform(get("/models/imports")).andExpect(status().isOk()).andExpect(jsonPath("$.items", hasSize(8)));
		perform(post("/models/load").param("baseDir", "one")).andExpect(status().isOk())
				.andExpect(jsonPath("$.failedLoadStatuses", hasSize(4)));
		// a folder outside the import locations is refused
		perform(post("/models/load").param("baseDir", "one/../../etc")).andExpect(status().isBadRequest());
	}

	@Test
	@Transactional
	public void emptyInventoryListsNoModels() throws Exception {
		// the inventory is emptied in the test's transaction, which is rolled back
		jdbcTemplate.update("delete from mim_model");
		perform(get("/models")).andExpect(status().isOk()).andExpect(jsonPath("$.items", hasSize(0)));
		// The project's list is empty as well, even though the mappings made in setUp remain.
		perform(get("/models/" + project)).andExpect(status().isOk()).andExpect(jsonPath("$.items", hasSize(0)));
	}
}
