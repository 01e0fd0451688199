package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.DataLoadHistoryItem;
import com.ralnoro.stress.config.bean.Entity;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetColumn;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.jdbc.mapper.SheetRowMapper;

import java.util.List;

/**
 * Interface for Configuration Service. This service manages the Projects,
 * Sheet templates and Sheet categories of the system
 */
public interface IConfigService {
	/**
	 * Gets a list of all the projects
	 * 
	 * @return list of all the projects
	 */
	public List<Project> listProjects();

	/**
	 * Gets a specific project
	 * 
	 * @param projectId
	 * @return
	 */
	public Project getProject(int projectId);

	/**
	 * Creates the project
	 * 
	 * @param project
	 * @return
	 */
	public Project createProject(Project project);

	/**
	 * Updates the project
	 * 
	 * @param project
	 * @return
	 */
	public Project updateProject(Project project);

	/**
	 * Persists the given project and returns the resulting Project; how it differs from
	 * createProject and updateProject depends on the implementation.
	 */
	public Project saveProject(Project project);

	/**
	 * Deletes the project with the specified primary key
	 * 
	 * @param projectId
	 */
	public void deleteProject(int projectId);

	/**
	 * Deletes a list of projects, identified by their primary keys.
	 * 
	 * @param projectIds
	 */
	public void deleteProjects(List<Integer> projectIds);

	/**
	 * Gets the current (un-committed) project iteration for the given projectId
	 * 
	 * @param projectId
	 * @return
	 */
	public ProjectIteration getCurrentProjectIteration(int projectId);

	/**
	 * Same lookup as getCurrentProjectIteration; the name suggests it runs without its own
	 * transaction, so callers may need to supply one.
	 */
	public ProjectIteration getCurrentProjectIterationNoTX(final int projectId);

	/**
	 * Retrieve the Previous ProjectIteration
	 * 
	 * @param projectId
	 * @return
	 */
	public ProjectIteration getPreviousProjectIteration(int projectId);

	/**
	 * Gets a list of all the project iterations for a given project
	 * 
	 * @param projectId
	 * @return
	 */
	public List<ProjectIteration> getProjectIterationsForProject(int projectId);

	/**
	 * Creates the next uncommitted iteration of the project
	 * 
	 * @param projectId
	 * @param description
	 * @return
	 */
	public ProjectIteration createNextProjectIteration(int projectId,
			String description);

	/**
	 * Gets the FINAL iteration of the project for the supplied projectId. If
	 * iterationId is passed in, then that iteration will be retrieved instead
	 * 
	 * @param projectId
	 * @param iterationId
	 *            If null is passed in, then the final ProjectIteration will be
	 *            provided
	 * @return
	 */
	public ProjectIteration getProjectIteration(int projectId,
			Integer iterationId);

	/**
	 * Gets the list of categories for sheets
	 * 
	 * @return
	 */
	public List<SheetCategory> listSheetCategories();

	/**
	 * Gets a list of sheet categories
	 * 
	 * @param projectId
	 * @return
	 */
	public List<SheetCategory> listSheetCategories(int projectId);

	/**
	 * Looks up one sheet category by its primary key.
	 */
	public SheetCategory getSheetCategory(int sheetCategoryId);

	/**
	 * Stores a new sheet category and returns the stored instance, which should be used in place
	 * of the argument.
	 */
	public SheetCategory createSheetCategory(SheetCategory sheetCategory);

	/**
	 * Writes changes to an existing sheet category; nothing is returned, so callers keep their own
	 * instance.
	 */
	public void updateSheetCategory(SheetCategory sheetCategory);

	/**
	 * Removes the sheet category with the given primary key.
	 */
	public void deleteSheetCategory(int sheetCategoryId);

	/**
	 * Lists all sheet templates
	 * 
	 * @return
	 */
	public List<SheetTemplate> listSheetTemplates();

	/**
	 * Looks up one sheet template by its primary key.
	 */
	public SheetTemplate getSheetTemplate(int sheetTemplateId);

	/**
	 * Stores a new sheet template and returns the stored instance.
	 */
	public SheetTemplate createSheetTemplate(SheetTemplate sheetTemplate);

	/**
	 * Writes changes to an existing sheet template.
	 */
	public void updateSheetTemplate(SheetTemplate sheetTemplate);

	/**
	 * Deletes several sheet templates, identified by their primary keys, in one call.
	 */
	public void deleteSheetTemplates(List<Integer> sheetIds);

	/**
	 * Returns the sheets of the specified project
	 * 
	 * @return sheets
	 */
	public List<SheetConfig> listSheetConfigs(int projectId);

	/**
	 * Returns the sheets for the specified project
	 * 
	 * @return sheets
	 */
	public List<SheetConfig> listSheetConfigsOnly(String projectId);

	/**
	 * Retrieves the sheet configuration
	 * 
	 * @param sheetConfigId
	 *            The sheet configuration ID
	 * @return The Sheet configuration with the requested ID
	 */
	public SheetConfig getSheetConfig(final int sheetConfigId);

	/**
	 * Returns configurations of each column for the specified sheet
	 * 
	 * @param sheetId
	 * @return column configurations
	 */
	public List<SheetColumn> getSheetColumns(int sheetId);

	/**
	 * Returns configurations of each row for the specified sheet
	 * 
	 * @param sheetId
	 * @return rows
	 */
	public SheetRowMapper getSheetRows(int sheetId);

	/**
	 * Creates and returns a new sheet instance using the specified sheet
	 * template
	 * 
	 * @param project
	 * @param template
	 * @return Sheet
	 */
	public SheetConfig createSheet(Project project, SheetTemplate template);

	/**
	 * Returns list of entities currently managed by Stress Testing
	 * 
	 * @return list of entities
	 */
	public List<Entity> listEntities();

	/**
	 * Returns root entity of the entity tree
	 * 
	 * @return
	 */
	public Entity getRootEntity();

	/**
	 * Returns specified entities
	 * 
	 * @param entityIds
	 * @return list of specified entities
	 */
	public List<Entity> getEntities(final List<Integer> entityIds);

	/**
	 * Returns the scenario time periods
	 * 
	 * @return
	 */
	public List<TimePeriod> listTimePeriods();

	/**
	 * Lists data load history entries across all projects.
	 */
	public List<DataLoadHistoryItem> listDataLoadHistory();

	/**
	 * Lists data load history entries limited to one project.
	 */
	public List<DataLoadHistoryItem> listDataLoadHistoryForProject(
			int projectId);
}
