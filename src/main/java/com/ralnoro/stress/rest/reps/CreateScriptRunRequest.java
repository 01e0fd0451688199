package com.ralnoro.stress.rest.reps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A request to create a run of a script in a project, with the run's name and description and the
 * parameters whose values differ from the script's defaults.
 */
@JsonSerialize
public class CreateScriptRunRequest implements Serializable {

	private static final long serialVersionUID = 5250155593911850046L;

	/**
	 * Both ids read 0 when not set.
	 */
	private int scriptId;
	private int projectId;
	private String name;
	private String description;
	/**
	 * Starts empty, which leaves every script parameter at its default.
	 */
	private List<ModelGroup.BusinessAssumption> overriddenParameters = new ArrayList<ModelGroup.BusinessAssumption>();

	public int getScriptId() {
		return scriptId;
	}

	public void setScriptId(int scriptId) {
		this.scriptId = scriptId;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<ModelGroup.BusinessAssumption> getOverriddenParameters() {
		return overriddenParameters;
	}

	public void setOverriddenParameters(List<ModelGroup.BusinessAssumption> overriddenParameters) {
		this.overriddenParameters = overriddenParameters;
	}
}
