package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.DataLoadHistoryItem;
import com.ralnoro.stress.config.bean.Entity;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.ProjectLockRequest;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.mapper.SheetRowMapper;
import com.ralnoro.stress.process.bean.ObjectType;

import java.util.List;

/**
 * Configuration service for projects, project iterations, project locks, sheet categories, sheet
 * templates and time periods. Several methods here check workgroup restrictions by user and signal
 * refusal through StressException, so callers should run those checks before saving changes. The
 * validateExists and validateColumnLength methods return nothing, so failure can only be reported
 * by throwing. Iteration lookups pass the iteration number as an Integer in one place and an int
 * in another; a null iteration number is therefore only possible through getProjectIteration.
 */
public interface IConfigService {

	/**
	 * Loads projects.
	 * 
	 * @return list of Config Project bean objects with only basic fields
	 *         populated.
	 * 
	 */
	public List<Project> listProjects();

	/**
	 * Returns project details.
	 * 
	 * @param projectId
	 * @return configuration Project object containing details.
	 */
	public Project getProject(int projectId);

	/**
	 * Adds a project.
	 * 
	 * @param configProject
	 *            - project to be added, returned object with project id
	 *            populated.
	 */
	public Project createProject(Project configProject);

	/**
	 * Updates a project.
	 * 
	 * @param configProject
	 *            - project to be updated.
	 */
	public Project updateProject(Project configProject);

	/**
	 * Saves data for a project based on modes flags in bean.
	 * 
	 * @param project
	 *            - project to be saved.
	 */
	public Project saveProject(Project project);

	/**
	 * Deletes a single project.
	 * 
	 * @param projectId
	 *            - project id matching project to be deleted.
	 */
	public void deleteProject(int projectId) throws Exception;

	/**
	 * Deletes a project.
	 *
	 * @param projectIds
	 *            - list of project ids matching a project.
	 */

	public void deleteProjects(List<Integer> projectIds) throws Exception;

	/**
	 * Gets all locked projects
	 *
	 * @return String
	 */
	public String getLockedProjects(String AuthUser);

	/**
	 * Locks or unlocks a project
	 *
	 * @param projectId
	 * @param projectLockRequest
	 */
	public void updateProjectLock(int projectId,
			ProjectLockRequest projectLockRequest);
	
	/**
	 * Returns list of projects visible given specified request.
	 * 
	 * @param user
	 * @param includeArchived
	 * @return List of projects
	 */
	public List<Project> loadProjects(String user, boolean includeArchived);
	
	/**
	 * Makes sure user is allowed to update project based on its workgroups. Also
	 * validates sheetId if included as filter.
	 * 
	 * @param projectIds
	 * @param user
	 * 
	 * @throws StressException - if user is not allowed to update project or sheetId is invalid.
	 */
	public void validateWorkgroupRestrictionsAllowProjectUpdate(List<Integer> projectIds, String user)
			throws StressException;
	
	/**
	 * Gets current iteration of requested project.
	 * 
	 * @param projectId
	 * 
	 * @return Project Iteration object for current/active iteration.
	 */
	public ProjectIteration getCurrentProjectIteration(int projectId);
	
	/**
	 * Creates next iteration of requested project.
	 * 
	 * @param projectId
	 * @param user
	 * 
	 * @return Project Iteration object for new iteration.
	 */
	public ProjectIteration createNextProjectIteration(int ProjectId, String user);
	
	/**
	 * Gets iteration of requested project.
	 * 
	 * @param projectId
	 * @param iterationNum
	 * 
	 * @return Project Iteration object for requested iteration.
	 */
	public ProjectIteration getProjectIteration(int projectId, Integer iterationNum);

	/**
	 * Loads Categories.
	 *
	 * @return list of SheetCategory bean objects with fields populated from DB.
	 */
	public List<SheetCategory> listSheetCategories();
	
	/**
	 * Loads Categories for a project id.
	 *
	 * @param projectId
	 * @return list of SheetCategory bean objects with fields populated from DB.
	 */
	public List<SheetCategory> listSheetCategories(int projectId);

	/**
	 * Returns Category.
	 *
	 * @param categoryId
	 * @return SheetCategory object containing details.
	 */
	public SheetCategory getSheetCategory(int categoryId);

	/**
	 * Adds a category.
	 *
	 * @param category
	 *            - sheetCategory to be added, returned object with sheetCategory
	 *            id populated.
	 */
	public SheetCategory createSheetCategory(SheetCategory category);

