package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.services.ModelService;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * The latest run of a model in a project: its status, who ran it and when, and the errors it
 * reported.
 */
public class ModelRun implements Serializable {

	private static final long serialVersionUID = -2853064690604212913L;

	private int key;
	private ModelService.ModelStatus status;
	private String user;
	private Timestamp timestamp;
	private String[] errors;

	/**
	 * @return the key of the model that ran
	 */
	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public ModelService.ModelStatus getStatus() {
		return status;
	}

	public void setStatus(ModelService.ModelStatus status) {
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

	/**
	 * @return the error lines of the run, or null when it reported none
	 */
	public String[] getErrors() {
		return errors;
	}

	public void setErrors(String[] errors) {
		this.errors = errors;
	}
}
