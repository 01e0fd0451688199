/*
 * Bundles the row data of one sheet under one scenario with the cell overlays for it, for JSON
 * transfer; the field annotations rename the keys to sheetId, scenarioId, rowdata and overlays.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.CellValue;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class RowDataAndOverlays implements Serializable{
 
	private static final long serialVersionUID = -1088788814658287514L;
	
	public final static String SHEET_SCENARIO_MEDIA_TYPE = "application/vnd.sas.stress.rest.sheet.scenariodata";
	
	@JsonProperty("sheetId")
	private int sheetKey;	
	private String sheetName;	
	@JsonProperty("scenarioId")
	private int scenarioKey;
	private String scenarioName;
	@JsonProperty("rowdata")
	@NonNull
	private List<SheetRowCellData> allData;
	@JsonProperty("overlays")
	@NonNull
	List<CellValue> customizations = new ArrayList<CellValue>();

	public RowDataAndOverlays()
	{
	}
	
	public RowDataAndOverlays(int sheetKey, String sheetName, int scenarioKey, String scenarioName, List<SheetRowCellData> allData, List<CellValue> customizations)
	{
		this.sheetKey = sheetKey;
		this.sheetName = sheetName;
		this.scenarioKey = scenarioKey;
		this.scenarioName = scenarioName;
		this.allData = allData;
		this.customizations = customizations;
	}
	
	public int getScenarioKey() {
		return scenarioKey;
	}

	public void setScenarioKey(int scenarioKey) {
		this.scenarioKey = scenarioKey;
	}

	public int getSheetKey() {
		return sheetKey;
	}

	public void setSheetKey(int sheetKey) {
		this.sheetKey = sheetKey;
	}
	
	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getScenarioName() {
		return scenarioName;
	}

	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	/**
	 * NON_EMPTY drops this key from the JSON when the list is null or empty, and the overlays
	 * getter below does the same.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_EMPTY)
	public List<SheetRowCellData> getAllData() {
		return allData;
	}

	public void setAllData(@NonNull List<SheetRowCellData> allData) {
		this.allData = allData;
	}

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_EMPTY)
	public List<CellValue> getCustomizations() {
		return customizations;
	}

	public void setCustomizations(List<CellValue> customizations) {
		this.customizations = customizations;
	}
}
