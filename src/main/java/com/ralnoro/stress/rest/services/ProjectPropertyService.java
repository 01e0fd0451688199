/*
 * Stores project properties as one row each in project_property_def, with their key and value
 * pairs as rows in project_property_value linked by property_def_sk. Listing reads the matching
 * definitions, then runs one query per definition to load its pairs. Creating inserts the
 * definition, reads back its generated key and then batch-inserts the pairs under that key.
 * Updating rewrites the definition and replaces its whole set of pairs. Both writes stamp user and
 * time on the bean before binding it through parameters(), and run in a REQUIRED transaction so
 * the definition and its pairs are written together.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.config.bean.KeyValue;
import com.ralnoro.stress.rest.reps.ProjectProperty;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps project properties in project_property_def, with their key and value pairs in
 * project_property_value.
 */
public class ProjectPropertyService extends BaseService implements IProjectPropertyService {

	/**
	 * Positional-parameter template for the queries, the delete and the batch insert; the named
	 * template below serves the insert and update of definitions.
	 */
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Autowired
	public ProjectPropertyService(AtomikosNonXADataSourceBean dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public List<ProjectProperty> listProjectProperties(int projectKey, String name, String namespace) {
		// Selects every definition with this name and namespace in the project, ordered by its
		// key, with all columns so that ProjectPropertyMapper can read them.
		List<ProjectProperty> properties = jdbcTemplate.query(
				"select * from project_property_def where project_definition_sk = ? and property_nm = ? and namespace_nm = ? order by property_def_sk",
				new ProjectPropertyMapper(), projectKey, name, namespace);
		for (ProjectProperty property : properties) {
			// One query per definition; the pairs come back in whatever order the database
			// returns, as the query has no order by.
			property.setProperties(jdbcTemplate.query("select key_nm, value_txt from project_property_value where property_def_sk = ?",
					new RowMapper<KeyValue>() {
						@Override
						public KeyValue mapRow(ResultSet rs, int rowNum) throws SQLException {
							return new KeyValue(rs.getString("key_nm"), rs.getString("value_txt"));
						}
					}, property.getKey()));
		}
		return properties;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ProjectProperty createProjectProperty(ProjectProperty property) {
		// One timestamp is shared so that a new property's created and updated times are equal.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		property.setCreatedByUser(getUserName());
		property.setCreatedTimestamp(now);
		// The updated fields must be set because parameters() binds :user and :time from them, and
		// the insert writes those two values into both the created and the updated columns.
		property.setUpdatedByUser(property.getCreatedByUser());
		property.setUpdatedTimestamp(now);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		// Naming property_def_sk tells the driver which generated column to return in keyHolder.
		namedParameterJdbcTemplate.update("insert into project_property_def (project_definition_sk, property_nm, namespace_nm, property_desc,"
				+ " created_user_id, created_dttm, updated_user_id, updated_dttm) values (:project, :name, :namespace, :description,"
				+ " :user, :time, :user, :time)", parameters(property), keyHolder, new String[] { "property_def_sk" });
		// Read as Number and then narrowed, since the driver may hand back the generated key as an
		// Integer or a Long.
		property.setKey(((Number) keyHolder.getKeys().get("property_def_sk")).intValue());
		// Must run after setKey, because every inserted pair row carries the new property_def_sk.
		insertValues(property);
		return property;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ProjectProperty updateProjectProperty(ProjectProperty property) {
		// Only the updated fields change; created user and time, and the project key, are not
		// written by this update.
		property.setUpdatedByUser(getUserName());
		property.setUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
		namedParameterJdbcTemplate.update("update project_property_def set property_nm = :name, namespace_nm = :namespace,"
				+ " property_desc = :description, updated_user_id = :user, updated_dttm = :time where property_def_sk = :key",
				parameters(property));
		// Deleting every existing pair and inserting the bean's current list makes the stored set
		// match the list exactly; an empty list leaves the property with no pairs.
		jdbcTemplate.update("delete from project_property_value where property_def_sk = ?", property.getKey());
		insertValues(property);
		return property;
	}

	private MapSqlParameterSource parameters(ProjectProperty property) {
		// One parameter source serves both statements: the insert does not reference :key and the
		// update does not reference :project, and each statement binds only the names it uses.
		return new MapSqlParameterSource().addValue("key", property.getKey()).addValue("project", property.getProjectKey())
				.addValue("name", property.getName()).addValue("namespace", property.getNamespace())
				.addValue("description", property.getDescription()).addValue("user", property.getUpdatedByUser())
				.addValue("time", property.getUpdatedTimestamp());
	}

	private void insertValues(ProjectProperty property) {
		List<Object[]> rows = new ArrayList<Object[]>();
		// Expects getProperties() to be non-null; each pair becomes a row of (property key, key,
		// value) for the batch insert.
		for (KeyValue keyValue : property.getProperties()) {
			rows.add(new Object[] { property.getKey(), keyValue.getKey(), keyValue.getValue() });
		}
		jdbcTemplate.batchUpdate("insert into project_property_value (property_def_sk, key_nm, value_txt) values (?, ?, ?)", rows);
	}

	/**
	 * Maps every definition column; the pair list is left unset here and filled in by
	 * listProjectProperties.
	 */
	private static class ProjectPropertyMapper implements RowMapper<ProjectProperty> {
		@Override
		public ProjectProperty mapRow(ResultSet rs, int rowNum) throws SQLException {
			ProjectProperty property = new ProjectProperty();
			property.setKey(rs.getInt("property_def_sk"));
			property.setProjectKey(rs.getInt("project_definition_sk"));
			property.setName(rs.getString("property_nm"));
			property.setNamespace(rs.getString("namespace_nm"));
			property.setDescription(rs.getString("property_desc"));
			property.setCreatedByUser(rs.getString("created_user_id"));
			property.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
			property.setUpdatedByUser(rs.getString("updated_user_id"));
			property.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
			return property;
		}
	}
}
