/*
 * Copies one row of a joined project and process query column by column into a Project bean, with
 * no derived values.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Project;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProjectMapper implements RowMapper<Project> {

   @Override
   public Project mapRow(ResultSet rs, int rowNum) throws SQLException {

      Project pm = new Project();
      pm.setProjectKey(rs.getInt("project_definition_sk"));
      pm.setProjectName(rs.getString("project_nm"));
      pm.setDescription(rs.getString("project_desc"));
      pm.setCreatedByUser(rs.getString("created_user_id"));
      pm.setUpdatedByUser(rs.getString("updated_user_id"));
      pm.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
      pm.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
      pm.setAsOfDate(rs.getDate("as_of_dt"));
      
      // Process columns come from the same row as the project, so every Project carries its
      // process key, current iteration and start date.
      pm.setProcessKey(rs.getInt("process_def_x_project_sk"));
      pm.setProcessDefinitionKey(rs.getInt("process_def_sk"));
      pm.setCurrentIterationNum(rs.getInt("current_iteration_no"));
      pm.setCurrentIterationKey(rs.getInt("iteration_sk"));
      pm.setProcessStartDate(rs.getDate("process_start_dt"));
      pm.setProcessNotificationType(rs.getInt("process_notification_cd"));
      pm.setProcessDefinitionName(rs.getString("process_def_nm"));

      // JDBC getBoolean returns false for a SQL NULL, so a project with no locked flag maps as
      // unlocked.
      pm.setLocked(rs.getBoolean("locked_flg"));

      return pm;
   }
}
