package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetScenarioConfig;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.reps.ProjectHistory;
import com.ralnoro.stress.rest.reps.SheetInformation;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IProjectHistoryService;
import com.ralnoro.stress.rest.services.ISheetService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Controller class for list sheets services
 */
@Controller
@RequestMapping(value = "/projects/{projectId}/sheets")
public class SheetController extends BaseController {

	/**
	 * Logging
	 */
	private static final Log log = LogFactory.getLog(SheetController.class);

    /**
     * Media types the collection reports as accepted, passed to every ResourceCollection this
     * controller builds.
     */
    private static final String MEDIA_TYPES = ResourceCollection
            .accepts(new String[]{"application/vnd.sas.stress.rest.project+json", "application/json"});

	/**
	 * Sheet service
	 */
	private ISheetService sheetService;

	/**
	 * Project history service
	 */
	private IProjectHistoryService projectHistoryService;

    /**
     * Configuration service
     */
    private IConfigService configService;	
	
    /**
     * This constructor sets no services; only the autowired constructor below fills them in.
     */
    public SheetController() {
    }

	/**
	 * Spring injects all three services through this constructor.
	 */
	@Autowired
	public SheetController(IProjectHistoryService projectHistoryService, ISheetService sheetService, IConfigService configService) {
		this.projectHistoryService = projectHistoryService;
		this.sheetService = sheetService;
        this.configService = configService;
	}

