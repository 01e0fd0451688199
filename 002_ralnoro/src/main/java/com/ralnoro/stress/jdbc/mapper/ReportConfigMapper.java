/*
 * Copies one row of a report-configuration query into a ReportConfig bean. The exportable flag is
 * set only when the column is non-NULL, so a NULL keeps the bean's own default.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportConfig;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ReportConfigMapper implements RowMapper<ReportConfig> {

   @Override
   public ReportConfig mapRow(ResultSet rs, int rowNum) throws SQLException {

      ReportConfig rc = new ReportConfig();
      rc.setKey(rs.getInt("out_gen_cfg_sk"));
      rc.setProjectKey(rs.getInt("project_definition_sk"));
      rc.setReportName(rs.getString("report_nm"));
      rc.setReportConfigCategoryKey(rs.getInt("category_definition_sk"));
      rc.setReportConfigCategory(rs.getString("category_definition_nm"));
      rc.setTemplate(rs.getString("template_nm"));
      rc.setGeneratorName(rs.getString("generator_nm"));
      rc.setDataName(rs.getString("data_nm"));
      // getInt returns 0 for a SQL NULL, so a configuration with no dependent maps to key 0.
      rc.setDependentConfigKey(rs.getInt("dependent_cfg_sk"));
      rc.setDependentTemplate(rs.getString("dependent_template_nm"));
      rc.setHidden(rs.getInt("hidden_flg"));
      rc.setOutputName(rs.getString("output_nm"));
      rc.setParms(rs.getString("output_parm_txt"));
      rc.setCreatedByUser(rs.getString("created_user_id"));
      rc.setUpdatedByUser(rs.getString("updated_user_id"));
      rc.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
      rc.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
      boolean flg = rs.getBoolean("exportable_flg");
      // getBoolean returns false for NULL, so wasNull is needed to tell a stored false from a
      // missing value; without the check a NULL would force exportable to false.
      if (!rs.wasNull()) {
         rc.setExportable(flg);
      }

      return rc;
   }
}
