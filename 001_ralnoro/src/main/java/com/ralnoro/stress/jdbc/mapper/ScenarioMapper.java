/*
 * Maps a scenario row to a Scenario bean, copying its id, name, description, period type,
 * line-item key and last update. It works with result sets that lack the project and scenario key
 * columns.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Scenario;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ScenarioMapper implements RowMapper<Scenario> {

	@Override
	public Scenario mapRow(ResultSet rs, int rowNum) throws SQLException {
		Scenario scenario = new Scenario();
		// Both keys are read in one try block. If reading project_definition_sk throws,
		// scenario_definition_sk is not read either, and neither key is set.
		try {
			scenario.setProjectKey(rs.getInt("project_definition_sk"));
			scenario.setScenarioKey(rs.getInt("scenario_definition_sk"));
		} catch (SQLException x) {
			//ignore:  scenario_definition does not have these colums, so only get them if present
		}
		scenario.setScenarioId(rs.getInt("scenario_rk"));
		scenario.setName(rs.getString("scenario_nm"));
		scenario.setLabel(scenario.getName());//comes from scenario_nm
		scenario.setDescription(rs.getString("scenario_desc"));
		scenario.setPeriodType(rs.getString("period_type_cd"));
		scenario.setLiKey(rs.getString("li_key"));
		scenario.setUserModified(rs.getString("updated_user"));
		scenario.setDateModified(rs.getTimestamp("updated_dttm"));
		return scenario;
	}

}
