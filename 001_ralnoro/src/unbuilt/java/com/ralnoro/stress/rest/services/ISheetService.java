package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ScenarioCellComments;
import com.ralnoro.stress.config.bean.ScenarioCellValues;
import com.ralnoro.stress.config.bean.ScenarioCellValuesAndComments;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetScenarioData;

import java.util.List;

/**
 * Interface for the Sheet Service.
 * <p>
 * The sheet service provides support for the viewing and editing of projects.
 */
public interface ISheetService {
	/**
	 * Returns list of sheets defined for the given project
	 * @param project 
	 * 
	 * @return sheets
	 */
	public List<Sheet> getSheets(Project project);

	/**
	 * Returns the specified sheet
	 * 
	 * @param sheetId
	 * @return sheet
	 */
	public Sheet getSheet(int sheetId);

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
