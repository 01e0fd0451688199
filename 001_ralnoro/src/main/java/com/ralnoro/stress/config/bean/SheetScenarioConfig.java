/*
 * Serializable bean that ties a scenario, identified by its key and name, to a sheet and a
 * project.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
@JsonPropertyOrder({"scenarioKey", "sheetKey", "scenarioName"})
public class SheetScenarioConfig implements Serializable
{
	private static final long serialVersionUID = 4258250341788929740L;

	// Identity information
	private int scenarioKey;
	// sheetKey is a plain field here, whereas SheetConfig keeps its sheet key in the inherited
	// key.
	private int sheetKey;
	// projectKey is not in the JsonPropertyOrder list, so Jackson writes it after scenarioKey,
	// sheetKey and scenarioName.
	private int projectKey;
	
	// Data fields
	private String scenarioName;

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

	public String getScenarioName()
	{
		return scenarioName;
	}

	public void setScenarioName(String scenarioName)
	{
		this.scenarioName = scenarioName;
	}

	public int getProjectKey()
	{
		return projectKey;
	}

	public void setProjectKey(int projectKey)
	{
		this.projectKey = projectKey;
	}

	public String toString()
	{
		return "scenarioKey=" + scenarioKey + " sheetKey=" + sheetKey + " projectKey=" + projectKey + " scenarioName=" + scenarioName;
	}
}
