/*
 * Maps an out_gen_cfg row to a ReportConfig, including its dependent config key and report map
 * key.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportConfig;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ReportConfigMapper implements RowMapper<ReportConfig>{

	@Override
	public ReportConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
		ReportConfig rc = new ReportConfig();
		rc.setKey(rs.getInt("out_gen_cfg_sk"));
		rc.setProjectKey(rs.getInt("project_definition_sk"));
		rc.setReportName(rs.getString("output_nm"));
		rc.setTemplate(rs.getString("template_nm"));
		rc.setGeneratorName(rs.getString("generator_nm"));
		rc.setDataName(rs.getString("data_nm"));
		rc.setDependentConfigKey(rs.getInt("dependent_cfg_sk"));
		// wasNull reports whether the dependent_cfg_sk just read was SQL NULL. In that case the
		// key is set to 0.
		if(rs.wasNull())rc.setDependentConfigKey(0);
		rc.setReportMapKey(rs.getInt("out_gen_map_sk"));
		rc.setHidden(rs.getInt("hidden_flg"));
		return rc;
	}

}
