package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.rest.services.dataload.Data;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps one stored data point row, from a project's data table or the global one, into a
 * DataPointValue. The query from getSql marks each row with the scope of the table it came from.
 */
public class DataPointValueMapper implements RowMapper<DataPointValue> {

	private static final String COLUMNS =
			"data_point_key, period_id, data_point_val, data_point_value_cd, source_cd, source_key, property_def_sk, created_user_id, created_dttm";

	/**
	 * The data points of the project and the global data points created after a time, oldest
	 * first. The time is bound twice, once per table. Only changes by the given users are
	 * selected; a null or empty collection selects every user's changes.
	 */
	public static String getSql(Collection<String> userIds, int projectId) {
		String userClause = (userIds == null || userIds.isEmpty()) ? "" :
				" and created_user_id in " + JdbcUtil.toList(userIds, JdbcUtil.VM.Quote, JdbcUtil.VM.Parens);
		return new StringBuilder()
				.append("select ").append(COLUMNS).append(", iteration_sk, ").append(projectId).append(" as project_definition_sk, '")
				.append(DataPointScope.project.getCode()).append("' as scope_cd")
				.append(" from ").append(Data.getDataTableName(projectId))
				.append(" where created_dttm > ?").append(userClause)
				.append(" union all")
				.append(" select ").append(COLUMNS).append(", null as iteration_sk, null as project_definition_sk, '")
				.append(DataPointScope.global.getCode()).append("' as scope_cd")
				.append(" from ").append(Data.getDataTableName(null))
				.append(" where created_dttm > ?").append(userClause)
				.append(" order by created_dttm")
				.toString();
	}

	@Override
	public DataPointValue mapRow(ResultSet rs, int rowNum) throws SQLException {
		String dataKey = rs.getString("data_point_key");
		Integer iterationSk = getInteger(rs, "iteration_sk");
		Integer projectSk = getInteger(rs, "project_definition_sk");
		Integer propertySk = getInteger(rs, "property_def_sk");

		DataPointValue dpv = new DataPointValue(
				DataPointSource.valueOfCode(rs.getString("source_cd")),
				rs.getInt("source_key"),
				DataPointType.valueOfCode(rs.getString("data_point_value_cd")),
				Arrays.asList(dataKey.split(DataKeyBuilder.DATA_KEY_SEPARATOR)),
				rs.getString("period_id"),
				rs.getString("data_point_val"),
				projectSk,
				iterationSk,
				DataPointScope.valueOfCode(rs.getString("scope_cd")),
				rs.getString("created_user_id"),
				rs.getTimestamp("created_dttm"),
				propertySk);
		// Keep the key exactly as stored.
		dpv.setDataKey(dataKey);
		return dpv;
	}

	private static Integer getInteger(ResultSet rs, String column) throws SQLException {
		int value = rs.getInt(column);
		return rs.wasNull() ? null : value;
	}
}
