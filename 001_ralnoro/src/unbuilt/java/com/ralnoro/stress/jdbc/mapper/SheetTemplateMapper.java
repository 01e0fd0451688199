/*
 * Maps a sheet template row to a SheetTemplate, copying its keys, name, period settings,
 * description and audit fields.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.SheetTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SheetTemplateMapper implements RowMapper<SheetTemplate> {
	@Override
	public SheetTemplate mapRow(ResultSet rs, int rowNum) throws SQLException {
		SheetTemplate sheetTemplate = new SheetTemplate();
		// The category key comes from sheet_category_sk and the id from sheet_template_sk.
		sheetTemplate.setCategoryKey(rs.getInt("sheet_category_sk"));
		sheetTemplate.setId(rs.getInt("sheet_template_sk"));		
		sheetTemplate.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
		sheetTemplate.setName(rs.getString("sheet_template_nm"));
		sheetTemplate.setPeriodType(rs.getString("period_type_cd"));
		// A NULL history or future period count is read by getInt as 0.
		sheetTemplate.setNumHistoryPeriods(rs.getInt("num_history_periods"));
		sheetTemplate.setNumFuturePeriods(rs.getInt("num_future_periods"));
		sheetTemplate.setDescription(rs.getString("sheet_template_desc"));
		sheetTemplate.setCreatedByUser(rs.getString("created_user"));
		sheetTemplate.setUpdatedByUser(rs.getString("updated_user"));
		sheetTemplate.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
		sheetTemplate.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));		
		return sheetTemplate;
	}


}
