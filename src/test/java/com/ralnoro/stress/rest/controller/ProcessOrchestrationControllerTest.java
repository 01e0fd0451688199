/*
 * Tests the task workflow endpoints against definitions built by definition() and uploaded as
 * multipart JSON. Processes are started directly through IProcessOrchestrationService under a
 * RiskSession set on the thread. Requests act as stressuser, who holds StressUsers, or
 * stressadmin, who holds StressAdministrators. Results are checked through JSON responses,
 * database lookups and mail files in the temp folder. Each test makes its own uniquely named
 * definition and process, so tests share no process state.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.rest.services.IProcessOrchestrationService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The task workflow jobs on a definition of a start node, a task "prepare" of the StressUsers role,
 * a task "approve" of the StressAdministrators role that mails its role when it starts, and an end
 * node; approve either approves (to the end) or rejects (back to prepare).
 */
public class ProcessOrchestrationControllerTest extends RestTestSupport {

	/**
	 * Basic authorization headers are built once for the two users.
	 */
	private static final String USER = basic("stressuser");
	private static final String ADMIN = basic("stressadmin");
	/**
	 * Clock-seeded counter. It suffixes definition names and gives startProcess its project keys
	 * and names.
	 */
	private static int next = (int) (System.currentTimeMillis() % 1000000);

	@Autowired
	private IProcessOrchestrationService processOrchestrationService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * With withEnd false the end node is left out while the transition from approve to end stays.
	 * The name also goes into the task labels that the mail check searches for.
	 */
	private static String definition(String name, boolean withEnd) {
		return "{\"name\":\"" + name + "\",\"description\":\"Two-step review\",\"nodes\":["
				+ "{\"id\":\"start\",\"type\":\"START\"},"
				+ "{\"id\":\"prepare\",\"type\":\"MANUAL\",\"label\":\"Prepare " + name + "\",\"role\":\"StressUsers\",\"mode\":\"Edit\",\"dueInDays\":2},"
				+ "{\"id\":\"approve\",\"type\":\"MANUAL\",\"label\":\"Approve " + name + "\",\"role\":\"StressAdministrators\",\"mode\":\"Read\",\"notification\":1,"
				+ "\"description\":\"Check the numbers\"}" + (withEnd ? ",{\"id\":\"end\",\"type\":\"END\"}" : "") + "],"
				+ "\"actions\":[{\"id\":\"approved\",\"node\":\"approve\",\"status\":\"Approved\",\"label\":\"Approve\",\"icon\":\"CHECKMARK\"},"
				+ "{\"id\":\"rejected\",\"node\":\"approve\",\"status\":\"Rejected\",\"label\":\"Reject\"}],"
				+ "\"transitions\":[{\"sourceId\":\"start\",\"targetId\":\"prepare\"},{\"sourceId\":\"prepare\",\"targetId\":\"approve\"},"
				+ "{\"sourceId\":\"approve\",\"targetId\":\"end\",\"action\":\"approved\"},{\"sourceId\":\"approve\",\"targetId\":\"prepare\",\"action\":\"rejected\"}]}";
	}

	/**
	 * Uploads as a multipart part named "file", always as stressadmin.
	 */
	private ResultActions upload(String path, String json) throws Exception {
		return mvc.perform(fileUpload(path).file(new MockMultipartFile("file", "review.json", "application/json", json.getBytes(StandardCharsets.UTF_8)))
				.header(AUTHORIZATION, ADMIN));
	}

	/** Uploads a new definition and returns its key. */
	private int addDefinition(String name) throws Exception {
		upload("/tasks/definitions", definition(name, true)).andExpect(status().isOk());
		// The key is found by name, so the name must be unique. queryForObject fails if several
		// definitions share it.
		return jdbcTemplate.queryForObject("select process_def_sk from process_def where process_def_nm = ?", Integer.class, name);
	}

