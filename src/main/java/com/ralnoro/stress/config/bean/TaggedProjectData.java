package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One value of a project's data that was loaded with a given project property (tag): the data
 * key and period it belongs to, the scenario named in the key, the value with its source and who
 * loaded it when, and the cells (line items with their levels) the key addresses.
 * <p>
 * The data key is the period id followed by the stored data point key, separated by '@'.
 */
@JsonSerialize
public class TaggedProjectData implements Serializable {

	private static final long serialVersionUID = 5318897745316300452L;

	private String dataKey;
	private String periodId;
	private String periodType;
	private Date startDate;
	private Date endDate;
	private String scenarioName;
	private String value;
	private DataPointSource source;
	private String createdUser;
	private Timestamp createdTime;
	private int propertyId;
	private Collection<Cell> keys;

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	public String getPeriodId() {
		return periodId;
	}

	public void setPeriodId(String periodId) {
		this.periodId = periodId;
	}

	public String getPeriodType() {
		return periodType;
	}

	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * The project scenario whose line item key is part of the data key; null when there is none.
	 */
	public String getScenarioName() {
		return scenarioName;
	}

	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public DataPointSource getSource() {
		return source;
	}

	public void setSource(DataPointSource source) {
		this.source = source;
	}

	public String getCreatedUser() {
		return createdUser;
	}

	public void setCreatedUser(String createdUser) {
		this.createdUser = createdUser;
	}

	public Timestamp getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Timestamp createdTime) {
		this.createdTime = createdTime;
	}

	public int getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(int propertyId) {
		this.propertyId = propertyId;
	}

	/**
	 * The cells of the line items in the data key, set once the user's access to them is checked.
	 */
	public Collection<Cell> getKeys() {
		return keys;
	}

	public void setKeys(Collection<Cell> keys) {
		this.keys = keys;
	}
}
