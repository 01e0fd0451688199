/*
 * Maps one row linking a model to a hierarchy line item into a ModelHierItemMap holding the
 * hierarchy key, li_key and model key.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ModelHierItemMap;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ModelHierItemMapper implements RowMapper<ModelHierItemMap> {

	public ModelHierItemMap mapRow(ResultSet rs, int rowNum) throws SQLException {
		ModelHierItemMap map = new ModelHierItemMap();
		
		map.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
		map.setLiKey(rs.getString("li_key"));
		map.setModelKey(rs.getInt("model_fk"));
		
		return map;
	}
	
}
