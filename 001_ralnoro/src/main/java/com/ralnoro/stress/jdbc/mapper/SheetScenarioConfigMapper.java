/*
 * Maps a row to a SheetScenarioConfig that holds the project key, the scenario key and the
 * scenario name.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.SheetScenarioConfig;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SheetScenarioConfigMapper implements RowMapper<SheetScenarioConfig> {
		@Override
		public SheetScenarioConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
			SheetScenarioConfig ssm = new SheetScenarioConfig();
			ssm.setProjectKey(rs.getInt("project_definition_sk"));
			ssm.setScenarioKey(rs.getInt("scenario_definition_sk"));
			ssm.setScenarioName(rs.getString("scenario_nm"));			
			return ssm;
		}

}
