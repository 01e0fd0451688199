/*
 * Maps one sheet_template row to a SheetTemplate bean, copying keys, name, period counts,
 * description and audit user and timestamp columns.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.SheetTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SheetTemplateMapper implements RowMapper<SheetTemplate> {

	public SheetTemplateMapper() {
	}

	@Override
	public SheetTemplate mapRow(ResultSet rs, int rowNum) throws SQLException {
		SheetTemplate sheetTemplate = new SheetTemplate();
		sheetTemplate.setCategoryKey(rs.getInt("category_definition_sk"));
		sheetTemplate.setId(rs.getInt("sheet_template_sk"));
		sheetTemplate.setName(rs.getString("sheet_template_nm"));
		// The stored text "__NO__VERSION__" marks a template with no version, so the bean's
		// version is left unset in that case instead of being given the marker.
		String version = rs.getString("sheet_template_version_txt");
		if(!version.equals("__NO__VERSION__")) {
			sheetTemplate.setVersion(version);
		}
		sheetTemplate.setNumHistoryPeriods(rs.getInt("history_period_no"));
		sheetTemplate.setNumFuturePeriods(rs.getInt("future_period_no"));
		sheetTemplate.setDescription(rs.getString("sheet_template_desc"));
		sheetTemplate.setCreatedByUser(rs.getString("created_user_id"));
		sheetTemplate.setUpdatedByUser(rs.getString("updated_user_id"));
		sheetTemplate.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
		sheetTemplate.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
		return sheetTemplate;
	}
}
