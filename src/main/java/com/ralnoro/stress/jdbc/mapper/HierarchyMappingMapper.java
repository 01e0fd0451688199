package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyMapping;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps one hierarchy_mapping row.
 */
public class HierarchyMappingMapper implements RowMapper<HierarchyMapping> {

	@Override
	public HierarchyMapping mapRow(ResultSet rs, int rowNum) throws SQLException {
		HierarchyMapping mapping = new HierarchyMapping();
		mapping.setId(rs.getInt("mapspec_sk"));
		mapping.setName(rs.getString("mapspec_nm"));
		mapping.setFromHierKey(rs.getInt("from_hierarchy_definition_sk"));
		mapping.setToHierKey(rs.getInt("to_hierarchy_definition_sk"));
		return mapping;
	}

}
