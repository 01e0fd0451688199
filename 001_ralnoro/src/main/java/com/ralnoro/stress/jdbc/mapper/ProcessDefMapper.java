/*
 * Maps one process definition row to a ProcessDefinition. It passes the key and name to the
 * constructor, then sets the description, the creation and update times, and the users who created
 * and last updated it.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessDefMapper implements RowMapper<ProcessDefinition>{

	@Override
	public ProcessDefinition mapRow(ResultSet rs, int rowNum) throws SQLException {
		
		ProcessDefinition pd = new ProcessDefinition( rs.getInt("process_def_sk"), rs.getString("process_def_nm") );
		pd.setDescription(rs.getString("process_def_desc"));
		pd.setCreatedTime(rs.getTimestamp("created_dttm"));
		pd.setUpdatedTime(rs.getTimestamp("updated_dttm"));
		pd.setCreatedByUser(rs.getString("created_user"));
		pd.setUpdatedByUser(rs.getString("updated_user"));
		
		return pd;
	}
	
}
