/*
 * Maps rows that join sheet_column with time_period to SheetColumn beans, and builds the query
 * that selects them ordered by period start date.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.SheetColumn;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SheetColumnMapper implements RowMapper<SheetColumn>{
	/**
	 * whereClause is appended after "and", so it must be a complete SQL condition. An empty string
	 * would leave "and" directly before "order by".
	 */
	public String getSql(String whereClause) {
		String sql = 
				"select * from sheet_column sc, time_period p where sc.period_id=p.period_id and " + 
	    			whereClause + 
	   		    " order by start_dt";
		return sql;
	}
	
	@Override
	public SheetColumn mapRow(ResultSet rs, int rowNum) throws SQLException {
		SheetColumn shCol = new SheetColumn();
		shCol.setSheetKey(rs.getInt("sheet_definition_sk"));
		// The period id serves both as the column's display name and as its period id.
		String periodId = rs.getString("period_id");
		shCol.setName(periodId);
		shCol.setPeriodId(periodId);
		
		shCol.setPeriodStartDate(rs.getDate("start_dt"));
		shCol.setPeriodEndDate(rs.getDate("end_dt"));
		return shCol;
	}
}
