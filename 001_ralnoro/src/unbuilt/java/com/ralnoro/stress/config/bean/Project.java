/*
 * Serializable, JSON-mapped project record built on SecurityBase. It carries identity, audit
 * fields, an as-of date, process settings and a pointer to the current iteration. getKey overrides
 * the supertype's key accessor with projectKey and is kept out of JSON. setUpdatedTimestamp keeps
 * the update time in two forms at once. currentIterationKey is excluded from JSON, while
 * currentIterationNum is not.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class Project extends SecurityBase implements Serializable {
	private static final long serialVersionUID = -5022601651131364227L;

	private int currentIterationNum;

	/**
	 * Hidden from JSON on the field and on both accessors, so it never goes out to or comes back
	 * from JSON; only code sets it.
	 */
	@JsonIgnore
	private int currentIterationKey;

	private int projectKey;

	private String projectName;

	private String description;

	private String createdByUser;

	private String updatedByUser;

	private Timestamp createdTime;

	private Date asOfDate;

	private int processKey;

	private int processDefinitionKey;
	
	private Date processStartDate;

	private int processNotificationType;

	private Timestamp updatedTime;

	/**
	 * Millisecond copy of updatedTime with no setter of its own; only setUpdatedTimestamp writes
	 * it.
	 */
	private long updatedTimeMillis;

	public Date getProcessStartDate() {
		return processStartDate;
	}

	public void setProcessStartDate(Date processStartDate) {
		this.processStartDate = processStartDate;
	}

	public int getProcessNotificationType() {
		return processNotificationType;
	}

	public void setProcessNotificationType(int processNotificationType) {
		this.processNotificationType = processNotificationType;
	}

	public int getCurrentIterationNum() {
		return currentIterationNum;
	}

	public void setCurrentIterationNum(int currentIterationNum) {
		this.currentIterationNum = currentIterationNum;
	}

	public Date getAsOfDate() {
		return asOfDate;
	}

	public void setAsOfDate(Date asOfDate) {
		this.asOfDate = asOfDate;
	}

	public void setProcessDefinitionKey(int processDefinitionKey) {
		this.processDefinitionKey = processDefinitionKey;
	}

	@Override
	@JsonIgnore
	public int getKey() {
		return projectKey;
	}

	public int getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(int projectKey) {
		this.projectKey = projectKey;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The accessor names differ from the field createdTime, so under Jackson's getter naming the
	 * JSON property is createdTimestamp.
	 */
	public Timestamp getCreatedTimestamp() {
		return createdTime;
	}

	public void setCreatedTimestamp(Timestamp createdTimestamp) {
		this.createdTime = createdTimestamp;
	}

	public Timestamp getUpdatedTimestamp() {
		return updatedTime;
	}

	/**
	 * Copies the timestamp into updatedTimeMillis only when it is non-null. A timestamp at 1000 ms
	 * sets the millis to 1000; a later null clears updatedTime but leaves the millis at 1000.
	 */
	public void setUpdatedTimestamp(Timestamp updatedTimestamp) {
		this.updatedTime = updatedTimestamp;
		if (updatedTime !=null)
			this.updatedTimeMillis=updatedTimestamp.getTime();
	}

	public long getUpdatedTimeMillis() {
		return updatedTimeMillis;
	}

	public String getCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(String createdByUser) {
		this.createdByUser = createdByUser;
	}

	public String getUpdatedByUser() {
		return updatedByUser;
	}

	public void setUpdatedByUser(String updatedByUser) {
		this.updatedByUser = updatedByUser;
	}

	public int getProcessKey() {
		return processKey;
	}

	public void setProcessKey(int processKey) {
		this.processKey = processKey;
	}

	public int getProcessDefinitionKey() {
		return processDefinitionKey;
	}
	
	
	@JsonIgnore
	public void setCurrentIterationKey(int currentIterationKey) {
		this.currentIterationKey = currentIterationKey;
	}
	
	
	@JsonIgnore
	public int getCurrentIterationKey() {
		return currentIterationKey;
	}


}
