package com.ralnoro.stress.config.bean;

import java.sql.Timestamp;
import java.util.Date;

/**
 * The value of a member property for one member of the hierarchy, named by its line item key,
 * together with the property's definition. A member without a value of its own has the
 * definition's default value.
 */
public class MemberPropertyValue extends MemberPropertyDefinition {

	private static final long serialVersionUID = 4755315574924937226L;

	private String value;
	private String liKey;

	public MemberPropertyValue() {
	}

	public MemberPropertyValue(int id, int hierarchyId, String name, String description, String createdByUser,
			String updatedByUser, Timestamp createdTime, Timestamp updatedTime, ValueType valueType, Date asOfDate,
			boolean required, String defaultValue, int refCount, String value, String liKey) {
		super(id, hierarchyId, name, description, createdByUser, updatedByUser, createdTime, updatedTime, valueType,
				asOfDate, required, defaultValue, refCount);
		this.value = value;
		this.liKey = liKey;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLiKey() {
		return liKey;
	}

	public void setLiKey(String liKey) {
		this.liKey = liKey;
	}
}
