/*
 * Maps one node action row to a ProcessNodeAction giving the node id, definition key, status key,
 * status code, status id and status label, the action label and the icon name.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessNodeAction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessNodeActionMapper implements RowMapper<ProcessNodeAction> {

	@Override
	public ProcessNodeAction mapRow(ResultSet rs, int rowNum) throws SQLException {
		ProcessNodeAction nodeAction = new ProcessNodeAction();
		nodeAction.setProcessNodeId(rs.getString("process_node_id"));
		nodeAction.setProcessDefnKey(rs.getInt("process_def_sk"));
		// The status key comes from process_def_action_sk, the same column
		// ProcessDefnNodeTransMapper stores as a transition's action key.
		nodeAction.setStatusKey(rs.getInt("process_def_action_sk"));
		nodeAction.setStatusCode(rs.getInt("status_cd"));
		nodeAction.setStatusId(rs.getString("status_id"));
		nodeAction.setStatusLabel(rs.getString("status_label"));
		nodeAction.setActionLabel(rs.getString("action_label"));
		nodeAction.setIconName(rs.getString("icon_nm"));
		return nodeAction;
	}

}
