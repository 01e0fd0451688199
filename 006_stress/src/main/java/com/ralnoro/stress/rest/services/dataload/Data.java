/*
 * Creates and finishes the data tables, one per project plus a global table when the project id is
 * null, and derives their table, sequence and index names from that id. createDataTable builds the
 * bare table, its two sequences and a trigger macro, and addIndexesEtcNowThatItHasData is meant to
 * run after rows are loaded to add indexes and then keys. Every statement goes through
 * SubstitutingSqlExecutor, which applies the shared static preprocessor list so placeholders such
 * as %text and %trigger are resolved before execution.
 */
package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.schema.DatabaseInfo;
import com.ralnoro.risk.common.schema.ISQLPreprocessor;
import com.ralnoro.risk.common.schema.SqlBatchStatementExecutor;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.ArchiveService;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Logic for loading data into RiskFW.
 *
 */
public class Data {

	private static final Log logger = LogFactory.getLog(Data.class);
	
	public static String getDataTableName(Integer projectId) {
		// Null selects the global table, and any other id is appended with no separator, so 345
		// gives "project_data345".
		return projectId==null ? "global_data" : "project_data" + projectId;
	}
	
	public static String getSkSequenceName(Integer projectId) {
		// Unlike the table name, the id is joined with an underscore: 345 gives
		// "data_point_sk_345_seq" and null gives "data_point_sk_seq".
		return "data_point_sk" + (projectId==null ? "" : "_" + projectId) + "_seq";
	}
	
	public static String getRevNumSequenceName(Integer projectId) {
		return "data_rev_num" + (projectId==null ? "" : "_" + projectId) + "_seq";//data_rev_num_345_seq
	}
	
	/**
	 * The %text markers are left for the preprocessors to replace. Only project tables get
	 * iteration_sk, and no keys are declared here because they are added after loading.
	 */
	public static String getCreateTableDDL(Integer projectId) {
		return "create table " + getDataTableName(projectId) + " (\n" +
			        "data_point_sk 		integer, \n" +
					"data_point_key 		varchar(4000) not null, \n" +
					"period_id            varchar(32) not null, \n" +
					"data_point_val		%text not null, \n" +
					"data_point_value_cd	varchar(1) not null, \n" +
					(projectId!=null ? "iteration_sk			integer not null, \n" : "")  +
					"revision_num			integer, \n" +
					"property_def_sk      integer, \n" +
					"source_cd			varchar(4), \n" +
					"source_key           integer, \n" +
					"source_txt           %text, \n" +					
					"created_user_id		varchar(128) not null, \n" +
					"created_dttm			timestamp not null" +
		        ")";
	}
	
