/*
 * Stand-in for the risk-common SQL preprocessor type: a step that rewrites one SQL text before the schema
 * manager or SqlBatchStatementExecutor runs it.
 */
package com.ralnoro.risk.common.schema;

public interface ISQLPreprocessor
{
	/**
	 * Returns the SQL to pass on (empty when nothing is left to run).
	 */
	String process(String sql, DatabaseInfo dbInfo);
}
