/*
 * Serves project data over HTTP under /projects: it reads one project with its sheets, lists all
 * projects, saves scenario cell values and comments, imports sheets from an uploaded file, and
 * returns a project's history as JSON or CSV. The read handlers load Project and SheetConfig beans
 * from the config service, build a self link plus one sheet link per sheet, and fill a
 * ProjectRepresentation whose sheet categories come from addSheetCategories. The write handlers
 * parse the If-Match header as a long and pass it to the sheet services, and they turn an
 * OptimisticLockingFailureException into a 409 RestException. A lookup that finds no row surfaces
 * as EmptyResultDataAccessException and becomes a 404 with localized text.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ScenarioCellValuesAndComments;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.reps.ProjectHistory;
import com.ralnoro.stress.rest.reps.ProjectRepresentation;
import com.ralnoro.stress.rest.reps.SheetCategoryRep;
import com.ralnoro.stress.rest.reps.SheetInformation;
import com.ralnoro.stress.rest.reps.SheetRep;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IProjectHistoryService;
import com.ralnoro.stress.rest.services.ISheetImportService;
import com.ralnoro.stress.rest.services.ISheetService;
import com.ralnoro.stress.util.Utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Project service
 * 
 */
@Controller
@RequestMapping("/projects")
public class ProjectController extends BaseController {
	
	private static final Log log =
	        LogFactory.getLog(ProjectController.class);
	
	// Accepted media types for this service
    private static final String PROJECTS_MEDIA_TYPES = ResourceCollection.accepts(new String[] {
            "application/vnd.sas.stress.rest.project+json", "application/json" });
    
	/**
	 * The constructor sets these four service references. The handlers read them and never
	 * reassign them.
	 */
	private IProjectHistoryService projectHistoryService;
	private IConfigService configService;
	private ISheetService sheetService;
	private ISheetImportService sheetImportService;
	
	/**
	 * Leaves all four services null. Only the autowired constructor below sets them.
	 */
	public ProjectController() { }
	
	@Autowired
	public ProjectController(
			IProjectHistoryService projectHistoryService,
			IConfigService configService,
			ISheetService sheetService,
			ISheetImportService sheetImportService) {
		this.projectHistoryService = projectHistoryService;
		this.configService = configService;
		this.sheetService = sheetService;
		this.sheetImportService = sheetImportService;
	}
		
