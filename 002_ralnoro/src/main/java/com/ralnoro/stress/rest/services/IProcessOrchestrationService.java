package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.EActionControl;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.process.bean.ProcessDefinition;
import com.ralnoro.stress.process.bean.ProcessDefnNode;
import com.ralnoro.stress.process.bean.ProcessLogEntry;
import com.ralnoro.stress.process.bean.ProcessNodeComment;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.process.bean.ProcessTaskStatus;
import com.ralnoro.stress.process.bean.UserGroupRep;
import com.ralnoro.stress.rest.reps.Script;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Service for process definitions, running processes, their tasks, logs and node comments, and
 * user groups. Task updates and task runs take the acting user explicitly as AuthUser. The
 * getActiveTasksForUser and getAllTasksForUser methods instead use the current user and declare
 * Exception. The getActionControls method has the same signature as the one in
 * IAccessControlService, so the two should be kept in agreement when either changes.
 */
public interface IProcessOrchestrationService {

	/**
	 * Loads user groups.
	 *
	 * @return list of UserGroupRep objects.
	 */
	public List<UserGroupRep> listUserGroups();
	
	/**
	 * List all comments for a given object.
	 * 
	 * @param user
	 * @param objectId
	 * @return List of comments for given object.
	 */
	public List<ProcessNodeComment> listComments(int objectId, String user);
	
	/**
	 * Creates peer review comment.
	 * 
	 * @param comment
	 * @return comment object.
	 */
	public ProcessNodeComment createComment(ProcessNodeComment comment);
	
	/**
	 * Updates a comment.
	 * 
	 * @param comment
	 *            - comment to be updated.
	 */
	public ProcessNodeComment updateComment(ProcessNodeComment comment);
	
	/**
	 * Deletes a single comment.
	 * 
	 * @param commentId
	 *            - comment id
	 */
	public void deleteComment(int commentId);

	/**
	 * Returns list of process definitions.
	 *
	 * @return
	 */
	public List<ProcessDefinition> listProcessDefinitions();
	
	/**
	 * Returns process definition matching id.
	 * 
	 * @return
	 */
	public ProcessDefinition getProcessDefinition(final int processDefnId);
	

	/**
	 * Checks whether the process definition exists using object id.
	 * 
	 * @return boolean
	 */
	public boolean doesProcessDefinitionExist(final int objectId);
	

	/**
	 * Returns processes for matching process definition id.
	 *
	 * @return
	 */
	public List<com.ralnoro.stress.process.bean.Process> getProcessesForProcessDefn(int processDefnId);
	
	/**
	 * Returns process definition nodes matching id.
	 * 
	 * @return
	 */
	public List<ProcessDefnNode> getProcessDefinitionNodes(final int processDefnId);

	/**
	 * Returns a node from a Process Definition Node matching process definition id and a node name.
	 * 
	 * @return
	 */
	public ProcessDefnNode getProcessDefintionNode(final int processDefnId,
			final String nodeName);

	/**
	 * Returns process matching id.
	 * 
	 * @return
	 */
	public com.ralnoro.stress.process.bean.Process getProcess(final int processId);

	/**
	 * Returns list of process log objects.
	 * 
	 * @param processId
	 * @return
	 */
	public List<ProcessLogEntry> getProcessLog(final int processId);

	/**
	 * returns list of all tasks for given process
	 * @param objectId
	 * @return
	 */
	public List<ProcessTask> getAllTasks(int objectId);

	/**
	 * returns list of active tasks for a given user
	 *
	 * @return
	 */
	public List<ProcessTask> getActiveTasksForUser(int objectId) throws Exception;

	/**
	 * returns list of all tasks for a given user
	 *
	 * @return
	 */
	public List<ProcessTask> getAllTasksForUser(int objectId) throws Exception;

	/**
	 * returns list of all tasks for a given user
	 *
	 * @return
	 */
	public List<ProcessTask> getAllTasksForUser() throws Exception;
	
	/**
	 * updates a task
	 * 
	 * @param processTaskStatus
	 * @param taskId
	 * @param AuthUser
	 */
	public void updateTask(final int taskId, final String AuthUser, ProcessTaskStatus processTaskStatus);

	/**
	 * runs a task
	 * 
	 * @param script
	 * @param taskId
	 * @param AuthUser
	 * @return
	 */
	public ProcessTask runTask(final int taskId, final String AuthUser, Script script);
	
	/**
	 * creates a process for a project
	 *
	 * @param project
	 */
	public int createProcess(Project project);
	
	/**
	 * deletes processes
	 *
	 * @param processIds
	 *            - list of process ids
	 */
	public void deleteProcesses(List<Integer> processIds);
	
	/**
	 * iterate a process to a specific task
	 *
	 * @param processId
	 *            - process ID
	 *            
	 * @param taskId
	 *            - task ID
	 * 
	 * @param user
	 * 			  - User
	 */
	public void iterateToTask(int processId, int taskId, String user);
	/**
	 * Add a new process definition
	 * 
	 * @param processDefnName
	 *            - Process Definition Name
	 *            
	 * @param inStream
	 *            - Input Stream to process definition XML data
	 *            
	 * @return
	 */
	public ProcessDefinition importProcessDefinition(String processDefnName, InputStream inStream) throws IOException;

	/**
	 * Deletes a process definition.
	 *
	 * @param processDefnId
	 *            - process definition id
	 */
	public void deleteProcessDefinition(int processDefnId);
	
	
	/**
	 * Gets action controls for specific action in a specific process
	 *
	 * @param processId
	 * @param roleName
	 * @param objectType
	 * @param action
	 *
	 * @return
	 */
	public Map<EActionControl, Boolean> getActionControls(int processId,
			final String roleName, ObjectType objectType,
			EActionControl action);

	/**
	 * Checks which of the given ids are in use.
	 * 
	 * @param ids
	 * @return list of ids
	 */
	List<Integer> isInUse(List<Integer> ids);
}
