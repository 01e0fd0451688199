package com.ralnoro.stress.util;

import java.io.Serializable;

/**
 * One allowable value of a SystemObject prompt parameter: an existing object of the kind the
 * parameter names, identified by id, name and version.
 */
public class ParameterValue implements Serializable {

	private static final long serialVersionUID = -7617563402536693213L;

	private ParameterSetDefinition.SystemObjectType objectTypeCode;
	/**
	 * Id, name and version identify the object together. No equals is defined, so two instances
	 * with the same values are not equal.
	 */
	private int id;
	private String name;
	private String version;

	public ParameterSetDefinition.SystemObjectType getObjectTypeCode() {
		return objectTypeCode;
	}

	public void setObjectTypeCode(ParameterSetDefinition.SystemObjectType objectTypeCode) {
		this.objectTypeCode = objectTypeCode;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
