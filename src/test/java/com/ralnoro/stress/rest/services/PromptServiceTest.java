package com.ralnoro.stress.rest.services;

import static org.hamcrest.Matchers.contains;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.rest.reps.CreateScriptRunRequest;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.RunScriptRequest;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.util.ParameterSetDefinition;
import com.ralnoro.stress.util.ScriptRuntimeDetail;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The prompt jobs through the promptService bean: a script's parameters with their choices, and
 * the values its last run in a project used.
 */
public class PromptServiceTest extends RestTestSupport {

	@Autowired
	private IPromptService promptService;

	@Autowired
	private IScriptService scriptService;

	@Autowired
	private IConfigService configService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Before
	public void signIn() {
		ServiceSession.signIn("stressadmin", "PRIV_StressTestingAdmin");
	}

	@After
	public void signOut() {
		ServiceSession.signOut();
	}

	@Test
	public void parametersAndRuntimeDetail() {
		Script script = scriptService.createScript(ScriptServiceTest.script("prompts " + System.nanoTime(), "rate", "0.5", "region", "EU"));
		// the parameter definitions come with the script's code, as its loader stores them
		String sql = "insert into parameter_set_definition (model_group_definition_sk, parameter_nm, type_cd, content_txt) values (?,?,?,?)";
		jdbcTemplate.update(sql, script.getKey(), "rate", "FreeForm", null);
		jdbcTemplate.update(sql, script.getKey(), "region", "FixedList", "EU,US,\"AP,JP\"");

		List<ParameterSetDefinition> params = promptService.getScriptParameters(script.getKey());
		assertEquals("0.5", params.get(0).getDefaultValue());
		assertEquals(ParameterSetDefinition.ParameterSetType.FixedList, params.get(1).getType());
		assertThat(params.get(1).getAllowableStringValues(), contains("EU", "US", "AP,JP"));

		int projectKey = ScriptServiceTest.project(configService, false).getKey();
		CreateScriptRunRequest create = new CreateScriptRunRequest();
		create.setScriptId(script.getKey());
		create.setProjectId(projectKey);
		RunScriptRequest run = new RunScriptRequest();
		run.setScriptRunId(scriptService.createScriptRun(create).getId());
		run.setOverriddenParameters(Arrays.asList(new ModelGroup.BusinessAssumption("region", "US", true)));
		scriptService.runScriptRun(run);

		ScriptRuntimeDetail detail = promptService.getScriptRuntimeDetail(script.getKey(), projectKey);
		assertEquals(script.getName(), detail.getName());
		assertEquals("1.0", detail.getVersion());
		assertEquals("US", detail.getRuntimeParameters().get(1).getLastUsedValue());
	}
}
