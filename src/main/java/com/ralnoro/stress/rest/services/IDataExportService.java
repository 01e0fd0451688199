package com.ralnoro.stress.rest.services;

import java.util.List;

/**
 * Exports the data of sheets to files on the server.
 */
public interface IDataExportService {

	/**
	 * Writes the cells of one slice of a project's sheet, with their resolved values, as rows of
	 * a workbook into the public exported-data folder of the server: a measure_value column, then
	 * a column for each hierarchy, the period type and date and the scenario of the cell.
	 *
	 * @param iterationNum the project iteration, or null for the current one
	 * @param liKeys the line item keys that pick the slice on the sheet's slicer axis
	 * @param scenarioName the scenario of the slice, or null when the slicer axis has none
	 * @param exportValueTypes N (numbers), T (text) or both; null for numbers
	 */
	public void exportSheetWithResolvedValuesToServer(int projectId, Integer iterationNum, String sheetName,
			String outputFilename, List<String> liKeys, String scenarioName, String exportValueTypes) throws Exception;
}
