/*
 * Holds a finished sheet history as read-only data: the eight values are set together by the full
 * constructor and only read back through getters, since the class has no setters.
 */
package com.ralnoro.stress.rest.reps;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The history of the cells of one sheet in one project iteration, for the given filters:
 * calculated cells first, then every stored value in period, key and time order.
 */
@JsonSerialize
public class SheetHistory implements Serializable {

	private static final long serialVersionUID = 2581337315457722813L;

	private int projectKey;
	private String projectName;
	private int iterationNum;
	private int iterationKey;
	private int sheetKey;
	private String sheetName;
	private List<SheetFilter> filters;
	private List<SheetHistoryItem> items;

	/**
	 * Leaves the keys at 0 and the names and lists null; with no setters, an instance made this
	 * way stays so.
	 */
	public SheetHistory() {
	}

	/**
	 * Keeps both lists by reference, so later changes the caller makes to them show through
	 * getFilters and getItems.
	 */
	public SheetHistory(int projectKey, String projectName, int iterationNum, int iterationKey, int sheetKey,
			String sheetName, List<SheetFilter> filters, List<SheetHistoryItem> items) {
		this.projectKey = projectKey;
		this.projectName = projectName;
		this.iterationNum = iterationNum;
		this.iterationKey = iterationKey;
		this.sheetKey = sheetKey;
		this.sheetName = sheetName;
		this.filters = filters;
		this.items = items;
	}

	public int getProjectKey() {
		return projectKey;
	}

	public String getProjectName() {
		return projectName;
	}

	public int getIterationNum() {
		return iterationNum;
	}

	public int getIterationKey() {
		return iterationKey;
	}

	public int getSheetKey() {
		return sheetKey;
	}

	public String getSheetName() {
		return sheetName;
	}

	public List<SheetFilter> getFilters() {
		return filters;
	}

	public List<SheetHistoryItem> getItems() {
		return items;
	}
}
