package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.SheetTemplateAxisMember;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps one sheet_template_axis_member row: an axis and a li key it is refined to.
 */
public class SheetTemplateAxisMemberMapper implements RowMapper<SheetTemplateAxisMember> {

	@Override
	public SheetTemplateAxisMember mapRow(ResultSet rs, int rowNum) throws SQLException {
		// Any query used with this mapper must select both the sheet_template_axis_sk and li_key
		// columns.
		return new SheetTemplateAxisMember(rs.getInt("sheet_template_axis_sk"), rs.getString("li_key"));
	}

}
