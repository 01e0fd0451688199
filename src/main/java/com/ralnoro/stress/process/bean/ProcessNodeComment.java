/*
 * Carries one node comment as a mutable Serializable bean, with a getter and a setter for each
 * field and no other logic or checks.
 */
package com.ralnoro.stress.process.bean;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A comment a user left on one node (task) of a project's process, in one iteration of the
 * project.
 */
public class ProcessNodeComment implements Serializable {

	/**
	 * This is the fixed serialization version id, and changing it stops comments that were
	 * serialized earlier from being read back.
	 */
	private static final long serialVersionUID = -4713645389167202554L;

	/**
	 * commentKey, processKey and currentIterationNum are primitives that read 0 until they are
	 * set, so an unset key cannot be told apart from a key of 0.
	 */
	private int commentKey;
	private int processKey;
	private String nodeId;
	private String comment;
	private String user;
	/**
	 * The getter returns the stored Timestamp object itself, so changing that object also changes
	 * this comment.
	 */
	private Timestamp timestamp;
	private int currentIterationNum;

	public int getCommentKey() {
		return commentKey;
	}

	public void setCommentKey(int commentKey) {
		this.commentKey = commentKey;
	}

	public int getProcessKey() {
		return processKey;
	}

	public void setProcessKey(int processKey) {
		this.processKey = processKey;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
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

	public int getCurrentIterationNum() {
		return currentIterationNum;
	}

	public void setCurrentIterationNum(int currentIterationNum) {
		this.currentIterationNum = currentIterationNum;
	}
}
