package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyItemMapDetail;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps one hierarchy_mapping_detail row: a from and a to line item of one hierarchy mapping.
 */
public class HierarchyItemMapPairMapper implements RowMapper<HierarchyItemMapDetail> {

	@Override
	public HierarchyItemMapDetail mapRow(ResultSet rs, int rowNum) throws SQLException {
		return new HierarchyItemMapDetail(rs.getInt("mapspec_sk"), rs.getString("from_li_key"), rs.getString("to_li_key"));
	}

}
