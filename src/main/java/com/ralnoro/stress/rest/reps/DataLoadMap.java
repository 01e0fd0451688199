package com.ralnoro.stress.rest.reps;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A data load map: a named description of how the columns of a data file bind to Stress
 * dimensions, measures and dates, one variable per column.
 */
@JsonSerialize
public class DataLoadMap extends NameItem {

	private static final long serialVersionUID = -8717785001356305331L;

	private List<DataLoadMapVariable> variables = new ArrayList<DataLoadMapVariable>();
	/**
	 * Defaults to true, so a map that was never checked against the current user counts as usable.
	 */
	private boolean usableForLoadingDataByThisUser = true;

	/**
	 * Needed for reading from JSON. The variables start as an empty list.
	 */
	public DataLoadMap() {
	}

	public DataLoadMap(String name, String description, List<DataLoadMapVariable> variables) {
		setName(name);
		setDescription(description);
		// The list is kept as passed, not copied, so later changes to it show in the map.
		this.variables = variables;
	}

	/**
	 * The variables in their defined order.
	 */
	public List<DataLoadMapVariable> getVariables() {
		return variables;
	}

	public void setVariables(List<DataLoadMapVariable> variables) {
		this.variables = variables;
	}

	/**
	 * False when the map maps a measure member the current user may not see, so the user cannot
	 * load data with it.
	 */
	public boolean isUsableForLoadingDataByThisUser() {
		return usableForLoadingDataByThisUser;
	}

	public void setUsableForLoadingDataByThisUser(boolean usableForLoadingDataByThisUser) {
		this.usableForLoadingDataByThisUser = usableForLoadingDataByThisUser;
	}
}
