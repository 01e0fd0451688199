/*
 * Tests MainSchemaManager on two databases. The first test uses the database the test context
 * started with. It checks the schemas and tables, then runs the manager again and expects the
 * version, the table list and the event count to stay the same. The second test builds a 2.1.0
 * database in its own schema, stress_upgrade, with its own data source, JdbcUtil and EventService.
 * It runs a new manager on that schema and checks the project tables, global_data, the System
 * events and which dimension member versions remain. The static JdbcUtil.jdbcUtil and
 * EventService.eventService are saved first and put back in finally, whatever the upgrade run did
 * to them.
 */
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

	/**
	 * The names are sorted so that two lists taken before and after a run can be compared with
	 * equals.
	 */
	private static final String TABLES = "select table_name from information_schema.tables where table_schema = current_schema() order by 1";

	@Autowired
	private MainSchemaManager schemaManager;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private AtomikosNonXADataSourceBean stressDataSource;

	@Test
	public void newDatabaseIsCreatedAndASecondStartChangesNothing() {
		// LIKE 'stress%' would also match stress_upgrade. This assertion therefore needs the other
		// test's finally block to have dropped that schema.
		assertEquals(Arrays.asList("stress", "stress_rdm"), jdbcTemplate.queryForList(
				"select schema_name from information_schema.schemata where schema_name like 'stress%' order by 1", String.class));
		List<String> tables = jdbcTemplate.queryForList(TABLES, String.class);
		assertTrue(tables.contains("global_data"));
		assertFalse(tables.contains("data_point_value"));
		// The event_log count is taken before the second run; the run must add no event.
		int events = jdbcTemplate.queryForObject("select count(*) from event_log", Integer.class);

		// A second run on a database that is already at the current version.
		schemaManager.run();

		assertEquals("3.2.5", jdbcTemplate.queryForObject("select version from schema_version", String.class));
		assertEquals(tables, jdbcTemplate.queryForList(TABLES, String.class));
		assertEquals(events, (int) jdbcTemplate.queryForObject("select count(*) from event_log", Integer.class));
	}

	@Test
	public void databaseAt210IsUpgradedWithItsRowsInTheProjectTables() throws Exception {
		// Removes any schema left by an earlier run; cascade drops its tables with it.
		jdbcTemplate.execute("drop schema if exists stress_upgrade cascade");
		jdbcTemplate.execute("create schema stress_upgrade");
		// A separate Atomikos data source with the main URL, user and password. Atomikos requires
		// each resource name to be unique, hence the name "upgradeTest".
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
			// classpath* scanning gives no defined order, so the baseline scripts are sorted by
			// file name to run them in a fixed sequence.
			Arrays.sort(baseline, Comparator.comparing(Resource::getFilename));
			ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
			populator.setScripts(baseline);
			DatabasePopulatorUtils.execute(populator, dataSource);
			// Created by hand and set to 2.1.0, so the manager finds this database at 2.1.0.
			upgrade.execute("create table schema_version (version varchar(32) not null)");
			upgrade.update("insert into schema_version values ('2.1.0')");
			// Project p gets iteration_sk 10 + p and p + 1 rows valued p × 100 + row. Project 1
			// gets E1@L0 = 100 and E1@L1 = 101. Project 2 gets E1@L0..E1@L2 = 200, 201, 202. These
			// are the contents later expected in project_data1 and project_data2.
			for (int project = 1; project <= 2; project++) {
				upgrade.update("insert into project_definition (project_definition_sk, project_nm) values (?, ?)", project, "P" + project);
				upgrade.update("insert into project_iteration (iteration_sk, project_definition_sk, iteration_no) values (?, ?, 1)", 10 + project, project);
				for (int row = 0; row < project + 1; row++) {
					upgrade.update("insert into data_point_value (data_point_key, period_id, data_point_val, data_point_value_cd, iteration_sk,"
							+ " revision_num, source_cd, created_user_id, created_dttm) values (?, 'Y2020Q1', ?, 'N', ?, 1, 'D', 'u', now())",
							"E1@L" + row, String.valueOf(project * 100 + row), 10 + project);
				}
			}
			// This row has no iteration_sk, so it belongs to no project; afterwards global_data
			// must hold its value 7.
			upgrade.update("insert into data_point_value (data_point_key, period_id, data_point_val, data_point_value_cd, source_cd,"
					+ " created_user_id, created_dttm) values ('E1@L9', 'Y2020Q1', '7', 'N', 'D', 'u', now())");

			// project 1 is locked (its locked_dttm, new in 3.2.1, is null at the purge); member 1 is on its sheet's hierarchy
			upgrade.update("update project_definition set locked_flg = '1' where project_definition_sk = 1");
			upgrade.update("insert into sheet_template (sheet_template_sk, sheet_template_nm, sheet_template_version_txt) values (1, 'T', '1')");
			upgrade.update("insert into hierarchy_definition (hierarchy_definition_sk, hierarchy_nm, hierarchy_category_sk) values (1, 'H', 1)");
			upgrade.update("insert into sheet_template_axis (sheet_template_sk, hierarchy_definition_sk) values (1, 1)");
			upgrade.update("insert into sheet_definition (sheet_template_sk, project_definition_sk) values (1, 1)");
			upgrade.update("insert into dimension_member (dimension_member_sk) values (1)");
			// Member 1 has an OLD version from a day ago and a NEW one from now, and project 1's
			// only lock event is two days old. After the upgrade only NEW may remain.
			upgrade.update("insert into dimension_member_detail (dimension_member_sk, li_key, created_dttm) values (1, 'OLD', now() - interval '1 day'), (1, 'NEW', now())");
			upgrade.update("insert into hierarchy_line_item (li_key, hierarchy_definition_sk, dimension_member_sk) values ('M1', 1, 1)");
			upgrade.update("insert into event_log (event_cd, object_sk, event_desc, created_dttm) values ('ProjectLocked', 1, 'ProjectLocked', now() - interval '2 day')");
			// project 2 (unlocked) was locked twice, before member 2 existed and after its first version
			upgrade.update("insert into sheet_template (sheet_template_sk, sheet_template_nm, sheet_template_version_txt) values (2, 'T2', '1')");
			upgrade.update("insert into hierarchy_definition (hierarchy_definition_sk, hierarchy_nm, hierarchy_category_sk) values (2, 'H2', 1)");
			upgrade.update("insert into sheet_template_axis (sheet_template_sk, hierarchy_definition_sk) values (2, 2)");
			upgrade.update("insert into sheet_definition (sheet_template_sk, project_definition_sk) values (2, 2)");
			upgrade.update("insert into dimension_member (dimension_member_sk) values (2)");
			// Member 2's ATLOCK version is three days old and CURRENT is from now. Project 2's
			// lock events are four and two days old, so ATLOCK was the version in force at the
			// later lock. After the upgrade only ATLOCK may remain, not CURRENT.
			upgrade.update("insert into dimension_member_detail (dimension_member_sk, li_key, created_dttm) values (2, 'ATLOCK', now() - interval '3 day'), (2, 'CURRENT', now())");
			upgrade.update("insert into hierarchy_line_item (li_key, hierarchy_definition_sk, dimension_member_sk) values ('M2', 2, 2)");
			upgrade.update("insert into event_log (event_cd, object_sk, event_desc, created_dttm) values ('ProjectLocked', 2, 'ProjectLocked', now() - interval '4 day'), ('ProjectLocked', 2, 'ProjectLocked', now() - interval '2 day')");
			// Built on the upgrade data source so that it works on stress_upgrade only, not on the
			// main database.
			new MainSchemaManager(dataSource, jdbcUtil, new EventService(dataSource)).run();

			assertEquals("3.2.5", upgrade.queryForObject("select version from schema_version", String.class));
			// data_point_value is gone after the upgrade, and its rows must show up in the
			// per-project tables and in global_data, as the next assertions check.
			assertFalse(upgrade.queryForList(TABLES, String.class).contains("data_point_value"));
			assertEquals(Arrays.asList("E1@L0:100", "E1@L1:101"), upgrade.queryForList(
					"select data_point_key || ':' || data_point_val from project_data1 order by 1", String.class));
			assertEquals(Arrays.asList("E1@L0:200", "E1@L1:201", "E1@L2:202"), upgrade.queryForList(
					"select data_point_key || ':' || data_point_val from project_data2 order by 1", String.class));
			assertEquals("7", upgrade.queryForObject("select data_point_val from global_data", String.class));
			// The upgrade must log exactly two events with the System code.
			assertEquals(2, (int) upgrade.queryForObject("select count(*) from event_log where event_cd = ?", Integer.class, EventCode.System.name()));
			assertEquals(Arrays.asList("ATLOCK"), upgrade.queryForList("select li_key from dimension_member_detail where dimension_member_sk = 2", String.class));
			assertEquals(Arrays.asList("NEW"), upgrade.queryForList("select li_key from dimension_member_detail where dimension_member_sk = 1", String.class));
		} finally {
			// Runs even when an assertion fails: it restores the statics, closes the extra data
			// source and drops the schema so the first test's schema list stays valid.
			JdbcUtil.jdbcUtil = mainJdbcUtil;
			EventService.eventService = mainEventService;
			dataSource.close();
			jdbcTemplate.execute("drop schema stress_upgrade cascade");
		}
	}
}