	/** Starts a process of the definition for a new project, as ConfigService does, and returns its key. */
	private int startProcess(int defnKey) {
		// createProcess runs outside any request, so a stressadmin session is put on the thread.
		// finally clears it so it does not leak into later code on the same thread.
		RiskSessionHolder.setSession(new RiskSession(new RiskSession.User("stressadmin", "stressadmin"), Locale.US));
		try {
			Project project = new Project();
			// The key and name come from the counter, for example next 41 gives key 42 and
			// "Project 42".
			project.setProjectKey(++next);
			project.setProjectName("Project " + next);
			project.setProcessDefinitionKey(defnKey);
			// Iteration 1 is what comments later report as currentIterationNum.
			project.setCurrentIterationNum(1);
			return processOrchestrationService.createProcess(project);
		} finally {
			RiskSessionHolder.setSession(null);
		}
	}

	/**
	 * Turns an action id such as "rejected" into its key through the process's definition. The id
	 * is matched against status_id, and updateTask sends the key as statusKey.
	 */
	private int actionKey(int processKey, String actionId) {
		return jdbcTemplate.queryForObject("select a.process_def_action_sk from process_def_action a join process_def_x_project x on x.process_def_sk = a.process_def_sk"
				+ " where x.process_def_x_project_sk = ? and a.status_id = ?", Integer.class, processKey, actionId);
	}