	/**
	 * Loads category key using category name in case insenstive search.
	 *
	 * @param categoryName
	 * @return category key
	 */
	public int getSheetCategoryKeyByNameCaseInsensitive(String categoryName);

	/**
	 * Updates a category.
	 *
	 * @param category
	 *            - category to be updated.
	 */
	public void updateSheetCategory(SheetCategory category);

	/**
	 * Deletes a single category.
	 *
	 * @param categoryId
	 *            - category id
	 */
	public void deleteSheetCategory(int categoryId);

	/**
	 * Loads Sheet Templates.
	 *
	 * @param isActiveRole
	 * @return list of SheetTemplate bean objects with fields populated from DB
	 *         based on user.
	 */
	public List<SheetTemplate> listSheetTemplates(boolean isActiveRole);

	/**
	 * Returns sheetTemplate.
	 *
	 * @param sheetTemplateId
	 * @return sheetTemplate object containing details.
	 */
	public SheetTemplate getSheetTemplate(int sheetTemplateId);

	/**
	 * Loads sheetTemplate using sheetTemplateName in case insensitive search.
	 *
	 * @param sheetTemplateName
	 * @return sheetTemplate object
	 */
	public SheetTemplate getSheetTemplateByNameCaseInsensitive(String sheetTemplateName);

	/**
	 * Adds a sheetTemplate.
	 *
	 * @param sheetTemplate
	 *            - sheetTemplate to be added, returned object with sheetTemplate
	 *            id populated.
	 */
	public SheetTemplate createSheetTemplate(SheetTemplate sheetTemplate);

	/**
	 * Updates a sheetTemplate.
	 *
	 * @param sheetTemplate
	 *            - sheetTemplate to be updated.
	 */
	public void updateSheetTemplate(SheetTemplate sheetTemplate);

	/**
	 * Deletes sheetTemplates.
	 *
	 * @param sheetTemplateIds
	 *            - list of ids associated with sheetTemplates
	 */
	public void deleteSheetTemplates(List<Integer> sheetTemplateIds);

	/**
	 * Deletes sheetTemplates.
	 *
	 * @param AuthUser
	 *
	 *
	 */
	public void deleteSheetTemplates(String AuthUser);

	/**
	 * Validates that user is allowed to update a sheetTemplates based on its workgroups.
	 *
	 * @param sheetIds
	 * @param user
	 *
	 * @throws StressException
	 *             - if user is not allowed to update one of the sheetTemplates.
	 */
	public void validateWorkgroupRestrictionsAllowSheetTemplateUpdate(
			List<Integer> sheetIds, String user) throws StressException;
	
	/** 
	 * Creates a sheet based on sheet template criteria.
	 * 
	 * @param project
	 * @param sheetTemplate
	 * @param tableName
	 * @param forceCreate
	 */
	public void createSheet(Project project, SheetTemplate sheetTemplate, String tableName, boolean forceCreate);
	
	/**
	 * Retrieves an existing TimePeriod that matches the TimePeriod based on the TimePeriod.displayName, 
	 * or creates it if it does not exist.
	 * 
	 * @param timePeriod
	 * @return
	 */
	public TimePeriod getOrCreateTimePeriod(TimePeriod timePeriod);
	
	/**
	 * Retrieves the TimePeriod from the database based on the id.
	 * 
	 * @param timePeriodId
	 * @return
	 */
	public TimePeriod getTimePeriodById(String timePeriodId);
	
	/**
	 * Validates that the object of type objType with a row id equal to objectId exists. 
	 * 
	 * @param objType
	 * @param objectId
	 */
	public void validateExists(ObjectType objType, int objectId);
	
	/**
	 * Validates that the object of type objType with a row ids contained in objectIds exist. 
	 * 
	 * @param objType
	 * @param objectIds
	 */
	public void validateExists(ObjectType objType, List<Integer> objectIds);

	/**
	 * Validates the length of a field value against its column.
	 *
	 * @param fieldValue
	 * @param columnName
	 * @param objectType
	 */
	public void validateColumnLength(String fieldValue, String columnName, String objectType);

	/**
	 * Validates that the given iteration exists for the project.
	 *
	 * @param projectId
	 * @param iterationNum
	 */
	public void validateIterationNumExists(int projectId, int iterationNum);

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
	 * Returns configurations of each row for the specified sheet
	 * 
	 * @param sheetId
	 * @return rows
	 */
	public SheetRowMapper getSheetRows(int sheetId);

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
