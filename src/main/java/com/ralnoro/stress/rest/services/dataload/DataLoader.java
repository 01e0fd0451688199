package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Writes data points into the data table of a project, or into the global one, in batches. A
 * project's data table is made by its first load, and gets its keys and indexes once that load
 * has succeeded. Every data point written gets the next revision number of its table, so older
 * values of the same data key stay as earlier revisions.
 */
public abstract class DataLoader {

	protected final JdbcTemplate jdbcTemplate;
	protected final Integer projectId;
	protected final String tableName;

	/** Milliseconds spent flushing batches so far. */
	public long timeFlushingBatch;

	private int batchSize = 10000;
	private int batchCount;
	private int batchLength;
	private final boolean tableCreated;

	/**
	 * @param projectId the project, or null for global data
	 */
	protected DataLoader(JdbcTemplate jdbcTemplate, Integer projectId) {
		this.jdbcTemplate = jdbcTemplate;
		this.projectId = projectId;
		this.tableName = Data.getDataTableName(projectId);
		// True only when this loader made the table. onSuccessfulLoad adds keys and indexes only
		// in that case, so a table that already existed is left as it is.
		tableCreated = !dataTableExists(jdbcTemplate, projectId);
		if (tableCreated) {
			Data.createDataTable(projectId, jdbcTemplate);
		}
	}

	/**
	 * Whether the data table of the project (or the global one, for null) exists.
	 */
	public static boolean dataTableExists(JdbcTemplate jdbcTemplate, Integer projectId) {
		// Only the current schema is searched, so a table of the same name in another schema
		// doesn't count.
		return jdbcTemplate.queryForObject(
				"select count(*) from information_schema.tables where table_schema = current_schema() and table_name = ?",
				Integer.class, Data.getDataTableName(projectId)) > 0;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * Starts a batch; the data points given after this are written by the next flush.
	 */
	public void initNewBatch() throws IOException {
		batchLength = 0;
		startBatch();
	}

	/**
	 * Adds a data point to the batch, flushing the batch when it is full.
	 */
	public void processDpv(DataPointValue dpv) throws IOException, SQLException {
		addToBatch(dpv);
		// With the default size of 10000, the 10000th point written flushes the batch and starts a
		// new one. A size of zero or less flushes after every point.
		if (++batchLength >= batchSize) {
			flushBatch();
			initNewBatch();
		}
	}

	/**
	 * Writes the data points of the batch; an empty batch writes nothing.
	 */
	public void flushBatch() throws IOException, SQLException {
		// An empty batch neither counts toward batchCount nor adds to the time. If writeBatch
		// throws, batchLength is kept and no time is added.
		if (batchLength > 0) {
			long start = System.currentTimeMillis();
			writeBatch();
			batchCount++;
			batchLength = 0;
			timeFlushingBatch += System.currentTimeMillis() - start;
		}
	}

	/**
	 * Gives a data table made by this load its keys and indexes.
	 */
	public void onSuccessfulLoad() {
		if (tableCreated) {
			// The names of the table's existing indexes are passed on and matched without regard
			// to case.
			List<String> indexNames = jdbcTemplate.queryForList(
					"select indexname from pg_indexes where schemaname = current_schema() and tablename = ?", String.class, tableName);
			Data.addIndexesEtcNowThatItHasData(projectId, jdbcTemplate, new CaseInsensitiveSet(indexNames), false);
		}
	}

	/**
	 * Releases what the loader holds; called whether the load succeeded or not.
	 */
	public void cleanupResources() {
	}

	public int getBatchCount() {
		return batchCount;
	}

	/**
	 * @return the name of the way this loader writes, for the load's audit
	 */
	public abstract String getLoadMethod();

	protected abstract void startBatch() throws IOException;

	protected abstract void addToBatch(DataPointValue dpv) throws IOException;

	protected abstract void writeBatch() throws IOException, SQLException;

	/**
	 * Gives the current rows (revision_num null) of the data points of the given rows the next
	 * revision numbers, so that the rows loaded next become the current ones.
	 *
	 * @param loaded a table or query of the loaded rows, aliased s
	 */
	protected String retireSql(String loaded) {
		// Run this before the insert. The inserted rows also have a null revision_num, so running
		// it afterwards would retire them with the old ones. iteration_sk is matched only for
		// project tables, because only they have that column (see columns()).
		return "update " + tableName + " t set revision_num = nextval('" + Data.getRevNumSequenceName(projectId) + "') from " + loaded
				+ " where t.revision_num is null and t.data_point_key = s.data_point_key and t.period_id = s.period_id"
				+ " and t.data_point_value_cd = s.data_point_value_cd" + (projectId != null ? " and t.iteration_sk = s.iteration_sk" : "");
	}

	/**
	 * The columns a loader writes, data_point_sk and revision_num aside.
	 */
	protected String columns() {
		// A project gives 10 columns and global data gives 9. values() must add its values in
		// exactly this order.
		return "data_point_key, period_id, data_point_val, data_point_value_cd, " + (projectId != null ? "iteration_sk, " : "")
				+ "property_def_sk, source_cd, source_key, created_user_id, created_dttm";
	}

	/**
	 * The values of columns(), in order.
	 */
	protected List<Object> values(DataPointValue dpv) {
		List<Object> values = new ArrayList<Object>();
		values.add(dpv.getDataKey());
		values.add(dpv.getTimePeriodId());
		values.add(dpv.getDataValue());
		values.add(dpv.getTypeCode().getCode());
		if (projectId != null) {
			values.add(dpv.getProjectIterationSk());
		}
		values.add(dpv.getProjectPropertySk());
		values.add(dpv.getSourceCode().getCode());
		values.add(dpv.getSourceKey());
		values.add(dpv.getCreatedUser());
		values.add(dpv.getCreatedDateTime());
		return values;
	}
}
