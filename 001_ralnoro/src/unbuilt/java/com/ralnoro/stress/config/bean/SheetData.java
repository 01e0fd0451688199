/*
 * Groups a sheet's key and name with its per-scenario data, indexed by scenario key for lookup.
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
 * Holds information about sheet data for every scenario
 */
@JsonSerialize
@JsonPropertyOrder({"sheetKey","sheetName","scenarioData"})
public class SheetData implements Serializable
{
	private static final long serialVersionUID = 6678087013573668938L;

	int sheetKey;
	String sheetName;
	List<SheetScenarioData> scenarioData;
	Map<Integer,SheetScenarioData> scenarioDataMap;
		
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
	// Entries added to the returned list are not put into scenarioDataMap.
	public List<SheetScenarioData> getScenarios()
	{
		if (scenarioData == null) {
			scenarioData = new ArrayList<SheetScenarioData>();
		}		
		return scenarioData;
	}
	public void setScenarios(List<SheetScenarioData> scenarioData)
	{
		if (scenarioData == null) {
			scenarioData = new ArrayList<SheetScenarioData>();
		}
		this.scenarioData = scenarioData;
		// The map is rebuilt on each call, so getScenario works only after setScenarios has run.
		// When a scenario key repeats, the later entry wins.
		scenarioDataMap = new HashMap<Integer, SheetScenarioData>();
		for( SheetScenarioData sd : scenarioData ) {
			scenarioDataMap.put(Integer.valueOf(sd.getScenarioKey()),sd);
		}
	}
	// Looks up by scenario key, not list position: with keys 7 and 9, getScenario(9) returns the
	// second entry and getScenario(1) returns null.
	public SheetScenarioData getScenario( int idx ) {
		return scenarioDataMap.get(Integer.valueOf(idx));
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "sheetKey=" + sheetKey + " sheetName=" + sheetName + " scenarioData=" + getScenarios().toString();
	}


}
