/*
 * Stores process definitions, their per-project processes and the manual tasks within them through
 * JDBC, and applies the workflow rules on each change. Status changes go through setStatus, which
 * updates the process_node row and appends a process_log row in the same call, while activate and
 * moveTo decide what a completed node hands over to; updateTask, createProcess and iterateToTask
 * drive a process through these helpers. Task reads go through queryTasks, which appends a
 * condition to SELECT_TASKS and attaches each task's actions, and updateTask and runTask first
 * pass getActiveTask, which checks status and role membership against the identity service. The
 * acting user comes from the current RiskSession.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.EActionControl;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.mapper.ProcessDefMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessDefnNodeMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessDefnNodeTransMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessLogEntryMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessNodeActionMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessNodeCommentMapper;
import com.ralnoro.stress.jdbc.mapper.ProcessTaskMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.nls.MessageConstants;
import com.ralnoro.stress.notification.IMailer;
import com.ralnoro.stress.process.bean.ENodeType;
import com.ralnoro.stress.process.bean.EProcessDefnStatus;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.process.bean.ProcessDefinition;
import com.ralnoro.stress.process.bean.ProcessDefnNode;
import com.ralnoro.stress.process.bean.ProcessDefnNodeTrans;
import com.ralnoro.stress.process.bean.ProcessLogEntry;
import com.ralnoro.stress.process.bean.ProcessNode;
import com.ralnoro.stress.process.bean.ProcessNodeAction;
import com.ralnoro.stress.process.bean.ProcessNodeComment;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.process.bean.ProcessTaskStatus;
import com.ralnoro.stress.process.bean.UserGroupRep;
import com.ralnoro.stress.process.parm.bean.BaseParm;
import com.ralnoro.stress.rest.reps.CreateScriptRunRequest;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.reps.RunScriptRequest;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.reps.ScriptRun;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.svcs.identity.client.GroupMember;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.MembershipOptions;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the task workflow. A process definition (process_def) holds nodes, the actions that finish
 * a node and the transitions between nodes; it is uploaded as JSON. A project gets a process
 * (process_def_x_project) with one process_node row per node holding its status. Starting the
 * process completes the start node and activates the nodes its transitions lead to; finishing an
 * active task with one of its actions activates the targets of the transitions taken, and reaching
 * an end node completes it. Every change of status is written to process_log, and the members of
 * a node's role are mailed when a node with notification set becomes active.
 * <p>
 * Tasks are the manual nodes; a task and its comments are addressed by process key and node id.
 */
public class ProcessOrchestrationService extends BaseService implements IProcessOrchestrationService {
	private static final Log log = LogFactory.getLog(ProcessOrchestrationService.class);

	/**
	 * The columns ProcessTaskMapper reads, for the manual nodes of processes.
	 */
	private static final String SELECT_TASKS = "select x.process_def_x_project_sk, x.process_def_sk, x.project_definition_sk, p.project_nm,"
			+ " coalesce(n.due_days, 1) as due_days_no, a.status_label as status_label_nm, pn.status_cd, a.icon_nm, pn.log_user_id,"
			+ " pn.process_def_action_sk as status_sk, pn.status_dttm as dttm, n.node_impl as node_impl_cd, n.node_parms as node_parm_txt,"
			+ " pn.process_node_id, n.mode_cd, n.node_label as node_label_nm, n.node_desc, n.user_role as user_role_nm,"
			+ " n.node_type as node_cd, n.notification_cd, n.notification_parms as notification_parms_txt, pn.iteration_no,"
			+ " (select count(*) from process_node_comment c where c.process_def_x_project_sk = pn.process_def_x_project_sk"
			+ " and c.process_node_id = pn.process_node_id) as comment_cnt,"
			+ " n.script_sk, pn.script_run_sk, pn.script_run_status_cd, pn.script_run_user_id, pn.script_run_dttm"
			+ " from process_node pn"
			+ " join process_def_x_project x on x.process_def_x_project_sk = pn.process_def_x_project_sk"
			+ " join process_def_node n on n.process_def_sk = x.process_def_sk and n.process_node_id = pn.process_node_id"
			+ " left join project_definition p on p.project_definition_sk = x.project_definition_sk"
			+ " left join process_def_action a on a.process_def_action_sk = pn.process_def_action_sk"
			+ " where n.node_type = " + ENodeType.MANUAL.getDBValue();
	/**
	 * Orders by process, then by node row key, which follows the order createProcess inserts the
	 * nodes in.
	 */
	private static final String ORDER_TASKS = " order by pn.process_def_x_project_sk, pn.process_node_sk";

	/**
	 * Takes the process key as its only parameter and lists entries in insertion order; node
	 * details come from the current definition and action labels through a left join, since many
	 * entries carry no action.
	 */
	private static final String SELECT_LOG = "select l.process_log_sk, l.log_dttm, l.log_user, l.process_node_id, n.user_role, n.node_type,"
			+ " n.node_label, n.mode_cd, n.node_impl, n.node_parms, n.due_days, l.status_cd, a.status_id, a.status_label,"
			+ " a.action_label, l.iteration_num, n.node_desc"
			+ " from process_log l"
			+ " join process_def_x_project x on x.process_def_x_project_sk = l.process_def_x_project_sk"
			+ " join process_def_node n on n.process_def_sk = x.process_def_sk and n.process_node_id = l.process_node_id"
			+ " left join process_def_action a on a.process_def_action_sk = l.process_def_action_sk"
			+ " where l.process_def_x_project_sk = ? order by l.process_log_sk";

	/**
	 * Jackson 1 mapper, used to parse imported definitions.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	/**
	 * Asked for a role's members on each membership check; no result is kept between calls.
	 */
	private IdentityInformationService identityService;
	/**
	 * Sends the notifications raised by activate.
	 */
	private IMailer mailer;

