package com.ralnoro.stress.util;

import java.io.Serializable;
import java.util.List;

/**
 * One run-time parameter (business assumption) of a script, as the run dialog prompts for it: its
 * kind, the text that defines its choices, its default and last used value, and the allowable
 * values worked out from the definition.
 */
public class ParameterSetDefinition implements Serializable {

	/**
	 * Keep this unchanged while the serialized form stays compatible.
	 */
	private static final long serialVersionUID = 4290046917014853722L;

	/**
	 * How the choices of a parameter are given. FreeForm and ServerPath parameters take any value;
	 * a SystemObject parameter offers the objects of the kind its definition names; a FixedList
	 * parameter offers the comma separated values of its definition; a SASCode parameter offers
	 * the values its code leaves in work._parameter_value_set_.
	 */
	public enum ParameterSetType {
		FreeForm, ServerPath, SystemObject, FixedList, SASCode
	}

	/**
	 * The kinds of objects a SystemObject parameter can offer.
	 */
	public enum SystemObjectType {
		Project, ModelGroup, Scenario, SheetTemplate
	}

	private ParameterSetType type;
	private int id;
	private int orderNum;
	private String name;
	/**
	 * What this text holds depends on type, as ParameterSetType describes; FreeForm and ServerPath
	 * offer no choices from it.
	 */
	private String definition;
	private String description;
	/**
	 * The default and the last used value are both kept as text, whatever the type.
	 */
	private String defaultValue;
	private String lastUsedValue;
	/**
	 * allowableValues holds objects, as a SystemObject parameter offers them (see ParameterValue);
	 * allowableStringValues holds choices given as text. Both are null until set.
	 */
	private List<ParameterValue> allowableValues;
	private List<String> allowableStringValues;
	private String errors;

	public ParameterSetType getType() {
		return type;
	}

	public void setType(ParameterSetType type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getLastUsedValue() {
		return lastUsedValue;
	}

	public void setLastUsedValue(String lastUsedValue) {
		this.lastUsedValue = lastUsedValue;
	}

	/**
	 * Returns the stored list, not a copy, so changes to it show in this definition.
	 */
	public List<ParameterValue> getAllowableValues() {
		return allowableValues;
	}

	public void setAllowableValues(List<ParameterValue> allowableValues) {
		this.allowableValues = allowableValues;
	}

	public List<String> getAllowableStringValues() {
		return allowableStringValues;
	}

	public void setAllowableStringValues(List<String> allowableStringValues) {
		this.allowableStringValues = allowableStringValues;
	}

	/**
	 * @return why the allowable values could not be worked out, or null
	 */
	public String getErrors() {
		return errors;
	}

	public void setErrors(String errors) {
		this.errors = errors;
	}
}
