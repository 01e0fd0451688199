package com.ralnoro.stress.rest.reps.slam;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A row of the EVENT_SUBLEDGER_MAP sheet: which subledger column an event
 * column (or a fixed text or number) is mapped to, at which mapping level,
 * and whether the mapped value is a posting amount.
 * <p>
 * Mappings sort by event column name, subledger column name (both ignoring
 * case), mapping level and level value (ignoring case), the key columns of
 * the sheet in sheet order.
 */
@JsonSerialize
public class EventMapping implements Serializable, Comparable<EventMapping> {

	private static final long serialVersionUID = -6541806245624307163L;

	private String eventColumnName;
	private String subledgerColumnName;
	private MappingLevel mappingLevel;
	private String levelValue;
	private EventInputType inputType;
	private String inputText;
	private String inputNumber;
	private String postAmountFlag;

	public EventMapping() {
	}

	public EventMapping(String eventColumnName, String subledgerColumnName, MappingLevel mappingLevel
						, String levelValue, EventInputType inputType, String inputText
						, String inputNumber, String postAmountFlag) {
		this.eventColumnName = eventColumnName;
		this.subledgerColumnName = subledgerColumnName;
		this.mappingLevel = mappingLevel;
		this.levelValue = levelValue;
		this.inputType = inputType;
		this.inputText = inputText;
		this.inputNumber = inputNumber;
		this.postAmountFlag = postAmountFlag;
	}

	public String getEventColumnName() {
		return eventColumnName;
	}

	public void setEventColumnName(String eventColumnName) {
		this.eventColumnName = eventColumnName;
	}

	public String getSubledgerColumnName() {
		return subledgerColumnName;
	}

	public void setSubledgerColumnName(String subledgerColumnName) {
		this.subledgerColumnName = subledgerColumnName;
	}

	public MappingLevel getMappingLevel() {
		return mappingLevel;
	}

	public void setMappingLevel(MappingLevel mappingLevel) {
		this.mappingLevel = mappingLevel;
	}

	public String getLevelValue() {
		return levelValue;
	}

	public void setLevelValue(String levelValue) {
		this.levelValue = levelValue;
	}

	public EventInputType getInputType() {
		return inputType;
	}

	public void setInputType(EventInputType inputType) {
		this.inputType = inputType;
	}

	public String getInputText() {
		return inputText;
	}

	public void setInputText(String inputText) {
		this.inputText = inputText;
	}

	public String getInputNumber() {
		return inputNumber;
	}

	public void setInputNumber(String inputNumber) {
		this.inputNumber = inputNumber;
	}

	/**
	 * "Y" if the mapped value is a posting amount, "N" otherwise (validation
	 * reduces any other text to one of these).
	 */
	public String getPostAmountFlag() {
		return postAmountFlag;
	}

	public void setPostAmountFlag(String postAmountFlag) {
		this.postAmountFlag = postAmountFlag;
	}

	@Override
	public int compareTo(EventMapping other) {
		// Keys are compared in sheet order and the first difference decides, so event/subledger
		// columns ("A", "Z") sort before ("B", "A").
		int result = compare(this.eventColumnName, other.eventColumnName);

		if (result == 0) {
			result = compare(this.subledgerColumnName, other.subledgerColumnName);
		}
		if (result == 0) {
			// A missing level sorts first. The rest follow MappingLevel's declaration order
			// (Common, EventClass, EventType), so reordering that enum reorders sorted mappings.
			int thisLevel = (this.mappingLevel == null) ? -1 : this.mappingLevel.ordinal();
			int otherLevel = (other.mappingLevel == null) ? -1 : other.mappingLevel.ordinal();
			result = Integer.compare(thisLevel, otherLevel);
		}
		if (result == 0) {
			// A result of 0 means all four keys match ignoring case. Since equals is not
			// overridden, such mappings stay distinct in lists but count as one in sorted sets and
			// maps.
			result = compare(this.levelValue, other.levelValue);
		}
		return result;
	}

	/*
	 * Compares two strings ignoring case, with null before any string.
	 */
	private static int compare(String a, String b) {
		if (a == null || b == null) {
			// If both are null the result is 0, if only a is null it is -1, and if only b is null
			// it is 1. For example, compare(null, "x") is -1 and compare("abc", "ABC") is 0.
			return (a == null) ? ((b == null) ? 0 : -1) : 1;
		}
		return a.compareToIgnoreCase(b);
	}
}
