/*
 * Maps a row to a UserPreference built from its preference id, its value and an optional project
 * key.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.UserPreference;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class UserPreferenceMapper implements RowMapper<UserPreference> {

	@Override
	public UserPreference mapRow(ResultSet rs, int rowNum) throws SQLException {
		// getObject keeps a NULL project key as null, where getInt would turn it into 0.
		return new UserPreference(rs.getString("preference_id"), rs.getString("preference_val"), (Integer)rs.getObject("project_definition_sk"));
	}



}
