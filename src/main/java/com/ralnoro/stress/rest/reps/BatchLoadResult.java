/*
 * Keeps the load outcomes in two lists that start empty, so an import can add to them directly;
 * each setter replaces its list outright, so a null passed in comes back as null.
 */
package com.ralnoro.stress.rest.reps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The outcome of importing the models of one location: the models that loaded and the folders
 * that failed.
 */
@JsonSerialize
public class BatchLoadResult implements Serializable {

	private static final long serialVersionUID = 3000455364389812406L;

	private List<LoadStatus> successfulLoadStatuses = new ArrayList<LoadStatus>();
	/**
	 * Holds entries built from a folder and an error message; since LoadStatus drops null fields
	 * from its JSON, each entry shows only its own kind of fields.
	 */
	private List<LoadStatus> failedLoadStatuses = new ArrayList<LoadStatus>();

	public List<LoadStatus> getSuccessfulLoadStatuses() {
		return successfulLoadStatuses;
	}

	public void setSuccessfulLoadStatuses(List<LoadStatus> successfulLoadStatuses) {
		this.successfulLoadStatuses = successfulLoadStatuses;
	}

	public List<LoadStatus> getFailedLoadStatuses() {
		return failedLoadStatuses;
	}

	public void setFailedLoadStatuses(List<LoadStatus> failedLoadStatuses) {
		this.failedLoadStatuses = failedLoadStatuses;
	}
}
