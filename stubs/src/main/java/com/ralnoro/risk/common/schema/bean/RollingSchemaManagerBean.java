/*
 * Stand-in for the risk-common schema manager bean: the rolling schema manager as a Spring bean (init-method
 * "run"), which beans that need the newest schema take, so that they are made after the schema is brought up to date.
 */
package com.ralnoro.risk.common.schema.bean;

import com.ralnoro.risk.common.schema.RollingSchemaManager;

import javax.sql.DataSource;

public class RollingSchemaManagerBean extends RollingSchemaManager
{
	public RollingSchemaManagerBean(DataSource dataSource, String schemaName, String location)
	{
		super(dataSource, schemaName, location);
	}
}
