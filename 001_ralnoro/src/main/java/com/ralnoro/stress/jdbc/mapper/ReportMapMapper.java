/*
 * Maps a report map row to a ReportMap that holds only its key and template name; any other
 * columns in the row are ignored.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportMap;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ReportMapMapper implements RowMapper<ReportMap> {

	@Override
	public ReportMap mapRow(ResultSet rs, int rowNum) throws SQLException {
		ReportMap rm = new ReportMap();
		rm.setKey(rs.getInt("out_gen_map_sk"));
		rm.setTemplateName(rs.getString("template_nm"));
		return rm;
	}
}
