/*
 * Reads and writes the stress-testing configuration tables through JDBC. These cover projects and
 * their numbered iterations, sheet categories and templates, per-project sheets with their period
 * columns, rows and scenarios, entities, time periods and data-load history. SQL runs through a
 * positional JdbcTemplate or a NamedParameterJdbcTemplate that binds bean properties by name, and
 * inserts read their new surrogate keys back from a GeneratedKeyHolder. Creating or changing a
 * project or template fans out into createSheet for each template or project, which replaces the
 * affected sheets. A project starts with iterations 0 and 1, and each later iteration copies the
 * current iteration's data before the project's current_iteration_num moves forward.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ibm.icu.util.Calendar;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.DataLoadHistoryItem;
import com.ralnoro.stress.config.bean.Entity;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetColumn;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetScenarioConfig;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.DataLoadHistoryItemMapper;
import com.ralnoro.stress.jdbc.mapper.EntityMapper;
import com.ralnoro.stress.jdbc.mapper.ProjectIterationMapper;
import com.ralnoro.stress.jdbc.mapper.ProjectMapper;
import com.ralnoro.stress.jdbc.mapper.SheetCategoryMapper;
import com.ralnoro.stress.jdbc.mapper.SheetColumnMapper;
import com.ralnoro.stress.jdbc.mapper.SheetConfigMapper;
import com.ralnoro.stress.jdbc.mapper.SheetRowMapper;
import com.ralnoro.stress.jdbc.mapper.SheetScenarioConfigMapper;
import com.ralnoro.stress.jdbc.mapper.SheetTemplateMapper;
import com.ralnoro.stress.jdbc.mapper.TimePeriodMapper;
import com.ralnoro.stress.security.Security;
import com.ralnoro.stress.util.AppSpringContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class is the Spring service for persisting model to the config tables.
 */
public class ConfigService extends BaseService implements IConfigService {
	
	/**
	 * Shared by all instances; every message here is logged at debug level only.
	 */
	private static final Log log = LogFactory.getLog(ConfigService.class);
	
	/**
	 * Used for positional "?" parameters, batch deletes and statements built by hand with
	 * PreparedStatementCreator.
	 */
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Used where SQL uses ":name" placeholders, filled from getters on the bean passed in through
	 * BeanPropertySqlParameterSource.
	 */
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
    /**
     * Creates and advances the workflow process tied to a project; it is called only when the
     * project's process definition key is non-zero.
     */
    private IProcessOrchestrationService taskService;

	/**
	 * Constructor that is called for autowiring. Sets the dataSource and class variables.
	 * @param dataSource the JDBC data source. Autowired by Spring.
	 */
	@Autowired
	public ConfigService(AtomikosNonXADataSourceBean dataSource, IProcessOrchestrationService taskService) {
		// Both templates are built on the same data source, so Spring's transaction management can
		// bind them to one connection within a @Transactional method.
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.taskService = taskService;
	}
	/**
	 * Removes the project's process link first and then the project row. If no row has the key,
	 * the count is 0 and StressException is thrown. The method declares no checked exceptions, so
	 * StressException is unchecked and Spring's default rule rolls back the earlier link delete.
	 */
	@Override
	@Transactional
	@Security(Project.class)
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void deleteProject(int projectKey) {
		// delete record from workflow table
		deleteProcess(projectKey);
		// delete the project record
		String sql = "delete from project_definition where project_definition_sk=?";
		// update returns the number of rows affected; the key is the primary key, so a successful
		// delete gives exactly 1.
		int count = jdbcTemplate.update(sql, projectKey);
		if (count != 1) {
			throw new StressException("services.project.delete.id.not.exist.fmt.txt", new Object[]{projectKey});
		}
	}

