/*
 * Maps one process definition node row to a ProcessDefnNode keyed by definition key and node id.
 * It also sets role, type, label, description, task mode, implementation and parameters, due days
 * and notification settings.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessDefnNode;
import com.ralnoro.stress.process.bean.ProcessTask;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessDefnNodeMapper implements RowMapper<ProcessDefnNode> {

	@Override
	public ProcessDefnNode mapRow(ResultSet rs, int rowNum) throws SQLException {
		ProcessDefnNode node = new ProcessDefnNode( 
					rs.getInt("process_def_sk"), 
					rs.getString("process_node_id"));
		node.setUserRole(rs.getString("user_role"));
		node.setNodeType(rs.getInt("node_type"));
		node.setNodeLabel(rs.getString("node_label"));
		node.setDescription(rs.getString("node_desc"));
		node.setMode(ProcessTask.TaskMode.valueOf( rs.getInt("mode_cd")) );
		node.setNodeImpl(rs.getString("node_impl"));
		node.setNodeParms(rs.getString("node_parms"));
		// Only a NULL due_days falls back to 1; a stored 0 or negative value is kept as it is.
		int dueDays = rs.getInt("due_days");
		if(rs.wasNull())
			dueDays = 1;
		node.setDueInDays(dueDays);
		node.setNotificationType(rs.getInt("notification_cd"));
		node.setNotificationParms(rs.getString("notification_parms"));
		return node;
	}	

}
