/*
 * Inserts one Running and one Completed model_group_run row, calls doit() directly, and checks
 * that the Running run becomes TerminatedByShutdown while the Completed run keeps its status.
 */
package com.ralnoro.stress.util;

import static org.junit.Assert.assertEquals;

import com.ralnoro.stress.RestTestSupport;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** At start, the jobs a shutdown interrupted are marked as ended. */
public class StartupDbChangerTest extends RestTestSupport {

	@Autowired
	private StartupDbChanger startupDbChanger;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Test
	public void interruptedRunsAreMarkedAtStart() {
		// PostgreSQL's RETURNING clause gives the generated key from the insert itself.
		int running = jdbcTemplate.queryForObject("insert into model_group_run (run_status_cd) values ('Running') returning model_group_run_sk", Integer.class);
		int completed = jdbcTemplate.queryForObject("insert into model_group_run (run_status_cd) values ('Completed') returning model_group_run_sk", Integer.class);

		startupDbChanger.doit();

		assertEquals("TerminatedByShutdown", status(running));
		// A run already Completed must not be changed.
		assertEquals("Completed", status(completed));
	}

	private String status(int run) {
		return jdbcTemplate.queryForObject("select run_status_cd from model_group_run where model_group_run_sk = ?", String.class, run);
	}
}
