/*
 * Maps one row to a ReportMapScenario that pairs a source id with a target id under a report map
 * key.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportMapScenario;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ReportScenarioMapMapper implements RowMapper<ReportMapScenario> {

	@Override
	public ReportMapScenario mapRow(ResultSet rs, int rowNum) throws SQLException {
		ReportMapScenario rm = new ReportMapScenario();
		rm.setReportMapKey(rs.getInt("out_gen_map_sk"));
		rm.setSourceId(rs.getString("source_id"));
		rm.setTargetId(rs.getString("target_id"));
		return rm;
	}

}
