/*
 * Serializable pairing of a hierarchy key, the hierarchy and its line items, with value equality
 * and hashing over all three.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.List;

public class HierarchyDetail implements Serializable{
	// serialVersionUID
	private static final long serialVersionUID = -5107812281087224066L;
	int hierarchyKey;
	Hierarchy hierarchy;
	List<HierarchyLineItem> lineItems;
	
	public int getHierarchyKey() {
		return hierarchyKey;
	}
	public void setHierarchyKey(int hierarchyKey) {
		this.hierarchyKey = hierarchyKey;
	}
	public Hierarchy getHierarchy() {
		return hierarchy;
	}
	/**
	 * Copies the hierarchy's key into hierarchyKey. A null hierarchy leaves the previous key in
	 * place, and setHierarchyKey can still set a key that differs from the hierarchy's.
	 */
	public void setHierarchy(Hierarchy hierarchy) {
		this.hierarchy = hierarchy;
		if (hierarchy != null) {
			this.hierarchyKey = hierarchy.getHierarchyKey();
		}
	}
	public List<HierarchyLineItem> getLineItems() {
		return lineItems;
	}
	public void setLineItems(List<HierarchyLineItem> lineItems) {
		this.lineItems = lineItems;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hierarchy == null) ? 0 : hierarchy.hashCode());
		result = prime * result + hierarchyKey;
		result = prime * result + ((lineItems == null) ? 0 : lineItems.hashCode());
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
		HierarchyDetail other = (HierarchyDetail) obj;
		if (hierarchy == null) {
			if (other.hierarchy != null)
				return false;
		} else if (!hierarchy.equals(other.hierarchy))
			return false;
		if (hierarchyKey != other.hierarchyKey)
			return false;
		// Line items compare as lists, so the same items in another order make two details
		// unequal.
		if (lineItems == null) {
			if (other.lineItems != null)
				return false;
		} else if (!lineItems.equals(other.lineItems))
			return false;
		return true;
	}
	

}
