package com.ralnoro.stress.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.rest.services.EventService;
import com.ralnoro.stress.rest.services.IEventService;
import com.ralnoro.stress.rest.services.event.EventCode;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/** The schema at start: a new database is created and upgraded; a database left at 2.1.0 is upgraded. */
public class MainSchemaManagerTest extends RestTestSupport {

	private static final String TABLES = "select table_name from information_schema.tables where table_schema = current_schema() order by 1";

	@Autowired
	private MainSchemaManager schemaManager;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private AtomikosNonXADataSourceBean stressDataSource;

	@Test
	public void newDatabaseIsCreatedAndASecondStartChangesNothing() {
		assertEquals(Arrays.asList("stress", "stress_rdm"), jdbcTemplate.queryForList(
				"select schema_name from information_schema.schemata where schema_name like 'stress%' order by 1", String.class));
		List<String> tables = jdbcTemplate.queryForList(TABLES, String.class);
		assertTrue(tables.contains("global_data"));
		assertFalse(tables.contains("data_point_value"));
		int events = jdbcTemplate.queryForObject("select count(*) from event_log", Integer.class);

		schemaManager.run();

		assertEquals("3.2.5", jdbcTemplate.queryForObject("select version from schema_version", String.class));
		assertEquals(tables, jdbcTemplate.queryForList(TABLES, String.class));
		assertEquals(events, (int) jdbcTemplate.queryForObject("select count(*) from event_log", Integer.class));
	}

	@Test
	public void databaseAt210IsUpgradedWithItsRowsInTheProjectTables() throws Exception {
		jdbcTemplate.execute("drop schema if exists stress_upgrade cascade");
		jdbcTemplate.execute("create schema stress_upgrade");
		AtomikosNonXADataSourceBean dataSource = new AtomikosNonXADataSourceBean();
		dataSource.setUniqueResourceName("upgradeTest");
		dataSource.setDriverClassName("org.postgresql.Driver");
		dataSource.setUrl(stressDataSource.getUrl());
		dataSource.setUser(stressDataSource.getUser());
		dataSource.setPassword(stressDataSource.getPassword());
		JdbcUtil mainJdbcUtil = JdbcUtil.jdbcUtil;
		IEventService mainEventService = EventService.eventService;
		try {
			JdbcUtil jdbcUtil = new JdbcUtil("stress_upgrade", dataSource);
			JdbcTemplate upgrade = new JdbcTemplate(dataSource);
			// the database as 2.1.0 left it: the baseline, two projects and their data points in data_point_value
			Resource[] baseline = new PathMatchingResourcePatternResolver().getResources("classpath*:com/ralnoro/stress/schema/baseline-2.1.0*.sql");
			Arrays.sort(baseline, Comparator.comparing(Resource::getFilename));
			ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
			populator.setScripts(baseline);
			DatabasePopulatorUtils.execute(populator, dataSource);
			upgrade.execute("create table schema_version (version varchar(32) not null)");
			upgrade.update("insert into schema_version values ('2.1.0')");
			for (int project = 1; project <= 2; project++) {
				upgrade.update("insert into project_definition (project_definition_sk, project_nm) values (?, ?)", project, "P" + project);
				upgrade.update("insert into project_iteration (iteration_sk, project_definition_sk, iteration_no) values (?, ?, 1)", 10 + project, project);
				for (int row = 0; row < project + 1; row++) {
					upgrade.update("insert into data_point_value (data_point_key, period_id, data_point_val, data_point_value_cd, iteration_sk,"
							+ " revision_num, source_cd, created_user_id, created_dttm) values (?, 'Y2020Q1', ?, 'N', ?, 1, 'D', 'u', now())",
							"E1@L" + row, String.valueOf(project * 100 + row), 10 + project);
				}
			}
			upgrade.update("insert into data_point_value (data_point_key, period_id, data_point_val, data_point_value_cd, source_cd,"
					+ " created_user_id, created_dttm) values ('E1@L9', 'Y2020Q1', '7', 'N', 'D', 'u', now())");

			new MainSchemaManager(dataSource, jdbcUtil, new EventService(dataSource)).run();

			assertEquals("3.2.5", upgrade.queryForObject("select version from schema_version", String.class));
			assertFalse(upgrade.queryForList(TABLES, String.class).contains("data_point_value"));
			assertEquals(Arrays.asList("E1@L0:100", "E1@L1:101"), upgrade.queryForList(
					"select data_point_key || ':' || data_point_val from project_data1 order by 1", String.class));
			assertEquals(Arrays.asList("E1@L0:200", "E1@L1:201", "E1@L2:202"), upgrade.queryForList(
					"select data_point_key || ':' || data_point_val from project_data2 order by 1", String.class));
			assertEquals("7", upgrade.queryForObject("select data_point_val from global_data", String.class));
			assertEquals(2, (int) upgrade.queryForObject("select count(*) from event_log where event_cd = ?", Integer.class, EventCode.System.name()));
		} finally {
			JdbcUtil.jdbcUtil = mainJdbcUtil;
			EventService.eventService = mainEventService;
			dataSource.close();
			jdbcTemplate.execute("drop schema stress_upgrade cascade");
		}
	}
}
