/*
 * Maps one entity row to an Entity with id, name, parent id and contact text; a NULL parent id
 * reads as 0 through getInt.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Entity;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class EntityMapper implements RowMapper<Entity> {

	public Entity mapRow(ResultSet rs, int rowNum) throws SQLException {
		Entity pm = new Entity();
		pm.setId(rs.getInt("entity_definition_sk"));
		pm.setName(rs.getString("entity_nm"));
		pm.setParentId(rs.getInt("parent_entity_definition_sk"));
		pm.setContactInfo(rs.getString("contact_txt"));
		return pm;
	}

}
