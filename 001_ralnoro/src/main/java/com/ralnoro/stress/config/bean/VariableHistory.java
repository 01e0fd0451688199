/*
 * Pairs a variable's historic value with the time period it belongs to, and supplies a Spring JDBC
 * RowMapper that builds one instance per result row.
 */
package com.ralnoro.stress.config.bean;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class VariableHistory {

	private String varName;
	private BigDecimal historicValue;
	private TimePeriod timePeriod;
	
	
	public VariableHistory(String varName, BigDecimal historicValue,
			TimePeriod timePeriod) {
		super();
		this.varName = varName;
		this.historicValue = historicValue;
		this.timePeriod = timePeriod;
	}
	public String getVarName() {
		return varName;
	}
	public void setVarName(String varName) {
		this.varName = varName;
	}
	public BigDecimal getHistoricValue() {
		return historicValue;
	}
	public void setHistoricValue(BigDecimal historicValue) {
		this.historicValue = historicValue;
	}
	public TimePeriod getTimePeriod() {
		return timePeriod;
	}
	public void setTimePeriod(TimePeriod timePeriod) {
		this.timePeriod = timePeriod;
	}
	@Override
	public String toString() {
		return "varName=" + varName + " historicValue=" + (historicValue!=null ? historicValue : "<null>") + " timePeriod="
				+ (timePeriod!=null ? timePeriod : "<null>");
	}
	

	/**
	 * Every row this mapper maps gets the TimePeriod passed to its constructor, so one mapper
	 * serves one period's query.
	 */
	public static class VariableHistoryMapper implements RowMapper<VariableHistory>{

		private TimePeriod timePeriod;
		
		public VariableHistoryMapper(TimePeriod tp) {
			this.timePeriod = tp;
		}
		
		@Override
		public VariableHistory mapRow(ResultSet rs, int rowNum) throws SQLException {
			// Reads columns by name, so the query must return variable_nm and historic_value.
			String varname = rs.getString("variable_nm");
			// getBigDecimal returns null for SQL NULL, and toString prints that as "<null>".
			BigDecimal histValue = rs.getBigDecimal("historic_value");
			return new VariableHistory(varname, histValue, this.timePeriod);
		}
		
	}
	
}
