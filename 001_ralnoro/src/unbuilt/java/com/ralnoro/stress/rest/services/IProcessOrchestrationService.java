package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.process.bean.ProcessDefinition;
import com.ralnoro.stress.process.bean.ProcessDefnNode;
import com.ralnoro.stress.process.bean.ProcessLogEntry;
import com.ralnoro.stress.process.bean.ProcessNodeComment;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.process.bean.ProcessTaskStatus;
import com.ralnoro.stress.process.bean.UserGroupRep;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Service for process definitions, running processes, their tasks, comments and logs.
 */
public interface IProcessOrchestrationService {

    /**
     * Lists user groups, for example to choose task assignees.
     */
    List<UserGroupRep> listUserGroups();


    /**
     * Comments are keyed by process ID plus node ID, a String, not a numeric key.
     */
    public List<ProcessNodeComment> listComments(int processId, String nodeId);


    /**
     * Stores a new comment and returns the stored instance.
     */
    public ProcessNodeComment createComment(ProcessNodeComment comment);

    /**
     * Writes changes to an existing comment and returns the result.
     */
    public ProcessNodeComment updateComment(ProcessNodeComment comment);


    /**
     * Removes the comment with the given primary key.
     */
    public void deleteComment(final int commentId);


    /**
     * Lists every process definition.
     */
    public List<ProcessDefinition> listProcessDefinitions();


    /**
     * Looks up a process definition by its primary key.
     */
    public ProcessDefinition getProcessDefinition(final int id);


    /**
     * Lists the processes started from the given definition; the bean is fully qualified because
     * its simple name clashes with java.lang.Process.
     */
    public List<com.ralnoro.stress.process.bean.Process> getProcessesForProcessDefn(final int id);


    /**
     * Lists the nodes of a process definition.
     */
    public List<ProcessDefnNode> getProcessDefinitionNodes(final int processDefnId);

    /**
     * Finds one node of a definition by its name rather than by an ID.
     */
    ProcessDefnNode getProcessDefintionNode(int processDefnId, String nodeName);


    /**
     * Looks up a process instance by its primary key.
     */
    public com.ralnoro.stress.process.bean.Process getProcess(final int id);


    /**
     * Returns the log entries recorded for a process.
     */
    public List<ProcessLogEntry> getProcessLog(int processId);

    /**
     * Returns every task of a process, whatever its status.
     */
    public List<ProcessTask> getAllTasks(int processId);

    /**
     * Returns only the active tasks assigned to the given user.
     */
    List<ProcessTask> getActiveTasksForUser(int userId) throws Exception;

    /**
     * Returns all tasks of the given user, active or not.
     */
    List<ProcessTask> getAllTasksForUser(int userId) throws Exception;

    /**
     * This overload takes no user ID, so the user must come from the caller's context.
     */
    public List<ProcessTask> getAllTasksForUser() throws Exception;

    /**
	 * Save the changes made to the task (ie. status)
	 * 
	 * @param taskId
	 *            The primary key of the task
	 * @param message
	 *            An optional message to remember the outcome or reason
	 *            for the decision
     * @param status
	 */
	public void updateTask(final int taskId, String message, ProcessTaskStatus status);

    /**
     * Starts a process for the project and returns the new process ID as an int.
     */
    int createProcess(final Project project);


    /**
     * Make current the selected node in the current process so that the
     * next time the process is called it will be picked up at that task.
     * 
	 * @param processId - unique identifier of the process to change the task of
	 * @param taskId
	 * @param taskKey 
	 */
	public void iterateToTask(int processId, int taskId, String taskKey);

	/**
	 * Reads a process definition from the stream; a failed read surfaces as an IOException.
	 */
	public void importProcessDefinition(String bizarQueueUrn, InputStream inputStream) throws IOException;

	/**
	 * Removes the process definition with the given primary key.
	 */
	public void deleteProcessDefinition(int ProcessDefinitionId);


}
