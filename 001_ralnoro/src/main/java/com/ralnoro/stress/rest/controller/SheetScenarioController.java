/*
 * Serves read-only REST endpoints for one scenario of a sheet: its row values with cell overlays,
 * its cell formulas, its cell comments, and its change history as JSON or CSV. Each handler
 * defaults a missing entity to 1, turns the optional iteration number into an iteration key
 * through the config service, and then queries the sheet or history service with sheet, scenario,
 * entity and iteration. Both history handlers share one private helper, which picks whole-scenario
 * or single-cell history. The scenario-data handler and the history helper turn an empty query
 * result into a RestException carrying a localized 404 error.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.ScenarioCellComments;
import com.ralnoro.stress.config.bean.ScenarioCellValues;
import com.ralnoro.stress.config.bean.SheetRowData;
import com.ralnoro.stress.config.bean.SheetScenarioData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.reps.ProjectHistory;
import com.ralnoro.stress.rest.reps.RowDataAndOverlays;
import com.ralnoro.stress.rest.reps.SheetRowCellData;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IProjectHistoryService;
import com.ralnoro.stress.rest.services.ISheetService;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * All routes hang off the project, sheet and scenario ids in the path, but the history handlers
 * never read projectId and take the project from the sheet's configuration instead.
 */
@Controller
@RequestMapping("/projects/{projectId}/sheets/{sheetId}/scenarios")
public class SheetScenarioController extends BaseController {
	private final static Log log = LogFactory.getLog(SheetScenarioController.class);
	/**
	 * Services set by the autowired constructor; they stay null if the no-argument constructor is
	 * used.
	 */
	private ISheetService sheetService;
	private IConfigService configService;
	private IProjectHistoryService projectHistoryService;

	public SheetScenarioController(){}
	@Autowired
	public SheetScenarioController(IProjectHistoryService projectHistoryService, ISheetService sheetService,
			IConfigService configService) {
		this.projectHistoryService = projectHistoryService;
		this.sheetService = sheetService;
		this.configService = configService;
	}

