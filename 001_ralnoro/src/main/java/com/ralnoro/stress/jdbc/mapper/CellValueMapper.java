package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.CellValue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps one cell value row; the previous value is carried along with the current one so both are
 * available from a single row.
 */
public class CellValueMapper implements RowMapper<CellValue> {

	public CellValue mapRow(ResultSet rs, int rowNum) throws SQLException {
		CellValue cell = new CellValue();
		cell.setRowId(rs.getString("li_key"));
		cell.setColumnId(rs.getString("column_nm"));
		cell.setValue(rs.getString("cell_value"));
		cell.setComment(rs.getString("comment_txt"));
		cell.setUser(rs.getString("user_id"));
		cell.setTimestamp(rs.getTimestamp("update_dttm"));
		cell.setPreviousValue(rs.getString("previous_cell_value"));
		return cell;
	}

}
