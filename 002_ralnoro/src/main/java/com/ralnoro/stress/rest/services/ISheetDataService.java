package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.rest.reps.SheetFilter;

import java.util.List;

/**
 * Service that reads sheet data for a project. The maxTableRows argument limits the rows returned
 * per table, and truncate is passed alongside it in getProjectSheetData. SheetFilter.sheetId must
 * be populated on each filter passed to getProjectSheetData.
 */
public interface ISheetDataService {

	/**
	 * Returns a collection of project sheet data for given user. Associated
	 * configuration records have their display names populated from the
	 * dimension tables.
	 * 
	 * NOTE: SheetFilter.sheetId to be populated.
	 * 
	 * @param project
	 * @param sheetFilterValues
	 * @param maxTableRows
	 * @param truncate
	 * @return
	 */
	public ProjectSheetData getProjectSheetData(Project project,
			List<SheetFilter> sheetFilterValues, int maxTableRows,
			boolean truncate);

	/**
	 * Returns list of sheets with data already populated based on specified
	 * sheet filters for the user and max table rows specified.
	 * 
	 * @param projectId
	 * @return list of sheet data
	 */
	public List<Sheet> listSheets(int projectId);

	/**
	 * Returns sheet filter values for requested sheet id.
	 * 
	 * @param sheetId
	 * 
	 * @return List<HierarchyDetail>
	 */
	public List<HierarchyDetail> getSheetFilterValues(int sheetId);

	/**
	 * Loads saved sheet data including original values, overrides, and comments
	 * for a given project.
	 * 
	 * @param project
	 * @param sheetData
	 * @param maxTableRows
	 * @return
	 */
	public SheetData loadData(Project project, SheetData sheetData,
			int maxTableRows);

}
