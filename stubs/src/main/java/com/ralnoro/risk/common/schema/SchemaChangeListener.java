/*
 * Stand-in for the risk-common schema change listener: told by RollingSchemaManager before and after it runs
 * each alter file.
 */
package com.ralnoro.risk.common.schema;

public interface SchemaChangeListener
{
	void before(SchemaChangeEvent event);

	void after(SchemaChangeEvent event);
}
