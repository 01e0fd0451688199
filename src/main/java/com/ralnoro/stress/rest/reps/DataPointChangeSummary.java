package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.DataPointValue;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * What changed in a project's data since a point in time: the changes made on sheets, one by one,
 * and counts of all changes and of those from each other source.
 */
@JsonSerialize
public class DataPointChangeSummary implements Serializable {

	private static final long serialVersionUID = 1208823373908123270L;

	/**
	 * The counts are stored as given. Nothing here checks that sheetChangeCount equals the list
	 * size, or that the total is the sum of the per-source counts.
	 */
	private List<DataPointValue> sheetChanges;
	private int totalChangeCount;
	private int sheetChangeCount;
	private int projectDataLoadCount;
	private int globalDataLoadCount;
	private int modelGroupRunLoadCount;
	private int archiveImportRecordCount;

	/**
	 * Leaves the list null and every count at 0.
	 */
	public DataPointChangeSummary() {
	}

	public DataPointChangeSummary(List<DataPointValue> sheetChanges, int totalChangeCount, int sheetChangeCount,
			int projectDataLoadCount, int globalDataLoadCount, int modelGroupRunLoadCount, int archiveImportRecordCount) {
		// Keeps the caller's list itself, so later changes to that list show through
		// getSheetChanges.
		this.sheetChanges = sheetChanges;
		this.totalChangeCount = totalChangeCount;
		this.sheetChangeCount = sheetChangeCount;
		this.projectDataLoadCount = projectDataLoadCount;
		this.globalDataLoadCount = globalDataLoadCount;
		this.modelGroupRunLoadCount = modelGroupRunLoadCount;
		this.archiveImportRecordCount = archiveImportRecordCount;
	}

	/**
	 * Changes entered on sheets: overrides, allocation overrides and Excel imports.
	 */
	public List<DataPointValue> getSheetChanges() {
		return sheetChanges;
	}

	public int getTotalChangeCount() {
		return totalChangeCount;
	}

	public int getSheetChangeCount() {
		return sheetChangeCount;
	}

	public int getProjectDataLoadCount() {
		return projectDataLoadCount;
	}

	public int getGlobalDataLoadCount() {
		return globalDataLoadCount;
	}

	public int getModelGroupRunLoadCount() {
		return modelGroupRunLoadCount;
	}

	public int getArchiveImportRecordCount() {
		return archiveImportRecordCount;
	}
}
