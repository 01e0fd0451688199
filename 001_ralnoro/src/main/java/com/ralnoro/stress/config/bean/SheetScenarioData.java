/*
 * Carries one scenario's data for one sheet: identity keys and names, row data, cell values and
 * cell comments. setRows also builds keyToRow, which lets getRow find a row by line-item key
 * regardless of case. setRows must run before getRow, because keyToRow is only created there. The
 * other lists are created empty on first get or on a null set.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Holds scenario data associated with a worksheet.
 */
@JsonSerialize
@JsonPropertyOrder({ "entityKey","sheetKey", "sheetName", "scenarioKey", "scenarioName", "rows", "values", "comments" })
public class SheetScenarioData implements Serializable
{
	private static final long serialVersionUID = -4138507648687971951L;

	// Identity information
	private int entityKey;
	private int sheetKey;
	private String sheetName;
	private int scenarioKey;
	private String scenarioName;

	// Data fields
	private List<SheetRowData> rows;
	private List<CellValue> values;
	private List<CellComment> comments;

	// Upper-cased line item key to row
	private Map<String,SheetRowData> keyToRow;
	
	public int getEntityKey()
	{
		return entityKey;
	}

	public void setEntityKey(int entityKey)
	{
		this.entityKey = entityKey;
	}

	public int getScenarioKey()
	{
		return scenarioKey;
	}

	public void setScenarioKey(int scenarioKey)
	{
		this.scenarioKey = scenarioKey;
	}

	public int getSheetKey()
	{
		return sheetKey;
	}

	public void setSheetKey(int sheetKey)
	{
		this.sheetKey = sheetKey;
	}

	public String getSheetName()
	{
		return sheetName;
	}

	public void setSheetName(String sheetName)
	{
		this.sheetName = sheetName;
	}

	public String getScenarioName() {
		return scenarioName;
	}

	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	// Upper-cases the argument to match the stored keys, so "abc" finds a row keyed "ABC". An
	// unknown key returns null.
	public SheetRowData getRow( String liKey )
	{
		return keyToRow.get(liKey.toUpperCase());
	}
	
	// Rows added to this list afterwards are not indexed in keyToRow; only setRows rebuilds the
	// index.
	public List<SheetRowData> getRows()
	{
		if (rows == null) {
			rows = new ArrayList<SheetRowData>();
		}		
		return rows;
	}

	public void setRows(List<SheetRowData> rows)
	{
		if (rows == null) {
			rows = new ArrayList<SheetRowData>();
		}
		this.rows = rows;
		// The index is replaced, not merged. Line-item keys that match after upper-casing collide,
		// and the later row wins. Unlike column names in SheetConfig, these keys are not trimmed.
		keyToRow = new HashMap<String, SheetRowData>();
		for( SheetRowData row : rows ) {
			keyToRow.put(row.getLiKey().toUpperCase(), row);
		}
	}

	public List<CellValue> getValues()
	{
		if (values == null) {
			values = new ArrayList<CellValue>();
		}		
		return values;
	}

	public void setValues(List<CellValue> values) {
		if (values == null) {
			values = new ArrayList<CellValue>();
		}
		this.values = values;
	}

	public List<CellComment> getComments()
	{
		if (comments == null) {
			comments = new ArrayList<CellComment>();
		}		
		return comments;
	}

	public void setComments(List<CellComment> comments) {
		if (comments == null) {
			comments = new ArrayList<CellComment>();
		}
		this.comments = comments;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Calls the lazy getters, so it creates empty lists for any that are unset.
		return "sheetKey=" + sheetKey + " sheetName=" + sheetName + " scenarioKey=" + scenarioKey + " scenarioName="
				+ scenarioName + " rows=" + getRows().toString() + " values=" + getValues().toString() + " comments=" + getComments().toString();
	}
}
