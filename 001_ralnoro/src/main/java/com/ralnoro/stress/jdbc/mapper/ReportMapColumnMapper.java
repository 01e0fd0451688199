/*
 * Maps one row to a ReportMapRecord that links a source column to a target column under a report
 * map key.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportMapRecord;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ReportMapColumnMapper implements RowMapper<ReportMapRecord> {

	@Override
	public ReportMapRecord mapRow(ResultSet rs, int rowNum) throws SQLException {
		ReportMapRecord rm = new ReportMapRecord();
		rm.setReportMapKey(rs.getInt("out_gen_map_sk"));
		rm.setSourceId(rs.getString("source_id"));
		// Column ids go into the generic record-id setters, so the same ReportMapRecord type also
		// carries row links in ReportMapRowMapper.
		rm.setSourceRecordId(rs.getString("source_column_id"));
		rm.setTargetRecordId(rs.getString("target_column_id"));
		return rm;
	}
}