	/**
	 * Deletes many projects in one JDBC batch, with one statement execution per key in list order.
	 * An empty list sends an empty batch and returns without error. Unlike deleteProject, no
	 * process links are removed here.
	 */
	@Override
	@Transactional
	@Security(Project.class)
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void deleteProjects(final List<Integer> projectKeys) {
		log.debug("deleteProjects for projectKeys=" + projectKeys);
		String deleteSql = "delete from project_definition where project_definition_sk = ?";
		// getBatchSize tells Spring how many times to call setValues, with i running from 0 to
		// size-1.
		int[] batchResults = jdbcTemplate.batchUpdate(deleteSql, new BatchPreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement pstmt, int i) throws SQLException {
				pstmt.setInt(1, projectKeys.get(i));
			}

			@Override
			public int getBatchSize() {
				return projectKeys.size();
			}
		});
		// check the batchResults for not found entries
		for ( int numUpdated : batchResults) {
			// Only an explicit 0 counts as "not found"; drivers that report
			// Statement.SUCCESS_NO_INFO (-2) pass this check. Throwing after the batch has run
			// relies on the transaction to undo the deletes that did succeed.
			if(numUpdated == 0) {
				throw new StressException("services.project.delete.id.not.exist.multiple.txt");
			}
		}
		log.debug("Deleted " + batchResults.length + " projects.");
	}

	/**
	 * Removes the row linking a project to its workflow process; deleting zero rows is not an
	 * error here.
	 */
	private void deleteProcess(int projectKey) {
		jdbcTemplate.update("delete from process_def_x_project where project_definition_sk = ?", projectKey);
	}

	/**
	 * Stamps the creating user and time, defaults the as-of date to now, and inserts the project.
	 * It then adds baseline iteration 0 and current iteration 1, starts a process if one is
	 * configured, and builds a sheet for every template. The project is read back at the end, so
	 * the result holds the values the database computed.
	 */
	@Override
	@Transactional
	@Security
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public Project createProject(Project project) {
		// The user comes from the current session; this needs a session with a user, or the chain
		// of calls fails.
		String user = RiskSessionHolder.getSession().getUser().getDisplayName();
		project.setCreatedByUser(user);
		project.setUpdatedByUser(user);
		// One Timestamp is shared so that the created and updated times are identical on a new
		// project.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		project.setCreatedTimestamp(timestamp);
		project.setUpdatedTimestamp(timestamp);
		if (project.getAsOfDate() == null) {
			project.setAsOfDate(new Date());
		}
		// Matches iteration 1, created below, which is the first editable iteration after baseline
		// 0.
		project.setCurrentIterationNum(1);
		String sql = "INSERT INTO project_definition " + 
		"(project_nm, project_desc, created_user, updated_user, created_dttm, updated_dttm, as_of_dt, process_start_dt, process_notification_cd, current_iteration_num) " +
		"VALUES " +
		"(:projectName, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp, :asOfDate, :processStartDate, :processNotificationType, :currentIterationNum)";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(project);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder);
		// getKeys returns every generated column by name, and the surrogate key is taken from it
		// and cast to Integer. Iterations created below need this key, so it must be set before
		// they are created.
		project.setProjectKey((Integer)keyHolder.getKeys().get("project_definition_sk"));

		// create initial iteration
		createProjectIteration(project, 0); // baseline
		createProjectIteration(project, 1); // get new current iteration

		//Call back to the project with the new processKey, after creating the project
		if(project.getProcessDefinitionKey() != 0) {
			// Zero means "no process", so a workflow instance is started only when a process
			// definition key was given.
			project.setProcessKey(taskService.createProcess(project));
		}

		List<SheetTemplate> templates = listSheetTemplates();
		// The bean is looked up in the application context so that calls go through Spring's
		// proxy, where @Transactional, @Security and @PreAuthorize on createSheet apply. A direct
		// this.createSheet call would skip the proxy.
		IConfigService configService = (IConfigService) AppSpringContext.getApplicationContext().getBean("configService");
		for (SheetTemplate template : templates) {
			configService.createSheet(project, template);
		}
		
		// The project is read back by getKey, so the returned object reflects the stored row
		// together with whatever ProjectMapper joins in.
		Project createdProject = configService.getProject(project.getKey());
		return createdProject;
	}
	
	/**
	 * Opens iteration N+1 from the project's current iteration N. It copies N's line items, cell
	 * values and comments under the new iteration key, then points the project at N+1. For
	 * example, with current iteration 3, iteration 4 is inserted, rows keyed by 3's iteration_sk
	 * are duplicated under 4's key, and current_iteration_num becomes 4. Everything runs in one
	 * transaction.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public ProjectIteration createNextProjectIteration(int projectKey, String nodeId) {
		
		Project project = getProject(projectKey);
		int fromIterationNum = project.getCurrentIterationNum();
		int fromIterationKey = project.getCurrentIterationKey();
		ProjectIteration newIteration = createProjectIteration(project, fromIterationNum + 1);
		// Final so the anonymous PreparedStatementSetter classes in populateIterationData can read
		// it.
		final int toIterationKey = newIteration.getIterationKey();

		// copy iteration data from current to new iteration
		populateIterationData(fromIterationKey, toIterationKey);
		
		// update project_definition to point to newest current_iteration_num
		String sql = "UPDATE project_definition set current_iteration_num=:iterationNum where project_definition_sk=:projectKey";
		// The parameter names iterationNum and projectKey are resolved against the new iteration
		// bean, not the project.
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(newIteration);
		namedParameterJdbcTemplate.update(sql, fileParameters);

		//Update the task id associated with the process instance, if it hasn't been made null.
		if (nodeId != null && project.getProcessKey() != 0) {
			// Moves the workflow to the given node for the new iteration number. A null nodeId, or
			// a project without a process (key 0), leaves the workflow where it is.
			taskService.iterateToTask(project.getProcessKey(), newIteration.getIterationNum(), nodeId);
		}

		return newIteration;
	}

	/**
	 * Copies three tables with INSERT ... SELECT. The first "?" supplies the new iteration_sk as a
	 * constant column in the select list, and the second picks the source rows. The order in which
	 * the values are bound must match this, or data would be copied from the wrong iteration. A
	 * source iteration with no rows inserts 0 rows and is not an error.
	 */
	private void populateIterationData(int fromIterationKey, int toIterationKey) {
		String sql = "insert into line_item_scenario "
				+ "(iteration_sk,hierarchy_definition_sk,scenario_definition_sk,entity_definition_sk,li_key,period_id,measure_val,source_cd) "
				+ "select ? as iteration_sk, hierarchy_definition_sk, scenario_definition_sk, entity_definition_sk, li_key, period_id, measure_val, source_cd "
				+ "from line_item_scenario where iteration_sk=?";
		int count = jdbcTemplate.update(sql, new PreparedStatementSetter() {
			public void setValues(PreparedStatement preparedStatement) throws SQLException {
				int i=1;
				preparedStatement.setInt(i++, toIterationKey);
				preparedStatement.setInt(i++, fromIterationKey);
			}
		});
		log.debug("Inserted " + count + " rows to line_item_scenario fromIterationKey=" + fromIterationKey + " toIterationKey=" + toIterationKey);

		// Cell values keep their original update_dttm, user_id and previous_cell_value, so the
		// copy preserves the edit history of each cell rather than stamping it as new.
		sql = "insert into sheet_cell_value "
				+ "(sheet_definition_sk,scenario_definition_sk,entity_definition_sk,iteration_sk,li_key,column_nm,update_dttm,cell_value,user_id,previous_cell_value) "
				+ "select sheet_definition_sk,scenario_definition_sk,entity_definition_sk,? as iteration_sk,li_key,column_nm,update_dttm,cell_value,user_id,previous_cell_value "
				+ "from sheet_cell_value where iteration_sk=?";
		count = jdbcTemplate.update(sql, new PreparedStatementSetter() {
			public void setValues(PreparedStatement preparedStatement) throws SQLException {
				int i=1;
				preparedStatement.setInt(i++, toIterationKey);
				preparedStatement.setInt(i++, fromIterationKey);
			}
		});
		log.debug("Inserted " + count + " rows to sheet_cell_value fromIterationKey=" + fromIterationKey + " toIterationKey=" + toIterationKey);

		// Comments are copied the same way, keeping their original author and timestamp.
		sql = "insert into sheet_comment "
				+ "(sheet_definition_sk,scenario_definition_sk,entity_definition_sk,iteration_sk,li_key,column_nm,update_dttm,comment_txt,user_id) "
				+ "select sheet_definition_sk,scenario_definition_sk,entity_definition_sk,? as iteration_sk,li_key,column_nm,update_dttm,comment_txt,user_id "
				+ "from sheet_comment where iteration_sk=?";
		count = jdbcTemplate.update(sql, new PreparedStatementSetter() {
			public void setValues(PreparedStatement preparedStatement) throws SQLException {
				int i=1;
				preparedStatement.setInt(i++, toIterationKey);
				preparedStatement.setInt(i++, fromIterationKey);
			}
		});
		log.debug("Inserted " + count + " rows to sheet_comment fromIterationKey=" + fromIterationKey + " toIterationKey=" + toIterationKey);
	}

	/**
	 * Inserts one project_iteration row for the project and returns it with its generated
	 * iteration_sk. The project must already have its key set. Nothing here changes the project's
	 * current_iteration_num; callers do that themselves.
	 */
	private ProjectIteration createProjectIteration(Project project, int iterationNum) {
		ProjectIteration iteration = new ProjectIteration();
		iteration.setProjectKey(project.getProjectKey());
		iteration.setIterationNum(iterationNum);
		String user = RiskSessionHolder.getSession().getUser().getDisplayName();
		iteration.setCreatedByUser(user);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		iteration.setCreatedTime(timestamp);

		String sql = "INSERT INTO project_iteration " + 
		"(project_definition_sk, iteration_num, created_user, created_dttm) " +
		"VALUES " +
		"(:projectKey, :iterationNum, :createdByUser, :createdTime)";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(iteration);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder);
		iteration.setIterationKey((Integer)keyHolder.getKeys().get("iteration_sk"));
		return iteration;
	}
	
	/**
	 * Compares the stored project with the incoming one. When the process definition changed, the
	 * old process link is dropped and a new process is created, or the key is reset to 0 for
	 * "none". The fields are then saved, and if the as-of date moved, each template's sheet is
	 * rebuilt so that its period columns follow the new date.
	 */
	@Override
	@Transactional
	@Security
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public Project updateProject(Project project) {
		log.debug("ConfigService.updateProject()");
		Project currentProject = getProject(project.getProjectKey());
		// Comparison uses !=, so the keys are treated as primitive ints; an unchanged definition
		// leaves the existing process alone.
		if( currentProject.getProcessDefinitionKey() != project.getProcessDefinitionKey() ) {
			// delete record from workflow table
			deleteProcess(project.getProjectKey());

			//check to see if project's process id is being set to none
			// if process key is equal to 0 then we will consider process id to be null
			if(project.getProcessDefinitionKey() != 0){
				project.setProcessKey(taskService.createProcess(project));
			} else {
				project.setProcessKey(0);
			}
		}

		// saveProject returns a fresh copy read from the database, so the date comparison below
		// uses the stored as-of date.
		project = saveProject(project);
		
		// if the as of date changes we have to re create all sheet columns
		IConfigService configService = (IConfigService) AppSpringContext.getApplicationContext().getBean("configService");
		// Rebuilding is needed because createSheet picks period columns in a window around the
		// as-of date. Without it, the columns would still cover the old window.
		if( ! currentProject.getAsOfDate().equals(project.getAsOfDate()) ) {
			List<SheetTemplate> sheetTemplates = listSheetTemplates();
			for (SheetTemplate st : sheetTemplates) {
				configService.createSheet(project, st);
			}
		}
		
		return project;
	}

	/**
	 * Updates the editable project columns and the update stamp; created fields and
	 * current_iteration_num are not written. The result is read back with getProject.
	 */
	@Override
	@Transactional
	@Security
	public Project saveProject(Project project) {
		project.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getDisplayName());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		project.setUpdatedTimestamp(timestamp);
		String sql = "UPDATE project_definition set project_nm=:projectName, project_desc=:description, updated_user=:updatedByUser, as_of_dt=:asOfDate, process_start_dt=:processStartDate, process_notification_cd=:processNotificationType, updated_dttm=:updatedTimestamp where project_definition_sk=:projectKey";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(project);
		namedParameterJdbcTemplate.update(sql, fileParameters);
		return getProject(project.getProjectKey());
	}

	/**
	 * SUPPORTS joins a caller's transaction if there is one and otherwise runs without one, which
	 * suits these read-only queries.
	 */
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	@Security
	public List<Project> listProjects() {
		log.debug("listProjects");
		List<Project> projects = jdbcTemplate.query(ProjectMapper.getSql("left", null), new ProjectMapper());
		log.debug("Got " + projects.size() + " project metas back");
		return projects;
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	@Security
	public Project getProject(int projectKey) {
		log.debug("getProject for projectKey=" + projectKey);
		// queryForObject throws EmptyResultDataAccessException when no project has this key.
		Project project = jdbcTemplate.queryForObject(ProjectMapper.getSql("left", "p.project_definition_sk=?"), new Object[]{projectKey}, new ProjectMapper());
		return project;
	}
	
	/**
	 * "Current" means the highest iteration_num for the project, found by the subquery, not the
	 * value stored in project_definition. If the project has no iterations, queryForObject throws
	 * EmptyResultDataAccessException.
	 */
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public ProjectIteration getCurrentProjectIteration(int projectKey) {
		log.debug("getCurrentProjectIteration for projectKey=" + projectKey);
		String sql = "select * from project_iteration "
				+ "where project_definition_sk=? "
				+ "and iteration_num=(select max(iteration_num) from project_iteration where project_definition_sk=?)";
		ProjectIteration iteration = jdbcTemplate.queryForObject(sql, new ProjectIterationMapper(),
				projectKey, projectKey);
		return iteration;
	}

	/**
	 * Same query as getCurrentProjectIteration, but NOT_SUPPORTED suspends any caller transaction.
	 * The read therefore runs outside it and does not see that transaction's uncommitted rows.
	 */
	@Override
	@Transactional(propagation=Propagation.NOT_SUPPORTED)
	public ProjectIteration getCurrentProjectIterationNoTX(int projectKey) {
		log.debug("getCurrentProjectIterationNoTX for projectKey=" + projectKey);
		String sql = "select * from project_iteration "
				+ "where project_definition_sk=? "
				+ "and iteration_num=(select max(iteration_num) from project_iteration where project_definition_sk=?)";
		ProjectIteration iteration = jdbcTemplate.queryForObject(sql, new ProjectIterationMapper(),
				projectKey, projectKey);
		return iteration;
	}
	
	/**
	 * Looks up the iteration numbered one below the highest. For iterations 0..4 it returns 4-1=3,
	 * and with only 0 and 1 it returns baseline 0. When no row matches, for example a lone
	 * iteration 0 giving -1, it returns null instead of throwing.
	 */
	@Transactional
	@Override
	public ProjectIteration getPreviousProjectIteration(int projectKey) {
		log.debug("getPreviousProjectIteration for projectKey=" + projectKey);
		String sql = "select * from project_iteration "
				+ "where project_definition_sk=? "
				+ "and iteration_num=(select (max(iteration_num) - 1) from project_iteration where project_definition_sk=?)";
		ProjectIteration iteration = null;
		try {
			iteration = jdbcTemplate.queryForObject(sql, new ProjectIterationMapper(), projectKey, projectKey);
		} catch (EmptyResultDataAccessException erdae) {
			log.debug("No previous iteration found for project: " + projectKey);
		}
		return iteration;
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<ProjectIteration> getProjectIterationsForProject(int projectKey) {
		log.debug("getProjectIterationsForProject projectKey=" + projectKey);
		String sql = "select * from project_iteration "
				+ "where project_definition_sk=? "
				+ "order by iteration_num";
		List<ProjectIteration> iterations = jdbcTemplate.query(sql, new ProjectIterationMapper(),
				projectKey);
		return iterations;
	}
	
	/**
	 * A null iterationNum means the current (highest) iteration; otherwise exactly one row with
	 * that number must exist, or queryForObject throws.
	 */
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public ProjectIteration getProjectIteration(int projectKey, Integer iterationNum) {
		log.debug("getProjectIteration projectKey=" + projectKey + " iterationNum=" + iterationNum);
		if (iterationNum == null) {
			return getCurrentProjectIteration(projectKey);
		} else {
			String sql = "select * from project_iteration "
					+ "where project_definition_sk=? "
					+ "and iteration_num=?";
			ProjectIteration iteration = jdbcTemplate.queryForObject(sql, new ProjectIterationMapper(),
					projectKey, iterationNum);
			return iteration;			
		}
	}
	
	/**
	 * Builds each sheet of a project in bulk with four queries instead of one set per sheet:
	 * sheets, then all their columns, then all their rows, then the project's scenarios. An empty
	 * project returns the empty list before any IN lists are built.
	 */
	@Override
	@Security
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<SheetConfig> listSheetConfigs(int projectKey) {
		log.debug("listSheetConfigs for projectKey=" + projectKey);
		// The clause starts with "and" because listSheetConfigsOnly appends it straight to the
		// mapper's base query; the key is concatenated as an int.
		List<SheetConfig> scs = listSheetConfigsOnly(" and s.project_definition_sk="+projectKey);
		if (scs.size() <= 0) {
			return scs;
		}

		// do it in bulk
		Map<Integer, SheetConfig> sheetKeyToSheetConfig = new HashMap<Integer, SheetConfig>();
		Map<Integer, SheetConfig> hierKeyToSheetConfig = new HashMap<Integer, SheetConfig>();
		for (SheetConfig sheetConfig : scs) {
			sheetKeyToSheetConfig.put(sheetConfig.getSheetKey(), sheetConfig);
			hierKeyToSheetConfig.put(sheetConfig.getHierarchyKey(), sheetConfig);
			// Every sheet gets an empty list before the column pass, so sheets without columns end
			// up with an empty list rather than null.
			sheetConfig.setSheetColumns(new ArrayList<SheetColumn>());
		}
		SheetColumnMapper columnMapper = new SheetColumnMapper();
		String whereClause = "sheet_definition_sk in " + JdbcUtil.toList(scs, "SheetKey", JdbcUtil.VM.Parens);
		List<SheetColumn> sheetColumns = jdbcTemplate.query(columnMapper.getSql(whereClause), columnMapper);
		for (SheetColumn sheetColumn : sheetColumns) {
			// Each column is routed to its sheet by sheet key; the columns come from the same
			// sheets, so the lookup finds a match.
			sheetKeyToSheetConfig.get(sheetColumn.getSheetKey()).addSheetColumn(sheetColumn);
		}

		// the row mapper collects the rows per hierarchy while the query runs
		SheetRowMapper rowMapper = new SheetRowMapper();
		whereClause = "li.hierarchy_definition_sk in " + JdbcUtil.toList(scs, "HierarchyKey", JdbcUtil.VM.Parens);
		// The query result is discarded; SheetRowMapper keeps the rows it maps, grouped by
		// hierarchy, and they are read from it below.
		jdbcTemplate.query(rowMapper.getSql(whereClause), rowMapper);
		for (SheetConfig sheetConfig : scs) {
			// Sheets sharing a hierarchy receive rows from the same group.
			sheetConfig.setRows(rowMapper.getRows(sheetConfig.getHierarchyKey()));
			sheetConfig.setRowsByLiKey(rowMapper.getRowsByLiKey(sheetConfig.getHierarchyKey()));
		}
		
		// tack all project scenarios onto all sheets
		String sql = "select * from scenario_definition where project_definition_sk=?";
		// Scenarios belong to the project, so each sheet gets its own copy of every scenario,
		// stamped with that sheet's key. For example, 3 sheets and 2 scenarios give 6 new objects,
		// 2 per sheet. With no scenarios, getSheetScenarios stays as the mapper left it.
		List<SheetScenarioConfig> sscs = jdbcTemplate.query(sql, new Object[]{projectKey}, new SheetScenarioConfigMapper());
		for (SheetScenarioConfig ssc : sscs) {
			for (SheetConfig sheetConfig : scs) {
				if (sheetConfig.getSheetScenarios() == null) {
					sheetConfig.setSheetScenarios(new ArrayList<SheetScenarioConfig>());
				}
				SheetScenarioConfig ssc2 = new SheetScenarioConfig();
				ssc2.setSheetKey(sheetConfig.getSheetKey());
				ssc2.setScenarioKey(ssc.getScenarioKey());
				ssc2.setScenarioName(ssc.getScenarioName());
				ssc2.setProjectKey(ssc.getProjectKey());
				sheetConfig.getSheetScenarios().add(ssc2);
			}
		}

		return scs;
	}
	
	/**
	 * Appends the caller's clause verbatim to the mapper's base query. The clause must therefore
	 * be valid SQL that continues that query, usually starting with "and".
	 */
	@Override
	@Security
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<SheetConfig> listSheetConfigsOnly(String clause) {
		SheetConfigMapper mapper = new SheetConfigMapper();
		String sql = mapper.getSql() + clause;
		List<SheetConfig> scs = jdbcTemplate.query(sql, mapper);
		
		return scs;
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<Entity> listEntities() {
		log.debug("listEntities");
		String sql = "select * from entity_definition order by entity_definition_sk";
		List<Entity> entities = jdbcTemplate.query(sql, new EntityMapper());
		return entities;
	}
	
	/**
	 * Loads the entities whose keys appear in the list, rendered by JdbcUtil as a parenthesised IN
	 * list; the result order is not fixed by the query.
	 */
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<Entity> getEntities(List<Integer> entityKeys) {
		log.debug("getEntity entityKeys=" + entityKeys);
		String sql = "select * from entity_definition where entity_definition_sk in " + JdbcUtil.toList(entityKeys, JdbcUtil.VM.Parens);
		List<Entity> entities = jdbcTemplate.query(sql, new EntityMapper());
		return entities;
	}
	
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public Entity getRootEntity() {
		log.debug("getRootEntity");
		String sql = "select * from entity_definition where parent_entity_definition_sk is null";
		Entity entity = jdbcTemplate.queryForObject(sql, new EntityMapper());
		return entity;
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<SheetCategory> listSheetCategories() {
		log.debug("listSheetCategories");
		String sql = "select * from sheet_category";
		List<SheetCategory> scs = jdbcTemplate.query(sql, new SheetCategoryMapper());
		return scs;
	}
	
	/**
	 * Returns only categories used by at least one sheet of the project; DISTINCT in the subquery
	 * collapses categories shared by several sheets.
	 */
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<SheetCategory> listSheetCategories(int projectKey) {
		log.debug("listSheetCategories for projectKey=" + projectKey);
		String sql = "select * from sheet_category c where sheet_category_sk in "
				+ "(select distinct sheet_category_sk from sheet_definition where project_definition_sk=?)";
		List<SheetCategory> scs = jdbcTemplate.query(sql, new Object[]{projectKey}, new SheetCategoryMapper());
		return scs;
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public SheetCategory getSheetCategory(int categoryKey) {
		String sql = "select * from sheet_category where sheet_category_sk=?";
		SheetCategory category = jdbcTemplate.queryForObject(sql, new Object[]{categoryKey}, new SheetCategoryMapper());
		return category;
	}

	/**
	 * Inserts the category and returns the same object with its generated sheet_category_sk set.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public SheetCategory createSheetCategory(SheetCategory category) {
		String sql = "INSERT INTO sheet_category (sheet_category_nm) VALUES (:name)";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder);
		int key = (Integer)keyHolder.getKeys().get("sheet_category_sk");
		category.setCategoryKey(key);
		return category;		
	}
	
	/**
	 * Matches on categoryKey; a key with no row updates nothing and raises no error.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void updateSheetCategory(SheetCategory category) {
		String sql = "UPDATE sheet_category set sheet_category_nm=:name where sheet_category_sk=:categoryKey";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
		namedParameterJdbcTemplate.update(sql, fileParameters);
	}

	/**
	 * Unlike the batch deletes, a missing key here is silently ignored.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void deleteSheetCategory(int categoryKey) {
		String sql = "delete from sheet_category where sheet_category_sk=?";
		jdbcTemplate.update(sql, categoryKey);
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<SheetColumn> getSheetColumns(int sheetKey) {
		SheetColumnMapper mapper = new SheetColumnMapper();
		return jdbcTemplate.query(mapper.getSql("sheet_definition_sk=?"), new Object[]{sheetKey}, mapper);
	}

	/**
	 * Returns the mapper itself rather than a list, because after the query it holds the rows both
	 * in order and keyed by line item for this hierarchy.
	 */
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public SheetRowMapper getSheetRows(int hierarchyKey) {
		SheetRowMapper mapper = new SheetRowMapper();
		jdbcTemplate.query(mapper.getSql("li.hierarchy_definition_sk="+hierarchyKey), mapper);
		return mapper;
	}
	
	/**
	 * Assembles one sheet: its definition, the project's scenarios in key order stamped with this
	 * sheet's key, its columns, and its hierarchy's rows. A missing sheet makes the first
	 * queryForObject throw.
	 */
	@Override
	@Security
	@Transactional(propagation=Propagation.SUPPORTS)
	public SheetConfig getSheetConfig(int sheetKey) {
		log.debug("getSheetConfig for sheetKey=" + sheetKey);
		SheetConfigMapper mapper = new SheetConfigMapper();
		String sql = mapper.getSql() + " and s.sheet_definition_sk=?";
		SheetConfig sc = jdbcTemplate.queryForObject(sql, new Object[]{ sheetKey }, mapper);
		
		sql = "select * from scenario_definition where project_definition_sk=? order by scenario_definition_sk";
		List<SheetScenarioConfig> sscs = jdbcTemplate.query(sql, new SheetScenarioConfigMapper(), sc.getProjectKey());
		for (SheetScenarioConfig ssc : sscs) {
			ssc.setSheetKey(sheetKey);
		}
		sc.setSheetScenarios(sscs);
		
		sc.setSheetColumns(getSheetColumns(sheetKey));
		
		SheetRowMapper rowMapper = getSheetRows(sc.getHierarchyKey());
		sc.setRows(rowMapper.getRows());
		sc.setRowsByLiKey(rowMapper.getRowsByLiKey());
		
		return sc;
	}
	
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<SheetTemplate> listSheetTemplates() {
		String sql = "select * from sheet_template";
		List<SheetTemplate> list = jdbcTemplate.query(sql, new SheetTemplateMapper());
		return list;
	}
	
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public SheetTemplate getSheetTemplate(int id) {
		SheetTemplateMapper mapper = new SheetTemplateMapper();
		String sql = "select * from sheet_template where sheet_template_sk=?";
		SheetTemplate st = jdbcTemplate.queryForObject(sql, new Object[]{id}, mapper);
		return st;
	}

	/**
	 * Rejects a template whose hierarchy and period type are already used by another template. It
	 * then stamps users and times, replaces characters in the name, inserts the row, and creates
	 * its sheet in every existing project.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public SheetTemplate createSheetTemplate(SheetTemplate st) {
		int existingSheetSkForHierarchyAndPeriodType = getSheetForHierarchyAndPeriodType(st.getHierarchyKey(), st.getPeriodType());
		// -1 is the "none found" value from getSheetForHierarchyAndPeriodType, so any other value
		// means a clash.
		if (existingSheetSkForHierarchyAndPeriodType != -1) {
			throw new StressException("services.sheet.create.fail.hierarchy.and.period.type.already.exist.fmt.txt", new Object[] { st.getName() },
					"services.sheet.edit.fail.hier.period.already.exist.remediation.txt");
		}

		String user = RiskSessionHolder.getSession().getUser().getDisplayName();
		st.setCreatedByUser(user);
		st.setUpdatedByUser(user);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		st.setCreatedTimestamp(timestamp);
		st.setUpdatedTimestamp(timestamp);
		// The name is stored with every character other than letters, digits, underscore and space
		// replaced by "_". For example, "P&L-Q1" becomes "P_L_Q1".
		st.setName(safeStringSheetTemplateName(st.getName()));
		String sql = "INSERT INTO sheet_template (sheet_template_nm, sheet_category_sk, hierarchy_definition_sk, period_type_cd, "
				+ "num_history_periods, num_future_periods, sheet_template_desc, created_user, updated_user, created_dttm, updated_dttm) " +
				"VALUES (:name, :categoryKey, :hierarchyKey, :periodType, :numHistoryPeriods, :numFuturePeriods, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp)";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(st);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder);
		int id = (Integer)keyHolder.getKeys().get("sheet_template_sk");
		st.setId(id);
		List<Project> projects = listProjects();
		// The lookup goes through the Spring bean so that each createSheet call passes through the
		// proxy and its annotations.
		IConfigService configService = (IConfigService) AppSpringContext.getApplicationContext().getBean("configService");
		for (Project project : projects) {
			configService.createSheet(project, st);
		}
		return st;
	}

	/**
	 * Allows the hierarchy and period type pair to match only the template's own row, so a
	 * template can be saved unchanged. The row is then updated, and each project's sheet for this
	 * template is rebuilt so that the columns follow new period settings.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void updateSheetTemplate(SheetTemplate st) {
		int existingSheetSkForHierarchyAndPeriodType = getSheetForHierarchyAndPeriodType(st.getHierarchyKey(), st.getPeriodType());
		if (existingSheetSkForHierarchyAndPeriodType != -1) {
			// The existing key equals st.getId() when the only match is this template itself; any
			// other key means a different template already owns the pair.
			if (existingSheetSkForHierarchyAndPeriodType != st.getId()) {
				throw new StressException("services.sheet.update.fail.hierarchy.and.period.type.already.exist.fmt.txt", new Object[] { st.getName() },
						"services.sheet.edit.fail.hier.period.already.exist.remediation.txt");
			}
		}

		st.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getDisplayName());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		st.setUpdatedTimestamp(timestamp);
		st.setName(safeStringSheetTemplateName(st.getName()));
		String sql = "UPDATE sheet_template set "
				+ "sheet_template_nm=:name, sheet_template_sk=:id, sheet_category_sk=:categoryKey, hierarchy_definition_sk=:hierarchyKey, period_type_cd=:periodType, "
				+ "num_history_periods=:numHistoryPeriods, num_future_periods=:numFuturePeriods, sheet_template_desc=:description, updated_user=:updatedByUser, "
				+ "updated_dttm=:updatedTimestamp where sheet_template_sk=:id";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(st);
		namedParameterJdbcTemplate.update(sql, fileParameters);
		
		List<Project> projects = listProjects();
		IConfigService configService = (IConfigService) AppSpringContext.getApplicationContext().getBean("configService");
		for (Project project : projects) {
			configService.createSheet(project, st);
		}
	}
	
	/**
	 * Batch-deletes templates by key and throws if any key matched no row. An empty list deletes
	 * nothing and does not throw.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void deleteSheetTemplates(final List<Integer> ids) {
		log.debug("deleteSheetTemplates for ids=" + ids);
		String deleteSql = "delete from sheet_template where sheet_template_sk = ?";
		int[] batchResults = jdbcTemplate.batchUpdate(deleteSql, new BatchPreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement pstmt, int i) throws SQLException {
				pstmt.setInt(1, ids.get(i));
			}

			@Override
			public int getBatchSize() {
				return ids.size();
			}
		});
		// check the batchResults for not found entries
		for ( int numUpdated : batchResults) {
			if(numUpdated == 0) {
				throw new StressException("services.sheet.delete.id.not.exist.multiple.txt");
			}
		}
		log.debug("Deleted " + batchResults.length + " sheet templates.");
	}


	/**
	 * Replaces the project's sheet for this template. It deletes any old sheet_definition row,
	 * inserts a new one, and then adds one sheet_column per time period of the template's type
	 * that overlaps the window around the project's as-of date. The sheet config is read right
	 * after the definition insert, before the columns are added.
	 */
	@Override
	@Transactional
	@Security
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public SheetConfig createSheet(final Project project, final SheetTemplate st) {
		final int projectId = project.getKey();
		final int sheetTemplateId = st.getId();
		
		// remove any existing sheet for this project and template
		String sql = "delete from sheet_definition where project_definition_sk=? and sheet_template_sk=?";
		// Deleting first makes createSheet repeatable. Calling it again for the same project and
		// template leaves one sheet, not two, and the column insert below matches only that one
		// sheet.
		jdbcTemplate.update(sql, projectId, sheetTemplateId);

		// make the sheet_definition record first
		PreparedStatementCreator psc = new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				// RETURN_GENERATED_KEYS asks the driver to return the new sheet_definition_sk,
				// which is read from the KeyHolder by column name.
				PreparedStatement ps = connection.prepareStatement(
            		"insert into sheet_definition (sheet_template_sk, project_definition_sk) values(?,?)", Statement.RETURN_GENERATED_KEYS);
	            ps.setInt(1, sheetTemplateId);
	            ps.setInt(2, projectId);
	            return ps;
	        }
		};
		KeyHolder keyHolder = new GeneratedKeyHolder();
		jdbcTemplate.update(psc, keyHolder);
		int id = (Integer)keyHolder.getKeys().get("sheet_definition_sk");
		SheetConfig sheetConfig = getSheetConfig(id);
		
		// make the sheet_column records
		psc = new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				// Joins the new sheet_definition row with time_period and keeps the periods of the
				// template's type whose range overlaps the window, because end_dt >= from and
				// start_dt <= to.
				PreparedStatement ps = connection.prepareStatement(
            		"insert into sheet_column (sheet_definition_sk,period_id) "
            		+ "select sheet_definition_sk, period_id from sheet_definition, time_period "
            		+ "where sheet_template_sk=? and project_definition_sk=? and period_type_cd=? and end_dt >= ? and start_dt <= ?");
				Calendar cal = Calendar.getInstance();
				int calPeriod = Calendar.MONTH;
				int calMultiple = 1;
				// QUARTER steps in units of 3 months, YEAR in years and WEEK in weeks of the year.
				// Any other code, including months, falls through to single months.
				if (st.getPeriodType().equals("QUARTER")) {
					calMultiple = 3;
				} else if (st.getPeriodType().equals("YEAR")) {
					calPeriod = Calendar.YEAR;
				} else if (st.getPeriodType().equals("WEEK")) {
					calPeriod = Calendar.WEEK_OF_YEAR;
				}
				Date asOfDate = project.getAsOfDate();
				cal.setTime(asOfDate);
				// numHistoryPeriods counts the as-of period itself, hence the minus 1. For QUARTER
				// with 4 history and 2 future periods, the window runs from 3*(4-1)=9 months
				// before the as-of date to 3*2=6 months after it. A value of 0 gives -1*(0-1)=+1
				// unit, so the window then starts one period after the as-of date.
				cal.add(calPeriod, -1 * calMultiple * ( st.getNumHistoryPeriods() - 1));
				Date fromDate = cal.getTime();
				// The calendar is reset to the as-of date so that the future offset is not added
				// on top of the history offset.
				cal.setTime(asOfDate);
				cal.add(calPeriod, calMultiple * st.getNumFuturePeriods());
				Date toDate = cal.getTime();
				int index = 1;
	            ps.setInt(index++, st.getId());
	            ps.setInt(index++, project.getProjectKey());
	            ps.setString(index++, st.getPeriodType());
	            // java.sql.Date keeps only the date part, so the time of day in the as-of date
	            // does not affect which periods overlap.
	            ps.setDate(index++, new java.sql.Date(fromDate.getTime()));
	            ps.setDate(index++, new java.sql.Date(toDate.getTime()));
	            return ps;
	        }
		};
		int count = jdbcTemplate.update(psc);
		log.debug("Inserted " + count + " periods of type " + st.getPeriodType() + " for sheet " + st + " in project " + project);
		return sheetConfig;
	}

	@Override
	@Transactional
	public List<TimePeriod> listTimePeriods() {
		String querySql = "select * from time_period order by period_id";
		List<TimePeriod> periods = jdbcTemplate.query(querySql, new TimePeriodMapper());
		return periods;
	}

	/**
	 * Lists every load in creation order, with project and hierarchy names filled in.
	 */
	@Override
	@Transactional
	public List<DataLoadHistoryItem> listDataLoadHistory() {
		String querySql = "select * from data_load_log order by created_dttm";
		List<DataLoadHistoryItem> result = jdbcTemplate.query(querySql, new DataLoadHistoryItemMapper());

		return augmentWithNames(result);
	}

	@Override
	@Transactional
	public List<DataLoadHistoryItem> listDataLoadHistoryForProject(int projectKey) {
		String querySql = "select * from data_load_log where project_definition_sk=? order by created_dttm";
		List<DataLoadHistoryItem> result = jdbcTemplate.query(querySql, new Object[]{projectKey}, new DataLoadHistoryItemMapper());
		
		return augmentWithNames(result);
	}
	
	/**
	 * Fills in names with one lookup per non-null id, so a list of n items can cost up to 2n extra
	 * queries. Each lookup uses queryForObject and therefore expects exactly one matching row.
	 * Null ids leave the name unset.
	 */
	private List<DataLoadHistoryItem> augmentWithNames(List<DataLoadHistoryItem> items) {
		List<DataLoadHistoryItem> results = new ArrayList<DataLoadHistoryItem>();
		for (DataLoadHistoryItem item : items) {
			Integer projId = item.getProjectId();
			Integer hierId = item.getHierarchyId();
			if (projId != null) {
				String projName = jdbcTemplate.queryForObject("select project_nm from project_definition where project_definition_sk=?", new Object[]{projId}, String.class);
				item.setProjectName(projName);
			}
			if (hierId != null) {
				String hierName = jdbcTemplate.queryForObject("select hierarchy_nm from hierarchy_definition where hierarchy_definition_sk=?", new Object[]{hierId}, String.class);
				item.setHierarchyName(hierName);
			}
			results.add(item);
		}
		return results;
	}
	
	/**
	 * Give it any string and it will replace bad characters with _
	 */
	private String safeStringSheetTemplateName(String incoming) {
		return incoming.replaceAll("[^a-zA-Z0-9_ ]", "_");
	}

	/**
	 * Returns the key of the template already using this hierarchy and period type, or -1 when
	 * none does. queryForObject still throws if several templates match.
	 */
	private int getSheetForHierarchyAndPeriodType(int hierarchySk, String periodType) {
		String sql = "select sheet_template_sk from sheet_template where hierarchy_definition_sk=? and period_type_cd = ?";
		int sheetTemplateSk = -1;
		try {
			sheetTemplateSk = jdbcTemplate.queryForObject(sql, Integer.class, new Object[] { hierarchySk, periodType	});
		} catch (EmptyResultDataAccessException ex) {
			// no template exists with this hierarchy and period type
			sheetTemplateSk = -1;
		}

		return sheetTemplateSk;
	}
}