	// GET JSON for given Project
	@RequestMapping(value="/{projectId}", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
	@ResponseBody
	public ResponseEntity<ProjectRepresentation> getProject(@PathVariable("projectId") int projectId) throws Exception {
		// The locale is read before the try block so the catch block can localize the 404 message
		// and remediation text.
		Locale locale = getLocale();
		try {
			// When no project row exists, the service calls surface
			// EmptyResultDataAccessException. The catch below turns it into a 404 instead of a
			// server error.
			Project projConfig = configService.getProject(projectId);
			Links sheetLinks = new Links();
			List<SheetConfig> sheetConfigs = configService.listSheetConfigs(projConfig.getProjectKey());
			List<SheetInformation> sheetInfos = new ArrayList<SheetInformation>(sheetConfigs.size());

			
	        // The self link is added first, so it precedes the sheet links in the same Links
	        // collection. Each sheet then adds its own link; for example, project 7 with sheet key
	        // 12 yields the path ending in /projects/7/sheets/12.
	        Link projLink = new Link(RequestMethod.GET.toString(), "self",
	                "/SASStressTestingWorkbench/rest/projects/" + projectId);
	        projLink.setType("application/vnd.sas.stress.rest.project+json");
	        sheetLinks.add(projLink);
			for (SheetConfig sheet : sheetConfigs) {

				SheetInformation sheetInfo = new SheetInformation(
						sheet.getSheetKey(), sheet.getSheetName(), projectId);
				Link projSheetLink = new Link(RequestMethod.GET.toString(),
						"sheet", "/SASStressTestingWorkbench/rest/projects/"
								+ projectId + "/sheets/" + sheet.getSheetKey());
				projSheetLink.setTitle(sheet.getSheetName());
				projSheetLink.setType("application/vnd.sas.stress.rest.sheet+json");
				sheetLinks.add(projSheetLink);
				sheetInfos.add(sheetInfo);
				
			}
			// sheetLinks holds both the self link and the per-sheet links, and the representation
			// carries all of them.
			ProjectRepresentation rep = new ProjectRepresentation(projectId,
					projConfig.getProjectName(), projConfig.getDescription(),
					projConfig.getCreatedByUser(), projConfig.getUpdatedByUser(),
					projConfig.getCreatedTimestamp(),
					projConfig.getUpdatedTimestamp(), sheetLinks, projConfig.getAsOfDate());
			rep.setProcessKey(projConfig.getProcessKey());
			rep.setProcessNotificationType(projConfig.getProcessNotificationType());
			rep.setProcessStartDate(projConfig.getProcessStartDate());
			rep.setCurrentIterationNum(projConfig.getCurrentIterationNum());
			rep.setProcessDefinitionKey(projConfig.getProcessDefinitionKey());
			rep.setEditable(projConfig.isEditable());
			
			// Groups this project's sheets under the project's categories, which takes one more
			// config-service call.
			addSheetCategories(rep, sheetConfigs);
			// The updated timestamp in milliseconds feeds both arguments, directly and through
			// Utils.toETag. The response headers therefore change whenever the project's update
			// time changes.
			HttpHeaders repHeaders = Utils.addHeaders(new HttpHeaders(), rep
					.getUpdatedTime().getTime(), Utils.toETag(rep
					.getUpdatedTime().getTime()));

			return new ResponseEntity<ProjectRepresentation>(rep,
					repHeaders, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			Links links = new Links();
			links.add(new Link(RequestMethod.GET.toString(), "help",
					"/static/doc/GET_404"));
			// Arguments in order: status 404, code 0, a message formatted with the requested
			// projectId, no detail list, a generic remediation text, and the help link.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.project.id.not.exist.fmt.txt",
							locale, projectId), null, I18NResolver.getText(
							"rest.remediation.generic.read.key.not.exist.fmt.txt",
							locale), links);
			throw new RestException(err);
			
		}
	}
	
