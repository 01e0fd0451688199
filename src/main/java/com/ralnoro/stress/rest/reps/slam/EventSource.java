package com.ralnoro.stress.rest.reps.slam;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A row of the EVENT_SOURCES sheet, which names a column of the event data
 * that carries events of one event type.  The sheet's columns are not fixed,
 * so the row keeps each column's value under the column's name, in sheet
 * order; in JSON each column is a property of its own.
 */
@JsonSerialize
public class EventSource implements Serializable {

	private static final long serialVersionUID = 8870526441425116307L;

	/**
	 * The columns that every event source row must give a value: the event
	 * type code (a member of the event hierarchy) and the event column name.
	 */
	public static final String[] REQUIRED_COLUMNS = new String[] {
		"EVENT_TYPE_CODE", "EVENT_COLUMN_NAME"
	};

	private Map<String, String> values = new LinkedHashMap<String, String>();

	public EventSource() {
	}

	@JsonAnyGetter
	public Map<String, String> getValues() {
		return values;
	}

	@JsonAnySetter
	public void setValue(String columnName, String value) {
		this.values.put(columnName, value);
	}

	/**
	 * Returns the value of the specified column, or null if the row has no
	 * such column.  Column names are compared ignoring case, surrounding
	 * spaces, and the difference between underscores, spaces and hyphens
	 * (so "Event Type Code" finds "EVENT_TYPE_CODE").
	 */
	public String getValue(String columnName) {
		// columnName must not be null, and neither may any stored column name, since normalize
		// trims both.
		String wanted = normalize(columnName);

		// This scans in sheet order. If two columns normalize alike, such as "Event Type" and
		// "EVENT_TYPE", the first one wins.
		for (Entry<String, String> entry : values.entrySet()) {
			if (normalize(entry.getKey()).equals(wanted)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static String normalize(String name) {
		// Each hyphen or whitespace character becomes its own underscore, so "Event  Type" with
		// two spaces gives "EVENT__TYPE" and does not find "EVENT_TYPE".
		return name.trim().toUpperCase().replaceAll("[-\\s]", "_");
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
