/*
 * Maps one formula row to a HierarchyFormula holding the hierarchy key, line item key, formula
 * text and code, and who set it when.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyFormula;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyFormulaMapper implements RowMapper<HierarchyFormula> {

	public HierarchyFormula mapRow(ResultSet rs, int rowNum) throws SQLException {
		HierarchyFormula afu = new HierarchyFormula();
		afu.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
		afu.setRowId(rs.getString("li_key"));
		afu.setFormula(rs.getString("hierarchy_formula"));
		afu.setUser(rs.getString("updated_user"));
		// The timestamp comes from created_dttm, while the user above comes from updated_user.
		afu.setTimestamp(rs.getTimestamp("created_dttm"));
		afu.setFormulaCode(rs.getInt("formula_cd"));
		return afu;
	}

}
