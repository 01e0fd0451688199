/*
 * Stand-in for the risk-common schema change event: names the alter file that RollingSchemaManager is about
 * to run or has just run.
 */
package com.ralnoro.risk.common.schema;

public class SchemaChangeEvent
{
	private final SqlAlterFile sqlAlterFile;

	public SchemaChangeEvent(SqlAlterFile sqlAlterFile)
	{
		this.sqlAlterFile = sqlAlterFile;
	}

	public SqlAlterFile getSqlAlterFile()
	{
		return sqlAlterFile;
	}

	/**
	 * An alter-<from>-<to>.sql file.
	 */
	public static class SqlAlterFile
	{
		private final String toVersion;

		public SqlAlterFile(String toVersion)
		{
			this.toVersion = toVersion;
		}

		public String getToVersion()
		{
			return toVersion;
		}
	}
}
