/*
 * Builds the project query and maps each row to a Project. The row combines project_definition
 * columns with the current iteration and the process link.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Project;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProjectMapper implements RowMapper<Project> {

	/**
	 * When whereClause is null, no filter is added. Otherwise the clause is prefixed with " where
	 * ". Because of the left joins, projects with no current iteration or no process link are
	 * still returned, with those columns NULL. A project linked to several processes comes back
	 * once per link.
	 */
	public static String getSql(String processJoinType, String whereClause) {
		whereClause = (whereClause != null) ? " where " + whereClause : "";
		String sql = " select p.*, ps.process_def_x_project_sk, ps.process_def_sk, pi.iteration_sk, pi.iteration_num"+
			" from project_definition p left join project_iteration pi"+
			" on pi.project_definition_sk = p.project_definition_sk and pi.iteration_num = p.current_iteration_num"+
			" left join process_def_x_project ps on ps.project_definition_sk = p.project_definition_sk" +
			whereClause;
		return sql;
	}
	@Override
	public Project mapRow(ResultSet rs, int rowNum) throws SQLException {
		Project pm = new Project();
		pm.setProjectKey(rs.getInt("project_definition_sk"));
		pm.setProjectName(rs.getString("project_nm"));
		pm.setDescription(rs.getString("project_desc"));
		pm.setCreatedByUser(rs.getString("created_user"));
		pm.setUpdatedByUser(rs.getString("updated_user"));
		pm.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
		pm.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));		
		pm.setAsOfDate(rs.getDate("as_of_dt"));
		// The four keys taken from the left-joined tables read as 0 when the join found no row.
		pm.setProcessKey(rs.getInt("process_def_x_project_sk"));
		pm.setProcessDefinitionKey(rs.getInt("process_def_sk"));
		pm.setCurrentIterationNum(rs.getInt("current_iteration_num"));
		pm.setCurrentIterationKey(rs.getInt("iteration_sk"));
		
		pm.setProcessStartDate(rs.getDate("process_start_dt"));
		pm.setProcessNotificationType(rs.getInt("process_notification_cd"));
		return pm;
	}

}
