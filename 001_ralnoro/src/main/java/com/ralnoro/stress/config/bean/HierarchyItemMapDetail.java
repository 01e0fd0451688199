/*
 * Serializable entry that links a from line item key to a to line item key within one hierarchy
 * map. JSON output writes fromLiKey, then toLiKey, and skips hierarchyMapKey. equals and
 * isDuplicate compare all three fields exactly, while compareTo orders entries using
 * case-insensitive string comparison.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Defines an individual item map entry in a hierarchy map.
 * <br/>
 * Each entry maps a fromLiKey to its toLiKey within a hierarchyMapKey.
 */
@JsonSerialize
@JsonPropertyOrder({"fromLiKey", "toLiKey"})
@JsonIgnoreProperties({"hierarchyMapKey"})
public class HierarchyItemMapDetail implements Serializable, Comparable<HierarchyItemMapDetail>{
	private static final long serialVersionUID = -429248741336598361L;
	private int hierarchyMapKey;
	private String fromLiKey;
	private String toLiKey;
	
	// Lets Jackson and bean tools create an empty entry that the setters then fill.
	public HierarchyItemMapDetail(){
		// default constructor
	}
	/**
	 * Fully qualified constructor
	 */
	public HierarchyItemMapDetail(int hierarchyMapKey, String fromLiKey, String toLiKey){
		this.hierarchyMapKey = hierarchyMapKey;
		this.fromLiKey = fromLiKey;
		this.toLiKey = toLiKey;
	}
	
	public int getHierarchyMapKey() {
		return hierarchyMapKey;
	}
	public void setHierarchyMapKey(int hierarchyMapKey) {
		this.hierarchyMapKey = hierarchyMapKey;
	}
	public String getFromLiKey() {
		return fromLiKey;
	}
	public void setFromLiKey(String fromLiKey) {
		this.fromLiKey = fromLiKey;
	}
	public String getToLiKey() {
		return toLiKey;
	}
	public void setToLiKey(String toLiKey) {
		this.toLiKey = toLiKey;
	}
	@Override
	public String toString() {
		return "HierarchyItemMapDetail [hierarchyMapKey=" + hierarchyMapKey
				+ ", fromLiKey=" + fromLiKey + ", toLiKey=" + toLiKey + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fromLiKey == null) ? 0 : fromLiKey.hashCode());
		result = prime * result + hierarchyMapKey;
		result = prime * result + ((toLiKey == null) ? 0 : toLiKey.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HierarchyItemMapDetail other = (HierarchyItemMapDetail) obj;
		return (isDuplicate(other));
	}
	
	// Checks for null on both the argument and the string fields: two null keys match, while a
	// null and a non-null key do not.
	public boolean isDuplicate(HierarchyItemMapDetail other){
		if (other == null)
			return false;
		if (fromLiKey == null) {
			if (other.fromLiKey != null)
				return false;
		} else if (!fromLiKey.equals(other.fromLiKey))
			return false;
		if (hierarchyMapKey != other.hierarchyMapKey)
			return false;
		if (toLiKey == null) {
			if (other.toLiKey != null)
				return false;
		} else if (!toLiKey.equals(other.toLiKey))
			return false;
		return true;
	}
	
	@Override
	public int compareTo(HierarchyItemMapDetail o) {
		final int BEFORE = -1;
		final int EQUAL = 0;
		final int AFTER = 1;

		// hierarchyMapKey
		if (o.hierarchyMapKey != this.hierarchyMapKey) {
			// Compares the argument against this, so the order is descending: with this key 5 and
			// the other 3, the result is -1 and this entry sorts first.
			return (o.hierarchyMapKey < this.hierarchyMapKey ? BEFORE : AFTER);
		}

		// fromLi
		int fromCompare = o.fromLiKey.compareToIgnoreCase(this.fromLiKey);
		if (fromCompare != EQUAL) {
			return fromCompare;
		}

		// toLi
		int toCompare = o.toLiKey.compareToIgnoreCase(this.toLiKey);
		if (toCompare != EQUAL) {
			return toCompare;
		}

		return EQUAL;
	}
	
}
