package com.ralnoro.stress.rest.reps;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One value offered for a taxonomy package field: its code and display name, the code of the
 * value it belongs to (the owner of a taxonomy, the taxonomy of a module), and for hierarchies
 * their version and key.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class TaxonomyValue implements Serializable {

	private static final long serialVersionUID = -7350427381650658424L;

	private String code;
	private String name;
	private String ownerCode;
	private String version;
	/**
	 * An Integer rather than an int, so a value that is not a hierarchy leaves the key null, and
	 * the class's NON_NULL inclusion then leaves it out of the JSON.
	 */
	private Integer key;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwnerCode() {
		return ownerCode;
	}

	public void setOwnerCode(String ownerCode) {
		this.ownerCode = ownerCode;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}
}
