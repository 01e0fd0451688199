/*
 * Maps one process log row to a ProcessLogEntry. It copies node fields (role, type, label, mode,
 * implementation, parameters, description) plus status, action label, iteration, and the log time
 * and user.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessLogEntry;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessLogEntryMapper implements RowMapper<ProcessLogEntry> {

	@Override
	public ProcessLogEntry mapRow(ResultSet rs, int rowNum) throws SQLException {
		ProcessLogEntry entry = new ProcessLogEntry();
		entry.setId(rs.getInt("process_log_sk"));
		entry.setTimestamp(rs.getTimestamp("log_dttm"));
		entry.setUser(rs.getString("log_user"));
		entry.setNodeId(rs.getString("process_node_id"));
		entry.setUserRole(rs.getString("user_role"));
		entry.setType(rs.getString("node_type"));
		entry.setLabel(rs.getString("node_label"));
		entry.setMode(rs.getInt("mode_cd"));
		entry.setImpl(rs.getString("node_impl"));
		entry.setParms(rs.getString("node_parms"));
		// Due days are clamped to at least 1: NULL reads as 0 and becomes 1, as does any negative
		// value, while 5 stays 5.
		entry.setDueInDays(Math.max(1,rs.getInt("due_days")));
		entry.setStatusCode(rs.getInt("status_cd"));
		entry.setStatusId(rs.getString("status_id"));
		entry.setStatusLabel(rs.getString("status_label"));
		entry.setActionLabel(rs.getString("action_label"));
		entry.setIterationNum(rs.getInt("iteration_num"));
		entry.setDescription(rs.getString("node_desc"));
		return entry;
	}	

}
