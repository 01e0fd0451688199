/*
 * Carries a task's status for JSON: label, icon, value, comment, user, status key and two times in
 * epoch milliseconds. Most getters use NON_DEFAULT inclusion, so a property equal to its value on
 * a freshly built instance is left out of the output.
 */
package com.ralnoro.stress.process.bean;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class ProcessTaskStatus implements Serializable {

	private static final long serialVersionUID = 3066836446512478153L;

	private String label;

	private String iconName;

	/**
	 * Both date and dueDate hold epoch milliseconds; 0 stays the default and is therefore omitted
	 * under NON_DEFAULT.
	 */
	private long date;

	private String value;
	
	private long dueDate;

	private String comment;

	private String user;
	
	private int statusKey;

	/**
	 * Unlike the other getters, user has no inclusion rule, so it is written even when null.
	 */
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public long getDate() {
		return date;
	}

	public void setDate(long dateInMillis) {
		this.date = dateInMillis;
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public long getDueDate() {
		return dueDate;
	}

	public void setDueDate(long dateInMillis) {
		this.dueDate = dateInMillis;
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public String getComment() {
		// A null comment reads as "", which also matches a new instance, so an absent comment is
		// dropped from JSON rather than sent as null.
		return (comment != null) ? comment : "";
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public int getStatusKey() {
		return statusKey;
	}

	public void setStatusKey(int keyId) {
		this.statusKey = keyId;
	}
}
