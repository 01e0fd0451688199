package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Each sheet row represents a line item from the sheet and provides the key
 * and its cell values.
 */
@JsonSerialize
@JsonPropertyOrder({ "liKey", "cellValues" })
public class SheetRowData implements Serializable
{
	private static final long serialVersionUID = 1347322603257904808L;
	
	// Identity fields
	private String liKey;

	// Data fields
	private List<BigDecimal> cellValues;
	
	// The key is stored exactly as given. SheetScenarioData upper-cases it only for lookup.
	public String getLiKey()
	{
		return liKey;
	}
	public void setLiKey(String liKey)
	{
		this.liKey = liKey;
	}
	public List<BigDecimal> getCellValues() {
		if (cellValues == null) {
			cellValues = new ArrayList<BigDecimal>();
		}		
		return cellValues;
	}
	// A null argument becomes an empty list, so the getter and toString never see null. The list
	// is kept by reference, not copied.
	public void setCellValues(List<BigDecimal> cellValues) {
		if (cellValues == null) {
			cellValues = new ArrayList<BigDecimal>();
		}
		this.cellValues = cellValues;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "liKey=" + liKey + " cellValues=" + getCellValues().toString();
	}

}
