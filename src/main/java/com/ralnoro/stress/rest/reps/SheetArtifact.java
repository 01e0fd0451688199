package com.ralnoro.stress.rest.reps;

import java.sql.Timestamp;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A sheet of a taxonomy package with the state of its last validation: the status (null when it
 * was never validated), when it ran, and how many validation errors it left.
 */
@JsonSerialize
public class SheetArtifact extends Artifact {

	private static final long serialVersionUID = -1806232207596432744L;

	private JobStatus validationStatus;
	/**
	 * An int, so a sheet never validated also reports 0 errors; tell it from a clean run by its
	 * null status.
	 */
	private int validationErrorCount;
	private Timestamp validationTime;

	/**
	 * Leaves status and time null and the count 0, the same as a sheet never validated.
	 */
	public SheetArtifact() {
	}

	public SheetArtifact(String name, int key, JobStatus validationStatus, int validationErrorCount, Timestamp validationTime) {
		super(name, key);
		this.validationStatus = validationStatus;
		this.validationErrorCount = validationErrorCount;
		this.validationTime = validationTime;
	}

	public JobStatus getValidationStatus() {
		return validationStatus;
	}

	public void setValidationStatus(JobStatus validationStatus) {
		this.validationStatus = validationStatus;
	}

	public int getValidationErrorCount() {
		return validationErrorCount;
	}

	public void setValidationErrorCount(int validationErrorCount) {
		this.validationErrorCount = validationErrorCount;
	}

	public Timestamp getValidationTime() {
		return validationTime;
	}

	public void setValidationTime(Timestamp validationTime) {
		this.validationTime = validationTime;
	}
}
