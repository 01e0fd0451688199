/*
 * Maps one process node comment row to a ProcessNodeComment with its key, node id,
 * process-to-project key, text, author, update time and iteration number.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessNodeComment;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessNodeCommentMapper implements RowMapper<ProcessNodeComment> {

	public ProcessNodeComment mapRow(ResultSet rs, int rownum) throws SQLException {
		ProcessNodeComment comment = new ProcessNodeComment();
		comment.setCommentKey(rs.getInt("process_node_comment_sk"));
		comment.setNodeId(rs.getString("process_node_id"));
		// The process key is the process_def_x_project_sk column, not the definition key, and the
		// iteration comes from iteration_num.
		comment.setProcessKey(rs.getInt("process_def_x_project_sk"));
		comment.setComment(rs.getString("comment_txt"));
		comment.setUser(rs.getString("user_id"));
		comment.setTimestamp(rs.getTimestamp("update_dttm"));
		comment.setCurrentIterationNum(rs.getInt("iteration_num"));
		return comment;
	}

}
