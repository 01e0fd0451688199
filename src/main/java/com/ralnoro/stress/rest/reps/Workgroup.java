package com.ralnoro.stress.rest.reps;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One workgroup in an object's access controls: whether the object is shared with it (selected)
 * and whether the user may change that (editable). Two entries are equal when their names match
 * without regard to case.
 */
@JsonSerialize
public class Workgroup implements Serializable {

	private static final long serialVersionUID = -4305693260519563305L;

	private String name;
	private String displayName;
	private boolean selected;
	private boolean editable;

	public Workgroup() {
	}

	/**
	 * The display name starts as the name and may be set apart from it later.
	 */
	public Workgroup(String name) {
		this.name = name;
		this.displayName = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Workgroup)) {
			return false;
		}
		String otherName = ((Workgroup) obj).name;
		// A null name equals only another null name; otherwise "Finance" and "FINANCE" are equal.
		return name == null ? otherName == null : name.equalsIgnoreCase(otherName);
	}

	@Override
	public int hashCode() {
		// Upper-casing gives names that are equal ignoring case the same hash, which sets and maps
		// keyed by workgroup rely on.
		return name == null ? 0 : name.toUpperCase().hashCode();
	}
}
