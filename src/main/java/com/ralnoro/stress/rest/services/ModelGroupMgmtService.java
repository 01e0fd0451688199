/*
 * Reads and writes model-group definitions of one object type together with their default business
 * assumptions. listModelGroups maps definition rows and then loads each group's defaults;
 * createModelGroup and updateModelGroup share groupParameters for the definition row and
 * insertDefaultAssumptions for the defaults, each as one transaction; deleteModelGroups clears
 * dependent tables before the definitions. Versions go through Utils.toPersistedVersion on write
 * and Utils.fromPersistedVersion on read, and the caller's object type takes part in the
 * definition queries.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.util.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps model groups and scripts in model_group_definition; their default business assumptions
 * are the model_group_business_assumptn rows without a run.
 */
public class ModelGroupMgmtService extends BaseService implements IModelGroupMgmtService {

	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Autowired
	public ModelGroupMgmtService(AtomikosNonXADataSourceBean dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	/**
	 * Maps assumption_nm, value_txt and value_desc to a business assumption that is not
	 * overridden.
	 */
	public static class BusAssumpsMapper implements RowMapper<ModelGroup.BusinessAssumption> {
		@Override
		public ModelGroup.BusinessAssumption mapRow(ResultSet rs, int rowNum) throws SQLException {
			// These rows are defaults, so the overridden flag is false; value_desc becomes the
			// description.
			ModelGroup.BusinessAssumption ba = new ModelGroup.BusinessAssumption(rs.getString("assumption_nm"), rs.getString("value_txt"), false);
			ba.setDescription(rs.getString("value_desc"));
			return ba;
		}
	}

	@Override
	public List<ModelGroup> listModelGroups(ObjectType type) {
		// Groups sort by name and then by persisted version text; each group then costs one more
		// query for its defaults.
		List<ModelGroup> groups = jdbcTemplate.query(
				"select * from model_group_definition where object_type=? order by model_group_nm, model_group_version_txt",
				new RowMapper<ModelGroup>() {
					@Override
					public ModelGroup mapRow(ResultSet rs, int rowNum) throws SQLException {
						ModelGroup mg = new ModelGroup();
						mg.setKey(rs.getInt("model_group_definition_sk"));
						mg.setName(rs.getString("model_group_nm"));
						mg.setDescription(rs.getString("model_group_desc"));
						mg.setVersion(Utils.fromPersistedVersion(rs.getString("model_group_version_txt")));
						mg.setPeriodType(rs.getString("period_type_cd"));
						mg.setUdlGlueCode(rs.getString("udl_glue_code_txt"));
						mg.setCreated(rs.getTimestamp("created_dttm"));
						mg.setCreatedByUserId(rs.getString("created_user_id"));
						mg.setUpdated(rs.getTimestamp("updated_dttm"));
						mg.setUpdatedByUserId(rs.getString("updated_user_id"));
						return mg;
					}
				}, type.getCode());
		for (ModelGroup mg : groups) {
			// Only rows with no run key are defaults; rows with a run key are the overrides of a
			// run, stored by ModelGroupExecService.saveOverrides.
			mg.setDefaultRuntimeBusinessAssumptions(jdbcTemplate.query(
					"select assumption_nm, value_txt, value_desc from model_group_business_assumptn" +
					" where model_group_definition_sk=? and model_group_run_sk is null order by order_no",
					new BusAssumpsMapper(), mg.getKey()));
		}
		return groups;
	}

	@Override
	public Integer getModelGroupKey(String name, String version, ObjectType type) {
		// persisted versions sort in version order, so the latest version comes first
		String sql = "select model_group_definition_sk from model_group_definition where model_group_nm=? and object_type=?";
		// Arrays.asList is wrapped in an ArrayList because the fixed-size list it returns would
		// throw on the add below.
		List<Object> args = new ArrayList<Object>(Arrays.<Object>asList(name, type.getCode()));
		// Without a version any version matches and the first in descending order is returned;
		// with one, the version is converted to its persisted form for an exact match. No matching
		// row gives null.
		if (version != null) {
			sql += " and model_group_version_txt=?";
			args.add(Utils.toPersistedVersion(version));
		}
		List<Integer> keys = jdbcTemplate.queryForList(sql + " order by model_group_version_txt desc", Integer.class, args.toArray());
		return keys.isEmpty() ? null : keys.get(0);
	}

	@Override
	@Transactional
	public int createModelGroup(ModelGroup modelGroup, ObjectType type) {
		// One timestamp serves as both created and updated time, and :user fills both user
		// columns, so a new row shows equal values.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		MapSqlParameterSource params = groupParameters(modelGroup, type, now);
		params.addValue("created", now);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update(
				"insert into model_group_definition (object_type, model_group_nm, model_group_desc, model_group_version_txt, period_type_cd," +
				" udl_glue_code_txt, created_dttm, created_user_id, updated_dttm, updated_user_id)" +
				" values (:type, :name, :description, :version, :periodType, :code, :created, :user, :updated, :user)",
				params, keyHolder, new String[] { "model_group_definition_sk" });
		// The key column is named in the insert call and read from the generated-keys map by that
		// name; it is taken as a Number because its Java type depends on the driver.
		int key = ((Number) keyHolder.getKeys().get("model_group_definition_sk")).intValue();
		// Defaults are inserted after the row so they can refer to its new key, inside the same
		// transaction.
		insertDefaultAssumptions(key, modelGroup.getDefaultRuntimeBusinessAssumptions());
		return key;
	}

	@Override
	@Transactional
	public void updateModelGroup(ModelGroup modelGroup, ObjectType type) {
		MapSqlParameterSource params = groupParameters(modelGroup, type, new Timestamp(System.currentTimeMillis()));
		params.addValue("key", modelGroup.getKey());
		// The type in the where clause means a key of another type updates no definition row.
		namedParameterJdbcTemplate.update(
				"update model_group_definition set model_group_nm=:name, model_group_desc=:description, model_group_version_txt=:version," +
				" period_type_cd=:periodType, udl_glue_code_txt=:code, updated_dttm=:updated, updated_user_id=:user" +
				" where model_group_definition_sk=:key and object_type=:type", params);
		// Defaults are replaced as a whole: all rows without a run key go and the new list is
		// reinserted, so order_no follows the new order and run overrides stay untouched.
		jdbcTemplate.update("delete from model_group_business_assumptn where model_group_definition_sk=? and model_group_run_sk is null",
				modelGroup.getKey());
		insertDefaultAssumptions(modelGroup.getKey(), modelGroup.getDefaultRuntimeBusinessAssumptions());
	}

	/**
	 * Holds the parameters shared by insert and update, with the current user from getUserName;
	 * the insert adds created and the update adds key.
	 */
	private MapSqlParameterSource groupParameters(ModelGroup modelGroup, ObjectType type, Timestamp updated) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("type", type.getCode());
		params.addValue("name", modelGroup.getName());
		params.addValue("description", modelGroup.getDescription());
		params.addValue("version", Utils.toPersistedVersion(modelGroup.getVersion()));
		params.addValue("periodType", modelGroup.getPeriodType());
		params.addValue("code", modelGroup.getUdlGlueCode());
		params.addValue("updated", updated);
		params.addValue("user", getUserName());
		return params;
	}

