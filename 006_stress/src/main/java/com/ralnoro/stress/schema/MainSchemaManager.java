package com.ralnoro.stress.schema;

import com.ralnoro.risk.common.schema.DBCommentSQLPreprocessor;
import com.ralnoro.risk.common.schema.RollingSchemaManager;
import com.ralnoro.risk.common.schema.SchemaChangeEvent;
import com.ralnoro.risk.common.schema.SchemaChangeListener;
import com.ralnoro.risk.common.schema.SchemaDbHelper;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.rest.services.IEventService;
import com.ralnoro.stress.rest.services.dataload.Data;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Applies data changes in Java after the rolling schema manager runs a SQL alter file, keyed on
 * the file's target version.
 */
public class MainSchemaManager implements SchemaChangeListener {
	private static final String DMDL_PRESERVE_EVENT_DESC = "DimensionMemberDetailPreserve";
	private static final String PROJECT_DATA_USERID_EVENT_DESC = "ProjectDataCreatedUserIdUpdate";
	private static final Log logger = LogFactory.getLog(MainSchemaManager.class);
	private DataSource dataSource;
	private JdbcUtil jdbcUtil;
	private String extraSqlLocationProperty;
	private JdbcTemplate jdbcTemplate;
	private IEventService eventService;

	@Autowired
	public MainSchemaManager(DataSource dataSource, JdbcUtil jdbcUtil, IEventService eventService) {
		this.dataSource = dataSource;
		this.jdbcUtil = jdbcUtil;		
		jdbcTemplate = new JdbcTemplate(dataSource); 
		this.eventService = eventService;
	}
	
	@PostConstruct
	public void run() {
		// SQL alter files are read from com/ralnoro/stress/schema, starting from baseline version
		// 2.1.0.
		RollingSchemaManager rsm = new RollingSchemaManager(dataSource, null, "com/ralnoro/stress/schema");
		
		rsm.setBaselineVersion("2.1.0");
		
		if(extraSqlLocationProperty != null && extraSqlLocationProperty != null) {
			// extraSqlLocationProperty holds the name of a system property, not the location
			// itself. Nothing is added when that property is unset.
			String extraSqlLocation = System.getProperty(extraSqlLocationProperty);
			if(extraSqlLocation != null) {
				rsm.addExtraLocation(extraSqlLocation);
			}
		}
		
		// These preprocessors are the same three that Data loads by class name, so the migration
		// SQL and the runtime DDL are expanded alike.
		rsm.addSQLPreprocessor(new DBCommentSQLPreprocessor());
		rsm.addSQLPreprocessor(new MacroSQLPreprocessor());
		rsm.addSQLPreprocessor(new LogSqlPreprocessor());
		
		rsm.addSchemaChangeListener(this);
		
		rsm.run();		
	}
	
	public String getExtraSqlLocationProperty() {
		return extraSqlLocationProperty;
	}

	public void setExtraSqlLocationProperty(String extraSqlLocationProperty) {//name of the system property holding an extra sql location
		this.extraSqlLocationProperty = extraSqlLocationProperty;
	}

	@Override
	public void before(SchemaChangeEvent event) {}
	
	@Override
	public void after(SchemaChangeEvent event) {
		// The version comparisons are exact string matches, and the hooks run only after the
		// matching alter file has been applied.
		String toVersion = event.getSqlAlterFile().getToVersion();
		
		if(toVersion.equals("3.2.0")) {
		    doUpgradeToRfw32();		    		  		    
		}
		
		if(toVersion.equals("3.2.1")) {
			doUpgradeToRfw321();
		}
		
		if(toVersion.equals("3.2.5")) {
		    doUpgradeToRfw32_5();
		}
	}

