/*
 * Bundles four lists of hierarchy mapping records into one serializable object with value
 * semantics. The fields have package access as well as getters and setters, and the setters store
 * the caller's list reference as given. equals and hashCode fold in all four lists in the same
 * order, with null checks. Two bundles match only when each list matches element by element in the
 * same order, and a null list equals only another null list.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.List;

public class HierarchyMaps implements Serializable{

	private static final long serialVersionUID = 8276057023524263601L;
	
	List<HierarchyMapping> hierarchyMapPairs;
	
	List<HierarchyItemMap> hierarchyItemMaps;
	
	List<HierarchyDetail> hierarchyMapInfos;
	
	List<ModelHierItemMap> modelHierItemMaps;

	public List<HierarchyMapping> getHierarchyMapPairs() {
		return hierarchyMapPairs;
	}

	public void setHierarchyMapPairs(List<HierarchyMapping> hierarchyMapPairs) {
		this.hierarchyMapPairs = hierarchyMapPairs;
	}

	public List<HierarchyItemMap> getHierarchyItemMaps() {
		return hierarchyItemMaps;
	}

	public void setHierarchyItemMaps(List<HierarchyItemMap> hierarchyItemMaps) {
		this.hierarchyItemMaps = hierarchyItemMaps;
	}

	public List<HierarchyDetail> getHierarchyMapInfos() {
		return hierarchyMapInfos;
	}

	public void setHierarchyMapInfos(List<HierarchyDetail> hierarchyMapInfos) {
		this.hierarchyMapInfos = hierarchyMapInfos;
	}

	public List<ModelHierItemMap> getModelHierItemMaps() {
		return modelHierItemMaps;
	}

	public void setModelHierItemMaps(List<ModelHierItemMap> modelHierarchyItemMaps) {
		this.modelHierItemMaps = modelHierarchyItemMaps;
	}

	/**
	 * Each list contributes its own List.hashCode, which depends on its elements' hash codes, so
	 * the result stays consistent with equals as long as each element type keeps hashCode in step
	 * with its equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((hierarchyItemMaps == null) ? 0 : hierarchyItemMaps.hashCode());
		result = prime * result
				+ ((hierarchyMapInfos == null) ? 0 : hierarchyMapInfos.hashCode());
		result = prime * result
				+ ((hierarchyMapPairs == null) ? 0 : hierarchyMapPairs.hashCode());
		result = prime * result
				+ ((modelHierItemMaps == null) ? 0 : modelHierItemMaps.hashCode());
		return result;
	}

	/**
	 * An empty list and a null list are not equal here: null matches only null, and non-null lists
	 * defer to List.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HierarchyMaps other = (HierarchyMaps) obj;
		if (hierarchyItemMaps == null) {
			if (other.hierarchyItemMaps != null)
				return false;
		} else if (!hierarchyItemMaps.equals(other.hierarchyItemMaps))
			return false;
		if (hierarchyMapInfos == null) {
			if (other.hierarchyMapInfos != null)
				return false;
		} else if (!hierarchyMapInfos.equals(other.hierarchyMapInfos))
			return false;
		if (hierarchyMapPairs == null) {
			if (other.hierarchyMapPairs != null)
				return false;
		} else if (!hierarchyMapPairs.equals(other.hierarchyMapPairs))
			return false;
		if (modelHierItemMaps == null) {
			if (other.modelHierItemMaps != null)
				return false;
		} else if (!modelHierItemMaps.equals(other.modelHierItemMaps))
			return false;
		return true;
	}
	
	
	
}
