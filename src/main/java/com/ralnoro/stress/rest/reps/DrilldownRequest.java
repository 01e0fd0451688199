package com.ralnoro.stress.rest.reps;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A request to drill into cells of a sheet: the sheet and the data keys of the cells. The
 * drilldown report uses the first data key.
 */
@JsonSerialize
public class DrilldownRequest implements Serializable {

	private static final long serialVersionUID = -8551170839245431532L;

	/**
	 * 0 when the request omits it.
	 */
	private int sheetKey;
	/**
	 * Null when the request omits it; nothing here checks that it holds at least one key.
	 */
	private List<String> dataKeys;

	public int getSheetKey() {
		return sheetKey;
	}

	public void setSheetKey(int sheetKey) {
		this.sheetKey = sheetKey;
	}

	public List<String> getDataKeys() {
		return dataKeys;
	}

	public void setDataKeys(List<String> dataKeys) {
		this.dataKeys = dataKeys;
	}
}
