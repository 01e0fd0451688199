/*
 * Maps one row to a ReportMapRecord that links a source row to a target row under a report map
 * key.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportMapRecord;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ReportMapRowMapper implements RowMapper<ReportMapRecord> {

	@Override
	public ReportMapRecord mapRow(ResultSet rs, int rowNum) throws SQLException {
		ReportMapRecord rm = new ReportMapRecord();
		rm.setReportMapKey(rs.getInt("out_gen_map_sk"));
		rm.setSourceId(rs.getString("source_id"));
		// Row ids go into the same record-id setters that ReportMapColumnMapper fills with column
		// ids.
		rm.setSourceRecordId(rs.getString("source_row_id"));
		rm.setTargetRecordId(rs.getString("target_row_id"));
		return rm;
	}
}