	//preprocessors for comment, macro and log handling, loaded by class name
	private static List<ISQLPreprocessor> preProcessors= new ArrayList<>();
	static {
		// Runs once at class load. If any of the three classes can't be loaded or instantiated,
		// the RuntimeException fails class initialisation, so no method here can be used.
		try {
			preProcessors.add((ISQLPreprocessor)(Class.forName("com.ralnoro.risk.common.schema.DBCommentSQLPreprocessor").newInstance()));
			
			preProcessors.add((ISQLPreprocessor)(Class.forName("com.ralnoro.stress.schema.MacroSQLPreprocessor").newInstance()));
			
		    preProcessors.add((ISQLPreprocessor)(Class.forName("com.ralnoro.stress.schema.LogSqlPreprocessor").newInstance()));
			
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	
	
	public static void createDataTable(final Integer projectId, final JdbcTemplate jdbcTemplate) {		
		final SubstitutingSqlExecutor ssqlExecutor = new SubstitutingSqlExecutor(jdbcTemplate, preProcessors);
		
		ssqlExecutor.execute(getCreateTableDDL(projectId));
		
		//create sequences
		final String skSeq = getSkSequenceName(projectId);
		final String revNumSeq = getRevNumSequenceName(projectId);

		// Both sequences start at 1 for a new table. The revision sequence is created here but is
		// not referenced by the trigger below.
		ssqlExecutor.execute("create sequence " + skSeq + " increment by 1 start with 1");
		ssqlExecutor.execute("create sequence " + revNumSeq + " increment by 1 start with 1");
				
		// The table and its sk sequence must already exist, because the trigger macro names both
		// and fills data_point_sk from that sequence.
		final String sql = "%trigger(" + getDataTableName(projectId) + ", " + getSkSequenceName(projectId) + ", data_point_sk);";
		ssqlExecutor.execute(sql);	
	}
	
	
	
	
	
	
	
	
	
	/**
	 * DatabaseInfo is fetched once per instance, and each execute wraps its SQL in a new batch
	 * executor run through the same JdbcTemplate.
	 */
	private static class SubstitutingSqlExecutor {
		JdbcTemplate jdbcTemplate;
		private DatabaseInfo dbInfo;
		private List<ISQLPreprocessor> preProcessors;
		
		SubstitutingSqlExecutor(JdbcTemplate jdbcTemplate, List<ISQLPreprocessor> preProcessors) {
			this.jdbcTemplate = jdbcTemplate;
			dbInfo = DatabaseInfo.fetchDatabaseInfo(jdbcTemplate.getDataSource());
			this.preProcessors = preProcessors;
		}
		
		void execute(String sql) {
			SqlBatchStatementExecutor executor = new SqlBatchStatementExecutor(sql, dbInfo, preProcessors);			
			jdbcTemplate.execute(executor);
		}
		
		public boolean isOracle() {
    	    // This is a case-sensitive substring test on the reported database name.
    	    return dbInfo.getDbName().contains("oracle");
    	}
	}

	/**
	 * This should be called only after all the data has been inserted, as populating the table will run much faster with no pkey, fkeys, etc.
	 * @param projectId
	 * @param jdbcTemplate
	 */
	public static void addIndexesEtcNowThatItHasData(Integer projectId, JdbcTemplate jdbcTemplate, CaseInsensitiveSet existingIndexNames, boolean duringMigration) {
		// DDL is skipped only when the session attribute is the Boolean.TRUE instance itself,
		// since the test compares identity. With no session, the work always proceeds.
		RiskSession rsTmp = RiskSessionHolder.getSession();
		if(rsTmp != null) {
			Object o = rsTmp.getAttribute(ArchiveService.SESSION_ATTR_DO_NOT_EXECUTE_DDL_STATEMENTS_DURING_ARCHIVE);
			if(o == Boolean.TRUE) {
				return;
			}
		}
			
		final String tableName = getDataTableName(projectId);
		final SubstitutingSqlExecutor ssqlExecutor = new SubstitutingSqlExecutor(jdbcTemplate, preProcessors);		
		
		addIndexes(projectId, ssqlExecutor, existingIndexNames, duringMigration);//indexes are added before the constraints
		
		// Constraint names are built from the table name, so project 345 gets
		// "project_data345_pkey".
		ssqlExecutor.execute("alter table " + tableName + " add  CONSTRAINT " + tableName + "_pkey primary key (data_point_sk)");		
		ssqlExecutor.execute("alter table " + tableName + " add  CONSTRAINT " + tableName + "_perd_fk foreign key (period_id)       references time_period         (period_id)  on delete cascade");
		ssqlExecutor.execute("alter table " + tableName + " add  CONSTRAINT " + tableName + "_prop_fk foreign key (property_def_sk) references project_property_def(property_def_sk)");
		if(projectId != null) {
			// The iteration key exists only on project tables, matching the column added in
			// getCreateTableDDL.
			ssqlExecutor.execute("alter table " + tableName + " add  CONSTRAINT " + tableName + "_iter_fk foreign key (iteration_sk) references project_iteration(iteration_sk) on delete cascade");
		}		
	}		
	
	public static String getMainIndexName(Integer projId) {
		return "data_key_period_id_ix_" + getTxt(projId);
	}

	private static String getTxt(Integer projId) {
		return projId==null ? "global" : Integer.toString(projId);
	}
	
	private static void addIndexes(Integer projId, SubstitutingSqlExecutor ssqlExecutor, CaseInsensitiveSet existingIndexNames, boolean duringMigration) {
		final String tableName = getDataTableName(projId);
		final String txt = getTxt(projId);//suffix keeps index names distinct per table
		// The main index acts as the marker of a completed earlier load. A caller passing an empty
		// set, as migration does, is always treated as a first load.
		final boolean isFirstLoading = !existingIndexNames.contains(getMainIndexName(projId));//is first loading if the main index does not exist
		
		try {
			if(isFirstLoading) {//No need to attempt to create this index if this is not the first load!
				// Null revisions are coalesced to -1, so at most one null-revision row may exist
				// per key, period and value code (and iteration, for project tables).
				addIndex("data_unique_ix_" + txt, tableName, "(data_point_key, period_id, data_point_value_cd, " + (projId==null ? " coalesce(revision_num,-1)" : "iteration_sk, coalesce(revision_num,-1)")  + ")", existingIndexNames, ssqlExecutor, true);
			}
		} catch(Exception e) {
			//outside of migration the failure is fatal; during migration it is only logged
			if(!duringMigration) {
				logger.error("Could not create unique index on table " + tableName + " because of exception.  It is possible that bad data (duplicate 'latest' data) exists for one of more data keys in the data_point_value table", e);
				
				//Cleanup (oracle only) - empty the table and widen then restore source_cd
				if(ssqlExecutor.isOracle()) {
					// On Oracle the table is emptied, then source_cd is widened to 5 and set back
					// to 4. On other databases nothing is cleaned up before the throw.
					ssqlExecutor.execute("delete from " + tableName);
					ssqlExecutor.execute("ALTER TABLE " + tableName + " MODIFY source_cd VARCHAR(5)");
					ssqlExecutor.execute("ALTER TABLE " + tableName + " MODIFY source_cd VARCHAR(4)");
		    	}
				
				// Throwing here means none of the remaining indexes or any constraints are created
				// for this table.
				throw new StressException("services.dataload.unique.index.creation.failed.fmt.txt", new Object[]{tableName}, e);
			} else {
				// During migration the failure is only logged, and the non-unique indexes and
				// constraints are still added.
				logger.error("During Migration:  Could not create unique index on table " + tableName + " because of exception.  It is possible that bad data (duplicate 'latest' data) exists for one of more data keys in the data_point_value table", e);
			}
		}
	
		// This index is created after the unique one so that its existence marks the table as
		// loaded for later calls.
		addIndex(getMainIndexName(projId), tableName, "(data_point_key, period_id)", existingIndexNames, ssqlExecutor);	
		
		addIndex("data_value_cd_ix_" + txt, tableName, "(data_point_value_cd)", existingIndexNames, ssqlExecutor);
		
		addIndex("revision_num_ix_" + txt, tableName, "(revision_num)", existingIndexNames, ssqlExecutor);
		
		if(projId != null) {
			addIndex("iteration_sk_ix_" + txt, tableName, "(iteration_sk)", existingIndexNames, ssqlExecutor);
		}
	}

	private static void addIndex(String indexName, String tableName, String cols, CaseInsensitiveSet existingIndexNames, SubstitutingSqlExecutor ssqlExecutor, boolean unique) {
		//skip indexes that already exist
		if(!existingIndexNames.contains(indexName)) {
			// cols is appended directly to the table name, for example "on
			// project_data345(data_point_key, period_id)". An index already named in the set is
			// skipped, with names matched case-insensitively.
			ssqlExecutor.execute("create " + (unique ? "unique" : "") + " index " + indexName + " on " + tableName + cols);
		}
	}
	
	private static void addIndex(String indexName, String tableName, String cols, CaseInsensitiveSet existingIndexNames, SubstitutingSqlExecutor ssqlExecutor) {		
		addIndex(indexName, tableName, cols, existingIndexNames, ssqlExecutor, false);
	}
}
