/*
 * Stand-in for the risk-common schema helper: lists the tables of a database schema from the JDBC metadata.
 */
package com.ralnoro.risk.common.schema;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

public class SchemaDbHelper
{
	private final JdbcTemplate jdbcTemplate;
	private final String schemaName;

	public SchemaDbHelper(DataSource dataSource, String schemaName)
	{
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.schemaName = schemaName;
	}

	/**
	 * The names of the tables of the schema (of every schema when the name is null).
	 */
	public List<String> getTables()
	{
		return jdbcTemplate.execute(new ConnectionCallback<List<String>>()
		{
			@Override
			public List<String> doInConnection(Connection con) throws SQLException
			{
				DatabaseMetaData metaData = con.getMetaData();
				List<String> tables = new ArrayList<String>();
				try (ResultSet rs = metaData.getTables(null, schemaName, "%", new String[] { "TABLE" }))
				{
					while (rs.next())
					{
						tables.add(rs.getString("TABLE_NAME"));
					}
				}
				return tables;
			}
		});
	}
}
