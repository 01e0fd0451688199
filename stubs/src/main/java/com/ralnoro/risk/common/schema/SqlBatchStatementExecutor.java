/*
 * Stand-in for the risk-common SQL batch executor: a Spring statement callback that passes a SQL text (one or
 * more statements) through the preprocessors and runs what they return on the statement it is given.
 */
package com.ralnoro.risk.common.schema;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.springframework.jdbc.core.SqlProvider;
import org.springframework.jdbc.core.StatementCallback;

public class SqlBatchStatementExecutor implements StatementCallback<Void>, SqlProvider
{
	private final String sql;
	private final DatabaseInfo dbInfo;
	private final List<ISQLPreprocessor> preprocessors;

	public SqlBatchStatementExecutor(String sql, DatabaseInfo dbInfo, List<ISQLPreprocessor> preprocessors)
	{
		this.sql = sql;
		this.dbInfo = dbInfo;
		this.preprocessors = preprocessors;
	}

	@Override
	public Void doInStatement(Statement stmt) throws SQLException
	{
		String processed = sql;
		for (ISQLPreprocessor preprocessor : preprocessors)
		{
			processed = preprocessor.process(processed, dbInfo);
		}
		if (!processed.trim().isEmpty())
		{
			stmt.execute(processed);
		}
		return null;
	}

	/**
	 * The SQL as given, named by Spring in its errors.
	 */
	@Override
	public String getSql()
	{
		return sql;
	}
}