    /**
     * Lists the sheets for a project.
     * <p>
     * Lists the sheets for a project in response to a call to the API URL
     * {@code GET /projects/{projectId}/sheets} To serve this method, the service must return a response code,
     * response type, and data in the format specified. The URL includes the following path parameter:
     * <ul>
     *     <li>{@param projectId}: The project ID for which sheets are retrieved.</li>
     * </ul>
     *
     * If there is an exception during processing, a {@code RestException} is called. The following errors are possible:
     * <ul>
     *     <li>The project does not exist</li>
     * </ul>
     *
     * @param projectKey the ID of the project
     * @return ResponseEntity containing a collection of all sheet information.
     * @throws Exception if an error occurs
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json"})
    public @ResponseBody ResponseEntity<ResourceCollection<SheetInformation>> listSheets(
            @PathVariable("projectId") int projectKey) throws Exception {
        log.info("listSheets projectId=" + projectKey);      
        Locale locale = getLocale();
        try {
            Project project = configService.getProject(projectKey);
            List<SheetInformation> sheets = new ArrayList<SheetInformation>();
    		Links links = new Links();

    		List<Sheet> sheetConfigs = sheetService.listSheets(project.getProjectKey());
    		for (Sheet sheet : sheetConfigs) {
    			SheetInformation sheetInfo = new SheetInformation(sheet.getSheetKey(), sheet.getSheetName(), projectKey);
    			// The self link path is built from the project and sheet keys, for example
    			// /SASStressTestingWorkbench/rest/projects/3/sheets/7.
    			Link sheetLink = new Link("GET", "self", "/SASStressTestingWorkbench/rest/projects/" + projectKey + "/sheets/" + sheet.getSheetKey() );
    			sheetLink.setTitle(sheet.getSheetName());
    			sheetLink.setType("application/vnd.sas.stress.rest.sheet+json");
    			links.add(sheetLink);
    			
    			sheetInfo.addLink(sheetLink);
    			sheets.add(sheetInfo);
    		}
    		
            // The whole list is returned as one page: start 0, count equal to the list size, and
            // no limit or next link. An empty project yields an empty collection with count 0.
            ResourceCollection<SheetInformation> pc = new ResourceCollection<SheetInformation>(sheets, 0L, null, (long) sheets.size(), 
            		null, MEDIA_TYPES, "sheets");
            
            return new ResponseEntity<ResourceCollection<SheetInformation>>(pc, HttpStatus.OK);
        } catch (EmptyResultDataAccessException e) {
    	      Links links = new Links();
    	      links.add(new Link("GET", "help", "/static/doc/GET_404"));
    	      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
    	          I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, new Object[] { Integer.valueOf(projectKey) }), 
    	          null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), links);
    	      throw new RestException(err);
    	    }      
    
    }

    /**
     * Gets the information of a sheet.
     * <p>
     * Gets the information of a sheet in response to a call to the API URL
     * GET /projects/{projectId}/sheets/{sheetId} To serve this method, the service must
     * return a response code, response type, and data in the format specified. The URL includes the following path parameter:
     * <ul>
     *     <li>{@param projectId}: The project ID.</li>
     * 	   <li>{@param sheetId}: The sheet ID.</li>
     * </ul>
     *
     * If there is an exception during processing, a {@code RestException} is called. The following errors are possible:
     * <ul>
     *     <li>The project does not exist</li>
     * 	   <li>The sheet does not exist</li>
     * </ul>
     *
     * @param projectId the ID of the project
     * @param sheetId the ID of the sheet
     * @return sheet information in a ResponseEntity.
     *
     * @throws Exception if an error occurs
     */
    @RequestMapping(value = { "/{sheetId}" }, method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json"})
    public @ResponseBody ResponseEntity<SheetInformation> getSheet(@PathVariable("projectId") int projectId,
    															@PathVariable("sheetId") int sheetId) throws Exception {
        log.info("getSheet sheetId=" + sheetId);
      
        Locale locale = getLocale();
        try {
			Links links = new Links();
			Link sheetLink;
			
			// The sheet config is read before the sheet itself. An empty result from this lookup
			// lands in the catch below and is reported with the project-not-found message.
			SheetConfig sheetConfig = configService.getSheetConfig(sheetId);

			// The self link uses the key from the loaded config, not the sheetId path value.
			sheetLink = new Link("GET", "self", "/SASStressTestingWorkbench/rest/projects/" + projectId + "/sheets/" + sheetConfig.getSheetKey() );
			sheetLink.setType("application/vnd.sas.stress.rest.sheet+json");
			links.add(sheetLink);	

			List<SheetScenarioConfig> sheetScenarios = sheetConfig.getSheetScenarios();
			// Each scenario of the sheet adds one link whose path ends in
			// /scenarios/{scenarioKey}/data, titled with the scenario name.
			for (SheetScenarioConfig scenarioName : sheetScenarios) {
				sheetLink = new Link("GET", "scenario", 
						"/SASStressTestingWorkbench/rest/projects/" + projectId + "/sheets/" + sheetConfig.getSheetKey() +
						"/scenarios/" + scenarioName.getScenarioKey() + "/data");
				sheetLink.setTitle(scenarioName.getScenarioName());
				sheetLink.setType("application/vnd.sas.stress.rest.sheet.scenariodata+json");
				links.add(sheetLink);
			}

			Sheet sheet = sheetService.getSheet(sheetId);
			// A RestException thrown here is not an EmptyResultDataAccessException, so the catch
			// below does not handle it. It leaves the method with the sheet-not-found message.
			if (sheet == null) {
				// Replace the links built above, so the 404 error carries only the help link and
				// not the self and scenario links.
				links = new Links();
	    	    links.add(new Link("GET", "help", "/static/doc/GET_404"));
	    	    com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
	    				I18NResolver.getText("services.message.sheet.not.found.txt.fmt", locale, new Object[] { Integer.valueOf(sheetId) }), 
	    	          	null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), links);
	    	    throw new RestException(err);				
			}

			SheetInformation sheetInfo = new SheetInformation(sheet.getSheetKey(), sheet.getSheetName(), projectId,
								sheet.getRows(), sheet.getColumnNames(), sheet.getReadOnlyColumnNames(), links);
		
			return new ResponseEntity<SheetInformation>(sheetInfo, HttpStatus.OK);
        } catch (EmptyResultDataAccessException e) {
    	      Links links = new Links();
    	      links.add(new Link("GET", "help", "/static/doc/GET_404"));
    	      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
    	          I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, new Object[] { Integer.valueOf(projectId) }), 
    	          null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), links);
    	      throw new RestException(err);
    	    }      
    }   
    
    /**
     * Gets the data from a sheet
     * <p>
     * Gets the data from a single sheet needed to populate a data grid. Call is made to the REST API
     * URL {@code GET /projects/{projectId}/sheets/{sheetId}/data} To serve this method, the service must
     * return a response code, response type, and data in the format specified. 
     * <ul>
     *     <li>{@param sheetId}: The sheet ID.</li>
     *     <li>{@param projectId}: The project ID.</li>
     * 	   <li>{@param entityId}: (Optional) The entity ID for the data being retrieved.</li>
     * 	   <li>{@param iteration}: (Optional) The iteration number for the data being retrieved.</li>
     * </ul>
     *
     * If there is an exception during processing, a {@code RestException} is called. The following errors are possible:
     * <ul>
     *     <li>The sheet data does not exist</li>
     * </ul>
     *
     * @param sheetId the ID of the sheet
     * @param projectId the ID of the project
     * @param entityId the ID of the entity or 1 if not provided
     * @param iterationNum the iteration number
     * @return sheet data
     * @throws Exception
     */
    @RequestMapping(value = {"/{sheetId}/data"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    public @ResponseBody ResponseEntity<SheetData> getSheetData(@PathVariable("sheetId") int sheetId,
			@PathVariable("projectId") int projectId,
			@RequestParam(value = "entity", required = false) Integer entityId,
			@RequestParam(value = "iteration", required = false) Integer iterationNum) throws Exception {
        log.info("getSheetData sheetId="+sheetId + " entityId="+entityId+ " iterationNum="+iterationNum);     
        try {
        	Project project = configService.getProject(projectId);
    		// A request without an entity parameter reads entity 1.
    		if (entityId == null) {
    			entityId = 1;
    		}
    		
    		// The iteration number can be null here and is passed on unchanged. Unlike the history
    		// handlers, this method has no branch for the current iteration.
    		int iterationId = (configService.getProjectIteration(projectId, iterationNum)).getIterationKey();
    		
    		SheetConfig sheetConfig = configService.getSheetConfig(sheetId);
    		SheetData sheetData =  sheetService.getSheetData(sheetConfig, project, entityId, iterationId);
    		return new ResponseEntity<SheetData>(sheetData, HttpStatus.OK);
        } catch (EmptyResultDataAccessException r) {
        	Locale locale = getLocale();   	        
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
            	I18NResolver.getText("services.message.sheet.data.not.found.txt.fmt", locale, sheetId), 
            	null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), null);
            throw new RestException(err);
        }      
    }    

    /**
     * Gets the history of computed results for a sheet in JSON format.
     * <p>
     * Gets the sheet history in JSON format for REST API URL:
     * {@code GET /projects/{projectId}/sheets/{sheetId}/history} with the following parameters:
     * <ul>
	 *     <li>{@param entityId}: The entity ID for the data being exported.</li>
	 * 	   <li>{@param projectId}: The project ID for which data is exported.</li>
     * 	   <li>{@param iteration}: (Optional) The iteration number for the data being exported.</li>
	 * 	   <li>{@param request}: The HTTP servlet request for the export operation.</li>
     * </ul>
     *
     * If there is an exception during processing, a {@code RestException} is called. The following 
     * HTTP response codes are possible:
     * <ul>
     *     <li>The request was successful and no errors occurred (200 OK)</li>
     * 	   <li>The history could not be retrieved (404 Not Found)</li>
     * </ul>
     *
     * @param projectId the ID of the project
 	 * @param sheetId the ID of the sheet
     * @param entityId the ID of the entity or 1 if not provided
     * @param iterationNum the number of the iteration or the current iteration if not provided
 	 * @param request the HTTP servlet request for the export operation
     * @return history in JSON format
     * @throws Exception
     */
    @RequestMapping(value = "/{sheetId}/history", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = { "application/json" } )
    public @ResponseBody ResponseEntity<List<ProjectHistory>> getProjectHistoryJSON(@PathVariable("projectId") int projectId
	        , @PathVariable("sheetId") int sheetId
	        , @RequestParam(value = "entity", required = false) Integer entityId
	        , @RequestParam(value = "iteration", required = false) Integer iterationNum
	        , HttpServletRequest request) throws Exception {
    	// This method shares its path with getProjectHistoryCSV; a request that asks for
    	// application/json is routed here.
    	String methodName="getProjectHistoryJSON()";
    	// A request without an entity parameter reads entity 1.
    	if (entityId == null) {
    		entityId = 1;
    	}
    	Integer iterationId = null;
    	
    	log.info("Start " + methodName + "("+sheetId+")");  
    	Locale locale = getLocale();
    	try {
    		// When no iteration number is given, the project's current iteration key is used.
    		// Otherwise the number is looked up as a project iteration and its key is used.
    		if (iterationNum == null) {
    			iterationId = (configService.getProject(projectId)).getCurrentIterationKey();
    		} else {
    			iterationId = (configService.getProjectIteration(projectId, iterationNum)).getIterationKey();
    		}
    		
    		// The lookup uses the resolved iteration key, not the iteration number from the
    		// request.
    		List<ProjectHistory> projectHistory = projectHistoryService.getHistoryForSheet(sheetId, entityId, iterationId);
    		return new ResponseEntity<List<ProjectHistory>>(projectHistory, HttpStatus.OK);
    	}	catch (EmptyResultDataAccessException r) {
    		com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
    				I18NResolver.getText("rest.message.sheet.history.failed.txt", locale, new Object[] { Integer.valueOf(sheetId) }), 
    				null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), null);
    		throw new RestException(err);
    	}	catch (StressException se) {
    		com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
    				se.getMessage(locale), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), null);
    		throw new RestException(err);
    	}  
    }
    
    /**
     * Gets the history of computed results for a sheet in CSV format.
     * <p>
     * Gets the sheet history in CSV format for REST API URL:
     * {@code GET /projects/{projectId}/sheets/{sheetId}/history} with the following parameters:
     * <ul>
	 *     <li>{@param entityId}: The entity ID for the data being exported.</li>
	 * 	   <li>{@param projectId}: The project ID for which data is exported.</li>
	 * 	   <li>{@param sheetId}: The sheet ID for which the data is exported.</li>
     * 	   <li>{@param iteration}: (Optional) The iteration number for the data being exported.</li>
	 * 	   <li>{@param request}: The HTTP servlet request for the export operation.</li>
     * </ul>
     *
     * If there is an exception during processing, a {@code RestException} is called. The following 
     * HTTP response codes are possible:
     * <ul>
     *     <li>The request was successful and no errors occurred (200 OK)</li>
     * 	   <li>The history could not be retrieved (404 Not Found)</li>
     * </ul>
     *
     * @param projectId the ID of the project
 	 * @param sheetId the ID of the sheet
     * @param entityId the ID of the entity or 1 if not provided
     * @param iterationNum the number of the iteration or the current iteration if not provided
     * @param response the HTTP servlet response for the export operation
 	 * @param request the HTTP servlet request for the export operation
     * @return history in CSV format
     * @throws Exception
     */
    @RequestMapping(value = "/{sheetId}/history", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = { "text/csv" } )
    public @ResponseBody ResponseEntity<String> getProjectHistoryCSV(@PathVariable("projectId") int projectId
	        , @PathVariable("sheetId") int sheetId
	        , @RequestParam(value = "entity", required = false) Integer entityId
	        , @RequestParam(value = "iteration", required = false) Integer iterationNum
	        , HttpServletResponse response
	        , HttpServletRequest request) throws Exception {
    	// This method shares its path with getProjectHistoryJSON; Spring chooses between the two
    	// by the request's Accept header, text/csv here and application/json there.
    	String methodName="getProjectHistoryCSV()";
    	// A request without an entity parameter reads entity 1.
    	if (entityId == null) {
    		entityId = 1;
    	}
    	Integer iterationId = null;
    	
    	log.info("Start " + methodName + "("+sheetId+")");  
    	// The locale comes from the request here, while the other handlers call getLocale() from
    	// the base class. Both the CSV text and the error messages use it.
    	Locale locale = RequestContextUtils.getLocale(request);
    	try {
    		// When no iteration number is given, the project's current iteration key is used, as
    		// in the JSON variant.
    		if (iterationNum == null) {
    			iterationId = (configService.getProject(projectId)).getCurrentIterationKey();
    		} else {
    			iterationId = (configService.getProjectIteration(projectId, iterationNum)).getIterationKey();
    		}
    		
    		List<ProjectHistory> projectHistory = projectHistoryService.getHistoryForSheet(sheetId, entityId, iterationId);
    		// The history list is converted to CSV text using the request locale.
    		String projectHistoryStr = projectHistoryService.convertProjectHistoryToCSVString(projectHistory, locale);
    		
    		HttpHeaders headers = new HttpHeaders();
    		// The CSV body is declared as UTF-8 so that localized text survives in the download.
    		headers.setContentType(new MediaType("text", "csv", Charset.forName("utf-8") ));
    		// A Content-Disposition header with the file name sheetHistory.csv is added to the
    		// response.
    		headers.setContentDispositionFormData("attachment", "sheetHistory.csv");
    		return new ResponseEntity<String>(projectHistoryStr, headers, HttpStatus.OK);
    	}	catch (EmptyResultDataAccessException r) {
    		com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
    				I18NResolver.getText("rest.message.sheet.history.failed.txt", locale, new Object[] { Integer.valueOf(sheetId) }), 
    				null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), null);
    		throw new RestException(err);
    	}	catch (StressException se) {
    		com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
    				I18NResolver.getText("services.message.sheet.not.found.txt.fmt", locale, new Object[] { Integer.valueOf(sheetId) }), 
    				null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), null);
    		throw new RestException(err);
    	}  
    }     
}