	boolean UPGRADE_EXISTING_DATA_VIA_REST_API_EXISTS= false;
	private void doUpgradeToRfw32() {
       //instead of writing SQL to merge from the old global data table to the new project_data tables,
	   // loop through the existing projects as well as creating the empty global table,
	   // and upgrade the data table via inserts from the legacy table to the new table.
	    
		List<Integer> projIds = jdbcTemplate.queryForList("select project_definition_sk from project_definition", Integer.class);
		
		// When projects exist and the flag is true, nothing is migrated and the legacy table stays
		// in place.
		if(projIds.size() > 0 && UPGRADE_EXISTING_DATA_VIA_REST_API_EXISTS) {
			return;
		}
		
		//it is now safe to drop the old sequences and move to the new ones
		if(jdbcUtil.isOracle()) {
			// The trigger and the column default both depend on the old sequence, so they must be
			// removed before the sequence can be dropped.
			jdbcTemplate.update("drop trigger  dpv_trigger");
			jdbcTemplate.update("alter table data_point_value modify data_point_sk default null");//remove the default so the sequence can be dropped
		} else {
			jdbcTemplate.update("alter table data_point_value alter column data_point_sk drop default");
		}
		jdbcTemplate.update("drop sequence data_point_sk_seq");
		jdbcTemplate.update("drop sequence data_point_value_rev_num_seq");
		
		for(Integer id : projIds) {
			// Each project's table is filled before its keys and indexes exist. The empty
			// CaseInsensitiveSet makes this a first load, so the unique index is attempted, and
			// with duringMigration=true a failure there is only logged.
			Data.createDataTable(id, jdbcTemplate);
			
			//transfer the project's data to the new table
			String tableName = Data.getDataTableName(id);
			// data_point_sk is left out of the column list so the new trigger assigns it from the
			// per-project sequence. trim removes padding from the value code, which the new column
			// stores as varchar(1).
			final String sql = 
							  "INSERT INTO " + tableName + " (data_point_key, period_id, data_point_val, data_point_value_cd, iteration_sk, revision_num, " + 
			          "                                        property_def_sk, source_cd, source_key, source_txt, created_user_id, created_dttm) " +
			                  "        select data_point_key, period_id, data_point_val, trim(data_point_value_cd), dpv.iteration_sk, revision_num, " + 
			          "               property_def_sk, source_cd, source_key, source_txt, dpv.created_user_id, dpv.created_dttm " +
			          "        from data_point_value dpv" +
			          "        join project_iteration pi on dpv.iteration_sk=pi.iteration_sk and " +
			          "                                     pi.project_definition_sk=" + id;		  
			
			jdbcTemplate.update(sql);
			
			Data.addIndexesEtcNowThatItHasData(id, jdbcTemplate, new CaseInsensitiveSet(), true);//done here as the table was created with no indices for faster insert performance during migration
		}		
		
		// Rows with no iteration go to the global table. The legacy table is dropped only after
		// every copy has finished.
		Data.createDataTable(null, jdbcTemplate);//no projectId (all global data), and drop the old tables...
		String tableName = Data.getDataTableName(null);
		String sql = 
					    "INSERT INTO " + tableName + " (data_point_key, period_id, data_point_val, data_point_value_cd, revision_num, " + 
		                "                           property_def_sk, source_cd, source_key, source_txt, created_user_id, created_dttm) " +
		                "        select data_point_key, period_id, data_point_val, trim(data_point_value_cd), revision_num, " + 
				        "               property_def_sk, source_cd, source_key, source_txt, created_user_id, created_dttm " +
				        "        from data_point_value dpv" +
				        "        where dpv.iteration_sk is null";		  
		
		jdbcTemplate.update(sql);
		Data.addIndexesEtcNowThatItHasData(null, jdbcTemplate, new CaseInsensitiveSet(), true);//done here as the table was created with no indices for faster insert performance during migration		
		jdbcTemplate.update("drop table data_point_value");
	}
	
