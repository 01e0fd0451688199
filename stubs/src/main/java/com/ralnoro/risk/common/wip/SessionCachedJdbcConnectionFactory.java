/*
 * Stand-in for the risk-common factory of JDBC connections through the code-execution (workspace) server, which
 * can't be had here: the connections come from the data source it is given.
 */
package com.ralnoro.risk.common.wip;

import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

public class SessionCachedJdbcConnectionFactory
{
	private final DataSource dataSource;

	public SessionCachedJdbcConnectionFactory(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	public Connection connect(WorkspaceServiceInterface workspace, Properties properties) throws SQLException
	{
		return dataSource.getConnection();
	}
}