	private ResultActions perform(MockHttpServletRequestBuilder request, String user) throws Exception {
		return mvc.perform(request.header(AUTHORIZATION, user).contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON));
	}

	/**
	 * The body sets the task's new state. {"value":"ACTIVE"} takes the task, {} finishes it, and a
	 * statusKey picks one of its actions.
	 */
	private ResultActions updateTask(int processKey, String nodeId, String status, String user) throws Exception {
		return perform(put("/tasks/processes/" + processKey + "/tasks/" + nodeId).content(status), user);
	}

	@Test
	public void uploadAddsDefinitionsAndRefusesAnInvalidOne() throws Exception {
		// Both upload paths accept a definition, and the new one answers with "Done".
		String name = "Upload " + (++next);
		upload("/tasks/definitions", definition(name, true)).andExpect(status().isOk()).andExpect(content().string(containsString("Done")));
		upload("/tasks/upload", definition("Old " + name, true)).andExpect(status().isOk());
		perform(get("/tasks/definitions"), ADMIN).andExpect(jsonPath("$.items[*].name", hasItem(name))).andExpect(jsonPath("$.items[*].name", hasItem("Old " + name)));
		// no end node, so the transition to it refers to no node and approve has no way out
		upload("/tasks/definitions", definition("Bad " + name, false)).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.details", hasItem(containsString("has no end node"))))
				.andExpect(jsonPath("$.details", hasItem(containsString("refers to node end"))));
		// A truncated document is refused as not valid JSON.
		upload("/tasks/definitions", "{\"nodes\":").andExpect(status().isBadRequest()).andExpect(jsonPath("$.message", containsString("not valid JSON")));
	}

	@Test
	public void listGetAndDeleteDefinitions() throws Exception {
		String name = "Definition " + (++next);
		int defnKey = addDefinition(name);
		perform(get("/tasks/definitions"), USER).andExpect(status().isOk()).andExpect(jsonPath("$.items[*].id", hasItem(defnKey)));
		// The nodes come back in the order start, end, approve, prepare, which is not the order of
		// the upload.
		perform(get("/tasks/definitions/" + defnKey), USER).andExpect(status().isOk()).andExpect(jsonPath("$.name").value(name))
				.andExpect(jsonPath("$.processDefnNodes[*].processNodeId", contains("start", "end", "approve", "prepare")));
		// Deleting needs stressadmin. Afterwards a read of the key answers 400.
		perform(delete("/tasks/definitions/" + defnKey), ADMIN).andExpect(status().isOk());
		perform(get("/tasks/definitions/" + defnKey), USER).andExpect(status().isBadRequest());
	}

	@Test
	public void listADefinitionsProcessesAndKeepADefinitionInUse() throws Exception {
		int defnKey = addDefinition("Processes " + (++next));
		int processKey = startProcess(defnKey);
		// The one process started counts as a use, so deleting the definition is refused.
		perform(get("/tasks/definitions/" + defnKey + "/processes"), USER).andExpect(status().isOk())
				.andExpect(jsonPath("$.count").value(1)).andExpect(jsonPath("$.items[0].processKey").value(processKey));
		perform(delete("/tasks/definitions/" + defnKey), ADMIN).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.message", containsString("cannot be deleted because a project uses it")));
	}

	@Test
	public void getAProcessAndItsLog() throws Exception {
		int processKey = startProcess(addDefinition("Process " + (++next)));
		// sequenceFlow holds the four transitions of the definition.
		perform(get("/tasks/processes/" + processKey), USER).andExpect(status().isOk()).andExpect(jsonPath("$.startNodeId").value("start"))
				.andExpect(jsonPath("$.endNodeId").value("end")).andExpect(jsonPath("$.sequenceFlow", hasSize(4)))
				.andExpect(jsonPath("$.tasks[*].id", containsInAnyOrder("prepare", "approve")));
		// Right after start the log lists start and then prepare, with codes 2 and 1.
		perform(get("/tasks/processes/" + processKey + "/log"), USER).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].nodeId", contains("start", "prepare"))).andExpect(jsonPath("$.items[*].statusCode", contains(2, 1)));
		// A key 100000 past a real one finds no process and answers 400.
		perform(get("/tasks/processes/" + (processKey + 100000)), USER).andExpect(status().isBadRequest());
	}

	@Test
	public void listTasksAllTasksAndMyTasks() throws Exception {
		int processKey = startProcess(addDefinition("Tasks " + (++next)));
		String tasks = "/tasks/processes/" + processKey;
		// only prepare is active, and only stressuser has its role
		perform(get(tasks + "/tasks"), USER).andExpect(jsonPath("$.items[*].id", contains("prepare")))
				.andExpect(jsonPath("$.items[0].status.value").value("ACTIVE")).andExpect(jsonPath("$.items[0].mode").value("Edit"));
		// The per-process task list shows only active tasks of the caller's role, so stressadmin
		// sees none.
		perform(get(tasks + "/tasks"), ADMIN).andExpect(jsonPath("$.count").value(0));
		// alltasks lists every task whatever its state or role.
		perform(get(tasks + "/alltasks"), ADMIN).andExpect(jsonPath("$.items[*].id", containsInAnyOrder("prepare", "approve")));
		// allmytasks lists the caller's role tasks even before they start, with their actions in
		// definition order.
		perform(get(tasks + "/allmytasks"), ADMIN).andExpect(jsonPath("$.items[*].id", contains("approve")))
				.andExpect(jsonPath("$.items[0].validActions[*].actionLabel", contains("Approve", "Reject")));
		// The list across processes includes this process for stressuser but never approve.
		perform(get("/tasks/allmytasks"), USER).andExpect(jsonPath("$.items[*].processKey", hasItem(processKey)))
				.andExpect(jsonPath("$.items[*].id", not(hasItem("approve"))));
	}

	@Test
	public void listUserGroupsWithTheirMembers() throws Exception {
		addDefinition("Groups " + (++next));
		perform(get("/tasks/userGroups"), USER).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[?(@.name == 'StressUsers')].members[*]", contains("stressuser")))
				.andExpect(jsonPath("$.items[?(@.name == 'StressAdministrators')].members[*]", contains("stressadmin")));
	}

	@Test
	public void addListUpdateAndDeleteComments() throws Exception {
		int processKey = startProcess(addDefinition("Comments " + (++next)));
		String comments = "/tasks/processes/" + processKey + "/tasks/prepare/comments";
		String body = perform(post(comments).content("{\"comment\":\"Numbers are in\"}"), USER).andExpect(status().isOk())
				.andExpect(jsonPath("$.user").value("stressuser")).andExpect(jsonPath("$.currentIterationNum").value(1))
				.andReturn().getResponse().getContentAsString();
		// The key is cut from the raw body: {"commentKey":42,...} leaves "42". This needs the body
		// on one line, since . does not match line breaks.
		int commentKey = Integer.parseInt(body.replaceAll(".*\"commentKey\":(\\d+).*", "$1"));
		// An update names the comment by its key and returns the new text.
		perform(put(comments).content("{\"commentKey\":" + commentKey + ",\"comment\":\"All numbers are in\"}"), USER).andExpect(status().isOk())
				.andExpect(jsonPath("$.comment").value("All numbers are in"));
		perform(get(comments), USER).andExpect(jsonPath("$.items[*].comment", contains("All numbers are in")));
		// The task list counts the comments on each task.
		perform(get("/tasks/processes/" + processKey + "/tasks"), USER).andExpect(jsonPath("$.items[0].commentCount").value(1));
		// Deleting a comment answers 204, and the list then counts 0.
		perform(delete(comments + "/" + commentKey), USER).andExpect(status().isNoContent());
		perform(get(comments), USER).andExpect(jsonPath("$.count").value(0));
		// approve has not started, so it takes no comments
		perform(post("/tasks/processes/" + processKey + "/tasks/approve/comments").content("{\"comment\":\"Early\"}"), ADMIN).andExpect(status().isForbidden());
	}

	@Test
	public void takeFinishAndMoveTasksAlongTheirTransitions() throws Exception {
		String name = "Move " + (++next);
		int processKey = startProcess(addDefinition(name));
		String tasks = "/tasks/processes/" + processKey;
		// Set one second back so that mail files whose times are rounded down still count as
		// written by this test.
		long started = System.currentTimeMillis() - 1000;
		// Taking the task records stressuser as its user.
		updateTask(processKey, "prepare", "{\"value\":\"ACTIVE\"}", USER).andExpect(status().isOk());
		perform(get(tasks + "/tasks"), USER).andExpect(jsonPath("$.items[0].status.user").value("stressuser"));
		// a user outside the task's role may not finish it
		updateTask(processKey, "prepare", "{}", ADMIN).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.message", containsString("not allowed to update task")));
		// Finishing prepare completes it and moves the process along the transition to approve,
		// which becomes active.
		updateTask(processKey, "prepare", "{}", USER).andExpect(status().isOk());
		perform(get(tasks + "/alltasks"), ADMIN).andExpect(jsonPath("$.items[?(@.id == 'prepare')].status.value", contains("COMPLETE")))
				.andExpect(jsonPath("$.items[?(@.id == 'approve')].status.value", contains("ACTIVE")));
		// approve asks for notification: its role is mailed that it started
		boolean mailed = false;
		// The mail folder must exist, or listFiles gives null and the loop throws.
		for (File mail : new File(System.getProperty("java.io.tmpdir"), "stress/mail").listFiles()) {
			// A file counts only if it was written after started and holds the start notice. The
			// |= keeps any earlier hit.
			mailed |= mail.lastModified() >= started && new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8).contains("Task Approve " + name + " has started");
		}
		assertTrue(mailed);
		// the refused move: prepare is no longer active
		updateTask(processKey, "prepare", "{}", USER).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.message", containsString("cannot be updated because it is not active")));
		// Rejecting follows the rejected transition back to prepare, which is active again, and
		// approve shows Rejected.
		updateTask(processKey, "approve", "{\"statusKey\":" + actionKey(processKey, "rejected") + "}", ADMIN).andExpect(status().isOk());
		perform(get(tasks + "/alltasks"), ADMIN).andExpect(jsonPath("$.items[?(@.id == 'prepare')].status.value", contains("ACTIVE")))
				.andExpect(jsonPath("$.items[?(@.id == 'approve')].status.value", contains("Rejected")));
		updateTask(processKey, "prepare", "{}", USER).andExpect(status().isOk());
		// After prepare is finished a second time, approving follows the approved transition to
		// the end node.
		updateTask(processKey, "approve", "{\"statusKey\":" + actionKey(processKey, "approved") + "}", ADMIN).andExpect(status().isOk());
		// The log ends with the end node. The last two labels are Approved for approve and none
		// for end.
		perform(get(tasks + "/log"), USER).andExpect(jsonPath("$.items[-1:].nodeId", contains("end")))
				.andExpect(jsonPath("$.items[-2:].statusLabel", contains("Approved", null)));
	}
}
