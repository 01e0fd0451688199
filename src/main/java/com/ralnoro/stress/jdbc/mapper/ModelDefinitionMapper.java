package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.risk.codegen.types.ExecutionType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps one model_definition row, as selected by ModelPersistor.getQuerySql, into a
 * ModelDefinition. The form and execution type are stored by constant name.
 */
public class ModelDefinitionMapper implements RowMapper<ModelDefinition> {

	@Override
	public ModelDefinition mapRow(ResultSet rs, int rowNum) throws SQLException {
		ModelDefinition mdef = new ModelDefinition();
		mdef.setId(rs.getInt("model_definition_sk"));
		mdef.setName(rs.getString("model_nm"));
		mdef.setModelId(rs.getString("model_id"));
		mdef.setVersion(Utils.fromPersistedVersion(rs.getString("model_version_txt")));
		String form = rs.getString("model_form_cd");
		mdef.setFormType(form != null ? ModelFormType.valueOf(form) : null);
		String execType = rs.getString("execution_type_cd");
		mdef.setExecutionType(execType != null ? ExecutionType.valueOf(execType) : null);
		mdef.setDateInterval(rs.getString("interval_cd"));
		mdef.setStoredCode(rs.getString("stored_code_txt"));
		mdef.setCreatedByUser(rs.getString("created_user_id"));
		mdef.setCreatedTime(rs.getTimestamp("created_dttm"));
		return mdef;
	}
}
