package com.ralnoro.stress.rest.reps.slam;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A row of the ENRICHMENT_PROPERTIES sheet.  The sheet's columns are not
 * fixed, so the row keeps each column's value under the column's name, in
 * sheet order; in JSON each column is a property of its own.
 */
@JsonSerialize
public class EnrichmentProperty implements Serializable {

	private static final long serialVersionUID = -3035914371096823567L;

	/**
	 * A LinkedHashMap keeps columns in the order they were set, so JSON follows sheet order.
	 * Setting a column again replaces its value but keeps its place.
	 */
	private Map<String, String> values = new LinkedHashMap<String, String>();

	public EnrichmentProperty() {
	}

	@JsonAnyGetter
	public Map<String, String> getValues() {
		return values;
	}

	@JsonAnySetter
	public void setValue(String columnName, String value) {
		this.values.put(columnName, value);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
