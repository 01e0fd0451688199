/*
 * Serializable group of from/to line item pairs under one hierarchy map key, with equality over
 * the key and the pair list.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HierarchyItemMap implements Serializable{
	// serialVersionUID
	private static final long serialVersionUID = 5103154746018331704L;
	private int hierarchyMapKey;
	List<HierarchyItemMapDetail> itemMapPairs;

	
	public int getHierarchyMapKey() {
		return hierarchyMapKey;
	}

	public void setHierarchyMapKey(int hierarchyMapKey) {
		this.hierarchyMapKey = hierarchyMapKey;
	}

	/**
	 * Creates the list on first read. The caller gets this object's own list, so adding to it
	 * changes this map.
	 */
	public List<HierarchyItemMapDetail> getItemMapPairs() {
		if (itemMapPairs == null) {
			itemMapPairs = new ArrayList<HierarchyItemMapDetail>();
		}
		return itemMapPairs;
	}

	public void setItemMapPairs(List<HierarchyItemMapDetail> itemMapPairs) {
		// Turns null into a new empty list, so the field is non-null after any call to this
		// setter.
		if (itemMapPairs == null) {
			itemMapPairs = new ArrayList<HierarchyItemMapDetail>();
		}
		this.itemMapPairs = itemMapPairs;
	}
	
	@Override
	public String toString() {
		// Goes through the getter, so printing a fresh object also creates its empty list.
		return "hierarchyMapKey=" + hierarchyMapKey + " itemMapPairs=" + getItemMapPairs().toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hierarchyMapKey;
		result = prime * result + ((itemMapPairs == null) ? 0 : itemMapPairs.hashCode());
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
		HierarchyItemMap other = (HierarchyItemMap) obj;
		if (hierarchyMapKey != other.hierarchyMapKey)
			return false;
		// Reads the raw field, which stays null until the getter or setter runs, so a fresh object
		// does not equal one holding an empty list.
		if (itemMapPairs == null) {
			if (other.itemMapPairs != null)
				return false;
		} else if (!itemMapPairs.equals(other.itemMapPairs))
			return false;
		return true;
	}
	
	

}
