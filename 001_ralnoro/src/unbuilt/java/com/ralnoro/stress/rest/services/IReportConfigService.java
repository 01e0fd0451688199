package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportMap;

import java.util.List;

/**
 * Service for report configurations, their report maps and the available Excel templates.
 */
public interface IReportConfigService {
	
	/**
	 * Creates a new report configuration
	 * @return
	 */
	ReportConfig createReportConfig(ReportConfig reportConfig) throws Exception;
	
	/**
	 * List all the report configurations
	 * @return
	 */
	List<ReportConfig> listReportConfigs(int projectId);
	
	/**
	 * Get a specific report configuration
	 * @return
	 */
	ReportConfig getReportConfig(int reportConfigId);
	
	/**
	 * Update a specific report configuration
	 * @return
	 */
	ReportConfig updateReportConfig(ReportConfig reportConfig);

	/**
	 * Delete a report configuration
	 */
	void deleteReportConfig(int reportConfigId);
	
	/**
	 * Gets all the maps for a specific report config
	 * @param reportConfigId
	 * @return
	 */
	List<ReportMap> getReportMaps(int reportConfigId);
	
	/**
	 * Gets a specific report map
	 * @param reportMapId
	 * @return
	 */
	ReportMap getReportMap(int reportMapId);
	
	/**
	 * Updates a specific report map
	 * @param reportMap
	 * @return
	 */
	ReportMap updateReportMap(ReportMap reportMap);
	
	/**
	 * Deletes a specific report map
	 * @param reportMapId
	 */
	void deleteReportMap(int reportMapId);

	/**
	 * List Excel template names like file names rather than paths
	 * @return
	 */
	List<String> listReportTemplates();

}