	@Autowired
	public ProcessOrchestrationService(DataSource dataSource, IdentityInformationService identityService, IMailer mailer) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.identityService = identityService;
		this.mailer = mailer;
	}

	/**
	 * The roles that definitions assign tasks to, each with its members.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<UserGroupRep> listUserGroups() {
		// Distinct, sorted non-null roles; each role costs one identity-service call for its
		// members, whose ids are collected.
		List<String> roles = jdbcTemplate.queryForList("select distinct user_role from process_def_node where user_role is not null order by user_role", String.class);
		List<UserGroupRep> groups = new ArrayList<UserGroupRep>();
		for (String role : roles) {
			UserGroupRep group = new UserGroupRep();
			group.setName(role);
			for (GroupMember member : identityService.getGroupMembers(role, new MembershipOptions()).getResultList()) {
				group.getMembers().add(member.getIdentity().getId());
			}
			groups.add(group);
		}
		return groups;
	}

	@Override
	@Transactional(readOnly = true)
	public List<ProcessNodeComment> listComments(int processKey, String nodeId) {
		// Comments of every iteration, oldest first by key.
		return jdbcTemplate.query("select * from process_node_comment where process_def_x_project_sk = ? and process_node_id = ? order by process_node_comment_sk",
				new ProcessNodeCommentMapper(), processKey, nodeId);
	}

	/**
	 * Comments are taken only on an active task, in its current iteration.
	 */
	@Override
	@Transactional
	public ProcessNodeComment createComment(ProcessNodeComment comment) {
		// The node row is read by process key and node id; a missing row or one not ACTIVE fails
		// with COMMENT_CREATE_FAIL. Values are read through Number because their JDBC type depends
		// on the driver.
		List<Map<String, Object>> nodes = jdbcTemplate.queryForList("select status_cd, iteration_no from process_node where process_def_x_project_sk = ? and process_node_id = ?",
				comment.getProcessKey(), comment.getNodeId());
		if (nodes.isEmpty() || ((Number) nodes.get(0).get("status_cd")).intValue() != EProcessDefnStatus.ACTIVE.getDBValue()) {
			throw new StressException(MessageConstants.COMMENT_CREATE_FAIL, new Object[] { comment.getNodeId() });
		}
		// User, time and iteration come from the session and the node, replacing whatever the
		// caller sent.
		comment.setUser(currentUser());
		comment.setTimestamp(now());
		comment.setCurrentIterationNum(((Number) nodes.get(0).get("iteration_no")).intValue());
		MapSqlParameterSource parms = new MapSqlParameterSource().addValue("processKey", comment.getProcessKey()).addValue("nodeId", comment.getNodeId())
				.addValue("comment", comment.getComment()).addValue("user", comment.getUser()).addValue("timestamp", comment.getTimestamp())
				.addValue("iterationNum", comment.getCurrentIterationNum());
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update("insert into process_node_comment (process_def_x_project_sk, process_node_id, comment_txt, user_id, update_dttm, iteration_num)"
				+ " values (:processKey, :nodeId, :comment, :user, :timestamp, :iterationNum)", parms, keyHolder, new String[] { "process_node_comment_sk" });
		// getKey works here because only the one key column is requested.
		comment.setCommentKey(keyHolder.getKey().intValue());
		return comment;
	}

	@Override
	@Transactional
	public ProcessNodeComment updateComment(ProcessNodeComment comment) {
		// No status check applies here; the comment's user and time become the current user and
		// now. An unknown key updates nothing and the re-read throws
		// EmptyResultDataAccessException.
		jdbcTemplate.update("update process_node_comment set comment_txt = ?, user_id = ?, update_dttm = ? where process_node_comment_sk = ?",
				comment.getComment(), currentUser(), now(), comment.getCommentKey());
		return jdbcTemplate.queryForObject("select * from process_node_comment where process_node_comment_sk = ?", new ProcessNodeCommentMapper(), comment.getCommentKey());
	}

	@Override
	@Transactional
	public void deleteComment(int commentKey) {
		// Zero deleted rows means the key was unknown, reported with COMMENT_DELETE_FAIL.
		if (jdbcTemplate.update("delete from process_node_comment where process_node_comment_sk = ?", commentKey) == 0) {
			throw new StressException(MessageConstants.COMMENT_DELETE_FAIL, new Object[] { commentKey });
		}
	}

	@Override
	@Transactional(readOnly = true)
	public List<ProcessDefinition> listProcessDefinitions() {
		return jdbcTemplate.query("select * from process_def order by process_def_nm", new ProcessDefMapper());
	}

	/**
	 * The definition with its nodes and its processes; an unknown key throws
	 * EmptyResultDataAccessException.
	 */
	@Override
	@Transactional(readOnly = true)
	public ProcessDefinition getProcessDefinition(int processDefnKey) {
		ProcessDefinition defn = jdbcTemplate.queryForObject("select * from process_def where process_def_sk = ?", new ProcessDefMapper(), processDefnKey);
		defn.setNodes(getProcessDefinitionNodes(processDefnKey));
		defn.setProcesses(getProcessesForProcessDefn(processDefnKey));
		return defn;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean doesProcessDefinitionExist(int processDefnKey) {
		return jdbcTemplate.queryForObject("select count(*) from process_def where process_def_sk = ?", Integer.class, processDefnKey) > 0;
	}

	@Override
	@Transactional(readOnly = true)
	public List<com.ralnoro.stress.process.bean.Process> getProcessesForProcessDefn(int processDefnKey) {
		return jdbcTemplate.query("select * from process_def_x_project where process_def_sk = ? order by process_def_x_project_sk", new ProcessMapper(), processDefnKey);
	}

	/**
	 * The nodes of a definition, each with the transitions that lead to it.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProcessDefnNode> getProcessDefinitionNodes(int processDefnKey) {
		// Transitions are read once and matched to nodes in memory; a transition's
		// getProcessNodeId is its target, the same id moveTo activates, so each node collects its
		// incoming transitions.
		List<ProcessDefnNode> nodes = jdbcTemplate.query("select * from process_def_node where process_def_sk = ? order by node_type, process_node_id", new ProcessDefnNodeMapper(), processDefnKey);
		List<ProcessDefnNodeTrans> transitions = getTransitions(processDefnKey);
		for (ProcessDefnNode node : nodes) {
			List<ProcessDefnNodeTrans> predecessors = new ArrayList<ProcessDefnNodeTrans>();
			for (ProcessDefnNodeTrans trans : transitions) {
				if (trans.getProcessNodeId().equals(node.getProcessNodeId())) {
					predecessors.add(trans);
				}
			}
			node.setPredecessorNodes(predecessors);
		}
		return nodes;
	}

	@Override
	@Transactional(readOnly = true)
	public ProcessDefnNode getProcessDefintionNode(int processDefnKey, String nodeName) {
		// An unknown node id throws EmptyResultDataAccessException.
		return jdbcTemplate.queryForObject("select * from process_def_node where process_def_sk = ? and process_node_id = ?", new ProcessDefnNodeMapper(), processDefnKey, nodeName);
	}

	/**
	 * The process with the status of each node, its start and end nodes, its transitions and its
	 * tasks; an unknown key throws EmptyResultDataAccessException.
	 */
	@Override
	@Transactional(readOnly = true)
	public com.ralnoro.stress.process.bean.Process getProcess(int processKey) {
		com.ralnoro.stress.process.bean.Process process = jdbcTemplate.queryForObject("select * from process_def_x_project where process_def_x_project_sk = ?", new ProcessMapper(), processKey);
		// Copied into a final local so the anonymous mapper can use it.
		final int key = processKey;
		process.setNodes(jdbcTemplate.query("select process_node_id, status_cd from process_node where process_def_x_project_sk = ? order by process_node_sk", new RowMapper<ProcessNode>() {
			@Override
			public ProcessNode mapRow(ResultSet rs, int rowNum) throws SQLException {
				return new ProcessNode(rs.getString("process_node_id"), key, rs.getInt("status_cd"));
			}
		}, processKey));
		// Start and end ids come from the definition; with several end nodes the last in
		// node_type, id order is kept.
		for (ProcessDefnNode node : getProcessDefinitionNodes(process.getProcessDefnKey())) {
			if (node.getNodeType() == ENodeType.START.getDBValue()) {
				process.setStartNodeId(node.getProcessNodeId());
			} else if (node.getNodeType() == ENodeType.END.getDBValue()) {
				process.setEndNodeId(node.getProcessNodeId());
			}
		}
		process.setSequenceFlow(getTransitions(process.getProcessDefnKey()));
		process.setTasks(getAllTasks(processKey));
		return process;
	}

	/**
	 * The log of an existing process, oldest entry first; an unknown key throws
	 * EmptyResultDataAccessException.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProcessLogEntry> getProcessLog(int processKey) {
		// Only checks existence: queryForObject throws on an unknown key, which would otherwise
		// give an empty log.
		jdbcTemplate.queryForObject("select process_def_x_project_sk from process_def_x_project where process_def_x_project_sk = ?", Integer.class, processKey);
		return jdbcTemplate.query(SELECT_LOG, new ProcessLogEntryMapper(), processKey);
	}

	@Override
	@Transactional(readOnly = true)
	public List<ProcessTask> getAllTasks(int processKey) {
		// Every manual node of the process, whatever its status.
		return queryTasks(" and pn.process_def_x_project_sk = ?", processKey);
	}

	@Override
	@Transactional(readOnly = true)
	public List<ProcessTask> getActiveTasksForUser(int processKey) throws Exception {
		// Active tasks only, then narrowed to roles the current user belongs to.
		return forCurrentUser(queryTasks(" and pn.process_def_x_project_sk = ? and pn.status_cd = ?", processKey, EProcessDefnStatus.ACTIVE.getDBValue()));
	}

	@Override
	@Transactional(readOnly = true)
	public List<ProcessTask> getAllTasksForUser(int processKey) throws Exception {
		return forCurrentUser(getAllTasks(processKey));
	}

	@Override
	@Transactional(readOnly = true)
	public List<ProcessTask> getAllTasksForUser() throws Exception {
		// An empty condition gives the manual tasks of every process before the role filter.
		return forCurrentUser(queryTasks(""));
	}

	/**
	 * Takes or finishes an active task of a process. A status whose value is ACTIVE takes the task
	 * for the current user; any other status finishes it with the action whose key the status
	 * holds (0 for none), and the process moves along the transitions of that action and the
	 * transitions that name no action. The current user must be a member of the task's role.
	 */
	@Override
	@Transactional
	public void updateTask(int processKey, String nodeId, ProcessTaskStatus status) {
		String user = currentUser();
		// Throws unless the task is active and the user is in its role, so both taking and
		// finishing need an active task.
		ProcessTask task = getActiveTask(processKey, nodeId, user);
		if (EProcessDefnStatus.parse(status.getValue()) == EProcessDefnStatus.ACTIVE) {
			// Taking a task records the user on the node and logs ACTIVE; status, iteration and
			// action stay as they are.
			jdbcTemplate.update("update process_node set log_user_id = ? where process_def_x_project_sk = ? and process_node_id = ?", user, processKey, nodeId);
			writeLog(processKey, nodeId, EProcessDefnStatus.ACTIVE, 0, user, task.getIterationNum());
			return;
		}
		int actionKey = status.getStatusKey();
		// A non-zero action must belong to this definition and this node; 0 skips the check and
		// finishes without an action.
		if (actionKey != 0 && jdbcTemplate.queryForObject("select count(*) from process_def_action where process_def_action_sk = ? and process_def_sk = ? and process_node_id = ?",
				Integer.class, actionKey, task.getProcessDefinitionKey(), nodeId) == 0) {
			throw new StressException(MessageConstants.TASKS_USER_NOT_ALLOWED_ACTION, new Object[] { actionKey, task.getName() });
		}
		List<ProcessDefnNodeTrans> next = new ArrayList<ProcessDefnNodeTrans>();
		// Example: transitions A to B with action 5, A to C with action 6 and A to D with none;
		// finishing A with 5 follows A to B and A to D, and with 0 only A to D.
		for (ProcessDefnNodeTrans trans : getTransitions(task.getProcessDefinitionKey())) {
			if (trans.getProcessDefnPredNodeId().equals(nodeId) && (trans.getActionKey() == 0 || trans.getActionKey() == actionKey)) {
				next.add(trans);
			}
		}
		// With no transition to follow nothing has been written yet, so the task stays active.
		if (next.isEmpty()) {
			throw new StressException(MessageConstants.TASKS_NO_VALID_TRANSITIONS, new Object[] { task.getName() }, MessageConstants.TASKS_NO_VALID_TRANSITIONS_REMEDIATION,
					new Object[] { task.getName() });
		}
		// The node is completed before any transition is followed, so the synchronization check in
		// moveTo already counts it as COMPLETE.
		setStatus(processKey, nodeId, EProcessDefnStatus.COMPLETE, actionKey, user, task.getIterationNum());
		for (ProcessDefnNodeTrans trans : next) {
			// The targets take the task's iteration.
			moveTo(processKey, trans, user, task.getIterationNum());
		}
	}

	/**
	 * Runs the script of an active task as a script run of the task's project, and keeps the run
	 * and its outcome on the task.
	 */
	@Override
	@Transactional
	public ProcessTask runTask(int processKey, String nodeId, Script script) {
		String user = currentUser();
		ProcessTask task = getActiveTask(processKey, nodeId, user);
		// The script service is looked up by bean name.
		IScriptService scriptService = (IScriptService) BeanGetter.getBean("scriptService");
		CreateScriptRunRequest createRequest = new CreateScriptRunRequest();
		// The run belongs to the task's project and is named after the task.
		createRequest.setScriptId(script.getId());
		createRequest.setProjectId(task.getProjectKey());
		createRequest.setName(task.getName());
		ScriptRun run = scriptService.createScriptRun(createRequest);
		RunScriptRequest runRequest = new RunScriptRequest();
		runRequest.setScriptRunId(run.getId());
		// The executor is built from the current session and handed to the run.
		runRequest.setExec(new SASCodeExecutorCapture(RiskSessionHolder.getSession()));
		run = scriptService.runScriptRun(runRequest);
		// Completed maps to Success, Running to Executing and any other status to Error.
		JobStatus runStatus = run.getStatus() == ModelGroupRun.Status.Completed ? JobStatus.Success
				: run.getStatus() == ModelGroupRun.Status.Running ? JobStatus.Executing : JobStatus.Error;
		// Records the run, its outcome, the user and the time on the node; the node's own status
		// does not change.
		jdbcTemplate.update("update process_node set script_run_sk = ?, script_run_status_cd = ?, script_run_user_id = ?, script_run_dttm = ?"
				+ " where process_def_x_project_sk = ? and process_node_id = ?", run.getId(), runStatus.getCode(), user, now(), processKey, nodeId);
		// Read again so the returned task carries the new script columns.
		return findTask(processKey, nodeId);
	}

	/**
	 * Starts a process of the project's process definition in the project's current iteration and
	 * returns its key.
	 */
	@Override
	@Transactional
	public int createProcess(Project project) {
		KeyHolder keyHolder = new GeneratedKeyHolder();
		// The link row between definition and project is the process, and its generated key is the
		// process key.
		namedParameterJdbcTemplate.update("insert into process_def_x_project (process_def_sk, project_definition_sk) values (:defnKey, :projectKey)",
				new MapSqlParameterSource("defnKey", project.getProcessDefinitionKey()).addValue("projectKey", project.getProjectKey()), keyHolder,
				new String[] { "process_def_x_project_sk" });
		int processKey = keyHolder.getKey().intValue();
		int iterationNum = project.getCurrentIterationNum();
		List<ProcessDefnNode> nodes = jdbcTemplate.query("select * from process_def_node where process_def_sk = ? order by node_type, process_node_id", new ProcessDefnNodeMapper(),
				project.getProcessDefinitionKey());
		// One NOT_STARTED row per definition node, inserted in node_type, id order, which fixes
		// the process_node_sk order used by ORDER_TASKS and getProcess.
		for (ProcessDefnNode node : nodes) {
			jdbcTemplate.update("insert into process_node (process_def_x_project_sk, process_node_id, status_cd, iteration_no) values (?, ?, ?, ?)",
					processKey, node.getProcessNodeId(), EProcessDefnStatus.NOT_STARTED.getDBValue(), iterationNum);
		}
		String user = currentUser();
		// This second pass needs every node row in place, since setStatus only updates existing
		// rows; moving on earlier would leave the targets' updates matching nothing.
		for (ProcessDefnNode node : nodes) {
			if (node.getNodeType() == ENodeType.START.getDBValue()) {
				setStatus(processKey, node.getProcessNodeId(), EProcessDefnStatus.COMPLETE, 0, user, iterationNum);
				// Transitions leaving the start node are followed right away, so the first tasks
				// are active when the method returns. Imported definitions have exactly one start
				// node.
				for (ProcessDefnNodeTrans trans : getTransitions(project.getProcessDefinitionKey())) {
					if (trans.getProcessDefnPredNodeId().equals(node.getProcessNodeId())) {
						moveTo(processKey, trans, user, iterationNum);
					}
				}
			}
		}
		return processKey;
	}

	/**
	 * Deletes the processes of the given projects with their nodes, log and comments.
	 */
	@Override
	@Transactional
	public void deleteProcesses(List<Integer> projectKeys) {
		// Per project, comments, log and node rows go first, because their condition finds
		// processes through process_def_x_project; the link rows go last. An empty list deletes
		// nothing.
		for (Integer projectKey : projectKeys) {
			String ofProject = " where process_def_x_project_sk in (select process_def_x_project_sk from process_def_x_project where project_definition_sk = ?)";
			jdbcTemplate.update("delete from process_node_comment" + ofProject, projectKey);
			jdbcTemplate.update("delete from process_log" + ofProject, projectKey);
			jdbcTemplate.update("delete from process_node" + ofProject, projectKey);
			jdbcTemplate.update("delete from process_def_x_project where project_definition_sk = ?", projectKey);
		}
	}

	/**
	 * Starts a new iteration of the process at the given node: every other node is reset, and the
	 * node becomes active in the new iteration.
	 */
	@Override
	@Transactional
	public void iterateToTask(int processKey, int iterationNum, String nodeId) {
		String user = currentUser();
		// Every node that has started, except the target, is reset and logged with the new
		// iteration number.
		List<String> nodeIds = jdbcTemplate.queryForList("select process_node_id from process_node where process_def_x_project_sk = ? and status_cd <> ? and process_node_id <> ?",
				String.class, processKey, EProcessDefnStatus.NOT_STARTED.getDBValue(), nodeId);
		for (String otherId : nodeIds) {
			setStatus(processKey, otherId, EProcessDefnStatus.RESET, 0, user, iterationNum);
		}
		// All node rows then take the new iteration, including those never started.
		jdbcTemplate.update("update process_node set iteration_no = ? where process_def_x_project_sk = ?", iterationNum, processKey);
		// Example: S and A complete, B active, C not started; iterateToTask(p, 2, "A") resets S
		// and B, sets iteration 2 on all four rows and makes A active, mailing its role if
		// notification is set.
		activate(processKey, nodeId, user, iterationNum);
	}

	/**
	 * Reads a definition from JSON:
	 * {"name", "description", "nodes": [{"id", "type" (START, END or MANUAL), "label", "description",
	 * "role", "mode" (Edit or Read), "dueInDays", "notification" (0 for none), "notificationParms",
	 * "impl", "parms", "scriptKey"}], "actions": [{"id", "node", "status", "label", "icon"}],
	 * "transitions": [{"sourceId", "targetId", "action", "expression", "syncGroup"}]}. Without a
	 * name the file name, less its extension, names the definition.
	 */
	@Override
	@Transactional
	public ProcessDefinition importProcessDefinition(String fileName, InputStream inStream) throws IOException {
		JsonNode json;
		try {
			// Malformed JSON fails as a validation error carrying the parser's message.
			json = objectMapper.readTree(inStream);
		} catch (IOException e) {
			throw new StressValidationException(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_JSON, new Object[] { e.getMessage() });
		}
		// A null tree or a top-level value that is not an object fails with the file name.
		if (json == null || !json.isObject()) {
			throw new StressValidationException(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_INVALID_JSON, new Object[] { fileName });
		}
		String name = json.path("name").getTextValue();
		if (name == null) {
			// The extension is cut at the last dot: "plan.v2.json" gives "plan.v2"; with a leading
			// dot as in ".json" the whole name is kept.
			name = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
		}
		// Validation runs before any insert, so an invalid file writes nothing.
		validateDefinition(json, name);

		String user = currentUser();
		Timestamp timestamp = now();
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update("insert into process_def (process_def_nm, process_def_desc, created_user, updated_user, created_dttm, updated_dttm)"
				+ " values (:name, :description, :user, :user, :timestamp, :timestamp)", new MapSqlParameterSource("name", name)
				.addValue("description", json.path("description").getTextValue()).addValue("user", user).addValue("timestamp", timestamp), keyHolder,
				new String[] { "process_def_sk" });
		int defnKey = keyHolder.getKey().intValue();
		for (JsonNode node : json.path("nodes")) {
			// impl is stored lowercase, the same form validation looked up.
			String impl = node.path("impl").getTextValue();
			// An object parms is stored as its JSON text without the outer braces, so {"a":1}
			// becomes "a":1; anything else stores null.
			String parms = node.path("parms").isObject() ? node.path("parms").toString() : null;
			// scriptKey and dueInDays are stored only when they are integers; a missing
			// notification reads as 0, and an unknown mode as None.
			jdbcTemplate.update("insert into process_def_node (process_def_sk, process_node_id, user_role, node_type, node_label, node_desc, mode_cd, node_impl, node_parms,"
					+ " script_sk, due_days, notification_cd, notification_parms) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", defnKey, node.path("id").getTextValue(),
					node.path("role").getTextValue(), parseNodeType(node.path("type").getTextValue()).getDBValue(), node.path("label").getTextValue(),
					node.path("description").getTextValue(), parseMode(node.path("mode").getTextValue()).getDBValue(), impl == null ? null : impl.toLowerCase(),
					parms == null ? null : parms.substring(1, parms.length() - 1), node.path("scriptKey").isInt() ? node.path("scriptKey").getIntValue() : null,
					node.path("dueInDays").isInt() ? node.path("dueInDays").getIntValue() : null, node.path("notification").getIntValue(),
					node.path("notificationParms").getTextValue());
		}
		// Maps each action's JSON id to its generated key, so transitions can refer to actions by
		// JSON id.
		Map<String, Integer> actionKeys = new HashMap<String, Integer>();
		for (JsonNode action : json.path("actions")) {
			keyHolder = new GeneratedKeyHolder();
			// Every action's status code is COMPLETE, the status its node gets in updateTask when
			// finished with it.
			namedParameterJdbcTemplate.update("insert into process_def_action (process_def_sk, process_node_id, status_cd, status_id, status_label, action_label, icon_nm)"
					+ " values (:defnKey, :nodeId, :statusCode, :id, :status, :label, :icon)", new MapSqlParameterSource("defnKey", defnKey)
					.addValue("nodeId", action.path("node").getTextValue()).addValue("statusCode", EProcessDefnStatus.COMPLETE.getDBValue())
					.addValue("id", action.path("id").getTextValue()).addValue("status", action.path("status").getTextValue())
					.addValue("label", action.path("label").getTextValue()).addValue("icon", action.path("icon").getTextValue()), keyHolder,
					new String[] { "process_def_action_sk" });
			actionKeys.put(action.path("id").getTextValue(), keyHolder.getKey().intValue());
		}
		for (JsonNode trans : json.path("transitions")) {
			String action = trans.path("action").getTextValue();
			// A missing syncGroup reads as 0, meaning no synchronization in moveTo; a transition
			// without an action stores null.
			jdbcTemplate.update("insert into process_def_node_trans (process_def_sk, from_process_node_id, to_process_node_id, transition_expression, sync_group, process_def_action_sk)"
					+ " values (?, ?, ?, ?, ?, ?)", defnKey, trans.path("sourceId").getTextValue(), trans.path("targetId").getTextValue(),
					trans.path("expression").getTextValue(), trans.path("syncGroup").getIntValue(), action == null ? null : actionKeys.get(action));
		}
		log.info("Imported process definition " + name + " as " + defnKey);
		// The definition is read back with its nodes; it has no processes yet.
		return getProcessDefinition(defnKey);
	}

	/**
	 * A definition that a project's process uses is not deleted.
	 */
	@Override
	@Transactional
	public void deleteProcessDefinition(int processDefnKey) {
		// A definition that has processes fails with its name; otherwise transitions, actions and
		// nodes go before the definition row.
		if (!getProcessesForProcessDefn(processDefnKey).isEmpty()) {
			String name = jdbcTemplate.queryForObject("select process_def_nm from process_def where process_def_sk = ?", String.class, processDefnKey);
			throw new StressValidationException(MessageConstants.PROCESS_DEF_DELETE_DEF_IN_USE, new Object[] { name });
		}
		jdbcTemplate.update("delete from process_def_node_trans where process_def_sk = ?", processDefnKey);
		jdbcTemplate.update("delete from process_def_action where process_def_sk = ?", processDefnKey);
		jdbcTemplate.update("delete from process_def_node where process_def_sk = ?", processDefnKey);
		jdbcTemplate.update("delete from process_def where process_def_sk = ?", processDefnKey);
	}

	/**
	 * Every action is allowed, in agreement with IAccessControlService.getActionControls.
	 */
	@Override
	public Map<EActionControl, Boolean> getActionControls(int projectKey, String objectName, ObjectType objectType, EActionControl action) {
		Map<EActionControl, Boolean> actionControls = new HashMap<EActionControl, Boolean>();
		for (EActionControl control : EActionControl.values()) {
			control.addAction(actionControls, true);
		}
		return actionControls;
	}

	/**
	 * The scripts among the given keys that nodes of process definitions run.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<Integer> isInUse(List<Integer> scriptKeys) {
		// Null or empty input returns an empty list and avoids an empty IN list.
		if (scriptKeys == null || scriptKeys.isEmpty()) {
			return new ArrayList<Integer>();
		}
		return namedParameterJdbcTemplate.queryForList("select distinct script_sk from process_def_node where script_sk in (:keys)", new MapSqlParameterSource("keys", scriptKeys),
				Integer.class);
	}

	/**
	 * Throws a StressValidationException listing what is wrong with the definition: a name in use,
	 * nodes without an id, with a repeated id or an unknown type or implementation, not exactly one
	 * start node, no end node, actions of unknown nodes, transitions of unknown nodes or actions or
	 * from an end node, and nodes that no transition leaves or reaches.
	 */
	private void validateDefinition(JsonNode json, String name) {
		List<I18NMessage> errors = new ArrayList<I18NMessage>();
		// Names compare without case, so "Plan" clashes with a stored "PLAN".
		if (jdbcTemplate.queryForObject("select count(*) from process_def where upper(process_def_nm) = ?", Integer.class, name.toUpperCase()) > 0) {
			errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_DUPLICATED, name));
		}
		Map<String, ENodeType> types = new HashMap<String, ENodeType>();
		List<String> starts = new ArrayList<String>();
		for (JsonNode node : json.path("nodes")) {
			String id = node.path("id").getTextValue();
			ENodeType type = parseNodeType(node.path("type").getTextValue());
			// A node is registered only with an id, an unused id and a known type; an unregistered
			// node is then unknown to the action and transition checks, which may add errors of
			// their own.
			if (id == null || id.isEmpty()) {
				errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_REQUIRED, "id"));
			} else if (types.containsKey(id)) {
				errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_DUPLICATED, id));
			} else if (type == null) {
				errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_UNKNOWN_TASK, node.path("type").getTextValue()));
			} else {
				types.put(id, type);
				if (type == ENodeType.START) {
					starts.add(id);
				}
			}
			// impl is checked whatever the outcome for the node's id.
			String impl = node.path("impl").getTextValue();
			if (impl != null && BaseParm.ParmType.valueOfCode(impl.toLowerCase()) == null) {
				errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_UNKNOWN_TASKPARM, impl));
			}
		}
		if (starts.isEmpty()) {
			errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_START, name));
		} else if (starts.size() > 1) {
			errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_MULTIPLE_START, starts.toString()));
		}
		if (!types.containsValue(ENodeType.END)) {
			errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_END, name));
		}
		Map<String, String> actionNodes = new HashMap<String, String>();
		for (JsonNode action : json.path("actions")) {
			String id = action.path("id").getTextValue();
			String nodeId = action.path("node").getTextValue();
			// Action ids must be present and unique, and their node registered; an unknown node is
			// reported with the message for invalid transition ids.
			if (id == null || actionNodes.containsKey(id)) {
				errors.add(new I18NMessage(id == null ? MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_REQUIRED : MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_VALUE_DUPLICATED,
						id == null ? "id" : id));
			} else if (!types.containsKey(nodeId)) {
				errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_INVALID_ID, nodeId));
			} else {
				actionNodes.put(id, nodeId);
			}
		}
		Set<String> sources = new HashSet<String>();
		Set<String> targets = new HashSet<String>();
		for (JsonNode trans : json.path("transitions")) {
			String sourceId = trans.path("sourceId").getTextValue();
			String targetId = trans.path("targetId").getTextValue();
			String action = trans.path("action").getTextValue();
			// Checks run in order and stop at the first failure for a transition: missing id,
			// unknown node, source is an end node, action not of the source node.
			if (sourceId == null || targetId == null) {
				errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_MISSING_ID, sourceId == null ? targetId : sourceId));
			} else if (!types.containsKey(sourceId) || !types.containsKey(targetId)) {
				errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_INVALID_ID, types.containsKey(sourceId) ? targetId : sourceId));
			} else if (types.get(sourceId) == ENodeType.END) {
				errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_TRANS_FROM_END, sourceId));
			} else if (action != null && !sourceId.equals(actionNodes.get(action))) {
				errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_BAD_VALUE, action, "action"));
			} else {
				// Only transitions that pass count as leaving or reaching a node.
				sources.add(sourceId);
				targets.add(targetId);
			}
		}
		// Example: nodes S (START), T (MANUAL) and E (END) with S to T and T to E pass; without T
		// to E, T gets NO_TRANS_FROM and E gets NO_TRANS_TO.
		for (Map.Entry<String, ENodeType> node : types.entrySet()) {
			if (node.getValue() != ENodeType.END && !sources.contains(node.getKey())) {
				errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_TRANS_FROM, node.getKey()));
			}
			if (node.getValue() != ENodeType.START && !targets.contains(node.getKey())) {
				errors.add(new I18NMessage(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION_NO_TRANS_TO, node.getKey()));
			}
		}
		// All problems are reported together in one exception.
		if (!errors.isEmpty()) {
			throw new StressValidationException(MessageConstants.PROCESS_DEF_CREATE_FAIL_VALIDATION, errors);
		}
	}

	private List<ProcessDefnNodeTrans> getTransitions(int processDefnKey) {
		// Key order, which is the order the import inserted them.
		return jdbcTemplate.query("select * from process_def_node_trans where process_def_sk = ? order by process_def_node_trans_sk", new ProcessDefnNodeTransMapper(), processDefnKey);
	}

	/**
	 * Tasks matching the condition, each with the actions that finish it.
	 */
	private List<ProcessTask> queryTasks(String where, Object... args) {
		// Actions are loaded once per definition and cached for this call; each task keeps those
		// whose node id equals its id.
		List<ProcessTask> tasks = jdbcTemplate.query(SELECT_TASKS + where + ORDER_TASKS, new ProcessTaskMapper(), args);
		Map<Integer, List<ProcessNodeAction>> actionsByDefn = new HashMap<Integer, List<ProcessNodeAction>>();
		for (ProcessTask task : tasks) {
			List<ProcessNodeAction> actions = actionsByDefn.get(task.getProcessDefinitionKey());
			if (actions == null) {
				actions = jdbcTemplate.query("select * from process_def_action where process_def_sk = ? order by process_def_action_sk", new ProcessNodeActionMapper(),
						task.getProcessDefinitionKey());
				actionsByDefn.put(task.getProcessDefinitionKey(), actions);
			}
			for (ProcessNodeAction action : actions) {
				if (task.getId().equals(action.getProcessNodeId())) {
					task.addValidAction(action);
				}
			}
		}
		return tasks;
	}

	private ProcessTask findTask(int processKey, String nodeId) {
		List<ProcessTask> tasks = queryTasks(" and pn.process_def_x_project_sk = ? and pn.process_node_id = ?", processKey, nodeId);
		// Null when the process has no manual node with this id.
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	/**
	 * The task, when it is active and the user is a member of its role.
	 */
	private ProcessTask getActiveTask(int processKey, String nodeId, String user) {
		ProcessTask task = findTask(processKey, nodeId);
		// A missing or inactive task fails with TASK_NOT_ACTIVE before membership is checked.
		if (task == null || EProcessDefnStatus.parse(task.getStatus().getValue()) != EProcessDefnStatus.ACTIVE) {
			throw new StressException(MessageConstants.TASKS_TASK_NOT_ACTIVE, new Object[] { nodeId }, MessageConstants.TASKS_TASK_NOT_ACTIVE_REMEDIATION, new Object[] { nodeId });
		}
		if (!isMember(user, task.getOwner())) {
			throw new StressException(MessageConstants.TASKS_USER_NOT_ALLOWED, new Object[] { task.getName() }, MessageConstants.TASKS_USER_NOT_ALLOWED_REMEDIATION,
					new Object[] { task.getName() });
		}
		return task;
	}

	private List<ProcessTask> forCurrentUser(List<ProcessTask> tasks) {
		// Membership is cached per role for this call, so each role costs one identity lookup;
		// tasks are removed from the given list in place and the same list is returned.
		String user = currentUser();
		Map<String, Boolean> memberOf = new HashMap<String, Boolean>();
		for (Iterator<ProcessTask> it = tasks.iterator(); it.hasNext();) {
			String role = it.next().getOwner();
			if (!memberOf.containsKey(role)) {
				memberOf.put(role, isMember(user, role));
			}
			if (!memberOf.get(role)) {
				it.remove();
			}
		}
		return tasks;
	}

	/**
	 * A node without a role may be worked on by anyone.
	 */
	private boolean isMember(String user, String role) {
		if (role == null || role.isEmpty()) {
			return true;
		}
		// A member matches when its identity id equals the user name from the session, compared
		// with equals.
		for (GroupMember member : identityService.getGroupMembers(role, new MembershipOptions()).getResultList()) {
			if (member.getIdentity().getId().equals(user)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Follows a transition to its target, which becomes active unless it waits for other
	 * transitions of its synchronization group whose sources are not complete yet.
	 */
	private void moveTo(int processKey, ProcessDefnNodeTrans trans, String user, int iterationNum) {
		// Group 0 means no synchronization, and the target is activated at once.
		if (trans.getSyncGroup() != 0) {
			// Counts transitions into the same target in the same group whose source node in this
			// process is not COMPLETE. Example: B and C lead to D in group 1; completing B while C
			// is active counts 1 and D waits; completing C later counts 0 and D becomes active.
			int waiting = jdbcTemplate.queryForObject("select count(*) from process_def_node_trans t join process_node pn on pn.process_node_id = t.from_process_node_id"
					+ " and pn.process_def_x_project_sk = ? where t.process_def_sk = ? and t.to_process_node_id = ? and t.sync_group = ? and pn.status_cd <> ?", Integer.class,
					processKey, trans.getProcessDefnKey(), trans.getProcessNodeId(), trans.getSyncGroup(), EProcessDefnStatus.COMPLETE.getDBValue());
			if (waiting > 0) {
				return;
			}
		}
		activate(processKey, trans.getProcessNodeId(), user, iterationNum);
	}

	/**
	 * Makes a node active, or complete when it is an end node, and mails the members of its role
	 * when the node asks for notification.
	 */
	private void activate(int processKey, String nodeId, String user, int iterationNum) {
		// The node must exist in the process's definition, or queryForMap throws.
		Map<String, Object> node = jdbcTemplate.queryForMap("select n.*, p.project_nm from process_def_node n join process_def_x_project x on x.process_def_sk = n.process_def_sk"
				+ " left join project_definition p on p.project_definition_sk = x.project_definition_sk where x.process_def_x_project_sk = ? and n.process_node_id = ?", processKey, nodeId);
		// An end node is completed at once by the acting user, with no mail.
		if (((Number) node.get("node_type")).intValue() == ENodeType.END.getDBValue()) {
			setStatus(processKey, nodeId, EProcessDefnStatus.COMPLETE, 0, user, iterationNum);
			return;
		}
		// The node is activated with no user, clearing log_user_id until someone takes it; the log
		// entry still names the current user.
		setStatus(processKey, nodeId, EProcessDefnStatus.ACTIVE, 0, null, iterationNum);
		String role = (String) node.get("user_role");
		Number notification = (Number) node.get("notification_cd");
		// Mail needs a role and a non-zero notification code.
		if (role != null && notification != null && notification.intValue() != 0) {
			String projectName = (String) node.get("project_nm");
			// The label falls back to the node id, and the body names the description only when
			// there is one.
			String label = node.get("node_label") == null ? nodeId : (String) node.get("node_label");
			String description = (String) node.get("node_desc");
			// Texts are resolved in the current session's locale.
			String subject = I18NResolver.getText(MessageConstants.NOTIFICATION_EMAIL_SUBJECT_START, RiskSessionHolder.getSession().getLocale(), label);
			String body = description == null || description.isEmpty()
					? I18NResolver.getText(MessageConstants.NOTIFICATION_EMAIL_BODY, RiskSessionHolder.getSession().getLocale(), label, projectName)
					: I18NResolver.getText(MessageConstants.NOTIFICATION_EMAIL_BODY_DESC, RiskSessionHolder.getSession().getLocale(), label, projectName, description);
			mailer.sendToRoles(new String[] { role }, subject, body, null);
		}
	}

	/**
	 * Sets a node's status, with the action that finished it and the user who did, and logs the
	 * change.
	 */
	private void setStatus(int processKey, String nodeId, EProcessDefnStatus status, int actionKey, String user, int iterationNum) {
		// Action 0 is stored as null; the time is now and the node takes the given iteration.
		jdbcTemplate.update("update process_node set status_cd = ?, process_def_action_sk = ?, status_dttm = ?, log_user_id = ?, iteration_no = ?"
				+ " where process_def_x_project_sk = ? and process_node_id = ?", status.getDBValue(), actionKey == 0 ? null : actionKey, now(), user, iterationNum, processKey,
				nodeId);
		// A null user is logged as the current user.
		writeLog(processKey, nodeId, status, actionKey, user == null ? currentUser() : user, iterationNum);
	}

	private void writeLog(int processKey, String nodeId, EProcessDefnStatus status, int actionKey, String user, int iterationNum) {
		// Appends one log row per call; setStatus and the taking branch of updateTask call it.
		jdbcTemplate.update("insert into process_log (process_def_x_project_sk, process_node_id, status_cd, process_def_action_sk, log_user, log_dttm, iteration_num)"
				+ " values (?, ?, ?, ?, ?, ?, ?)", processKey, nodeId, status.getDBValue(), actionKey == 0 ? null : actionKey, user, now(), iterationNum);
	}

	private static ENodeType parseNodeType(String type) {
		// Matches the enum's toString ignoring case; null or unknown text gives null.
		for (ENodeType nodeType : ENodeType.values()) {
			if (nodeType.toString().equalsIgnoreCase(type)) {
				return nodeType;
			}
		}
		return null;
	}

	private static ProcessTask.TaskMode parseMode(String mode) {
		// Matches by name ignoring case; null or unknown text gives None.
		for (ProcessTask.TaskMode taskMode : ProcessTask.TaskMode.values()) {
			if (taskMode.name().equalsIgnoreCase(mode)) {
				return taskMode;
			}
		}
		return ProcessTask.TaskMode.None;
	}

	private static String currentUser() {
		// The acting user is the user name of the current RiskSession.
		return RiskSessionHolder.getSession().getUser().getName();
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Maps a process_def_x_project row.
	 */
	private static class ProcessMapper implements RowMapper<com.ralnoro.stress.process.bean.Process> {
		@Override
		public com.ralnoro.stress.process.bean.Process mapRow(ResultSet rs, int rowNum) throws SQLException {
			// A process is just its own key, its definition key and its project key.
			return new com.ralnoro.stress.process.bean.Process(rs.getInt("process_def_x_project_sk"), rs.getInt("process_def_sk"), rs.getInt("project_definition_sk"));
		}
	}
}