	private void insertDefaultAssumptions(final int key, final List<ModelGroup.BusinessAssumption> assumptions) {
		// A null or empty list inserts nothing.
		if (assumptions == null || assumptions.isEmpty()) {
			return;
		}
		// One batch statement per assumption, with order_no equal to the list index, so [A, B]
		// gets 0 and 1; model_group_run_sk is left out of the insert.
		jdbcTemplate.batchUpdate(
				"insert into model_group_business_assumptn (model_group_definition_sk, order_no, assumption_nm, value_txt, value_desc) values (?,?,?,?,?)",
				new BatchPreparedStatementSetter() {
					public void setValues(PreparedStatement ps, int index) throws SQLException {
						ModelGroup.BusinessAssumption ba = assumptions.get(index);
						ps.setInt(1, key);
						ps.setInt(2, index);
						ps.setString(3, ba.getName());
						ps.setString(4, ba.getValue());
						ps.setString(5, ba.getDescription());
					}

					// The batch size fixes how many times setValues is called, with index 0 to
					// size - 1.
					public int getBatchSize() {
						return assumptions.size();
					}
				});
	}

	@Override
	@Transactional
	public void deleteModelGroups(List<Integer> keys, ObjectType type) {
		// Null or empty keys return early, which also avoids an empty IN list.
		if (keys == null || keys.isEmpty()) {
			return;
		}
		MapSqlParameterSource params = new MapSqlParameterSource("type", type.getCode()).addValue("keys", keys);
		// Both subqueries only see keys of this type, so keys of other types are left alone by
		// every delete.
		String groups = "select model_group_definition_sk from model_group_definition where object_type=:type and model_group_definition_sk in (:keys)";
		String runs = "select model_group_run_sk from model_group_run where model_group_definition_sk in (" + groups + ")";
		// The order matters: output files are found through model_group_run and every table is
		// found through model_group_definition, so runs go after their output files and the
		// definitions go last. Deleting assumptions by definition key also takes the run
		// overrides, which carry the group key.
		namedParameterJdbcTemplate.update("delete from model_group_run_output_file where model_group_run_sk in (" + runs + ")", params);
		namedParameterJdbcTemplate.update("delete from model_group_business_assumptn where model_group_definition_sk in (" + groups + ")", params);
		namedParameterJdbcTemplate.update("delete from parameter_set_definition where model_group_definition_sk in (" + groups + ")", params);
		namedParameterJdbcTemplate.update("delete from model_group_run where model_group_definition_sk in (" + groups + ")", params);
		namedParameterJdbcTemplate.update("delete from model_group_definition where model_group_definition_sk in (" + groups + ")", params);
	}
}
