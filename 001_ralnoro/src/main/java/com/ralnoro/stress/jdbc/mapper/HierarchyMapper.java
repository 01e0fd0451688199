/*
 * Maps one hierarchy row to a Hierarchy with its key, category key and category name, name,
 * description, and the users and timestamps for creation and update. The query must include the
 * category name column, since every column is read by label.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Hierarchy;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyMapper implements RowMapper<Hierarchy> {

	public Hierarchy mapRow(ResultSet rs, int rowNum) throws SQLException {
		Hierarchy hier = new Hierarchy();
		hier.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
		hier.setCategoryKey(rs.getInt("hierarchy_category_sk"));
		hier.setCategoryName(rs.getString("hierarchy_category_nm"));
		hier.setName(rs.getString("hierarchy_nm"));
		hier.setDescription(rs.getString("hierarchy_desc"));
		hier.setCreatedByUser(rs.getString("created_user"));
		hier.setUpdatedByUser(rs.getString("updated_user"));
		hier.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
		hier.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
		return hier;
	}

}
