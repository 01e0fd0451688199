/*
 * Holds one task of a process as a serializable Jackson bean for the REST layer: identity, owner,
 * mode, status, notification settings, assigned users, keys and the script of its last run. The
 * copy constructor takes the identifying and state fields from another task, binds the copy to the
 * given process definition and process keys, and normalises the mode through TaskMode. getLinks
 * builds one self link from processDefinitionKey, processKey and id on its first call and caches
 * it in plinks, so those three must be set before links are first read. The valid-action list is
 * created on demand, so its getter never returns null.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.stress.process.parm.bean.BaseParm;
import com.ralnoro.stress.rest.reps.JobStatus;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize 
public class ProcessTask implements Serializable {
	
	private static final long serialVersionUID = 7276197234912014206L;
	
	public static final String PROCESS_TASK_MEDIA_TYPE = "application/vnd.sas.stress.rest.process.task";

	/**
	 * Maps each mode to the integer stored for it; valueOf(int) walks values() and returns the
	 * first match, falling back to None, so valueOf(2) gives Read while an unmatched value such as
	 * 7 gives None.
	 */
	public enum TaskMode {
		None(0), Edit(1), Read(2);

		private final int _dbValue;

		TaskMode(int dbValue) {
			_dbValue = dbValue;
		}

		public int getDBValue() {
			return _dbValue;
		}

		public static TaskMode valueOf(int dbValue) {
			TaskMode taskMode = None;
			for (TaskMode tm : TaskMode.values()) {
				if (tm._dbValue == dbValue) {
					taskMode = tm;
					break;
				}
			}
			return taskMode;
		}

		/**
		 * None prints as the empty string so an unset mode comes out blank; Edit and Read print
		 * their names.
		 */
		public String toString() {
			return (this == None) ? "" : super.toString();
		}
	};

	private int projectKey;
	
	private String	projectName;
	
	private String id;

	private String name;

	private String description;
	
	private String owner;

	/**
	 * The copy constructor stores a TaskMode name or a blank here, but setMode accepts any string
	 * unchecked.
	 */
	private String mode;	
	
	private String impl;

	private int notificationType;
	
	private String notificationParms;

	private ProcessTaskStatus status;

	private String type;

	private List<ProcessNodeAction> validActions;

	private String[] users;
	
	private int dueInDays;
	private int iterationNum;
	
	/**
	 * Cache for the self link built in getLinks; the field itself is kept out of JSON.
	 */
	@JsonIgnore
	private Links	plinks = new Links();

	/**
	 * Kept out of JSON, yet getLinks still reads it to build the self link path.
	 */
	@JsonIgnore
	private int processDefinitionKey;
	
	private int processKey;

	private int commentCount;

	private BaseParm parms;

	/**
	 * Created with the task and given no setter, so getScript does not return null; callers fill
	 * it through the Script setters.
	 */
	private Script script = new Script();

	public ProcessTask() {
	}

	public ProcessTask(ProcessTask task, int processDefnKey, int processKey) {
		// Fields not set here (projectKey, projectName, description, notification settings, users,
		// dueInDays, iterationNum, commentCount, parms) keep their defaults, and links and script
		// start fresh.
		this.id = task.getId();
		this.name = task.getName();
		this.owner= task.getOwner();
		this.type = task.getType();
		// Status and the valid-action list are shared references: getValidActions hands back the
		// source's own list, so an action added to one task shows up in the other.
		this.status = task.getStatus();
		this.processDefinitionKey = processDefnKey;
		this.processKey = processKey;
		this.validActions = task.getValidActions();
		// A blank or null mode (TaskMode.None prints as "") is copied as is; other names go through
		// the enum's name lookup.
		String srcMode = task.getMode();
		// An unknown mode name makes Enum.valueOf throw IllegalArgumentException, and "None"
		// becomes an empty string through TaskMode.toString.
		this.mode= (srcMode == null || srcMode.trim().isEmpty()) ? srcMode : TaskMode.valueOf(srcMode).toString();
		this.impl= task.getImpl();
	}

	/**
	 * @return the projectKey
	 */
	public int getProjectKey() {
		return projectKey;
	}

	/**
	 * @param projectKey
	 *            the projectKey to set
	 */
	public void setProjectKey(int projectKey) {
		this.projectKey = projectKey;
	}

	public String[] getUsers() {
		return users;
	}

	public void setUsers(String[] papprs) {
		this.users = papprs;
	}

	/**
	 * @return the projectName
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * @param projectName
	 *            the projectName to set
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public int getProcessKey() {
		return processKey;
	}

	public void setProcessKey(int processKey) {
		this.processKey = processKey;
	}
	public void setProcessDefinitionKey(int processDefinitionKey) {
		this.processDefinitionKey = processDefinitionKey;
	}

	public int getProcessDefinitionKey() {
		return processDefinitionKey;
	}
	
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}
	
	public int getNotificationType() {
		return this.notificationType;
	}

	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}
	
	public String getNotificationParms() {
		return this.notificationParms;
	}

	public void setNotificationParms(String notificationParms) {
		this.notificationParms = notificationParms;
	}

	public String getOwner() {
		return this.owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public ProcessTaskStatus	getStatus() {
		return this.status;
	}
	
	public void setStatus(ProcessTaskStatus status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode= mode;
	}
	
	public String getImpl() {
		return impl;
	}

	public void setImpl(String impl) {
		this.impl= impl;
	}
	
	public int	getDueInDays() {
		return	this.dueInDays;
	}
	
	public void	setDueInDays(int numDays) {
		this.dueInDays = numDays;
	}
	
	public int	getIterationNum() {
		return	this.iterationNum;
	}
	
	public void	setIterationNum(int iterationNum) {
		this.iterationNum = iterationNum;
	}
	
	public List<Link> getLinks(){
		String baseUrl = "/SASStressTestingWorkbench/rest/definitions/";
		// Built only while plinks is empty, so later changes to the keys or id do not change the
		// cached href. For example, definition key 5, process key 12 and id t1 give a path ending
		// in /definitions/5/processes/12/tasks/t1.
		if(plinks.size() == 0) {
			Link link = new Link("GET", "self", baseUrl 
										+ this.processDefinitionKey + "/processes/" + this.processKey +
										"/tasks/" + getId());
			link.setType(PROCESS_TASK_MEDIA_TYPE);
			plinks.add(link);
		}
		return plinks.getLinks();
	}

	public void addValidAction(ProcessNodeAction action) {
		// Goes through the getter so the list exists before the add.
		getValidActions().add(action);
	}

	/**
	 * NON_EMPTY drops the property from JSON when the list is empty, even though the getter hands
	 * back an empty list rather than null.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
	public List<ProcessNodeAction> getValidActions() {
		if (validActions == null) {
			validActions = new ArrayList<ProcessNodeAction>();
		}
		return validActions;
	}

	public String toString() {
		return "ProcessTask process=" + processKey + " id=" + id + " name=" + name + " owner=" + owner + 
				" users=" + (Object[]) users;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public BaseParm getParms() {
		return parms;
	}

	public void setParms(BaseParm parms) {
		this.parms = parms;
	}

	public Script getScript() {
		return script;
	}

	/**
	 * The script of the task and its last run: who ran it, when, and how it ended.
	 */
	public static class Script implements Serializable {

		private static final long serialVersionUID = 4102587014721653392L;

		private int key;
		private int runKey;
		private JobStatus status;
		private String user;
		private Timestamp timestamp;

		public int getKey() {
			return key;
		}

		public void setKey(int key) {
			this.key = key;
		}

		public int getRunKey() {
			return runKey;
		}

		public void setRunKey(int runKey) {
			this.runKey = runKey;
		}

		public JobStatus getStatus() {
			return status;
		}

		public void setStatus(JobStatus status) {
			this.status = status;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public Timestamp getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(Timestamp timestamp) {
			this.timestamp = timestamp;
		}
	}

}
