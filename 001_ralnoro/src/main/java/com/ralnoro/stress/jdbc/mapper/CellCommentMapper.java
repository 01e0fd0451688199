/*
 * Turns one cell-comment row into a CellComment, taking the row id from li_key and the column id
 * from column_nm, plus the comment text, author and update time.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.CellComment;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CellCommentMapper implements RowMapper<CellComment> {

	public CellComment mapRow(ResultSet rs, int rowNum) throws SQLException {
		CellComment cell = new CellComment();
		cell.setRowId(rs.getString("li_key"));
		cell.setColumnId(rs.getString("column_nm"));
		cell.setComment(rs.getString("comment_txt"));
		cell.setUser(rs.getString("user_id"));
		cell.setTimestamp(rs.getTimestamp("update_dttm"));
		return cell;
	}

}
