package com.ralnoro.stress.jdbc;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;

import java.io.InputStream;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class PostgresSchemaManager
{
	private static final Log log = LogFactory.getLog(PostgresSchemaManager.class);

	private AtomikosNonXADataSourceBean ds;
	private JdbcTemplate jdbcTemplate;
	private JdbcUtil jdbcUtil;

	public PostgresSchemaManager()
	{
		// default constructor
	}

	@Autowired
	public PostgresSchemaManager(AtomikosNonXADataSourceBean ds, JdbcUtil util)
	{
		this.ds = ds;
		jdbcTemplate = new JdbcTemplate(ds);
		jdbcUtil = util;
	}

	/**
	 * Runs once after construction to create missing schemas and tables before other use.
	 */
	@PostConstruct
	public void ensureStorageIsSetup()
	{
		final String POSTGRES_PG_SCHEMA = "public"; // postgres' default schema, aka current_schema
		
		// The test query must not reference the schema yet, since it may not exist.
		ds.setTestQuery("select 1"); // set query to something harmless to be used prior to creating (or validating) the schema
		
		List<String> existingSchemaNames = jdbcTemplate.queryForList("select schema_name from information_schema.schemata;", String.class);

		// Handles the main schema and its "_rdm" companion, each with its own create script.
		for (String suffix : new String[]{ "", "_rdm" })
		{
			String schemaName = jdbcUtil.getSchemaName() + suffix;
			boolean isRunCreateScript = false;
			
			// first see if we need to create the schema
			boolean schemaFound = existingSchemaNames.contains(schemaName);
			// The default "public" schema is never created, only checked for tables.
			boolean schemaAssumedToExist = schemaName.equals(POSTGRES_PG_SCHEMA); 
			
			if (!schemaFound && !schemaAssumedToExist)
			{
				log.debug("Creating missing schema: " + schemaName);
				jdbcTemplate.execute("create schema " + schemaName);
				isRunCreateScript = true; // new schema - must run the create table script
			}
			else 
			{
				// reuse existing schema - see if it has tables.
				int count = jdbcTemplate.queryForObject("select count(*) from information_schema.tables where table_schema=?", Integer.class, new Object[]{ schemaName });
				log.debug("Schema " + schemaName + " table count is: " + count);
				
				// Tables are created only when the schema has none; a partly populated schema is
				// left alone.
				isRunCreateScript = (count == 0); // no tables means we need to create
			}

			// next see if the tables need to be created (checking for no tables should be enough)
			if (isRunCreateScript)
			{
				// The script is loaded from the classpath beside this package, for example
				// create_tables_rdm.sql.
				final String scriptFileToRun = "/" + this.getClass().getPackage().getName().replace('.', '/') + "/create_tables" + suffix + ".sql";
				
				InputStream is = this.getClass().getResourceAsStream(scriptFileToRun);
				if (is == null)
				{
					throw new RuntimeException("Could not find " + scriptFileToRun);
				}

				log.debug("Running script on schema " + schemaName + ": " + scriptFileToRun);
				// Script statements are unqualified, so they rely on the search path pointing at
				// the target schema.
				jdbcTemplate.execute("set search_path to " + schemaName);
				JdbcUtil.executeFile(is, ds, schemaName);
			}
		}
		
		// set test query and search path to the schema being used in general
		ds.setTestQuery("set search_path to " + jdbcUtil.getSchemaName());

		// Restores the search path to the main schema after the loop may have left it on the
		// "_rdm" schema.
		jdbcTemplate.execute("set search_path to " + jdbcUtil.getSchemaName());
	}
}
