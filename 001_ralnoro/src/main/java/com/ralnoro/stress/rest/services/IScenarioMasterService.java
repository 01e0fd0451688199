package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
* Interface for the Data on Demand service. This service enables 
* scenario selection and import of Scenario Data
*/
public interface IScenarioMasterService {
	
	/**
	 * Get the list of available scenarios.
	 * @return
	 */
	public List<Scenario> getScenarios();
    	
	/**
	 * Search for Scenario data in the Scenario Repository
	 * @param filter  - a filter to narrow the scenario search
	 * @return
	 */
	public List<ScenarioDetails> queryScenarioData(String filter);
	
	/**
	 * Get the scenario with the specified key
	 * @param key - unique key of the scenario.
	 * @return
	 */
	public Scenario getScenarioByKey(int key);

	/**
	 * Get the scenario data for the specified Scenario ID
	 * @param id
	 * @return
	 */
	public ScenarioDetails getScenarioData(int id);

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
	public List<List<ScenarioDetails>> listExcelScenarios(MultipartFile excelFile, Date scenarioDate) throws IOException;

	/**
	 * Imports the scenarios found in the Excel file, using scenarioDate in their metadata, and
	 * returns those that were stored.
	 */
	public List<Scenario> importExcelScenarios(MultipartFile excelFile, Date scenarioDate) throws IOException;

	/**
	 * Add the list of specified scenarios to the database
	 * 
	 * @param scenarios
	 *            Specifies the scenarios to add to the database
	 * @return scenarios that were added to the database
	 */
	public List<Scenario> addScenarios(List<ScenarioDetails> scenarios);

	/**
	 * Removes the specified scenario from the database
	 * 
	 * @param scenario
	 *            Scenario to remove
	 */
	public void removeScenario(Scenario scenario);


}
