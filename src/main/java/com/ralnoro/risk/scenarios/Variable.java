/*
 * Models one scenario variable with its key, name and description, and maps a variable_definition
 * result row onto it through Spring's RowMapper.
 */
package com.ralnoro.risk.scenarios;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * A scenario variable, one row of variable_definition.
 */
public class Variable {
	/**
	 * Surrogate key from variable_definition_sk; stays 0 until set.
	 */
	private int variableKey;
	private String name;
	private String description;

	public Variable() {
	}

	public Variable(String name) {
		this.name = name;
	}

	public int getVariableKey() {
		return variableKey;
	}

	public void setVariableKey(int variableKey) {
		this.variableKey = variableKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Maps variable_definition_sk, variable_nm and variable_desc.
	 */
	public static class Mapper implements RowMapper<Variable> {
		@Override
		public Variable mapRow(ResultSet rs, int rowNum) throws SQLException {
			// Reads the columns by label, so the query must select variable_nm,
			// variable_definition_sk and variable_desc under those names.
			Variable var = new Variable(rs.getString("variable_nm"));
			var.setVariableKey(rs.getInt("variable_definition_sk"));
			var.setDescription(rs.getString("variable_desc"));
			return var;
		}
	}
}
