/*
 * Stand-in for the risk-common JDBC helper: how code run on the code-execution server reaches a PostgreSQL data
 * source, as the options of the server's postgres engine (server, port, database, user, password; schema for a libname).
 */
package com.ralnoro.risk.common.util;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class JdbcHelper
{
	/** The options of the code-execution server's postgres engine that connect to the data source's database. */
	public static String getConnectionInfo(DataSource dataSource)
	{
		String url;
		String user;
		String password = null;
		if (dataSource instanceof AtomikosNonXADataSourceBean)
		{
			AtomikosNonXADataSourceBean bean = (AtomikosNonXADataSourceBean) dataSource;
			url = bean.getUrl();
			user = bean.getUser();
			password = bean.getPassword();
		}
		else
		{
			try (Connection connection = dataSource.getConnection())
			{
				url = connection.getMetaData().getURL();
				user = connection.getMetaData().getUserName();
			}
			catch (SQLException e)
			{
				throw new IllegalStateException(e);
			}
		}
		// jdbc:postgresql://host:port/database?options
		URI uri = URI.create(url.substring("jdbc:".length()));
		StringBuilder info = new StringBuilder();
		info.append("server=").append(quote(uri.getHost() != null ? uri.getHost() : "localhost"));
		info.append(" port=").append(uri.getPort() != -1 ? uri.getPort() : 5432);
		info.append(" database=").append(quote(uri.getPath().substring(1)));
		info.append(" user=").append(quote(user));
		if (password != null)
		{
			info.append(" password=").append(quote(password));
		}
		return info.toString();
	}

	/** A libname definition (engine and options) that reaches the given schema of the data source's database. */
	public static String getLibnameDefinitionToAccess(DataSource dataSource, String schemaName)
	{
		return "postgres " + getConnectionInfo(dataSource) + " schema=" + quote(schemaName);
	}

	private static String quote(String value)
	{
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
}
