/*
 * At startup, moves rows left mid-run in several job tables to a terminal or error status,
 * stamping the current time where the table has a column for it. It then runs a one-time cleanup
 * of dimension_member_detail. The cleanup keeps only selected rows per dimension member and
 * deletes the rest. A System event with a fixed description is read first and written last, so the
 * cleanup is skipped on every later startup.
 */
package com.ralnoro.stress.util;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.schema.bean.RollingSchemaManagerBean;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.services.EventService;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A bean to take care of certain alterations to the database at time of application startup.
 */
public class StartupDbChanger {

	private static final Log log = LogFactory.getLog(StartupDbChanger.class);
	/**
	 * The same text is used to look up and to write the sentinel event, so both must match for the
	 * one-time guard to work.
	 */
	private static final String DMDL_PRESERVE_EVENT_DESC = "DimensionMemberDetailPreserve";

	/**
	 * Built once in the constructor from the injected data source; every statement in this class
	 * goes through it, and the class opens no transaction of its own.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * Constructor.
	 * 
	 * @param dataSource
	 *            The datasource
	 * @param schemaBean
	 *            The schema manager bean; not used directly.
	 */
	@Autowired
	public StartupDbChanger(AtomikosNonXADataSourceBean dataSource, RollingSchemaManagerBean schemaBean) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * Spring calls this once after injection; a DataAccessException from any status update
	 * propagates out and fails creation of the bean.
	 */
	@PostConstruct
	public void doit() {
		int rowCount;
		// One timestamp shared by all updates, so every row changed during this startup gets the
		// same end time.
		Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());

		// Any status other than the three listed becomes TerminatedByShutdown. Listing
		// TerminatedByShutdown itself keeps a second restart from overwriting ended_dttm again.
		// Rows with a NULL status are not matched, because NOT IN yields unknown for NULL.
		rowCount = jdbcTemplate.update("update model_group_run set run_status_cd=?, ended_dttm=? where run_status_cd not in (?,?,?)",
				new Object[] { ModelGroupRun.Status.TerminatedByShutdown.name(), currentTimestamp,
						ModelGroupRun.Status.Completed.name(), ModelGroupRun.Status.Error.name(),
						ModelGroupRun.Status.TerminatedByShutdown.name() });
		if (rowCount > 0)
			log.debug("Changed status of " + rowCount
					+ " model group runs to TerminatedByShutdown because they were running when mid-tier last terminated.");

		// Only rows exactly in the Executing code change here, and no timestamp is set, unlike the
		// process_node and sheet_definition updates.
		rowCount = jdbcTemplate.update("update out_gen_history set report_status_cd=? where report_status_cd = ?",
				new Object[] { JobStatus.Error.getCode(), JobStatus.Executing.getCode() });
		if (rowCount > 0)
			log.debug("Changed status of " + rowCount
					+ " report runs to ERROR because they were running when mid-tier last terminated.");

		rowCount = jdbcTemplate.update(
				"update process_node set script_run_status_cd=?, script_run_dttm=? where script_run_status_cd = ?",
				new Object[] { JobStatus.Error.getCode(), currentTimestamp, JobStatus.Executing.getCode() });
		if (rowCount > 0)
			log.debug("Changed status of "
					+ rowCount
					+ " process orchestration script runs to ERROR because they were running when mid-tier last terminated.");

		rowCount = jdbcTemplate
				.update("update sheet_definition set validation_status_cd=?, validation_dttm=? where validation_status_cd = ?",
						new Object[] { JobStatus.Error.getCode(), currentTimestamp, JobStatus.Executing.getCode() });
		if (rowCount > 0)
			log.debug("Changed status of " + rowCount
					+ " worksheet validation runs to ERROR because they were running when mid-tier last terminated.");

		rowCount = jdbcTemplate.update("update taxonomy_package_def set package_status_cd=? where package_status_cd = ?",
				new Object[] { JobStatus.Error.getCode(), JobStatus.Executing.getCode() });
		if (rowCount > 0)
			log.debug("Changed status of " + rowCount
					+ " package creation runs to ERROR because they were running when mid-tier last terminated.");

