package com.ralnoro.stress.rest.reps;

import java.sql.Timestamp;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A report configuration of a taxonomy package with the status and time of its latest published
 * run; the status is null when the report never ran.
 */
@JsonSerialize
public class ReportConfigArtifact extends Artifact {

	private static final long serialVersionUID = 2391570208946391467L;

	private JobStatus reportStatus;
	private Timestamp reportTime;

	/**
	 * The no-argument constructor lets the JSON mapper build an instance; status and time then
	 * stay null until set.
	 */
	public ReportConfigArtifact() {
	}

	/**
	 * Name and key go to Artifact; status and time may each be null.
	 */
	public ReportConfigArtifact(String name, int key, JobStatus reportStatus, Timestamp reportTime) {
		super(name, key);
		this.reportStatus = reportStatus;
		this.reportTime = reportTime;
	}

	public JobStatus getReportStatus() {
		return reportStatus;
	}

	public void setReportStatus(JobStatus reportStatus) {
		this.reportStatus = reportStatus;
	}

	public Timestamp getReportTime() {
		return reportTime;
	}

	public void setReportTime(Timestamp reportTime) {
		this.reportTime = reportTime;
	}
}
