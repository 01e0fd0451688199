/*
 * Builds one query that returns each sheet definition joined to its template and category, plus
 * two subquery columns: the hierarchy key and the period type. mapRow turns each resulting row
 * into a SheetConfig with a nested SheetCategory. The column aliases in getSql must match the
 * names that mapRow reads.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.jdbc.core.RowMapper;

public class SheetConfigMapper implements RowMapper<SheetConfig> {
	/**
	 * Inner joins drop any sheet whose template or category row is missing. The rows are the
	 * hierarchy of the template's first Y axis; the period type is that of the time periods the
	 * template's time axis ends at.
	 */
	public String getSql() {
		// The Y axis code is placed in the SQL as a quoted string literal, while the TIME category
		// code is placed in it unquoted. The first subquery yields NULL when the template has no Y
		// axis. The second yields NULL when no time hierarchy is attached. When several period
		// types are found, max picks one of them.
		String sql = "select s.*, st.sheet_template_nm, c.category_definition_sk, c.category_definition_nm," +
				      " (select sta.hierarchy_definition_sk from sheet_template_axis sta where sta.sheet_template_sk = st.sheet_template_sk" +
				      " and sta.axis_cd = '" + SheetTemplateAxis.Axis.Y.getCode() + "' order by sta.order_no limit 1) as hierarchy_definition_sk," +
				      " (select max(tp.period_type_cd) from sheet_template_axis sta" +
				      " join hierarchy_definition hd on hd.hierarchy_definition_sk = sta.hierarchy_definition_sk" +
				      " join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and hc.category_cd = " + HierarchyCategoryCode.TIME.getCode() +
				      " join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and hli.level_no = sta.end_level_no" +
				      " join time_period tp on tp.period_id = hli.period_id where sta.sheet_template_sk = st.sheet_template_sk) as period_type_cd" +
				      " from sheet_definition s, sheet_template st, category_definition c" + 
				      " where s.sheet_template_sk = st.sheet_template_sk and st.category_definition_sk = c.category_definition_sk";

		return sql;
	}
	
	@Override
	public SheetConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
		// The category bean is attached first and then filled from the joined category_definition
		// columns.
		SheetConfig sheetConfig = new SheetConfig();
		SheetCategory category = new SheetCategory();
		sheetConfig.setCategory(category);
		category.setCategoryKey(rs.getInt("category_definition_sk"));
		category.setName(rs.getString("category_definition_nm"));
		sheetConfig.setSheetKey(rs.getInt("sheet_definition_sk"));
		sheetConfig.setProjectKey(rs.getInt("project_definition_sk"));
		// The hierarchy key comes from the Y-axis subquery. When that subquery is NULL, getInt
		// reads it as 0.
		sheetConfig.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
		// The sheet name comes from the template name, not from any column of the sheet
		// definition.
		sheetConfig.setSheetName(rs.getString("sheet_template_nm"));
		
		// Each config starts with an empty, non-null scenario list.
		sheetConfig.setSheetScenarios(new ArrayList<>());
		sheetConfig.setPeriodType(rs.getString("period_type_cd"));
		return sheetConfig;
	}

}
