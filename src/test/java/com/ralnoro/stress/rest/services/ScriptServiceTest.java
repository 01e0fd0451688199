/*
 * Exercises the script service against the started context: scripts are created, found by name and
 * version, listed, run in a project, read for their log and deleted, and the prompt service
 * reports parameters and last used values. Before each test a session is signed in as stressadmin
 * with an admin privilege, and it is signed out after. Helpers build a script from name/value
 * pairs, a project, a run and a request that overrides "rate", and a shared counter keeps their
 * names apart. The parameter test writes definition rows straight into the database with JDBC and
 * reads them back through the prompt service.
 */
package com.ralnoro.stress.rest.services;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.rest.reps.CreateScriptRunRequest;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.reps.RunScriptRequest;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.reps.ScriptRun;
import com.ralnoro.stress.util.ParameterSetDefinition;
import com.ralnoro.stress.util.ScriptRuntimeDetail;
import com.ralnoro.svcs.workspace.client.LocalWorkspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The script jobs through the scriptService bean: scripts, their runs in a project and the run's
 * log, the code being run by the code-execution stand-in; and the prompt jobs through the
 * promptService bean: a script's parameters with their choices and the values last used.
 */
public class ScriptServiceTest extends RestTestSupport {

	@Autowired
	private IScriptService scriptService;

	@Autowired
	private IConfigService configService;

	@Autowired
	private IPromptService promptService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Seeded from the clock modulo one million, so a clock reading ending in 123456 starts at
	 * 123456; each helper post-increments it, so names differ within one JVM, and across runs only
	 * if the seeds differ.
	 */
	private static int next = (int) (System.currentTimeMillis() % 1000000);

	@Before
	public void signIn() {
		ServiceSession.signIn("stressadmin", "PRIV_StressTestingAdmin");
	}

	@After
	public void signOut() {
		ServiceSession.signOut();
	}

	/**
	 * Reads the assumptions as name/value pairs: ("rate", "0.5", "region", "EU") gives two
	 * assumptions with a false flag each. An odd count makes assumptions[i + 1] throw. The glue
	 * code prints &rate, the parameter that runRequest overrides.
	 */
	private static Script script(String name, String... assumptions) {
		Script script = new Script();
		script.setName(name);
		script.setVersion("1.0");
		script.setUdlGlueCode("data _null_; put \"&rate\"; run;");
		for (int i = 0; i < assumptions.length; i += 2) {
			script.getDefaultRuntimeBusinessAssumptions().add(new ModelGroup.BusinessAssumption(assumptions[i], assumptions[i + 1], false));
		}
		return script;
	}

	/**
	 * Package-private and static so other tests can share it; the locked flag decides whether
	 * runScriptRun refuses runs in the project.
	 */
	static Project project(IConfigService configService, boolean locked) {
		Project project = new Project();
		project.setProjectName("scripts " + next++);
		project.setAsOfDate(new Date());
		project.setLocked(locked);
		return configService.createProject(project);
	}

	private ScriptRun createRun(int scriptId, int projectId) {
		CreateScriptRunRequest create = new CreateScriptRunRequest();
		create.setScriptId(scriptId);
		create.setProjectId(projectId);
		create.setName("run " + next++);
		return scriptService.createScriptRun(create);
	}

	/**
	 * The override carries a true flag, unlike the script's defaults, and always targets "rate".
	 */
	private RunScriptRequest runRequest(int runId, String rate) {
		RunScriptRequest run = new RunScriptRequest();
		run.setScriptRunId(runId);
		run.setOverriddenParameters(Arrays.asList(new ModelGroup.BusinessAssumption("rate", rate, true)));
		return run;
	}

