/*
 * Builds the SQL that loads sheet template axes and turns each result row into a
 * SheetTemplateAxis. getSql and mapRow go together: mapRow reads hierarchy_nm and category_cd, and
 * only the joins in getSql supply those columns. The caller runs the query from getSql and passes
 * this mapper to map the rows.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class SheetTemplateAxisMapper implements RowMapper<SheetTemplateAxis> {
	
	public SheetTemplateAxisMapper() {
	}

	/**
	 * The filter on sheet_template_sk comes from Utils.toLists, given the beans, the property name
	 * "Id" and the Parens mode. The two join conditions link each axis to its hierarchy and to
	 * that hierarchy's category, so each axis row also carries the hierarchy name and category
	 * code.
	 */
	public String getSql(List<SheetTemplate> listSheetTemplateBeans) {
		StringBuilder sb = new StringBuilder();
		//@formatter:off
		sb.append("select ")
		  .append("sta.*, h.hierarchy_nm, hc.category_cd ")
		  .append("from ")
		  .append("sheet_template_axis sta, ")
		  .append("hierarchy_definition h, ")
		  .append("category_definition hc ")
		  .append("where ")
		  .append(Utils.toLists("sheet_template_sk", listSheetTemplateBeans, "Id", Utils.VM.Parens))
		  .append(" and h.hierarchy_definition_sk = sta.hierarchy_definition_sk")
		  .append(" and h.category_definition_sk = hc.category_definition_sk")
		  ;
		//@formatter:on
		
		return sb.toString();
	}

	@Override
	public SheetTemplateAxis mapRow(ResultSet rs, int rowNum) throws SQLException {
		SheetTemplateAxis sheetTemplateAxis = new SheetTemplateAxis(
				rs.getInt("hierarchy_definition_sk"),
				SheetTemplateAxis.Axis.valueOfCode(rs.getString("axis_cd")),
				rs.getInt("order_no"),
				rs.getInt("start_level_no"),
				rs.getInt("end_level_no")
				);
		sheetTemplateAxis.setSheetTemplateKey(rs.getInt("sheet_template_sk"));
		sheetTemplateAxis.setSheetTemplateAxisKey(rs.getInt("sheet_template_axis_sk"));
		sheetTemplateAxis.setHierarchyName(rs.getString("hierarchy_nm"));
		// The category code is read as an int and then turned into the HierarchyCategoryCode enum.
		int categoryCode = rs.getInt("category_cd");
		sheetTemplateAxis.setHierarchyCode(HierarchyCategory.HierarchyCategoryCode.valueOfCode(categoryCode));
		return sheetTemplateAxis;
	}
}