	// GET returns a list of projects with information about the secondary items (Sheets) contained in each Project.
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json", "application/vnd.sas.collection+json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<ProjectRepresentation>> listProjects()
			throws Exception {
		log.info("Start ProjectController.listProjects()");
		List<Project> projs = configService.listProjects();
		
		Map<Integer, List<SheetConfig>> projectSheetConfigs = new HashMap<Integer, List<SheetConfig>>();
		// Skipping the query when no projects exist avoids building an IN clause from an empty key
		// list.
		if (projs.size() > 0){
			
			// One query fetches the sheets of every listed project at once. The SQL fragment
			// filters on project_definition_sk, using the ProjectKey of each project as rendered
			// by JdbcUtil.toList with the Parens option.
			List<SheetConfig> sheetConfigs =
					configService.listSheetConfigsOnly(
				         new StringBuilder(" and s.project_definition_sk in ")
				        .append(JdbcUtil.toList(projs, "ProjectKey", JdbcUtil.VM.Parens))
				        .toString());
			
			// Buckets the sheets by project key, keeping the query's order inside each bucket. For
			// example, sheets with project keys 3, 5, 3 give {3: [first, third], 5: [second]}.
			for (SheetConfig sheetConfig : sheetConfigs){
				List<SheetConfig> list = projectSheetConfigs.get(sheetConfig.getProjectKey());
				
				if (list == null){
					list = new ArrayList<SheetConfig>();
					projectSheetConfigs.put(sheetConfig.getProjectKey(), list);
				}

				list.add(sheetConfig);				
			}
		}

		List<ProjectRepresentation> projReps = new ArrayList<ProjectRepresentation>(
				projs.size());
		
		for (Project proj : projs) {
			Links projLinks = new Links();
			// A project with no sheets has no map entry. Substituting an empty list keeps the link
			// loop and addSheetCategories working and gives that project only its self link.
			List<SheetConfig> sheetConfigs = projectSheetConfigs.get(proj.getProjectKey());
			
			if (sheetConfigs == null){
				sheetConfigs = new ArrayList<SheetConfig>();
			}


            // Unlike getProject, this self link also carries the project name as its title, so a
            // client can label each entry in the list.
            Link projLink = new Link(RequestMethod.GET.toString(), "self",
                    "/SASStressTestingWorkbench/rest/projects/"
                            + proj.getProjectKey());
            projLink.setType("application/vnd.sas.stress.rest.project+json");
            projLink.setTitle(proj.getProjectName());
            projLinks.add(projLink);

			for (SheetConfig sheetConfig : sheetConfigs) {
				Link projSheetLink = new Link(RequestMethod.GET.toString(),
						"sheet",
						"/SASStressTestingWorkbench/rest/projects/"
								+ proj.getProjectKey() + "/sheets/"
								+ sheetConfig.getSheetKey());
				projSheetLink.setTitle(sheetConfig.getSheetName());
				projSheetLink.setType("application/vnd.sas.stress.rest.sheet+json");
				projLinks.add(projSheetLink);
			}
			// Built from the same fields as in getProject, so list entries and single reads have
			// the same shape.
			ProjectRepresentation pRep = new ProjectRepresentation(
					proj.getProjectKey(), proj.getProjectName(),
					proj.getDescription(), proj.getCreatedByUser(),
					proj.getUpdatedByUser(), proj.getCreatedTimestamp(),
					proj.getUpdatedTimestamp(), projLinks, proj.getAsOfDate());
			pRep.setProcessKey(proj.getProcessKey());
			pRep.setProcessDefinitionKey(proj.getProcessDefinitionKey());
			pRep.setProcessNotificationType(proj.getProcessNotificationType());
			pRep.setProcessStartDate(proj.getProcessStartDate());
			pRep.setCurrentIterationNum(proj.getCurrentIterationNum());
			pRep.setEditable(proj.isEditable());
			// Runs once per project, so listing N projects issues N category queries on top of the
			// single sheet query.
			addSheetCategories(pRep, sheetConfigs);
			projReps.add(pRep);
		}

		// The two long arguments are 0 and the list size, so the whole list is returned as one
		// collection tagged with the accepted media types and the name "projects".
		ResourceCollection<ProjectRepresentation> pc = new ResourceCollection<ProjectRepresentation>(projReps, 0L, null,
				(long) projReps.size(), null, PROJECTS_MEDIA_TYPES, "projects");
		return new ResponseEntity<ResourceCollection<ProjectRepresentation>>(pc, HttpStatus.OK);
	}
	
	/**
	 * Groups the given sheets by category key into SheetRep lists, then walks the categories the
	 * config service lists for rep.getId() and attaches each category's list. Every sheet must
	 * have a non-null category, because getCategory() is dereferenced directly. A sheet whose
	 * category is not among the listed ones does not appear in the output. A listed category with
	 * no sheets gets a null sheet list, not an empty one.
	 */
	protected void addSheetCategories(ProjectRepresentation rep, List<SheetConfig> sheetConfigs){
		
        Map<Integer, List<SheetRep>> byCat = new HashMap<Integer, List<SheetRep>>();
        
        for (SheetConfig sheet : sheetConfigs){         
	        Integer catKey = sheet.getCategory().getCategoryKey();
	        List<SheetRep> sheets = byCat.get(catKey);
	        if (sheets == null){
	        	sheets = new ArrayList<SheetRep>();
	        	byCat.put(catKey, sheets);
	        }

	        SheetRep sheetRep = new SheetRep();
	        sheetRep.setId(sheet.getSheetKey());
	        sheetRep.setName(sheet.getSheetName());
	        sheets.add(sheetRep);           
        }
        // The category order in the result follows the order the service returns, not the order of
        // the sheets.
        List<SheetCategory> sheetCategories =
                configService.listSheetCategories(rep.getId());
      
       	List<SheetCategoryRep> sheetCatReps = new ArrayList<SheetCategoryRep>();
    	for (SheetCategory sheetCategory : sheetCategories){
    	    SheetCategoryRep sheetCatRep = new SheetCategoryRep();
    	    sheetCatRep.setId(sheetCategory.getCategoryKey());
    	    sheetCatRep.setName(sheetCategory.getName());
    	    
    	    // The map returns null for a category that has no sheets, and that null is stored as
    	    // is.
    	    List<SheetRep> sheets = byCat.get(sheetCategory.getCategoryKey());
    	    sheetCatRep.setSheets(sheets);
    	    
    	    sheetCatReps.add(sheetCatRep);
    	}
        
        rep.setSheetCategories(sheetCatReps);
	}
	
