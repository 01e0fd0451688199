package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.DimensionMember;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the columns of a dimension_member_detail row (the version of a member a query
 * resolved) into a dimension member.
 */
public class BaseDimensionMemberMapper {

	/**
	 * Fills the member from the current row and returns it.
	 */
	protected <T extends DimensionMember> T mapRow(ResultSet rs, int rowNum, T member) throws SQLException {
		member.setId(rs.getInt("dimension_member_sk"));
		member.setLiKey(rs.getString("li_key"));
		member.setName(rs.getString("member_nm"));
		member.setDescription(rs.getString("member_desc"));
		member.setPeriodId(rs.getString("period_id"));
		member.setLegalEntityIdentifier(rs.getString("legal_entity_id"));
		return member;
	}
}
