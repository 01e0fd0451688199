/*
 * Serializable, JSON-mapped record of one project iteration: its project and iteration keys, its
 * sequence number, and who created it and when.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class ProjectIteration implements Serializable{
	private static final long serialVersionUID = -5022601651131364227L;	

	private int projectKey;
	private int iterationKey;
	private int iterationNum;
	private String createdByUser;
	private Timestamp createdTime;
	
	/**
	 * Shows projectKey and iterationNum but not iterationKey. There is no equals or hashCode
	 * override, so instances compare by identity.
	 */
	@Override
	public String toString(){
		return "ProjectIteration project="+projectKey+" iteration="+iterationNum;
	}
	
	public int getIterationKey() {
		return iterationKey;
	}
	public void setIterationKey(int iterationKey) {
		this.iterationKey = iterationKey;
	}
	public int getIterationNum() {
		return iterationNum;
	}
	public void setIterationNum(int iterationNum) {
		this.iterationNum = iterationNum;
	}
	public Timestamp getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(Timestamp createdTime) {
		this.createdTime = createdTime;
	}
	public int getProjectKey() {
		return projectKey;
	}
	public void setProjectKey(int projectKey) {
		this.projectKey = projectKey;
	}
	public String getCreatedByUser() {
		return createdByUser;
	}
	public void setCreatedByUser(String createdByUser) {
		this.createdByUser = createdByUser;
	}

}
