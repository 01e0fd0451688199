package com.ralnoro.stress.config.bean;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Maps one row or column of a sheet onto a row or column of a report template: the sheet's
 * record (the axis data key of the row or column) and the template's record (a row number or a
 * column letter). The source id names the sheet the record belongs to, optionally followed by
 * " - " and a scenario.
 */
public class ReportMapRecord implements Serializable {

	private static final long serialVersionUID = -1316287305744186342L;

	private int reportMapKey;
	private String sourceId;
	private String sourceRecordId;
	private String targetRecordId;

	public ReportMapRecord() {
	}

	/**
	 * @param axisDataKey the sheet's row or column
	 * @param targetKey the template's row or column
	 */
	public ReportMapRecord(String axisDataKey, String targetKey) {
		this.sourceRecordId = axisDataKey;
		this.targetRecordId = targetKey;
	}

	public int getReportMapKey() {
		return reportMapKey;
	}

	public void setReportMapKey(int reportMapKey) {
		this.reportMapKey = reportMapKey;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	/**
	 * The same value as getSourceId: the sheet, and optionally the scenario, the record is for.
	 */
	@JsonIgnore
	public String getScenarioId() {
		return sourceId;
	}

	public String getSourceRecordId() {
		return sourceRecordId;
	}

	public void setSourceRecordId(String sourceRecordId) {
		this.sourceRecordId = sourceRecordId;
	}

	public String getTargetRecordId() {
		return targetRecordId;
	}

	public void setTargetRecordId(String targetRecordId) {
		this.targetRecordId = targetRecordId;
	}

	/**
	 * The same value as getSourceRecordId.
	 */
	@JsonIgnore
	public String getAxisDataKey() {
		return sourceRecordId;
	}

	/**
	 * The same value as getTargetRecordId.
	 */
	@JsonIgnore
	public String getTargetKey() {
		return targetRecordId;
	}
}
