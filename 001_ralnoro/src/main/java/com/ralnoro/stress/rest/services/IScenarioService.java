package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.scenarios.IntervalType;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.util.Pair;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * Service for the scenarios used by projects, including Excel import and scenario history.
 */
public interface IScenarioService {

	/**
	 * Returns the scenarios associated with the specified project
	 * 
	 * @param projectId
	 * @return
	 */
	public List<Scenario> getScenarios(int projectId);

	/**
	 * Returns the specified scenario
	 * 
	 * @param scenarioId
	 * @return
	 */
	public Scenario getScenario(int scenarioId);

	/**
	 * Gets the scenario of a project that has the given line item key.
	 */
	public Scenario getScenario(int projectId, String liKey);

	/**
	 * Bulk form of getScenario, taking a list of scenario IDs.
	 */
	public List<Scenario> getScenarios(List<Integer> scenarioIds);

	/**
	 * Returns the scenario's details and data, not just its metadata.
	 */
	public ScenarioDetails getScenarioData(int scenarioId);

	/**
	 * Adds the specified scenario to the database
	 *  @param projectId
	 *            Specifies the first projectId that the scenario is used by
	 * @param name
	 *            Specifies the name of the scenario to add
	 * @param description
	 *            Text description of the scenario
	 * @param intervalType
	 *            Interval type of the scenario
	 */
	@Deprecated
	public Scenario addScenario(int projectId, String name, String description,
			IntervalType intervalType);

	/**
	 * Add the list of specified scenarios to the database
	 * 
	 * @param projectId
	 *            Specifies the first projectId that the scenario is used by
	 * @param scenarios
	 *            Specifies the scenarios to add to the database
	 * @return scenarios that were added to the database
	 */
	public List<Scenario> addScenarios(int projectId,
			List<ScenarioDetails> scenarios);

	/**
	 * Add the metadata for the specified scenarios to the database
	 * 
	 * @param projectId
	 * @param scenarios
	 * @return
	 */
	public List<Scenario> addScenarioMetas(int projectId,
			List<Scenario> scenarios);

	/**
	 * Removes the specified scenario from the database
	 * 
	 * @param projectId
	 * @param scenarioId
	 */
	public void removeScenario(int projectId, int scenarioId);

	/**
	 * Removes all scenarios of the specified projects from the database
	 * 
	 * @param projectIds
	 */
	public void removeScenarios(List<Integer> projectIds);

	/**
	 * Lists scenarios contained in an Excel File
	 * 
	 * @param excelFile
	 *            The Excel input file (assumes the Excel file contains a single
	 *            sheet)
	 * @param scenarioDate
	 *            The date to use in the metadata of the scenarios imported
	 * @return scenarios contained in the specified excel file
	 */

	public List<List<ScenarioDetails>> listExcelScenarios(int projectId,
			MultipartFile excelFile, Date scenarioDate) throws IOException,
			SQLException;

	/**
	 * This method will import the details and data for all the scenarios
	 * listed in an Excel file.
	 * 
	 * 
	 * @param excelFile
	 * @return
	 * @throws IOException
	 */
	public List<Scenario> importExcelScenarios(int projectId,
			MultipartFile excelFile, Date scenarioDate) throws IOException,
			SQLException;

	
	/**
	 * Gets history dates and values for the scenario
	 * 
	 * @param scenarioName
	 * 
	 * @return map of TimePeriod objects to history dates and corresponding
	 *         values for the scenario
	 */
	public Map<TimePeriod, Pair<Date, Double>> getHistory(String scenarioName);

}