	/**
	 * Returns the scenario's rows, each as a row id plus an array of cell values, together with
	 * the cell values and comments fetched separately for the same sheet, scenario, entity and
	 * iteration.
	 */
	@RequestMapping(value = "/{scenarioId}/data", method = { RequestMethod.GET, RequestMethod.HEAD })
	public @ResponseBody ResponseEntity<RowDataAndOverlays> getSheetScenarioData(@PathVariable("projectId") int projectId,
			@PathVariable("sheetId") int sheetId, @PathVariable("scenarioId") int scenarioId,
			@RequestParam(value="entity", required=false) Integer entityId, 
			@RequestParam(value="iteration", required=false) Integer iterationNum) throws Exception {
		log.info("SheetScenarioController.getSheetScenarioData()");
		Locale locale = getLocale();
		try {
			// An absent entity parameter falls back to entity 1, so GET .../scenarios/7/data reads
			// entity 1 of scenario 7.
			if (entityId == null)
				entityId = 1;

			// The iteration number from the query is passed on unchanged, null included, and only
			// the resulting iteration key reaches the sheet service.
			int iterationId = configService.getProjectIteration(projectId, iterationNum).getIterationKey();
			SheetScenarioData scenarioData = sheetService.getSheetScenarioData(sheetId, scenarioId, entityId, iterationId);
			List<SheetRowCellData> allSheetData = new ArrayList<SheetRowCellData>();
			// Each SheetRowData becomes one SheetRowCellData, appended in the order the service
			// returned the rows.
			for (SheetRowData rowData : scenarioData.getRows()) {
				SheetRowCellData sheetData = new SheetRowCellData();
				sheetData.setRowId(rowData.getLiKey());
				// Copies the cell value list into an array sized to the list, so a row with three
				// values yields a three-element BigDecimal array.
				BigDecimal[] dataArray = rowData.getCellValues().toArray(new BigDecimal[rowData.getCellValues().size()]);
				sheetData.setData(dataArray);
				allSheetData.add(sheetData);
			}

			// The second service call uses the same four keys as the first, so both halves of the
			// response describe the same sheet, scenario, entity and iteration.
			RowDataAndOverlays shScenData = new RowDataAndOverlays(
			scenarioData.getSheetKey(), scenarioData.getSheetName(), scenarioData.getScenarioKey(),
			scenarioData.getScenarioName(), allSheetData, 			
			sheetService.getScenarioCellValuesAndComments(sheetId, scenarioId, entityId, iterationId));
			
			return new ResponseEntity<RowDataAndOverlays>(shScenData, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			// Only an empty query result becomes a 404 here; any other exception propagates out of
			// the handler unchanged.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, 
					I18NResolver.getText("services.message.sheet.data.not.found.txt.fmt", locale, sheetId),
					null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), null);
			throw new RestException(err);
		}

	}

	/**
	 * Returns the scenario's cell values for the entity and iteration; unlike the data handler, an
	 * empty result is not caught here.
	 */
	@RequestMapping(value = "/{scenarioId}/formulas", method = { RequestMethod.GET, RequestMethod.HEAD })
	public @ResponseBody ResponseEntity<ScenarioCellValues> getScenarioCellFormulas(@PathVariable("projectId") int projectId,
			@PathVariable("sheetId") int sheetId, @PathVariable("scenarioId") int scenarioId,
			@RequestParam(value="entity", required=false) Integer entityId, 
			@RequestParam(value="iteration", required=false) Integer iterationNum) throws Exception {
		if (entityId == null)
			entityId = 1;
		log.info("getScenarioCellFormulas sheetId=" + sheetId + ", scenarioId=" + scenarioId);
		int iterationId = configService.getProjectIteration(projectId, iterationNum).getIterationKey();
		ScenarioCellValues scenarioCells = sheetService.getScenarioCellValues(sheetId, scenarioId, entityId, iterationId);
		return new ResponseEntity<ScenarioCellValues>(scenarioCells, HttpStatus.OK);
	}

	/**
	 * Returns the scenario's cell comments, resolving entity and iteration the same way as the
	 * formulas handler.
	 */
	@RequestMapping(value = "/{scenarioId}/comments", method = { RequestMethod.GET, RequestMethod.HEAD })
	public @ResponseBody ResponseEntity<ScenarioCellComments> getScenarioCellComments(@PathVariable("projectId") int projectId, 
			@PathVariable("sheetId") int sheetId,
			@PathVariable("scenarioId") int scenarioId, 
			@RequestParam(value="entity", required=false) Integer entityId, 
			@RequestParam(value="iteration", required=false) Integer iterationNum) throws Exception {
		if (entityId == null)
			entityId = 1;
		log.info("getScenarioCellComments scenarioId=" + scenarioId);
		int iterationId = configService.getProjectIteration(projectId, iterationNum).getIterationKey();
		ScenarioCellComments comments = sheetService.getScenarioCellComments(sheetId, scenarioId, entityId, iterationId);
		return new ResponseEntity<ScenarioCellComments>(comments, HttpStatus.OK);
	}

	/**
	 * Shares its path with the CSV handler, and Spring chooses between them by matching the
	 * produces type against the request's Accept header.
	 */
	@RequestMapping(value = "/{scenarioId}/history", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json" })
	public @ResponseBody ResponseEntity<List<ProjectHistory>> getProjectHistoryJSON(@PathVariable("projectId") int projectId, 
			@PathVariable("sheetId") int sheetId, @PathVariable("scenarioId") int scenarioId,
			@RequestParam(value = "rowId", required = false) String rowId,
			@RequestParam(value = "columnId", required = false) String columnId,
			
			@RequestParam(value="entity", required=false) Integer entityId, 
			@RequestParam(value="iteration", required=false) Integer iterationNum,
			
			HttpServletRequest request) throws Exception {
		if (entityId == null)
			entityId = 1;
		String methodName = "getProjectHistoryJSON()";
		log.info("Start " + methodName + "(" + scenarioId + "," + rowId + ", " + columnId + ")");
		// entityId is non-null by this point, so it can be unboxed into the helper's int
		// parameter.
		List<ProjectHistory> projectHistory = getProjectHistoryForScenario(sheetId, scenarioId, entityId, iterationNum, rowId, columnId);
		
		return new ResponseEntity<List<ProjectHistory>>(projectHistory, HttpStatus.OK);
	}

	/**
	 * Sends the same history as the JSON handler, converted to UTF-8 CSV text and marked as a
	 * downloadable attachment.
	 */
	@RequestMapping(value = "/{scenarioId}/history", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "text/csv" })
	public @ResponseBody ResponseEntity<String> getProjectHistoryCSV(@PathVariable("projectId") int projectId, 
			@PathVariable("sheetId") int sheetId, @PathVariable("scenarioId") int scenarioId,
			@RequestParam(value = "rowId", required = false) String rowId,
			@RequestParam(value = "columnId", required = false) String columnId,
			@RequestParam(value="entity", required=false) Integer entityId, 
			@RequestParam(value="iteration", required=false) Integer iterationNum,
			HttpServletRequest request) throws Exception {
		if (entityId == null)
			entityId = 1;
		String methodName = "getProjectHistoryCSV()";
                log.info("Start " + methodName + "(" + scenarioId + "," + rowId + ", " + columnId + ")");
		// The CSV conversion formats with the locale resolved from this request.
		Locale locale = RequestContextUtils.getLocale(request);
		List<ProjectHistory> projectHistory = getProjectHistoryForScenario(sheetId, scenarioId, entityId, iterationNum, rowId, columnId);
		String projectHistoryStr = projectHistoryService.convertProjectHistoryToCSVString(projectHistory, locale);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("text", "csv", Charset.forName("utf-8")));
		String fileName = "cellHistory.csv";
		// A cell-level request downloads as cellHistory.csv, and only a request with neither rowId
		// nor columnId gets scenarioHistory.csv. A request carrying just one of them never reaches
		// this line, because the helper rejects it with 400.
		if(rowId == null && columnId == null){
			fileName = "scenarioHistory.csv";
		}
		headers.setContentDispositionFormData("attachment", fileName);
		return new ResponseEntity<String>(projectHistoryStr, (MultiValueMap) headers, HttpStatus.OK);
	}

	/**
	 * Resolves the iteration key and fetches either whole-scenario or single-cell history, mapping
	 * each failure it catches to a RestException.
	 */
	private List<ProjectHistory> getProjectHistoryForScenario(int sheetId, int scenarioId, int entityId, 
			Integer iterationNum, String rowId, String columnId) throws Exception {
		List<ProjectHistory> projectHistory = new ArrayList<ProjectHistory>();
		Integer iterationId = null;
                Locale locale = getLocale();
		try {
			// Because the project key comes from the sheet's configuration rather than the path,
			// the iteration is looked up in the sheet's own project.
			int projectKey = configService.getSheetConfig(sheetId).getProjectKey();
			// No iteration number means the project's current iteration; otherwise the number is
			// mapped to a key, so iterationNum 2 gives the key of iteration 2 in that project.
			if (iterationNum == null){
                            iterationId = configService.getProject(projectKey).getCurrentIterationKey();
                        } else{
                            iterationId = configService.getProjectIteration(projectKey, iterationNum).getIterationKey(); 
                        }
			
			// Row and column filters must come as a pair: neither gives scenario-wide history, and
			// both give one cell's history.
			if(rowId == null && columnId == null) {
				projectHistory = projectHistoryService.getHistoryForScenario(sheetId, scenarioId, entityId, iterationId);
			} else {
				if (rowId != null && columnId != null) {
					projectHistory = projectHistoryService.getHistoryForScenario(sheetId, scenarioId, entityId, iterationId, rowId, columnId);
				} else {
					// Exactly one of rowId and columnId is set here, which is answered with 400,
					// and the message includes the scenario id and both values.
					log.debug("Problem getting history for sheetId: " + sheetId + "; scenarioId:" + scenarioId + " " + (rowId==null?"rowId is null":"columnId is null"));
					Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, I18NResolver.getText("rest.message.scenario.history.failed.bad.row.column.txt.fmt", locale, new Object[]{scenarioId, rowId, columnId}), null, I18NResolver.getText("rest.remediation.generic.exception.txt", locale), null);
					throw new RestException(error);
				}
			}
			return projectHistory;
		} catch (EmptyResultDataAccessException e) {
			// Any lookup above that finds no row ends here as a 404, and its remediation text is
			// formatted with the scenario id.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, 
                                              I18NResolver.getText("rest.message.scenario.history.failed.txt", locale),
					null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale, scenarioId), null);
			throw new RestException(err); 
		} catch(StressException se) {
                    // A StressException keeps its own message id and localized message, but it is
                    // still reported as 404.
                    log.error(se);
                    Error error = new Error(HttpStatus.NOT_FOUND.value(), se.getMessageId(), 
                                            se.getMessage(locale), null,
                                            I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale, scenarioId),   
                                            null);
                    throw new RestException(error);
                }
	}

}
