/*
 * Stand-in for the risk-common database description: the name of the database product behind a data source,
 * in lower case (for example "postgresql"), read from the JDBC metadata.
 */
package com.ralnoro.risk.common.schema;

import java.util.Locale;

import javax.sql.DataSource;

import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

public class DatabaseInfo
{
	private final String dbName;

	private DatabaseInfo(String dbName)
	{
		this.dbName = dbName;
	}

	public static DatabaseInfo fetchDatabaseInfo(DataSource dataSource)
	{
		try
		{
			String productName = (String) JdbcUtils.extractDatabaseMetaData(dataSource, "getDatabaseProductName");
			return new DatabaseInfo(productName.toLowerCase(Locale.ROOT));
		}
		catch (MetaDataAccessException e)
		{
			throw new IllegalStateException("Could not read the database metadata", e);
		}
	}

	public String getDbName()
	{
		return dbName;
	}
}
