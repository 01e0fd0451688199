/*
 * Serializable bean holding a sheet's identity, its column and scenario names, and its rows both
 * as an ordered list and as a map by key. Every collection getter creates an empty collection on
 * first use and keeps it. Every setter swaps null for an empty one, so callers never see null and
 * can add to the returned collections in place.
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
 * Jackson writes the six listed properties first in this order; category and rowsByLiKey have
 * getters too, so they follow in default order.
 */
@JsonSerialize
@JsonPropertyOrder({"sheetKey", "sheetName", "scenarios", "columnNames", "readOnlyColumnNames", "rows"})
public class Sheet implements Serializable {

	private static final long serialVersionUID = -8323366679283522724L;
	private int sheetKey;
	private String sheetName;
	private SheetCategory category;
	private List<String> columnNames;
	private List<String> readOnlyColumnNames;
	// Nothing in this class ties rows to rowsByLiKey; each is set and read on its own.
	private List<SheetRow> rows;	// sheet rows in order
	private List<String> scenarios;
	private Map<String, SheetRow> rowsByLiKey;


	public SheetCategory getCategory() {
		return category;
	}

	public void setCategory(SheetCategory category) {
		this.category = category;
	}

	public int getSheetKey() {
		return sheetKey;
	}

	public void setSheetKey(int sheetKey) {
		this.sheetKey = sheetKey;
	}

	/**
	 * @return the rows
	 */
	public List<SheetRow> getRows() {
		// Storing the new list in the field makes additions through the returned list persist on
		// the sheet.
		if (this.rows == null) {
			this.rows = new ArrayList<SheetRow>();
		}
		return this.rows;
	}

	/**
	 * @param rows the rows to set
	 */
	public void setRows(List<SheetRow> rows) {
		// A null argument becomes an empty list rather than clearing the field, and a non-null
		// list is kept as given, not copied.
		if (rows == null) {
			rows = new ArrayList<SheetRow>();
		}
		this.rows = rows;
	}

	/**
	 * @return the rowsByLiKey
	 */
	public Map<String, SheetRow> getRowsByLiKey() {
		if (this.rowsByLiKey == null) {
			this.rowsByLiKey = new HashMap<String, SheetRow>();
		}
		return this.rowsByLiKey;
	}

	/**
	 * @param rowsByLiKey the rowsByLiKey to set
	 */
	public void setRowsByLiKey(Map<String, SheetRow> rowsByLiKey) {
		if (rowsByLiKey == null) {
			rowsByLiKey = new HashMap<String, SheetRow>();
		}
		this.rowsByLiKey = rowsByLiKey;
	}

	/**
	 * @return the name
	 */
	public String getSheetName() {
		return sheetName;
	}

	/**
	 * @param name the name to set
	 */
	public void setSheetName(String name) {
		this.sheetName = name;
	}

	/**
	 * @return the columnNames
	 */
	public List<String> getColumnNames() {
		if (this.columnNames == null) {
			this.columnNames = new ArrayList<String>();
		}
		return this.columnNames;
	}

	/**
	 * @param columnNames the columnNames to set
	 */
	public void setColumnNames(List<String> columnNames) {
		if (columnNames == null) {
			columnNames = new ArrayList<String>();
		}
		this.columnNames = columnNames;
	}

	/**
	 * @return the readOnlyColumnNames
	 */
	public List<String> getReadOnlyColumnNames() {
		if (this.readOnlyColumnNames == null) {
			this.readOnlyColumnNames = new ArrayList<String>();
		}
		return this.readOnlyColumnNames;
	}

	/**
	 * @param readOnlyColumnNames the readOnlyColumnNames to set
	 */
	public void setReadOnlyColumnNames(List<String> readOnlyColumnNames) {
		if (readOnlyColumnNames == null) {
			readOnlyColumnNames = new ArrayList<String>();
		}
		this.readOnlyColumnNames = readOnlyColumnNames;
	}

	/**
	 * @return the scenarioNames
	 */
	public List<String> getScenarios() {
		if (this.scenarios == null) {
			this.scenarios = new ArrayList<String>();
		}
		return this.scenarios;
	}

	/**
	 * @param scenarios the scenario names to set
	 */
	public void setScenarios(List<String> scenarios) {
		if (scenarios == null) {
			scenarios = new ArrayList<String>();
		}
		this.scenarios = scenarios;
	}

	@Override
	public String toString() {
		// Goes through the getters, so printing a sheet also fills any null collection with an
		// empty one.
		return "sheetKey="+this.sheetKey+" sheetName="+this.sheetName+" columnNames="+getColumnNames().toString()
				+" readOnlyColumnNames="+getReadOnlyColumnNames().toString()+" rows="+getRows().toString()+" scenarios="+getScenarios().toString();
	}
}
