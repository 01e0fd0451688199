/*
 * Reads one time_period row and passes its id, type, year, quarter, month and date range to the
 * TimePeriod constructor.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.TimePeriod;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class TimePeriodMapper implements RowMapper<TimePeriod> {

	@Override
	public TimePeriod mapRow(ResultSet rs, int rowNum) throws SQLException {
		String id = rs.getString("period_id");
		String type = rs.getString("period_type_cd");
		// getInt returns 0 for SQL NULL, so a NULL year_no, quarter_no or month_no reaches the
		// constructor as 0.
		int year = rs.getInt("year_no");
		int quarter = rs.getInt("quarter_no");
		int month = rs.getInt("month_no");
		Date startDate = rs.getDate("start_dt");
		Date endDate = rs.getDate("end_dt");

		TimePeriod tp = new TimePeriod(id, type, year, quarter, month, startDate, endDate);	
		return tp;
	}

}
