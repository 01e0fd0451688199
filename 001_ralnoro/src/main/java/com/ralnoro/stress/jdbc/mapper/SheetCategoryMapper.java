/*
 * Maps a row to a SheetCategory that holds only the category key and name.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.SheetCategory;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SheetCategoryMapper implements RowMapper<SheetCategory>{

	@Override
	public SheetCategory mapRow(ResultSet rs, int rowNum) throws SQLException {
		SheetCategory category = new SheetCategory();
		category.setCategoryKey(rs.getInt("category_definition_sk"));
		category.setName(rs.getString("category_definition_nm"));
		return category;
	}
	
}
