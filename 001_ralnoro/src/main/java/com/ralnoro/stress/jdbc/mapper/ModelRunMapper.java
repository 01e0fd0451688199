/*
 * Maps one model run row to a ModelRun with its key, error lines, user, status and run time.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ModelRun;
import com.ralnoro.stress.rest.services.ModelService;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ModelRunMapper implements RowMapper<ModelRun> {

	public ModelRun mapRow(ResultSet rs, int rowNum) throws SQLException {
		
		ModelRun modelRun = new ModelRun();
		modelRun.setKey(rs.getInt("model_fk"));
		String[] runErrors = null;
		String errs = rs.getString("run_errors");
		// Blank or NULL error text gives null, not an empty array; otherwise each
		// newline-separated line becomes one error.
		if (errs != null && errs.trim().length() > 0) {
			runErrors = errs.split("\n");
		} else {
			runErrors = null;
		}
		modelRun.setErrors(runErrors);
		modelRun.setUser(rs.getString("run_user"));
		modelRun.setStatus(ModelService.ModelStatus.valueOf(rs.getInt("run_status")));
		// wasNull here refers to run_status, the last column read, so a NULL status is replaced
		// with NotRun.
		if ( rs.wasNull() ) {
			modelRun.setStatus(ModelService.ModelStatus.NotRun);
		}
		modelRun.setTimestamp(rs.getTimestamp("run_dttm"));
		return modelRun;
	}
	
}
