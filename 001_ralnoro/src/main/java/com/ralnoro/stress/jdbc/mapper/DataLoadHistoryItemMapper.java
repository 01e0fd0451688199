/*
 * Maps one data-load history row to a DataLoadHistoryItem, passing type, hierarchy, project,
 * iteration, user, creation time and file name to its constructor in that order.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.DataLoadHistoryItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.jdbc.core.RowMapper;

public class DataLoadHistoryItemMapper implements RowMapper<DataLoadHistoryItem> {

	@Override
	public DataLoadHistoryItem mapRow(ResultSet rs, int rowNum) throws SQLException {
		// getInt returns 0 for both NULL and a stored 0, so either case becomes a null project key
		// or iteration here; the hierarchy key and type keep 0.
		Integer project_definition_sk = rs.getInt("project_definition_sk");		
		if ( project_definition_sk == 0 ) project_definition_sk = null;
		Integer project_iteration =  rs.getInt("project_iteration_num");
		if ( project_iteration == 0 ) project_iteration = null;
		
		int hierarchy_definition_sk = rs.getInt("hierarchy_definition_sk");
		int type = rs.getInt("data_type_cd");
		String fileName = rs.getString("file_name");
		Timestamp createdDate = rs.getTimestamp("created_dttm");
		String user =  rs.getString("created_user");
		
		DataLoadHistoryItem item = new DataLoadHistoryItem( 
				type, 
				hierarchy_definition_sk, 
				project_definition_sk,
				project_iteration, 
				user, 
				createdDate, 
				fileName);
		
				
		return item;		
	}
}
