package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.ScenarioCellComments;
import com.ralnoro.stress.config.bean.ScenarioCellValues;
import com.ralnoro.stress.config.bean.ScenarioCellValuesAndComments;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetCellValueOverride;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetScenarioData;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHistory;
import com.ralnoro.stress.rest.reps.SheetHistoryFilter;

import java.util.List;

/**
 * Service for listing sheets, resolving sheet filters, loading sheet data, saving cell overrides
 * and comments, and reading sheet history. The saveCellValuesAndComments method takes a
 * sheetIterationKey as a long and records the DataPointSource of the saved values. It returns the
 * Project. The completeFilters method accepts a varargs list of sheet ids, which may be empty.
 */
public interface ISheetService {

	/**
	 * @param projectId
	 * @return
	 */
	public List<Sheet> listSheets(int projectId);

	/**
	 * Loads sheet record with basic information.
	 * 
	 * @param sheetId
	 * @return
	 */
	public Sheet getSheet(int sheetId);

	/**
	 * Returns a collection of sheets with data (e.g., SheetData) already
	 * populated based on specified sheet filters for user and max table rows.
	 * 
	 * @param authUser
	 * @param includeArchived
	 *
	 * @return
	 */
	public List<Sheet> getSheets(String authUser, boolean includeArchived);

	/**
	 * 
	 * @param filterConfigProject
	 * @param filterHiers
	 * @param rowsPerTable
	 * @param useDefaultOrFirstHierValues
	 * @return
	 */
	public ProjectSheetData getProjectSheetData(Project filterConfigProject,
			List<SheetFilter> filterHiers, int rowsPerTable,
			boolean useDefaultOrFirstHierValues);

	/**
	 * Returns sheet filter values for requested sheet id.
	 * 
	 * @param sheetId
	 * 
	 * @return List<HierarchyDetail>
	 */
	public List<HierarchyDetail> getSheetFilterValues(int sheetId);

	/**
	 * returns all project filter values to the user
	 *
	 * @param projectId
	 * @return
	 */
	public List<HierarchyDetail> getProjectFilterValues(int projectId);

	/**
	 *
	 * @param projectId
	 * @param filters
	 * @param sheetIds
	 * @return
	 */
	public List<SheetFilter> completeFilters(int projectId,
			List<SheetFilter> filters, int... sheetIds);

	/**
	 * Loads saved sheet data including original values, overrides, and comments
	 * for a given project.
	 * 
	 * @param project
	 * @param data
	 * @param maxTableRows
	 * @return
	 */
	public SheetData loadData(Project project, SheetData data, int maxTableRows);

	/**
	 * 
	 * @param projectId
	 * @param sheetId
	 * @param overrideValues
	 * @param dataSource
	 * @param sheetIterationKey
	 * @return
	 */
	public Project saveCellValuesAndComments(int projectId, int sheetId,
			List<SheetCellValueOverride> overrideValues,
			DataPointValue.DataPointSource dataSource, long sheetIterationKey);

	/**
	 * Load sheet history data based on filter properties.
	 * 
	 * @param project
	 * @param sheetId
	 * @param filter
	 * @return
	 */
	public SheetHistory getSheetHistory(Project project, final int sheetId,
			SheetHistoryFilter filter);
	/**
	 * Returns the projection details as well as the scenario details for the
	 * project and sheet specified
	 *  @param sheetConfig The SheetConfig with the parameters for the sheet
	 * @param project
	 * @param iterationId
	 * @param scenarioId
	 * 
	 * @return the projection details
	 */
	public SheetData getSheetData(SheetConfig sheetConfig, Project project, int iterationId, int scenarioId);


	/**
	 * Returns the scenario data of one sheet for a specific project iteration.
	 */
	public SheetScenarioData getSheetScenarioData(final int projectId, final int sheetId, final int iterationId, final int scenarioId);
			
	/**
	 * Returns the cell values for the specified sheet and scenario
	 * 
	 * @param sheetId
	 * @param scenarioId
	 * @return scenario cell values
	 */
	public ScenarioCellValues getScenarioCellValues(int projectId, int sheetId, int iterationId, int scenarioId);

	/**
	 * Returns the cell comments for the specified sheet and scenario
	 * 
	 * @param projectId The ID of the project
	 * @param sheetId The ID of the sheet
	 * @param iterationId IterationId for the sheet
	 * @param scenarioId The ID of the scenario
	 * @return The scenario cell comments
	 */
	public ScenarioCellComments getScenarioCellComments(final int projectId, final int sheetId, final int iterationId, final int scenarioId);

	/**
	 * Get the cell values and comments for the specified sheet data and scenario
	 * 
	 * @param projectId
	 * @param sheetId
	 * @param periodId
	 * @param scenarioId
	 * 
	 * @return The scenario cell data
	 */
	public List<CellValue> getScenarioCellValuesAndComments(final int projectId, final int sheetId, final int periodId, final int scenarioId);
	
	/**
	 * Get the cell values and comments for the specified sheet data and scenario
	 * 
	 * @param projectId
	 * @param sheetId
	 * @param periodId
	 * @param scenarioId
	 * 
	 * @return The scenario cell data
	 */
	public List<CellValue> getScenarioCellValuesAndCommentsForHistory(final int projectId, final int sheetId, final int periodId, final int scenarioId);
	
	/**
	 * Save cell values to the database
	 * 
	 * @param projectId
	 * @param sheetId
	 * @param iterationId The iterationId for the cell data
	 * @param cellValues The scenario cell values and comments
	 * @param version The sheet version
	 * 
	 * @return The saved project
	 */
	public Project saveCellValuesAndComments(final int projectId, final int sheetId, final int iterationId, final ScenarioCellValuesAndComments[] cellValues, long version);

}
