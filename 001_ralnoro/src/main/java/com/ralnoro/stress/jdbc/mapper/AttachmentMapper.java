/*
 * Builds an Attachment from one row of an attachment query. It copies the key, name, document path
 * and description, the users and timestamps for creation and update, and the current iteration
 * number.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Attachment;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class AttachmentMapper implements RowMapper<Attachment> {

	public Attachment mapRow(ResultSet rs, int rowNum) throws SQLException {
		Attachment att = new Attachment();
		att.setAttachmentKey(rs.getInt("attachment_definition_sk"));
		att.setName(rs.getString("attachment_nm"));
		att.setPath(rs.getString("document_path"));
		att.setDescription(rs.getString("attachment_desc"));
		att.setCreatedByUser(rs.getString("created_user"));
		att.setUpdatedByUser(rs.getString("updated_user"));
		att.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
		att.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
		// As with the key above, getInt turns a NULL iteration number into 0 rather than failing.
		att.setCurrentIterationNum(rs.getInt("current_iteration_num"));
		return att;
	}

}
