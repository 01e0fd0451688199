package com.ralnoro.stress.rest.reps;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A model group: a named, versioned set of models run together with code that glues them to the
 * project data, and the business assumptions (named parameters) a run starts from. Scripts are
 * stored the same way.
 * <p>
 * The key and the id are one value.
 */
@JsonSerialize
public class ModelGroup implements Serializable {

	/**
	 * Changing this makes instances serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 7207367346446434735L;

	/**
	 * A named parameter of a model group run with its value and description. An overridden
	 * assumption holds a value given for one run instead of the group's default.
	 */
	@JsonSerialize
	public static class BusinessAssumption implements Serializable {

		/**
		 * The same rule holds for the nested class, which is serialized under its own UID.
		 */
		private static final long serialVersionUID = -6050553916734066434L;

		private String name;
		private String value;
		private String description;
		/**
		 * False unless set, so the no-argument constructor and JSON without the flag both give an
		 * assumption that is not overridden.
		 */
		private boolean overridden;

		public BusinessAssumption() {
		}

		/**
		 * Leaves description null.
		 */
		public BusinessAssumption(String name, String value, boolean overridden) {
			this.name = name;
			this.value = value;
			this.overridden = overridden;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public boolean isOverridden() {
			return overridden;
		}

		public void setOverridden(boolean overridden) {
			this.overridden = overridden;
		}
	}

	/**
	 * An int, so a group whose key was never set reads 0.
	 */
	private int id;
	private String name;
	private String description;
	private String version;
	/**
	 * A plain string; nothing here checks it against a set of period types.
	 */
	private String periodType;
	private String udlGlueCode;
	private Timestamp created;
	private String createdByUserId;
	private Timestamp updated;
	private String updatedByUserId;
	/**
	 * Starts empty and keeps the defined order; the setter replaces the list and may put null.
	 */
	private List<BusinessAssumption> defaultRuntimeBusinessAssumptions = new ArrayList<BusinessAssumption>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Both id and key go out in JSON with the same value; if a request sends both, the one read
	 * last wins.
	 */
	public int getKey() {
		return id;
	}

	public void setKey(int key) {
		this.id = key;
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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * The period type (for example MONTH) the group's models run at.
	 */
	public String getPeriodType() {
		return periodType;
	}

	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}

	public String getUdlGlueCode() {
		return udlGlueCode;
	}

	public void setUdlGlueCode(String udlGlueCode) {
		this.udlGlueCode = udlGlueCode;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public String getCreatedByUserId() {
		return createdByUserId;
	}

	public void setCreatedByUserId(String createdByUserId) {
		this.createdByUserId = createdByUserId;
	}

	public Timestamp getUpdated() {
		return updated;
	}

	public void setUpdated(Timestamp updated) {
		this.updated = updated;
	}

	public String getUpdatedByUserId() {
		return updatedByUserId;
	}

	public void setUpdatedByUserId(String updatedByUserId) {
		this.updatedByUserId = updatedByUserId;
	}

	/**
	 * The assumptions a run uses unless it overrides them, in their defined order.
	 */
	public List<BusinessAssumption> getDefaultRuntimeBusinessAssumptions() {
		return defaultRuntimeBusinessAssumptions;
	}

	public void setDefaultRuntimeBusinessAssumptions(List<BusinessAssumption> defaultRuntimeBusinessAssumptions) {
		this.defaultRuntimeBusinessAssumptions = defaultRuntimeBusinessAssumptions;
	}
}
