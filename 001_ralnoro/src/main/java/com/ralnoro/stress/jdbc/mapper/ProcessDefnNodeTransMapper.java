/*
 * Maps one transition row to a ProcessDefnNodeTrans. The constructor takes the target node id
 * before the source node id, then the transition expression and sync group, and the action key is
 * set afterwards.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessDefnNodeTrans;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessDefnNodeTransMapper implements RowMapper<ProcessDefnNodeTrans> {

	@Override
	public ProcessDefnNodeTrans mapRow(ResultSet rs, int rowNum) throws SQLException {
		ProcessDefnNodeTrans predecessorNode = new ProcessDefnNodeTrans(
				rs.getInt("process_def_node_trans_sk"),
				rs.getInt("process_def_sk"), 
				rs.getString("to_process_node_id"), 
				rs.getString("from_process_node_id"), 
				rs.getString("transition_expression"),
				rs.getInt("sync_group"));
		predecessorNode.setActionKey(rs.getInt("process_def_action_sk"));
		
		return predecessorNode;
	}	

}