	// Save the Sheet cell values and comments
	@RequestMapping(value = "/{projectId}", method = RequestMethod.PUT, consumes = "application/json")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public ResponseEntity<Project> saveScenarioCellFormulasAndComments(
			@PathVariable("projectId") int projectId, @RequestParam(value = "entity", required = false) Integer entityId,
			@RequestParam(value = "iteration", required = false) Integer iterationNum, @RequestBody ScenarioCellValuesAndComments[] cellValuesAndComments,
			@RequestHeader(value = "If-Match") String lastUpdate) throws Exception {
		try{
		  // When the request omits entity, entity 1 is used, the same default as in the history
		  // handlers.
		  if (entityId == null){
		    entityId = 1;
		  }
		  // Converts the client's iteration number into the iteration key the sheet service
		  // expects. A null number is passed to the service unchanged.
		  int iterationId = this.configService.getProjectIteration(projectId, iterationNum)
		      .getIterationKey();
      log.info("saveScenarioCellFormulasAndComments projectId="
          + projectId + " entity=" + entityId + " iteration=" + iterationId);
	    // The If-Match value must be a decimal long. Anything else throws NumberFormatException
	    // from Long.valueOf, which is not mapped to 409.
	    Project projectRep =
				sheetService.saveCellValuesAndComments(projectId, entityId, iterationId, cellValuesAndComments, Long.valueOf(lastUpdate));
		
		return new ResponseEntity<Project>(projectRep, HttpStatus.OK);
		
	} catch (OptimisticLockingFailureException e){
		log.error(e,e);
		// The lock exception's message is expected to hold "message;user". For example, "stale
		// row;u1" gives the error message "stale row" and the user list ["u1"]. A message without
		// a semicolon makes get(1) throw.
		List<String> messagedetails = Arrays.asList(e.getMessage().split(";"));
		List<String> user  = new ArrayList<String>(1);
		user.add(messagedetails.get(1));
		com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
				HttpStatus.CONFLICT.value(), 0, messagedetails.get(0), user,
				"The data in the database has been updated by another user. Please refresh the data in the browser.",
				null);
		throw new RestException(err);
	}
	}

	// Import project sheets from an uploaded file
	@RequestMapping(value = "/{projectId}/upload", method = RequestMethod.POST, produces = "application/json")
	@ResponseBody
	public ResponseEntity<String> uploadProjectSheets(
			@PathVariable("projectId") int projectId,
			@RequestParam("file") MultipartFile file,
			@RequestHeader(value = "If-Match") String lastUpdate) throws Exception{
		try{
			// The upload stream and the If-Match timestamp go straight to the import service,
			// which performs the import and the version check.
			sheetImportService.importSheets(projectId, file.getInputStream(), Long.valueOf(lastUpdate));
			// A successful import returns the plain body "Done" with status 200.
			String response = "Done";
			return new ResponseEntity<String>(response, HttpStatus.OK);
		}catch (OptimisticLockingFailureException e){
			log.error(e,e);
			// Splits the lock message on ";" exactly as the save handler does, so both write paths
			// return the same 409 shape.
			List<String> messagedetails = Arrays.asList(e.getMessage().split(";"));
			List<String> user  = new ArrayList<String>(1);
			user.add(messagedetails.get(1));
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.CONFLICT.value(), 0, messagedetails.get(0), user,
					"The data in the database has been updated by another user. Please refresh the data in the browser.",
					null);
			throw new RestException(err);
		}
	}
	
	/**
	 * Shares its path with getProjectHistoryCSV. Spring chooses between the two by the produces
	 * type matching the request's Accept header.
	 */
	@RequestMapping(value = "/{projectId}/history", method = {RequestMethod.GET, RequestMethod.HEAD}, produces="application/json")
	@ResponseBody
	public ResponseEntity<List<ProjectHistory>> getProjectHistoryJSON(
			@PathVariable("projectId") int projectId, @RequestParam(value = "entity", required = false) Integer entityId,
			@RequestParam(value = "iteration", required = false) Integer iterationNum, HttpServletRequest request) throws Exception {
		final String methodName = "getProjectHistoryJSON()";
		if (entityId == null){
			entityId = 1;
		}
		Integer iterationId = null;
		log.info("Start " + methodName + "(" + projectId + ")");
		Locale locale = getLocale();
		try {
			// Without an iteration number, the history is taken for the project's current
			// iteration. Otherwise the number is converted to that iteration's key.
			if (iterationNum == null){
				iterationId = configService.getProject(projectId).getCurrentIterationKey();
			} else {
				iterationId = this.configService.getProjectIteration(projectId, iterationNum).getIterationKey();
			}
			List<ProjectHistory> projectHistory = projectHistoryService
					.getHistoryForProject(projectId, entityId, iterationId);
			return new ResponseEntity<List<ProjectHistory>>(projectHistory, HttpStatus.OK);
		
		} catch (StressException se){
			log.error(se);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), se.getMessageId(), se.getMessage(locale), null, I18NResolver.getText(
					"rest.remediation.generic.read.key.not.exist.fmt.txt", locale, projectId), null);
			throw new RestException(error);
		} catch (EmptyResultDataAccessException e) {
			Links links = new Links();
	         links.add(new Link(RequestMethod.GET.toString(), "help", "/static/doc/GET_404"));
	         com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText(
	                 "services.project.id.not.exist.fmt.txt", locale, projectId), null, 
	                 I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale)
	                 , links);
	         throw new RestException(err);
	         
	    }
	}
	
	
	@RequestMapping(value = "/{projectId}/history", method = {RequestMethod.GET, RequestMethod.HEAD}, produces="text/csv")
	@ResponseBody
	public ResponseEntity<String> getProjectHistoryCSV(@PathVariable("projectId") int projectId, @RequestParam(value = "entity", required = false) Integer entityId,
			@RequestParam(value = "iteration", required = false) Integer iterationNum, HttpServletResponse response, HttpServletRequest request)
			throws Exception {
		final String methodName = "getProjectHistoryCSV()";
		if (entityId == null){
			entityId = 1;
		}
		Integer iterationId = null;
		log.info("Start " + methodName + "(" + projectId + ")");
		// The locale is taken from the request rather than from getLocale(), and it also controls
		// how the CSV text is formatted.
		Locale locale = RequestContextUtils.getLocale(request);
		
		try {
			if (iterationNum == null){
				// Resolves the iteration the same way as the JSON handler, so both formats return
				// the same rows for the same parameters.
				iterationId = configService.getProject(projectId).getCurrentIterationKey();
			} else {
				iterationId = this.configService.getProjectIteration(projectId, iterationNum).getIterationKey();
			}
			List<ProjectHistory> projectHistory = projectHistoryService.getHistoryForProject(projectId, entityId, iterationId);
			
			String projectHistoryStr = projectHistoryService.convertProjectHistoryToCSVString(projectHistory, locale);
			
            HttpHeaders headers = new HttpHeaders();
            // Sets the content type to CSV in UTF-8 and marks the response as a file attachment
            // named projectHistory.csv.
            headers.setContentType(new MediaType("text", "csv", Charset.forName("utf-8")));
            headers.setContentDispositionFormData("attachment", "projectHistory.csv");
			return new ResponseEntity<String>(projectHistoryStr, headers, HttpStatus.OK);
		} catch (StressException se){
			log.error(se);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), se.getMessageId(), se.getMessage(locale), null, I18NResolver.getText(
					"rest.remediation.generic.read.key.not.exist.fmt.txt", locale, projectId), null);
			throw new RestException(error);
		} catch (EmptyResultDataAccessException e) {
			Links links = new Links();
	         links.add(new Link(RequestMethod.GET.toString(), "help", "/static/doc/GET_404"));
	         com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText(
	                 "services.project.id.not.exist.fmt.txt", locale, projectId), null, 
	                 I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale)
	                 , links);
	         throw new RestException(err);
	         
	      }
	
	}
	
	
}
