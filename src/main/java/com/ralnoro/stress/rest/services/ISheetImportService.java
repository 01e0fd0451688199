package com.ralnoro.stress.rest.services;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

/**
 * Imports changed cell values from a sheet report workbook back into a project.
 */
public interface ISheetImportService {

	/**
	 * Saves the values of the workbook that differ from the project's current values.
	 *
	 * @param lastUpdate the project update time the workbook was based on
	 */
	public void importSheets(int projectKey, InputStream in, long lastUpdate) throws InvalidFormatException, IOException;
}
