package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The member chosen for one slicer hierarchy of a project's sheets: the hierarchy, its category,
 * the chosen line item and, for a time hierarchy, the period of that line item, plus the sheets
 * the hierarchy slices.
 */
@JsonSerialize
public class SheetFilter implements Serializable {

	private static final long serialVersionUID = 3975069433893009470L;

	private int hierarchyKey;
	private HierarchyCategoryCode hierarchyCategoryCode;
	private String liKey;
	private String periodId;
	private List<Integer> sheetKeys = new ArrayList<Integer>();

	public SheetFilter() {
	}

	/**
	 * A copy with its own list of sheet keys.
	 */
	public SheetFilter(SheetFilter other) {
		// Throws NullPointerException when other is null.
		this.hierarchyKey = other.hierarchyKey;
		this.hierarchyCategoryCode = other.hierarchyCategoryCode;
		this.liKey = other.liKey;
		this.periodId = other.periodId;
		// A fresh list, so adding or removing keys on the copy leaves the original's list alone.
		this.sheetKeys = new ArrayList<Integer>(other.getSheetKeys());
	}

	public int getHierarchyKey() {
		return hierarchyKey;
	}

	public void setHierarchyKey(int hierarchyKey) {
		this.hierarchyKey = hierarchyKey;
	}

	public HierarchyCategoryCode getHierarchyCategoryCode() {
		return hierarchyCategoryCode;
	}

	public void setHierarchyCategoryCode(HierarchyCategoryCode hierarchyCategoryCode) {
		this.hierarchyCategoryCode = hierarchyCategoryCode;
	}

	public String getLiKey() {
		return liKey;
	}

	public void setLiKey(String liKey) {
		this.liKey = liKey;
	}

	/**
	 * The period of the chosen time line item; null for other hierarchies.
	 */
	public String getPeriodId() {
		return periodId;
	}

	public void setPeriodId(String periodId) {
		this.periodId = periodId;
	}

	/**
	 * The key the filter adds to a data key: the period for a time filter, the line item key
	 * otherwise.
	 */
	@JsonIgnore
	public String getDataLiKey() {
		// A time filter without a period falls back to the line item key. Example: TIME with
		// period "P1" and liKey "L1" gives "P1"; any other category gives "L1".
		return hierarchyCategoryCode == HierarchyCategoryCode.TIME && periodId != null ? periodId : liKey;
	}

	/**
	 * The sheets the filter's hierarchy slices; never null.
	 */
	public List<Integer> getSheetKeys() {
		return sheetKeys;
	}

	public void setSheetKeys(List<Integer> sheetKeys) {
		// Null becomes an empty list; any other list is kept, not copied, so the caller's later
		// changes show here.
		this.sheetKeys = sheetKeys != null ? sheetKeys : new ArrayList<Integer>();
	}
}
