/*
 * Maps one hierarchy category row to a HierarchyCategory with its key, name and code.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyCategory;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyCategoryMapper implements RowMapper<HierarchyCategory> {

	public HierarchyCategory mapRow(ResultSet rs, int rowNum) throws SQLException {
		HierarchyCategory e = new HierarchyCategory();
		e.setCategoryKey(rs.getInt("hierarchy_category_sk"));
		e.setName(rs.getString("hierarchy_category_nm"));
		e.setCategoryCode(rs.getInt("hierarchy_category_cd"));
		// Read-only is derived from the code just stored: code 1 gives true, and any other code,
		// including 0 from NULL, gives false.
		e.setReadOnly(e.getCategoryCode() == 1);
		return e;
	}

}
