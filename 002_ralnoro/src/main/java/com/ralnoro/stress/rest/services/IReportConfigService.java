package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportConfigCategory;
import com.ralnoro.stress.config.bean.ReportMap;

import java.util.List;

/**
 * Service for report configuration categories and the report configurations within a project. Key
 * lookups by name ignore case, so two names that differ only in case resolve to the same key.
 * Deletes and report create or update declare Exception, while category create and update do not.
 */
public interface IReportConfigService {
	
	/**
	 * Loads Categories.
	 *
	 * @return list of ReportCategory bean objects with fields populated from DB.
	 */
	public List<ReportConfigCategory> listReportConfigCategories(int projectId);

	/**
	 * Returns Category.
	 *
	 * @param categoryId
	 * @return ReportCategory object containing details.
	 */
	public ReportConfigCategory getReportConfigCategory(int categoryId);

	/**
	 * Adds a category.
	 *
	 * @param category
	 *            - ReportCategory to be added, returned object with ReportCategory
	 *            id populated.
	 */
	public ReportConfigCategory createReportConfigCategory(ReportConfigCategory category);

	/**
	 * Loads category key using category name in case insensitive search.
	 *
	 * @param project_id
	 * @param name
	 * @return category key
	 */
	public int getReportConfigCategoryKeyByNameCaseInsensitive(int project_id, String name);

	/**
	 * Updates a category.
	 *
	 * @param category
	 *            - category to be updated.
	 */
	public void updateReportConfigCategory(ReportConfigCategory category);

	/**
	 * Deletes a single category.
	 *
	 * @param categoryId
	 *            - category id
	 * @throws Exception 
	 */
	public void deleteReportConfigCategory(int categoryId) throws Exception;
	
	/**
	 * Deletes categories.
	 *
	 * @param categoryIds
	 *            - category ids
	 * @throws Exception 
	 */
	public void deleteReportConfigCategories(List<Integer> categoryIds) throws Exception;
	
	/**
	 * Creates a single report.
	 *
	 * @param config
	 *            - report configuration
	 * @throws Exception 
	 */
	public ReportConfig createReportConfig(ReportConfig config) throws Exception;
	
	/**
	 * Lists report config with basic elements loaded.
	 *
	 * @return
	 */
	public List<ReportConfig> listReportConfigs(int projectId);
	
	/**
	 * Gets a single report.
	 *
	 * @param projectId
	 * @param reportId
	 *            - report id
	 */
	public ReportConfig getReportConfig(int projectId, int reportId);
	
	/**
	 * Loads report configuration key using report name in case insensitive search.
	 *
	 * @param project_id
	 * @param name
	 * @param category
	 * @return report configuration key
	 */
	public int getReportConfigKeyByNameCaseInsensitive(int project_id, String name, String category);

	/**
	 * Updates a single report.
	 *
	 * @return updated report configuration
	 * @throws Exception 
	 */
	public ReportConfig updateReportConfig(ReportConfig config) throws Exception;
	
	/**
	 * Deletes a single report.
	 *
	 * @param configId
	 *            - report id
	 * @throws Exception 
	 */
	public void deleteReportConfig(int configId) throws Exception;
	
	
	/**
	 * Lists report templates from directory and processes configurations based on file name.
	 * Unique file name is used as key to determine corresponding report config.
	 * 
	 * @return List<String>
	 */
	public List<String> listReportTemplates();

	/**
	 * Gets all the report maps.
	 *
	 * @param projectId
	 * @return the maps, without their scenarios, rows, columns and cells
	 */
	public List<ReportMap> getReportMaps(int projectId);

	/**
	 * Gets a specific report map.
	 *
	 * @param reportMapId
	 * @return the map with its scenarios, rows, columns and cells
	 */
	public ReportMap getReportMap(int reportMapId);

	/**
	 * Updates a specific report map, or adds it when its key is 0.
	 *
	 * @param reportMap
	 * @return the stored map
	 */
	public ReportMap updateReportMap(ReportMap reportMap);

	/**
	 * Deletes a specific report map.
	 *
	 * @param reportMapId
	 */
	public void deleteReportMap(int reportMapId);
}
