/*
 * Maps one row to a ReportMapCellValue, keeping the report map key with the target id, the
 * target's row and column ids, and the cell's value as text.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportMapCellValue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ReportMapCellValueMapper implements RowMapper<ReportMapCellValue> {

	@Override
	public ReportMapCellValue mapRow(ResultSet rs, int rowNum) throws SQLException {
		ReportMapCellValue rmcv = new ReportMapCellValue();
		rmcv.setReportMapKey(rs.getInt("out_gen_map_sk"));
		rmcv.setTargetId(rs.getString("target_id"));
		rmcv.setTargetRowId(rs.getString("row_id"));
		rmcv.setTargetColumnId(rs.getString("column_id"));
		rmcv.setCellValue(rs.getString("cell_value"));
		return rmcv;
	}
}
