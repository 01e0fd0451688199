package com.ralnoro.stress.schema;

import com.ralnoro.risk.common.schema.DatabaseInfo;
import com.ralnoro.risk.common.schema.ISQLPreprocessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs the SQL it is given and passes it on unchanged. Placed last, it logs the SQL as it is run.
 */
public class LogSqlPreprocessor implements ISQLPreprocessor {
	private static final Log logger = LogFactory.getLog(LogSqlPreprocessor.class);

	@Override
	public String process(String sql, DatabaseInfo dbInfo) {
		// Logged at info level, so every statement shows up in the log, including any values
		// written into the SQL text.
		logger.info("Executing SQL: " + sql);
		// The same string comes back, so the preprocessors after this one see no change.
		return sql;
	}
}
