/*
 * Maps one hierarchy line item row to a HierarchyLineItem, including its ordered list of level
 * names.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyLineItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyLineItemMapper implements RowMapper<HierarchyLineItem> {

	public HierarchyLineItem mapRow(ResultSet rs, int rowNum) throws SQLException {
		HierarchyLineItem lineItem = new HierarchyLineItem();
		lineItem.setLiKey(rs.getString("li_key"));
		lineItem.setLiOrder(rs.getInt("li_order"));
		lineItem.setContra(rs.getInt("contra_flg"));
		lineItem.setAggregation(rs.getInt("aggregation_cd"));
		lineItem.setFormat(rs.getString("format_cd"));
		lineItem.setFormula(rs.getString("hierarchy_formula"));
		lineItem.setFormulaCode(rs.getInt("formula_cd"));
		lineItem.setAllocationRule(rs.getString("allocation_rule"));
		lineItem.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
		lineItem.setLeaf(rs.getInt("leaf_flg"));
		
		List<String> levels = new ArrayList<String>();
		lineItem.setLevelNames(levels);
		// Reads level_1 upward and stops at the first NULL, so at most 29 names are kept; for
		// example, level_1 and level_2 set with level_3 NULL gives two names. The query must
		// supply each level column up to the first NULL, since getString on an absent column
		// throws SQLException.
		for(int i = 1; i < 30; i++) {
			String name = rs.getString("level_" + i);
			if( name == null) break;
			levels.add(name);
		}
		return lineItem;
	}

}