		// do a house keeping run on dimension_member_detail
		clearUnwantedRowsFromDimensionMemberDetail(currentTimestamp);
	}

	/**
	 * <p>
	 * This method is here to do a clean up house keeping on <code>dimension_member_detail</code> table
	 * </p>
	 */
	private void clearUnwantedRowsFromDimensionMemberDetail(final Timestamp currentTimestamp) {

		/*
		 * Check if this clean up has been run before, if so, quit here.
		 */
		boolean cleanupHasBeenRunForGivenAction = hasCleanupBeenRunForGivenAction(DMDL_PRESERVE_EVENT_DESC);
		if (cleanupHasBeenRunForGivenAction)
			return;
		else {

			// Selects every detail key outside a keep set. The keep set joins each member's detail
			// rows (filter1) to one or more chosen dates (filter2) and keeps the rows whose
			// created_dttm equals a chosen date. Rows tied at that date are all kept. A member
			// that gets several distinct dates from the unions keeps one row per date.
			StringBuilder SQL = new StringBuilder();
			SQL.append(" select\tdistinct dmda.dimension_member_detail_sk ");
			SQL.append(" from  \tdimension_member_detail dmda ");
			SQL.append(" where\tdmda.dimension_member_detail_sk not in ");
			SQL.append(" (select distinct filter1.dimension_member_detail_sk");
			SQL.append(" from \tdimension_member_detail filter1,");
			SQL.append(" ((");
			// Branch one covers members on line items of hierarchies never reached from a project
			// with a PROJECTLOCKED event; it keeps their latest detail.
			SQL.append(" select\ta.dimension_member_sk, ");
			SQL.append(" max(a.created_dttm) as max_date");
			SQL.append(" from\t(select\tdistinct dmd.dimension_member_sk, ");
			SQL.append(" dmd.dimension_member_detail_sk, ");
			SQL.append(" dmd.created_dttm ");
			SQL.append(" from \tdimension_member_detail dmd");
			SQL.append(" where\tdmd.dimension_member_sk in\t(select distinct dimension_member_sk ");
			SQL.append(" from\thierarchy_line_item hli");
			SQL.append(" where\thli.hierarchy_definition_sk not in\t");
			SQL.append(" (select\tdistinct sta.hierarchy_definition_sk ");
			SQL.append(" from\tsheet_template_axis sta, ");
			SQL.append(" sheet_definition sd, ");
			SQL.append(" project_definition pd, ");
			SQL.append(" event_log el ");
			SQL.append(" where\tsta.sheet_template_sk = sd.sheet_template_sk ");
			SQL.append(" and\tsd.project_definition_sk = pd.project_definition_sk ");
			SQL.append(" and\tel.object_sk = pd.project_definition_sk  ");
			SQL.append(" and\tupper(el.event_cd) = 'PROJECTLOCKED')");
			SQL.append(" ) ");
			SQL.append(" ) a");
			SQL.append(" group by a.dimension_member_sk ");
			SQL.append(" )");
			SQL.append(" union");
			SQL.append(" (");
			// Branch two covers hierarchies of projects with a PROJECTLOCKED event and locked_flg
			// '0'; the event's created time is the marker.
			SQL.append(" select\ta.dimension_member_sk,");
			// Picks the latest detail at or before the marker, else the latest overall. Example:
			// details at t1<t2<t3 with the marker between t2 and t3 give t2; a marker before t1
			// makes the CASE all NULL, so COALESCE gives t3.
			SQL.append(" coalesce(max(case when a.created_dttm <= c.marker_dttm then a.created_dttm end), max(a.created_dttm)) as max_date");
			SQL.append(" from \tdimension_member_detail a,");
			SQL.append(" (select\tdistinct hli.dimension_member_sk, ");
			SQL.append(" b.marker_dttm");
			SQL.append(" from \thierarchy_line_item hli,");
			SQL.append(" (select\tdistinct sta.hierarchy_definition_sk, ");
			SQL.append(" el.created_dttm as marker_dttm ");
			SQL.append(" from\tsheet_template_axis sta, ");
			SQL.append(" sheet_definition sd, ");
			SQL.append(" project_definition pd, ");
			SQL.append(" event_log el ");
			SQL.append(" where\tsta.sheet_template_sk = sd.sheet_template_sk ");
			SQL.append(" and\tsd.project_definition_sk = pd.project_definition_sk ");
			SQL.append(" and\tupper(el.event_cd) = 'PROJECTLOCKED' ");
			SQL.append(" and\tel.object_sk = pd.project_definition_sk ");
			SQL.append(" and\tpd.locked_flg = '0'");
			SQL.append(" ) b");
			SQL.append(" where\thli.hierarchy_definition_sk = b.hierarchy_definition_sk) c");
			SQL.append(" where\ta.dimension_member_sk = c.dimension_member_sk");
			SQL.append(" group by a.dimension_member_sk");
			SQL.append(" )");
			SQL.append(" union");
			SQL.append(" (");
			// Branch three uses the same rule for projects with locked_flg '1', but takes the
			// marker from pd.locked_dttm and needs no event.
			SQL.append(" select\ta.dimension_member_sk,");
			SQL.append(" coalesce(max(case when a.created_dttm <= c.marker_dttm then a.created_dttm end), max(a.created_dttm)) as max_date");
			SQL.append(" from \tdimension_member_detail a,");
			SQL.append(" (select\tdistinct hli.dimension_member_sk, ");
			SQL.append(" b.marker_dttm");
			SQL.append(" from \thierarchy_line_item hli,");
			SQL.append(" (select\tdistinct sta.hierarchy_definition_sk, ");
			SQL.append(" pd.locked_dttm as marker_dttm ");
			SQL.append(" from\tsheet_template_axis sta, ");
			SQL.append(" sheet_definition sd, ");
			SQL.append(" project_definition pd");
			SQL.append(" where\tsta.sheet_template_sk = sd.sheet_template_sk ");
			SQL.append(" and\tsd.project_definition_sk = pd.project_definition_sk ");
			SQL.append(" and\tpd.locked_flg = '1'");
			SQL.append(" ) b");
			SQL.append(" where\thli.hierarchy_definition_sk = b.hierarchy_definition_sk) c");
			SQL.append(" where\ta.dimension_member_sk = c.dimension_member_sk");
			SQL.append(" group by a.dimension_member_sk");
			SQL.append(" )");
			SQL.append(" union");
			SQL.append(" (");
			// Branch four keeps the latest detail of members that appear on no hierarchy line
			// item.
			SQL.append(" select\tdistinct dmd.dimension_member_sk, ");
			SQL.append(" max(dmd.created_dttm) as max_date ");
			SQL.append(" from\tdimension_member dm,  ");
			SQL.append(" dimension_member_detail dmd ");
			SQL.append(" where\tdmd.dimension_member_sk = dm.dimension_member_sk ");
			SQL.append(" and \tdm.dimension_member_sk not in\t(select\tdistinct dimension_member_sk ");
			SQL.append(" from \thierarchy_line_item) ");
			SQL.append(" group by dmd.dimension_member_sk");
			SQL.append(" )) filter2");
			SQL.append(" where \tfilter1.dimension_member_sk = filter2.dimension_member_sk");
			SQL.append(" and \tfilter1.created_dttm = filter2.max_date ");
			SQL.append(" )");

			// Keys are read as Integer and bound later with setInt.
			final List<Integer> toBeClearedIds = jdbcTemplate.queryForList(SQL.toString(), Integer.class);

			// An empty result skips the delete but still falls through to record the sentinel
			// event.
			if (toBeClearedIds.size() > 0) {

				log.info("StartupDbChanger.clearUnwantedRowsFromDimensionMemberDetail():: FOUND "
						+ toBeClearedIds.size() + " to be deleted!!");

				String deleteSQL = "DELETE FROM dimension_member_detail WHERE dimension_member_detail_sk = ?";

				// Sends one batch whose size is the list size; Spring calls setValues for i from 0
				// to size-1, binding one key per DELETE.
				int[] deletes = jdbcTemplate.batchUpdate(deleteSQL, new BatchPreparedStatementSetter() {
					public void setValues(PreparedStatement pstmt, int i) throws SQLException {
						Integer id = toBeClearedIds.get(i);
						pstmt.setInt(1, id);
					}

					public int getBatchSize() {
						return toBeClearedIds.size();
					}
				});

				// deletes holds one update count per statement, so its length matches the list
				// size rather than a count of removed rows.
				log.info("StartupDbChanger.clearUnwantedRowsFromDimensionMemberDetail():: DELETED " + deletes.length
						+ " rows.; ACTUAL COUNT: " + toBeClearedIds.size());
			}

			// Record in the event log that the house-keeping has been run, so it is not run again.
			insertIntoSentinelTable(DMDL_PRESERVE_EVENT_DESC);
		}
	}

	/**
	 * Writes a System event through the static EventService instance. A DataAccessException is
	 * only logged, so startup goes on, but with no event recorded the cleanup runs again on the
	 * next startup.
	 */
	private void insertIntoSentinelTable(String desc) {
		try {

			Event evt = new Event();
			evt.setCode(EventCode.System);
			evt.setDescription(desc);
			evt = EventService.eventService.addEvent(evt);

			log.info("StartupDbChanger.insertIntoSentinelTable():: The event_log table has an recording of running the preserve on dimension member detail.");

		} catch (DataAccessException e) {
			log.error("FAILED changing status of sentinel_tbl.", e);
		}
	}

	/**
	 * Returns true when at least one matching System event exists. A null list, an empty list or
	 * an EmptyResultDataAccessException all give false and let the cleanup run.
	 */
	private boolean hasCleanupBeenRunForGivenAction(String desc) {
		boolean result = false;

		try {
			List<Event> events = EventService.eventService.getEvents(EventCode.System, desc);
			if (events == null)
				return false;

			switch (events.size()) {
			case 0:
				return false;
			case 1:
				return true;
			default:
				// Duplicate sentinel events still count as already run; they are only logged.
				log.info("StartupDbChanger.hasCleanupBeenRunForGivenAction():: multiple instances found!!");
				return true;
			}

		} catch (EmptyResultDataAccessException e) {
			result = false;
		}
		return result;
	}
}
