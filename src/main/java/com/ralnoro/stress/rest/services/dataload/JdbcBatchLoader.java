/*
 * Collects each batch's data points as parameter arrays, then on writeBatch runs the superclass's
 * retire statement and then the insert over those same rows, each as one JDBC batch; startBatch
 * and writeBatch both empty the list so batches never share rows.
 */
package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.config.bean.DataPointValue;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Writes each batch of data points with one JDBC batch of inserts.
 */
public class JdbcBatchLoader extends DataLoader {

	private final String insertSql;
	private final String retireSql;
	private final List<Object[]> rows = new ArrayList<Object[]>();

	public JdbcBatchLoader(JdbcTemplate jdbcTemplate, Integer projectId) {
		super(jdbcTemplate, projectId);
		String columns = columns();
		StringBuilder params = new StringBuilder();
		// Adds one "?, " per comma-separated name in columns(), so values() must give a row's
		// values in that same order; for "a, b, c" the loop gives "?, ?, ?, " and the substring
		// drops the last ", ".
		for (int i = columns.split(",").length; i > 0; i--) {
			params.append("?, ");
		}
		insertSql = "insert into " + tableName + " (" + columns + ") values (" + params.substring(0, params.length() - 2) + ")";
		// The retire statement's source is a one-row select of the same parameters, named s with
		// the insert's columns, so each row array binds it just as it binds the insert.
		retireSql = retireSql("(select " + params.substring(0, params.length() - 2) + ") s (" + columns + ")");
	}

	@Override
	public String getLoadMethod() {
		return "JdbcBatch";
	}

	@Override
	protected void startBatch() {
		rows.clear();
	}

	@Override
	protected void addToBatch(DataPointValue dpv) {
		rows.add(values(dpv).toArray());
	}

	@Override
	protected void writeBatch() {
		jdbcTemplate.batchUpdate(retireSql, rows);
		jdbcTemplate.batchUpdate(insertSql, rows);
		rows.clear();
	}
}
