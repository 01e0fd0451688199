package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a sheet definition joined with its template and category into a SheetConfig.
 */
public class SheetConfigMapper implements RowMapper<SheetConfig> {
	/**
	 * Inner joins drop any sheet whose template or category row is missing.
	 */
	public String getSql() {
		String sql = "select * from sheet_definition s, sheet_template st, sheet_category c" + 
				      " where s.sheet_template_sk = st.sheet_template_sk and st.sheet_category_sk = c.sheet_category_sk";

		return sql;
	}
	
	@Override
	public SheetConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
		SheetConfig sheetConfig = new SheetConfig();
		SheetCategory category = new SheetCategory();
		// Each row gets its own SheetCategory instance, so sheets sharing a category do not share
		// the object.
		sheetConfig.setCategory(category);
		category.setCategoryKey(rs.getInt("sheet_category_sk"));
		category.setName(rs.getString("sheet_category_nm"));
		sheetConfig.setSheetKey(rs.getInt("sheet_definition_sk"));
		sheetConfig.setProjectKey(rs.getInt("project_definition_sk"));
		sheetConfig.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
		sheetConfig.setSheetName(rs.getString("sheet_template_nm"));
		
		// Scenarios are not in this query; an empty list is set so callers can add to it later.
		sheetConfig.setSheetScenarios(new ArrayList<>());
		sheetConfig.setPeriodType(rs.getString("period_type_cd"));
		return sheetConfig;
	}

}
