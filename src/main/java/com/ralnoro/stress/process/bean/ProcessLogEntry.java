/*
 * Holds one process log entry as a mutable Serializable bean, with a getter and a setter for each
 * field and no other logic. Nothing is checked or derived, so callers fill it field by field and
 * read back exactly what was set.
 */
package com.ralnoro.stress.process.bean;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One entry of a running process's log: a node that changed status, who changed it and when,
 * together with the node's definition details as they were at that time.
 */
public class ProcessLogEntry implements Serializable {

	/**
	 * This is the fixed serialization version id. Keeping it lets entries that were serialized
	 * earlier be read back after compatible field changes, and changing it makes those entries
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 2840160213564914387L;

	/**
	 * The primitive int fields (id, mode, dueInDays, statusCode and iterationNum) read 0 until
	 * they are set, so an unset value cannot be told apart from a real 0.
	 */
	private int id;
	/**
	 * The getter returns the stored Timestamp object itself, so changing that object through the
	 * getter also changes this entry.
	 */
	private Timestamp timestamp;
	private String user;
	private String nodeId;
	private String userRole;
	private String type;
	private String label;
	private int mode;
	private String impl;
	private String parms;
	private int dueInDays;
	/**
	 * Nothing ties statusCode to statusId or statusLabel. Each is set on its own, and the bean
	 * does not check that they agree.
	 */
	private int statusCode;
	private String statusId;
	private String statusLabel;
	private String actionLabel;
	private int iterationNum;
	private String description;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getImpl() {
		return impl;
	}

	public void setImpl(String impl) {
		this.impl = impl;
	}

	public String getParms() {
		return parms;
	}

	public void setParms(String parms) {
		this.parms = parms;
	}

	public int getDueInDays() {
		return dueInDays;
	}

	public void setDueInDays(int dueInDays) {
		this.dueInDays = dueInDays;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public String getStatusLabel() {
		return statusLabel;
	}

	public void setStatusLabel(String statusLabel) {
		this.statusLabel = statusLabel;
	}

	public String getActionLabel() {
		return actionLabel;
	}

	public void setActionLabel(String actionLabel) {
		this.actionLabel = actionLabel;
	}

	public int getIterationNum() {
		return iterationNum;
	}

	public void setIterationNum(int iterationNum) {
		this.iterationNum = iterationNum;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
