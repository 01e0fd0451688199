package com.ralnoro.stress.config.bean;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * this Java bean represents a mapping of a source (SAS) scenario to a
 * target (Excel) scenario.
 *
 */
@JsonSerialize
public class ReportMapScenario implements Serializable {

	/**
	 * @see java.io.Serializable#serialVersionUID
	 */
	private static final long serialVersionUID = -309150076902773429L;
	
	/**
	 * report map key that this scenario belongs to.
	 */
	private int reportMapKey;
	/**
	 * user provided (source) scenario id
	 */
	private String sourceId;
	/**
	 * target scenario id
	 */
	private String targetId;
	/**
	 * canonical scenario id; falls back to the source id when not assigned
	 */
	private String scenarioId;

	public ReportMapScenario() {
		super();
	}
	public ReportMapScenario ( int reportMapKey, String sourceId, String targetId  ) {
		super();
		this.setReportMapKey ( reportMapKey);
		this.setSourceId( sourceId);
		this.setTargetId (targetId);
		// Cleared so getScenarioId falls back to the source id until a scenario id is set.
		this.setScenarioId (null);
	}
	
	/**
	 * @return the key, see {@link ReportMap#getKey()}
	 */
	public int getReportMapKey() {
		return reportMapKey;
	}
	/**
	 * @param reportMapKey the key associated with this scenario mapping.  see {@link ReportMap#setKey(int)}
	 */
	public void setReportMapKey(int reportMapKey) {
		this.reportMapKey = reportMapKey;
	}
	/**
	 * @return the sourceId
	 */
	public String getSourceId() {
		return sourceId;
	}
	/**
	 * @param sourceId the sourceId
	 */
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
	public String getTargetId() {
		return targetId;
	}
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	public void setScenarioId(String scenarioId) {
		this.scenarioId = scenarioId;
	}
	/**
	 * @return the scenarioId or sourceId if not assigned.
	 */
	public String getScenarioId() {
		// Returns sourceId whenever scenarioId is null. ReportMap groups records by this value, so
		// setting it moves a record to a different group.
		return ( scenarioId != null ) ? scenarioId : sourceId;
	}

}