	@Test
	public void scriptsRunAndLog() throws Exception {
		Script first = scriptService.createScript(script("first " + next++, "rate", "0.5"));
		Script second = scriptService.createScript(script("second " + next++));
		// The key is found by the name and the "1.0" version that script() always sets.
		assertEquals(first.getKey(), scriptService.getScriptKey(first.getName(), "1.0"));
		assertEquals("0.5", scriptService.getRequiredScript(first.getKey()).getDefaultRuntimeBusinessAssumptions().get(0).getValue());
		assertThat(names(scriptService.listScripts()), hasItem(second.getName()));

		Project project = project(configService, false);
		ScriptRun run = createRun(first.getKey(), project.getKey());
		assertEquals(ModelGroupRun.Status.ReadyToRun, run.getStatus());
		// The run comes back with its new status, ReadyToRun before this call and Completed after
		// it.
		run = scriptService.runScriptRun(runRequest(run.getId(), "0.7"));
		assertEquals(ModelGroupRun.Status.Completed, run.getStatus());
		assertThat(run.getErrors(), empty());
		// The run keeps the overridden value 0.7, not the script's default 0.5.
		assertEquals("0.7", run.getOverriddenParameters().get(0).getValue());
		String log = scriptService.getSasLog(run.getId(), Locale.US).getLog();
		// The log must carry LocalWorkspace's NOT_RUN_NOTE, which ties it to the workspace client
		// used by the context.
		assertThat(log, containsString(LocalWorkspace.NOT_RUN_NOTE));

		scriptService.deleteScriptRun(run.getId());
		// Only StressObjectNotFoundException counts as success; any other exception escapes and
		// fails the test.
		try {
			scriptService.getRequiredRun(run.getId());
			fail("deleted run");
		} catch (StressObjectNotFoundException e) {
			// gone
		}
		scriptService.deleteScripts(Arrays.asList(second.getKey()));
		assertThat(names(scriptService.listScripts()), not(hasItem(second.getName())));
	}

	@Test
	public void runOnLockedProjectIsRefused() throws Exception {
		Script script = scriptService.createScript(script("locked " + next++));
		ScriptRun run = createRun(script.getKey(), project(configService, true).getKey());
		try {
			scriptService.runScriptRun(runRequest(run.getId(), "1"));
			fail("run on a locked project");
		} catch (StressException e) {
			assertEquals("services.modelgroup.cannot.run.on.locked.project.txt", e.getMessageKey());
		}
		// The refused run is still ReadyToRun, so the lock is checked before the status changes.
		assertEquals(ModelGroupRun.Status.ReadyToRun, scriptService.getRequiredRun(run.getId()).getStatus());
	}

	@Test
	public void parametersAndRuntimeDetail() {
		// A nanoTime name keeps this script distinct even from scripts that use the shared
		// counter.
		Script script = scriptService.createScript(script("prompts " + System.nanoTime(), "rate", "0.5", "region", "EU"));
		// the parameter definitions come with the script's code, as its loader stores them
		String sql = "insert into parameter_set_definition (model_group_definition_sk, parameter_nm, type_cd, content_txt) values (?,?,?,?)";
		// Rows go in as rate then region; the index lookups below rely on the service returning
		// them in that order.
		jdbcTemplate.update(sql, script.getKey(), "rate", "FreeForm", null);
		// The quoted item keeps its comma, so the list parses to EU, US and "AP,JP", three items,
		// as asserted below.
		jdbcTemplate.update(sql, script.getKey(), "region", "FixedList", "EU,US,\"AP,JP\"");

		List<ParameterSetDefinition> params = promptService.getScriptParameters(script.getKey());
		// The rate row has null content, so its default 0.5 comes from the script's assumption,
		// not from this table.
		assertEquals("0.5", params.get(0).getDefaultValue());
		assertEquals(ParameterSetDefinition.ParameterSetType.FixedList, params.get(1).getType());
		assertThat(params.get(1).getAllowableStringValues(), contains("EU", "US", "AP,JP"));

		int projectKey = project(configService, false).getKey();
		CreateScriptRunRequest create = new CreateScriptRunRequest();
		create.setScriptId(script.getKey());
		create.setProjectId(projectKey);
		RunScriptRequest run = new RunScriptRequest();
		// This run is created without a name, unlike createRun.
		run.setScriptRunId(scriptService.createScriptRun(create).getId());
		run.setOverriddenParameters(Arrays.asList(new ModelGroup.BusinessAssumption("region", "US", true)));
		scriptService.runScriptRun(run);

		// After the run, the region parameter (index 1) reports US, the value overridden in the
		// request, as its last used value.
		ScriptRuntimeDetail detail = promptService.getScriptRuntimeDetail(script.getKey(), projectKey);
		assertEquals(script.getName(), detail.getName());
		assertEquals("1.0", detail.getVersion());
		assertEquals("US", detail.getRuntimeParameters().get(1).getLastUsedValue());
	}

	/**
	 * Flattens scripts to names so hamcrest can match them against a single name.
	 */
	private static List<String> names(List<Script> scripts) {
		List<String> names = new ArrayList<String>();
		for (Script script : scripts) {
			names.add(script.getName());
		}
		return names;
	}
}
