/*
 * Maps one cell row to a CellValue whose value and comment each carry the same user and update
 * time, along with the prior cell value.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.CellValueDetail;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CellValueMapper implements RowMapper<CellValue> {

	public CellValue mapRow(ResultSet rs, int rowNum) throws SQLException {
		CellValue cell = new CellValue();
		// The key is column name, then separator, then line item key, in that order; a NULL in
		// either column is concatenated as the text null.
		cell.setDataKey(rs.getString("column_nm") + DataKeyBuilder.DATA_KEY_SEPARATOR + rs.getString("li_key"));
		cell.setValue(new CellValueDetail(rs.getString("cell_value"), rs.getString("user_id"), rs.getTimestamp("update_dttm")));
		cell.setComment(new CellValueDetail(rs.getString("comment_txt"), rs.getString("user_id"), rs.getTimestamp("update_dttm")));
		cell.setPreviousValue(rs.getString("previous_cell_value"));
		return cell;
	}

}
