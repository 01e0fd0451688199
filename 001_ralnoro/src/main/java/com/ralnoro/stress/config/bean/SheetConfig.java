/*
 * Holds one sheet's configuration for Jackson serialization: its keys, name, category, period
 * type, scenarios, columns and line-item rows. The sheet key is stored in the inherited
 * SecurityBase key rather than in a field here. nameIdx maps column names to positions and is kept
 * only by setSheetColumns and addSheetColumn, so getColumnNameIndex reflects only columns that
 * arrived through those two methods. The lazy getters create an empty list or map on first use, so
 * callers never receive null from them.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Contains sheet configuration data.
 */
@JsonSerialize
public class SheetConfig extends SecurityBase implements Serializable
{
	private static final long serialVersionUID = 3647893846339682554L;

	private int projectKey;

	// Data fields
	private int hierarchyKey;
	private String sheetName;
	private SheetCategory category;
	private List<SheetScenarioConfig> sheetScenarios;
	private String periodType; 
	private List<SheetColumn> sheetColumns;
	// Lower-cased, trimmed column name to column position
	@JsonIgnore
	private Map<String,Integer> nameIdx = new HashMap<String,Integer>();

	private List<SheetRow> rows;
	private Map<String, SheetRow> rowsByLiKey;

	public SheetCategory getCategory()
	{
		return category;
	}

	public void setCategory(SheetCategory category)
	{
		this.category = category;
	}

	/**
	 * The sheet key is the inherited key, so getSheetKey and setSheetKey are aliases for getKey
	 * and setKey.
	 */
	public int getSheetKey()
	{
		return getKey();
	}

	public void setSheetKey(int sheetKey)
	{
		setKey(sheetKey);
	}

	public int getProjectKey()
	{
		return projectKey;
	}

	public void setProjectKey(int projectKey)
	{
		this.projectKey = projectKey;
	}

	/**
	 * The list is created on first use so callers can add to it without a null check; the setter
	 * likewise replaces null with an empty list.
	 */
	public List<SheetScenarioConfig> getSheetScenarios()
	{
		if (sheetScenarios == null) {
			sheetScenarios = new ArrayList<SheetScenarioConfig>();
		}		
		return sheetScenarios;
	}

	public void setSheetScenarios(List<SheetScenarioConfig> sheetScenarios)
	{
		if (sheetScenarios == null) {
			sheetScenarios = new ArrayList<SheetScenarioConfig>();
		}
		this.sheetScenarios = sheetScenarios;
	}

	public String getSheetName()
	{
		return sheetName;
	}

	public void setSheetName(String sheetName)
	{
		this.sheetName = sheetName;
	}

	public int getHierarchyKey()
	{
		return hierarchyKey;
	}

	public void setHierarchyKey(int hierarchyKey)
	{
		this.hierarchyKey = hierarchyKey;
	}

	public String getPeriodType() {
		return periodType;
	}

	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}

	public List<SheetColumn> getSheetColumns() {
		return sheetColumns;
	}

	/**
	 * Rebuilds the name index from scratch. When two names match after trimming and lower-casing,
	 * the later column's position wins: " Total" at 0 and "total" at 2 both map to 2.
	 */
	public void setSheetColumns(List<SheetColumn> sheetColumns) {
		this.sheetColumns = sheetColumns;
		nameIdx = new HashMap<String,Integer>();
		int i = 0;
		for( SheetColumn sheetColumn : sheetColumns ) {
			nameIdx.put(sheetColumn.getName().trim().toLowerCase(), i++);
		}
	}
	
	/**
	 * The index entry is written before the append, so sheetColumns.size() is the new column's
	 * position. Adding to getSheetColumns() directly would leave nameIdx without the column.
	 */
	public void addSheetColumn( SheetColumn sheetColumn ) {
		nameIdx.put(sheetColumn.getName().trim().toLowerCase(), sheetColumns.size());
		sheetColumns.add( sheetColumn );
	}
	
	/**
	 * Returns -1 when no column matches. Matching ignores case and surrounding spaces, so "
	 * Amount " finds a column named "amount".
	 */
	public int getColumnNameIndex( String name ) {
		name = name.trim().toLowerCase();
		return nameIdx.containsKey(name) ? nameIdx.get(name).intValue() : -1;
	}
	
	public List<SheetRow> getRows()
	{
		if (rows == null) {
			rows = new ArrayList<SheetRow>();
		}		
		return rows;
	}

	public void setRows(List<SheetRow> rows)
	{
		if (rows == null) {
			rows = new ArrayList<SheetRow>();
		}
		this.rows = rows;
	}

	/**
	 * setRows does not update this map, so only callers keep it in step with the rows list.
	 */
	public Map<String, SheetRow> getRowsByLiKey() {
		if (rowsByLiKey == null) {
			rowsByLiKey = new HashMap<String, SheetRow>();
		}		
		return rowsByLiKey;
	}

	public void setRowsByLiKey(Map<String, SheetRow> rowsByLiKey) {
		if (rowsByLiKey == null) {
			rowsByLiKey = new HashMap<String, SheetRow>();
		}
		this.rowsByLiKey = rowsByLiKey;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "sheetKey=" + getKey() + " projectKey=" + projectKey + " hierarchyKey=" + hierarchyKey + " sheetName="
				+ sheetName + " periodType=" + periodType + " sheetScenarios=" + getSheetScenarios().toString();
	}
}
