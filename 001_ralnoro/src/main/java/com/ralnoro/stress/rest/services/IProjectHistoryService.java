package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.reps.ProjectHistory;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * <P>
 * Project history service.
 * 
 */
public interface IProjectHistoryService {

	/**
	 * List history for the project and all its details (ie. sheets, cells)
	 * during a certain period of the project lifecycle. A project typically has
	 * multiple history entries for each cell (if it's been edited via the UI)
	 * 
	 * @param projectId
	 * @param startIterationId
	 * @param endIterationId
	 * @return list of history
	 */
	public List<ProjectHistory> getHistoryForProject(final int projectId, final int startIterationId, final int endIterationId);

	/**
	 * List history for a specific sheet in the project
	 * @param periodId - unique identifier of the time period for which
	 * 					 to pull history.
	 * @return
	 */
	public List<ProjectHistory> getHistoryForSheet(final int projectId, final int sheetId, final int periodId);

	/**
	 * List history for specific scenario in the project
	 * @param periodId - unique identifier of the time period for which
	 * 					 to pull history.
	 * @param scenarioId - unique identifier of the scenario for which to pull
	 * 					 history.
	 * @return
	 */
	public List<ProjectHistory> getHistoryForScenario(final int projectId,
			final int sheetId, final int periodId, final int scenarioId); 
	
	/**
	 * @param projectId
	 * @param sheetId
	 * @param periodId - unique identifier of the time period for which
	 * 					 to pull history.
	 * @param scenarioId
	 * @param startDateString
	 * @param endDateString
	 * @return
	 */
	public List<ProjectHistory> getHistoryForScenario(final int projectId,
			final int sheetId, final int periodId, final int scenarioId, final String startDateString, final String endDateString);
	
	
	/**
	 * Renders history entries as CSV text; the locale lets values be formatted for the user.
	 */
	public String convertProjectHistoryToCSVString(List<ProjectHistory> historyList, Locale locale) throws IOException;

}
