package com.ralnoro.stress.config.bean;

import java.io.Serializable;

/**
 * A member of a dimension, in its version current at the time asked for: its line item key,
 * name and description, the period it stands for in a time dimension, the legal entity it stands
 * for in an entity dimension, and its level in the dimension.
 */
public class DimensionMember implements Serializable {

	private static final long serialVersionUID = -8129596307812590338L;

	private int id;
	private String liKey;
	private String name;
	private String description;
	private String periodId;
	private String legalEntityIdentifier;
	private int levelNum;

	public DimensionMember() {
	}

	public DimensionMember(String liKey, int id, String description, String periodId, String legalEntityIdentifier,
			int levelNum, String name) {
		this.liKey = liKey;
		this.id = id;
		this.description = description;
		this.periodId = periodId;
		this.legalEntityIdentifier = legalEntityIdentifier;
		this.levelNum = levelNum;
		this.name = name;
	}

	/**
	 * @return the dimension_member_sk of the member, which all its versions share
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLiKey() {
		return liKey;
	}

	public void setLiKey(String liKey) {
		this.liKey = liKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPeriodId() {
		return periodId;
	}

	public void setPeriodId(String periodId) {
		this.periodId = periodId;
	}

	public String getLegalEntityIdentifier() {
		return legalEntityIdentifier;
	}

	public void setLegalEntityIdentifier(String legalEntityIdentifier) {
		this.legalEntityIdentifier = legalEntityIdentifier;
	}

	public int getLevelNum() {
		return levelNum;
	}

	public void setLevelNum(int levelNum) {
		this.levelNum = levelNum;
	}
}
