package com.ralnoro.stress.util;

import java.util.List;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

/**
 * Reads the custom document properties of a workbook produced by the sheet reports, such as the
 * "Sheet:&lt;name&gt;" properties that map worksheet names back to sheet names.
 */
public class ExcelLoader {

	private final XSSFWorkbook workbook;

	public ExcelLoader(XSSFWorkbook workbook) {
		this.workbook = workbook;
	}

	/**
	 * @return the text value of the custom property with exactly this name, or null when the
	 *         workbook has no such property
	 */
	public String getCustomPropertyString(String name) {
		// Read from the workbook on each call; nothing is cached.
		POIXMLProperties.CustomProperties custProps = workbook.getProperties().getCustomProperties();
		List<CTProperty> properties = custProps.getUnderlyingProperties().getPropertyList();
		for (CTProperty property : properties) {
			// The name must match exactly, case included, and the first match wins.
			if (property.getName().equals(name)) {
				// getLpwstr holds a text value only, so a property stored with another type gives
				// null.
				return property.getLpwstr();
			}
		}
		return null;
	}
}
