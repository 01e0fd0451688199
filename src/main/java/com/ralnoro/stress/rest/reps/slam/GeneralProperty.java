package com.ralnoro.stress.rest.reps.slam;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A named property of a subledger, from a row of the GENERAL_PROPERTIES sheet.
 */
@JsonSerialize
public class GeneralProperty implements Serializable {

	private static final long serialVersionUID = 5637602298713385542L;

	/**
	 * The names of the properties that every subledger must give a value:
	 * the default event column and the space-delimited lists of event CCVs,
	 * journal CCVs and journal measures that the event-to-subledger mappings
	 * are checked against.
	 */
	public static final String[] REQUIRED_PROPERTIES = new String[] {
		"DEFAULT_EVENT_COLUMN_NM", "EVENT_CCVS", "JOURNAL_CCVS", "JOURNAL_MEASURES"
	};

	/**
	 * Subledger.getGeneralProperty matches this name ignoring case and surrounding spaces, so "
	 * event_ccvs " still counts as EVENT_CCVS.
	 */
	private String propertyName;
	private String propertyValue;

	public GeneralProperty() {
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	@Override
	public String toString() {
		// Nulls print as "null", e.g. "EVENT_CCVS=null" for a property with no value.
		return propertyName + "=" + propertyValue;
	}
}
