package com.ralnoro.stress.rest.reps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * What a sheet history is asked for: the project iteration (by number and key) and the slicer
 * filters that pick the sheet's cells.
 */
@JsonSerialize
public class SheetHistoryFilter implements Serializable {

	private static final long serialVersionUID = -6626106393938815082L;

	private int iterationNum;
	private int iterationKey;
	/**
	 * Starts empty, but setFilters stores null as given, so getFilters can return null afterwards.
	 */
	private List<SheetFilter> filters = new ArrayList<SheetFilter>();

	public int getIterationNum() {
		return iterationNum;
	}

	public void setIterationNum(int iterationNum) {
		this.iterationNum = iterationNum;
	}

	public int getIterationKey() {
		return iterationKey;
	}

	public void setIterationKey(int iterationKey) {
		this.iterationKey = iterationKey;
	}

	public List<SheetFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<SheetFilter> filters) {
		this.filters = filters;
	}
}
