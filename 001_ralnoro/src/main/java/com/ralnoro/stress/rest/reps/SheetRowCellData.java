/*
 * Holds one sheet row for JSON: its line key, written as liKey, and its values as a BigDecimal
 * array under data, left out when null.
 */
package com.ralnoro.stress.rest.reps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class SheetRowCellData implements Serializable{
	
	private static final long serialVersionUID = 8578052913173625956L;

	@JsonProperty("liKey")
	private String rowId;
	
	@JsonProperty("data")
	private BigDecimal[] data;
	
    /**
     * Any JSON key other than liKey and data is stored here by the any-setter and written back at
     * the top level by the any-getter, so unknown keys survive a round trip; a repeated key keeps
     * the last value.
     */
    @JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();
	
	@JsonProperty("liKey")
	public String getRowId() {
		return rowId;
	}

	@JsonProperty("liKey")
	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	@JsonProperty("data")
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	public BigDecimal[] getData() {
		return data;
	}

	@JsonProperty("data")
	public void setData(BigDecimal[] data) {
		this.data = data;
	}

	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}	
}
