/*
 * Maps one project iteration row to a ProjectIteration holding its own key, the project key, the
 * iteration number from iteration_no, and the creating user and time.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ProjectIteration;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProjectIterationMapper implements RowMapper<ProjectIteration> {

	public ProjectIteration mapRow(ResultSet rs, int rowNum) throws SQLException {
		ProjectIteration pm = new ProjectIteration();
		pm.setIterationKey(rs.getInt("iteration_sk"));
		pm.setProjectKey(rs.getInt("project_definition_sk"));
		pm.setIterationNum(rs.getInt("iteration_no"));
		pm.setCreatedByUser(rs.getString("created_user_id"));
		pm.setCreatedTime(rs.getTimestamp("created_dttm"));
		return pm;
	}

}