	private void doUpgradeToRfw321() {
		// A System event carrying this description in event_log marks the purge as done, so
		// rerunning the upgrade skips it.
		if (hasCleanupBeenRunForGivenAction(DMDL_PRESERVE_EVENT_DESC))
			return;
		// UPGRADE (selective data purging) of dimension_member_detail rows
		
		StringBuilder SQL=new StringBuilder();
		
		// This selects every detail row that is not the newest row (max created_dttm) for its
		// dimension member within one of the four groups in the union. Those rows are then
		// deleted.
		SQL.append(" select	distinct dmda.dimension_member_detail_sk ");
		SQL.append(" from  	dimension_member_detail dmda ");
		SQL.append(" where	dmda.dimension_member_detail_sk not in ");
		SQL.append(" (select distinct filter1.dimension_member_detail_sk");
		SQL.append(" from 	dimension_member_detail filter1,");
		SQL.append(" ((");
		SQL.append(" select	a.dimension_member_sk, ");
		SQL.append(" max(a.created_dttm) as max_date");
		SQL.append(" from	(select	distinct dmd.dimension_member_sk, ");
		SQL.append(" dmd.dimension_member_detail_sk, ");
		SQL.append(" dmd.created_dttm ");
		SQL.append(" from 	dimension_member_detail dmd");
		SQL.append(" where	dmd.dimension_member_sk in	(select distinct dimension_member_sk ");
		SQL.append(" from	hierarchy_line_item hli");
		SQL.append(" where	hli.hierarchy_definition_sk not in	");
		SQL.append(" (select	distinct sta.hierarchy_definition_sk ");
		SQL.append(" from	sheet_template_axis sta, ");
		SQL.append(" sheet_definition sd, ");
		SQL.append(" project_definition pd, ");
		SQL.append(" event_log el ");
		SQL.append(" where	sta.sheet_template_sk = sd.sheet_template_sk ");
		SQL.append(" and	sd.project_definition_sk = pd.project_definition_sk ");
		SQL.append(" and	el.object_sk = pd.project_definition_sk  ");
		SQL.append(" and	upper(el.event_cd) = 'PROJECTLOCKED')");
		SQL.append(" ) ");
		SQL.append(" ) a");
		SQL.append(" group by a.dimension_member_sk ");
		SQL.append(" )");
		
		SQL.append(" union");
		
		//*************************************
		//This is the dimension members that are found in both of the following:
		//	1. hierarchy line item of the project locked sheet templates;
		//  2. dimension member detail tables.
		//We get the purge marker dttm from event_log table
		//*************************************

		SQL.append(" (");
		SQL.append(" select	a.dimension_member_sk,");
		SQL.append(" coalesce(max(case when a.created_dttm <= c.marker_dttm then a.created_dttm end), max(a.created_dttm)) as max_date");
		SQL.append(" from 	dimension_member_detail a,");
		SQL.append(" (select	distinct hli.dimension_member_sk, ");
		SQL.append(" b.marker_dttm");
		SQL.append(" from 	hierarchy_line_item hli,");
		SQL.append(" (select	distinct sta.hierarchy_definition_sk, ");
		SQL.append(" el.created_dttm as marker_dttm ");
		SQL.append(" from	sheet_template_axis sta, ");
		SQL.append(" sheet_definition sd, ");
		SQL.append(" project_definition pd, ");
		SQL.append(" event_log el ");
		SQL.append(" where	sta.sheet_template_sk = sd.sheet_template_sk ");
		SQL.append(" and	sd.project_definition_sk = pd.project_definition_sk ");
		SQL.append(" and	upper(el.event_cd) = 'PROJECTLOCKED' ");
		SQL.append(" and	el.object_sk = pd.project_definition_sk ");
		SQL.append(" and	pd.locked_flg = '0'");// --Filter on All Unlocked Projects
		SQL.append(" ) b");
		SQL.append(" where	hli.hierarchy_definition_sk = b.hierarchy_definition_sk) c");
		SQL.append(" where	a.dimension_member_sk = c.dimension_member_sk");
		// max_date is the newest detail row created up to a marker time, which keeps the last
		// version that existed at that marker. A member with no row up to a marker keeps its
		// newest row.
		SQL.append(" group by a.dimension_member_sk");
		SQL.append(" )");
		
		SQL.append(" union");
		
		//*************************************
		//This is the dimension members that are found in both of the following:
		//	1. hierarchy line item of the project locked sheet templates;
		//  2. dimension member detail tables.
		//We get the purge marker dttm from project_definition table
		//*************************************
		
		SQL.append(" (");
		SQL.append(" select	a.dimension_member_sk,");
		SQL.append(" coalesce(max(case when a.created_dttm <= c.marker_dttm then a.created_dttm end), max(a.created_dttm)) as max_date");
		SQL.append(" from 	dimension_member_detail a,");
		SQL.append(" (select	distinct hli.dimension_member_sk, ");
		SQL.append(" b.marker_dttm");
		SQL.append(" from 	hierarchy_line_item hli,");
		SQL.append(" (select	distinct sta.hierarchy_definition_sk, ");
		SQL.append(" pd.locked_dttm as marker_dttm ");
		SQL.append(" from	sheet_template_axis sta, ");
		SQL.append(" sheet_definition sd, ");
		SQL.append(" project_definition pd");
		SQL.append(" where	sta.sheet_template_sk = sd.sheet_template_sk ");
		SQL.append(" and	sd.project_definition_sk = pd.project_definition_sk ");
		SQL.append(" and	pd.locked_flg = '1'");// --Filter on All Locked Projects
		SQL.append(" ) b");
		SQL.append(" where	hli.hierarchy_definition_sk = b.hierarchy_definition_sk) c");
		SQL.append(" where	a.dimension_member_sk = c.dimension_member_sk");
		SQL.append(" group by a.dimension_member_sk");
		SQL.append(" )");
		SQL.append(" union");
		//******************************************************************
		// Dimension members that are not tied to any hierarchy line item
		//******************************************************************

		SQL.append(" (");
		SQL.append(" select	distinct dmd.dimension_member_sk, ");
		SQL.append(" max(dmd.created_dttm) as max_date ");
		SQL.append(" from	dimension_member dm,  ");
		SQL.append(" dimension_member_detail dmd ");
		SQL.append(" where	dmd.dimension_member_sk = dm.dimension_member_sk ");
		SQL.append(" and 	dm.dimension_member_sk not in	(select	distinct dimension_member_sk ");
		SQL.append(" from 	hierarchy_line_item) ");

		SQL.append(" group by dmd.dimension_member_sk");
		SQL.append(" )) filter2");
		SQL.append(" where 	filter1.dimension_member_sk = filter2.dimension_member_sk");
		// Matching on equal created_dttm keeps every row that ties for the newest time.
		SQL.append(" and 	filter1.created_dttm = filter2.max_date ");
		SQL.append(" )");
		
		List<Integer> toBeClearedIds=jdbcTemplate.queryForList(SQL.toString(), Integer.class);
		
		if (toBeClearedIds.size()>0) {
			logger.info("MainSchemaManager.clearUnwantedRowsFromDimensionMemberDetail():: FOUND " + toBeClearedIds.size() + " to be deleted!!");
			final String deleteSQL="DELETE FROM dimension_member_detail WHERE dimension_member_detail_sk = ?";
			// The ids are sent as one batch of single-row deletes. deletes.length is the number of
			// statements, not the number of rows removed.
			int[] deletes=jdbcTemplate.batchUpdate(deleteSQL, new BatchPreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement pstmt, int i) throws SQLException {
					Integer id=toBeClearedIds.get(i);
					pstmt.setInt(1, id);
				}

				@Override
				public int getBatchSize() {
					return toBeClearedIds.size();
				}
			});
			logger.info("MainSchemaManager.clearUnwantedRowsFromDimensionMemberDetail():: DELETED " + deletes.length + " rows.; ACTUAL COUNT: " + toBeClearedIds.size());
		}
		// The marker is recorded even when no rows were found, so the query runs only once.
		insertIntoSentinelTable(DMDL_PRESERVE_EVENT_DESC);
	}
	
	private void doUpgradeToRfw32_5() {
		if (hasCleanupBeenRunForGivenAction(PROJECT_DATA_USERID_EVENT_DESC))
			return;
		// widen created_user_id to VARCHAR(128) in all project data tables
		SchemaDbHelper sdh=new SchemaDbHelper(dataSource, jdbcUtil.getSchemaName());
		List<String> tables=sdh.getTables();
		List<String> projTables=new ArrayList<>();
		for (String s:tables) {
			// The prefix test ignores case because database metadata may return table names in
			// upper case.
			if (s.toLowerCase().startsWith("project_data"))
				projTables.add(s);
		}
		boolean isOracle=jdbcUtil.isOracle();
		for(String t:projTables) {
			String sql;
			// Oracle and the other supported database use different column-type syntax, so one of
			// two ALTER forms is chosen.
			if (isOracle)
				sql="ALTER TABLE " + t + " MODIFY created_user_id VARCHAR(128)";
			else
				sql="ALTER TABLE " + t + " ALTER COLUMN created_user_id TYPE VARCHAR(128)";
			logger.info("updating size of created_user_id in table: " + t);
			jdbcTemplate.update(sql);
		}
		insertIntoSentinelTable(PROJECT_DATA_USERID_EVENT_DESC);
	}
	
	private void insertIntoSentinelTable(String desc) {
		try {
			Event evt=new Event();
			evt.setCode(EventCode.System);
			evt.setDescription(desc);
			evt=eventService.addEvent(evt);
			logger.info("MainSchemaManager.insertIntoSentinelTable():: The event_log table has an recording of running the preserve on dimension member detail.");
		}catch(DataAccessException e) {
			logger.error("FAILED changing status of sentinel_tbl.", e);
		}
	}
	
	private boolean hasCleanupBeenRunForGivenAction(String desc) {
		try {
			List<Event> events=eventService.getEvents(EventCode.System, desc);
			if(events==null)
				return false;
			//a matching row in the event_log table means the action has already been run.
			switch (events.size()) {
			case 0:return false;
			case 1:return true;
			default: logger.info("MainSchemaManager.hasCleanupBeenRunForGivenAction():: multiple instances found!!"); return true;
			}
		}catch(EmptyResultDataAccessException e) {
			//not found.
		}
		return false;
	}
}
