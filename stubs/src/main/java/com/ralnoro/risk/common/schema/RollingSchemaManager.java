/*
 * Stand-in for the risk-common rolling schema manager. It brings the database to the newest schema from the SQL
 * files of a classpath folder: on a new database it runs every baseline-<version>*.sql file (in name order)
 * and records that version; then it applies each alter-<from>-<to>.sql file whose from-version is the recorded
 * one, until none is left. The version is kept in the table schema_version. Every statement is passed through
 * the added SQL preprocessors before it runs, and the added listeners are told before and after each alter file
 * (the version is recorded after the listeners' after call).
 */
package com.ralnoro.risk.common.schema;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StreamUtils;

public class RollingSchemaManager
{
	private static final Log log = LogFactory.getLog(RollingSchemaManager.class);

	private final JdbcTemplate jdbcTemplate;
	private final List<String> locations = new ArrayList<String>();
	private final List<ISQLPreprocessor> preprocessors = new ArrayList<ISQLPreprocessor>();
	private final List<SchemaChangeListener> listeners = new ArrayList<SchemaChangeListener>();
	private DatabaseInfo dbInfo;
	private String baselineVersion;

	public RollingSchemaManager(DataSource dataSource, String schemaName, String location)
	{
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.locations.add(location);
	}

	public void setBaselineVersion(String baselineVersion)
	{
		this.baselineVersion = baselineVersion;
	}

	public void addExtraLocation(String location)
	{
		locations.add(location);
	}

	public void addSQLPreprocessor(ISQLPreprocessor preprocessor)
	{
		preprocessors.add(preprocessor);
	}

	public void addSchemaChangeListener(SchemaChangeListener listener)
	{
		listeners.add(listener);
	}

	public void run()
	{
		dbInfo = DatabaseInfo.fetchDatabaseInfo(jdbcTemplate.getDataSource());
		jdbcTemplate.execute("create table if not exists schema_version (version varchar(32) not null)");
		List<String> versions = jdbcTemplate.queryForList("select version from schema_version", String.class);
		String current;
		if (versions.isEmpty())
		{
			for (Resource baseline : find("baseline-" + baselineVersion + "*.sql"))
			{
				execute(baseline);
			}
			jdbcTemplate.update("insert into schema_version (version) values (?)", baselineVersion);
			current = baselineVersion;
		}
		else
		{
			current = versions.get(0);
		}
		for (Resource[] alters = find("alter-" + current + "-*.sql"); alters.length > 0; alters = find("alter-" + current + "-*.sql"))
		{
			String name = alters[0].getFilename();
			String toVersion = name.substring(("alter-" + current + "-").length(), name.length() - ".sql".length());
			SchemaChangeEvent event = new SchemaChangeEvent(new SchemaChangeEvent.SqlAlterFile(toVersion));
			for (SchemaChangeListener listener : listeners)
			{
				listener.before(event);
			}
			execute(alters[0]);
			for (SchemaChangeListener listener : listeners)
			{
				listener.after(event);
			}
			jdbcTemplate.update("update schema_version set version = ?", toVersion);
			current = toVersion;
		}
		log.info("Database schema is at version " + current);
	}

	private Resource[] find(String pattern)
	{
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		List<Resource> found = new ArrayList<Resource>();
		try
		{
			for (String location : locations)
			{
				found.addAll(Arrays.asList(resolver.getResources("classpath*:" + location + "/" + pattern)));
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		found.sort(Comparator.comparing(Resource::getFilename));
		return found.toArray(new Resource[found.size()]);
	}

	private void execute(Resource resource)
	{
		log.info("Running " + resource.getFilename());
		String sql;
		try (InputStream in = resource.getInputStream())
		{
			sql = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		for (String statement : sql.split(";\\s*(\\r?\\n|$)"))
		{
			jdbcTemplate.execute(new SqlBatchStatementExecutor(statement, dbInfo, preprocessors));
		}
	}
}
