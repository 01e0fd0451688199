/*
 * Serves the stress configuration REST endpoints under /config: entities, sheet categories and
 * templates, the session user, report templates, projects with their iterations and sheet configs,
 * and data load history. Each handler logs the call, delegates to the injected config service (or
 * the report config service for report templates), and returns the result in a ResponseEntity;
 * list endpoints first wrap the whole list in a ResourceCollection together with its size. Service
 * failures become a RestException carrying an Error. A missing row
 * (EmptyResultDataAccessException) maps to 404, a StressException on template create or update
 * maps to 400, and any failure in a delete handler maps to 403. Apart from the static logger and
 * media type constant, the only state is the two services set at construction.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.DataLoadHistoryItem;
import com.ralnoro.stress.config.bean.Entity;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.SessionProperties;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IReportConfigService;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/config")
public class ConfigController extends BaseController {
	private static final Log log = LogFactory.getLog(ConfigController.class);
	
        /**
         * Computed once from the single type application/json and passed into every
         * ResourceCollection this controller builds, so all collection responses share the same
         * accepts value.
         */
        private static final String MEDIA_TYPES = ResourceCollection.accepts("application/json");

	/**
	 * Backs every endpoint except /session, which reads the session holder, and /reportTemplates,
	 * which uses the report config service.
	 */
	private IConfigService configService;
	private IReportConfigService reportConfigService;
	
	public ConfigController() {}
	
	/**
	 * Spring injects both services through this constructor; the no-argument constructor above
	 * sets neither field.
	 */
	@Autowired
	public ConfigController(IConfigService configService, IReportConfigService reportConfigService) {
		this.configService = configService;
		this.reportConfigService = reportConfigService;
	}

	/*
	 * Entities
	 */
	
	@RequestMapping(value = "/entities", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json" })
	public ResponseEntity<ResourceCollection<Entity>> listEntities() throws Exception {
		log.info("listEntities");
		List<Entity> entities = configService.listEntities();

		// Wraps the full list unchanged; the two Long arguments are 0 and the list size, so three
		// entities give 0 and 3, and an empty list gives 0 and 0.
		ResourceCollection<Entity> rc = new ResourceCollection<Entity>(entities, Long.valueOf(0), null, Long.valueOf(entities.size()), null, MEDIA_TYPES, "entities");
		return new ResponseEntity<ResourceCollection<Entity>>(rc, HttpStatus.OK);
	}
	
        
	@RequestMapping(value = "/sheets/categories", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<SheetCategory>> listSheetCategories() throws Exception {
		log.info("listSheetCategories");
		List<SheetCategory> list = configService.listSheetCategories();
		// Same wrapping as the entity list, under the collection name sheetCategories.
		ResourceCollection<SheetCategory> rc = new ResourceCollection<SheetCategory>(list, Long.valueOf(0), null, Long.valueOf(list.size()), null, MEDIA_TYPES, "sheetCategories");
		return new ResponseEntity<ResourceCollection<SheetCategory>>(rc, HttpStatus.OK);
	}
        
	
	@RequestMapping(value = "/sheets/categories/{categoryKey}", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
	@ResponseBody
	public ResponseEntity<SheetCategory> getSheetCategory(@PathVariable("categoryKey")int categoryKey) throws Exception {
            
                // The int path variable means Spring converts the key before this method runs, so
                // a non-numeric key never reaches the service.
                log.info("getSheetCategory categoryKey=" + categoryKey);
                try {
                   SheetCategory cat = configService.getSheetCategory(categoryKey);
                   return new ResponseEntity<SheetCategory>(cat, HttpStatus.OK);
		}
		catch( EmptyResultDataAccessException e ) {
			// The service signals "no row" with EmptyResultDataAccessException; it becomes a 404
			// Error with message id 0 and a help link to the GET_404 doc page, e.g. key 7 gives
			// "No sheet category with id '7' exists".
			Links links = new Links();
			links.add( new Link("GET","help","/static/doc/GET_404"));
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, String.format( "No sheet category with id '%d' exists", categoryKey ),
					null, "Specify a valid sheet category id", links);
			throw new RestException( err );
		}	
	}
	
	@RequestMapping(value = "/sheets/categories", method = RequestMethod.POST, produces = {"application/json"})
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<SheetCategory> addSheetCategory(@RequestBody SheetCategory category) throws Exception {
		log.info("addSheetCategory name=" + category.getName());
		// The category returned by the service, not the request body, is sent back with 201, so
		// any fields the service fills in during creation reach the client.
		SheetCategory createdCategory = configService.createSheetCategory(category);
		return new ResponseEntity<SheetCategory>(createdCategory, HttpStatus.CREATED);
	}
	
	@RequestMapping(value = "/sheets/categories/{categoryKey}", method = RequestMethod.DELETE, produces = {"application/json"})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteSheetCategory(@PathVariable("categoryKey") int categoryKey) throws Exception {
		log.info("deleteSheetCategory categoryKey=" + categoryKey);
                // The locale is resolved before the call so that both catch blocks can build
                // localized texts.
                Locale locale = getLocale();
		try {
			configService.deleteSheetCategory(categoryKey);
		} catch (StressException ve) {
                    log.error(ve,ve);
                    // The StressException's own message id and localized message are reused, with
                    // status 403; the remediation formats categoryKey into the generic "key does
                    // not exist" text, e.g. key 4 is inserted into that message.
                    Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(),
                            ve.getMessage(locale), null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt",
                            locale,categoryKey), null);
                    throw new RestException(error);
                } catch (SecurityException se) {
                    log.error(se,se);
                    // A SecurityException also answers 403, but with message id 0 and fixed
                    // English texts instead of resolver keys.
                    Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
                            String.format("No sheet category with id '%d' exists", categoryKey ),
                            null, "Specify a valid sheet category id", null);
                    throw new RestException(error);
                }
	}
	
	@RequestMapping(value = "/sheets/categories/{categoryKey}", method = RequestMethod.PUT, produces = {"application/json"})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void updateSheetCategory(@PathVariable("categoryKey") int categoryKey, @RequestBody SheetCategory category) throws Exception {
		log.info("updateSheetCategory categoryKey=" + categoryKey);
		// The key from the URL overwrites any key in the body, so the path alone decides which
		// category is updated; success answers 204 with no body.
		category.setCategoryKey(categoryKey);
		configService.updateSheetCategory(category);
	}
	
	@RequestMapping(value = "/sheets/templates", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<SheetTemplate>> listSheetTemplates() throws Exception {
		List<SheetTemplate> list = configService.listSheetTemplates(false);
                
		// Wrapped the same way as the other lists, under the collection name sheetTemplates.
		ResourceCollection<SheetTemplate> rc = new ResourceCollection<SheetTemplate>(list, Long.valueOf(0), null, Long.valueOf(list.size()), null, MEDIA_TYPES, "sheetTemplates");
		return new ResponseEntity<ResourceCollection<SheetTemplate>>(rc, HttpStatus.OK);
	}
				
	@RequestMapping(value = "/sheets/templates/{id}", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
	@ResponseBody
	public ResponseEntity<SheetTemplate> getSheetTemplate(@PathVariable("id") int id) throws Exception {
		try {
                    SheetTemplate template = configService.getSheetTemplate(id);
                    return new ResponseEntity<>(template, HttpStatus.OK);
		}
		catch( EmptyResultDataAccessException e ) {
                    // Same 404 pattern as getSheetCategory: message id 0, a help link to GET_404,
                    // and the requested id formatted into the message.
                    Links links = new Links();
                    links.add( new Link("GET","help","/static/doc/GET_404"));
                    Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, String.format( "No sheet template with id '%d' exists", id ),
                                    null, "Specify a valid sheet template id", links);
                    throw new RestException( err );
		}	
	}
	
	@RequestMapping(value = "/sheets/templates", method = RequestMethod.POST, produces = {"application/json"})
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<SheetTemplate> addSheetTemplate(@RequestBody SheetTemplate st) throws Exception {
            // The locale is taken before the try so the catch block can localize the service's
            // message and remediation.
            Locale locale = getLocale();
            try {
                SheetTemplate createdTemplate = configService.createSheetTemplate(st);
                return new ResponseEntity<>(createdTemplate, HttpStatus.CREATED);
            }
            catch (StressException se) {
		log.error(se,se);
		// A StressException from creation answers 400 with the exception's message id, its message
		// and its remediation, both localized to the request locale.
		Error error = new Error(HttpStatus.BAD_REQUEST.value(), se.getMessageId(),
				se.getMessage(locale), null, se.getRemediation(locale), null);
		throw new RestException(error);
            }
	}
	
	@RequestMapping(value = "/sheets/templates/{id}", method = RequestMethod.DELETE, produces = {"application/json"})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteSheetTemplate(@PathVariable("id") int id) throws Exception {
            Locale locale = getLocale();
            try {
                // The single id is wrapped in a one-element list so that single and bulk deletes
                // share one service call, e.g. DELETE /sheets/templates/12 calls
                // deleteSheetTemplates with [12].
                List<Integer> ids = new ArrayList<>();
                ids.add(id);
                configService.deleteSheetTemplates(ids);
            }
            catch(StressException ve) {
                log.error(ve, ve);
		// Status 403 with the service's message id and message; the remediation has the template
		// id formatted into it.
		Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(),
                        ve.getMessage(locale), null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt",locale,id), null);
		throw new RestException(error);
            }
            catch (SecurityException se) {
                log.error(se, se);
		Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
				String.format("No sheet template with id '%d' exists", id),
				null, "Specify a valid sheet template id", null);
		throw new RestException(error);
            }
	}
        
        /**
         * Bulk delete on the collection path; it accepts only a JSON array body, such as [3, 5,
         * 8], and answers 204 on success.
         */
        @RequestMapping(value = "/sheets/templates", method = RequestMethod.DELETE, produces = {"application/json"},consumes={"application/json"})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteSheetTemplates(@RequestBody List<Integer> ids) throws Exception {
            // The locale here comes straight from the session in RiskSessionHolder rather than
            // from getLocale.
            Locale locale = RiskSessionHolder.getSession().getLocale();
            try {
                configService.deleteSheetTemplates(ids);
            }
            catch(StressException ve) {
		log.error(ve, ve);
                // The remediation uses the "multiple" resolver key with no id argument, since the
                // request may name several ids.
                Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(),
				ve.getMessage(locale), null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt",locale), null);
		throw new RestException(error);
            }
            catch (SecurityException se) {
		log.error(se, se);
                // The message id is 0, and both the message and the remediation are resolver texts
                // with no ids filled in.
                Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
				I18NResolver.getText("services.project.delete.id.not.exist.multiple.txt",locale),
				null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt",locale), null);
		throw new RestException(error);
            }
        }
        
	@RequestMapping(value = "/sheets/templates/{id}", method = RequestMethod.PUT, produces = {"application/json"})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void updateSheetTemplate(@PathVariable("id") int id, @RequestBody SheetTemplate template) throws Exception {
		Locale locale = getLocale();
		// The path id overwrites the body's id before the update, so the URL decides which
		// template is changed.
		template.setId(id);
		try {
			configService.updateSheetTemplate(template);
		} 
		catch (StressException se) {
			log.error(se,se);
			// As in addSheetTemplate, a StressException answers 400 with the service-supplied id,
			// message and remediation.
			Error error = new Error(HttpStatus.BAD_REQUEST.value(), se.getMessageId(),
					se.getMessage(locale), null, se.getRemediation(locale), null);
			throw new RestException(error);
		}
	}
	
        
	@RequestMapping(value = "/session", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = { "application/json" })
	@ResponseBody
	public ResponseEntity<SessionProperties> getSessionProperties() throws Exception {
		log.info("getSessionProperties");
                // Built from the current session's user only, with its name and display name; no
                // service is involved.
                SessionProperties properties = new SessionProperties();
                properties.setUserName(RiskSessionHolder.getSession().getUser().getName());
                properties.setUserDisplayName(RiskSessionHolder.getSession().getUser().getDisplayName());
                
		return new ResponseEntity<SessionProperties>(properties, HttpStatus.OK);	
	}
    
	@RequestMapping(value = "/reportTemplates", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<String>> listReportTemplates() throws Exception {
		log.info("listReportTemplates");
		// Report templates come from the report config service as plain strings and are wrapped
		// under the collection name reporttemplates.
		List<String> reportTemplates = reportConfigService.listReportTemplates();
		ResourceCollection<String> rc = new ResourceCollection<>(reportTemplates, Long.valueOf(0), null, Long.valueOf(reportTemplates.size()), 
                                null, MEDIA_TYPES, "reporttemplates");
		return new ResponseEntity<>(rc, HttpStatus.OK);
	}

        /**
         * Retrieve all projects.
         * 
         * @return a list of all accessible projects
         * @throws Exception 
         */
	@RequestMapping(value = "/projects", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<Project>> listProjects() throws Exception {
		log.info("listProjects");
		List<Project> projects = configService.listProjects();
		// Wrapped under the collection name projectconfigs, with the count taken from the returned
		// list.
		ResourceCollection<Project> rc = new ResourceCollection<>(projects, Long.valueOf(0), null, Long.valueOf(projects.size()), 
                        null, MEDIA_TYPES, "projectconfigs");
		return new ResponseEntity<>(rc, HttpStatus.OK);
	}
        
	/**
	 * Creates a new {@link Project}.
	 * @param project the {@link Project} to be created.
	 * @return the newly created {@link Project} instance.
	 * @throws Exception
	 */
	@RequestMapping(value = "/projects", method = RequestMethod.POST, produces = {"application/json"})
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<Project> addProject(@RequestBody Project project) throws Exception {
            log.info("addProject name=" + project.getProjectName());
            Project createdProject = configService.createProject(project);
            // A weak ETag is derived from the created project's hashCode through Utils.
            String etag = Utils.hashCodeToWeakETag(createdProject.hashCode());
            // Utils adds the current time in milliseconds and the ETag to a fresh header set.
            HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
            // The self link is built from the new project's key, e.g. key 42 gives the Location
            // value /projects/42.
            Link l = new Link(RequestMethod.GET.toString(),"self","/projects/" + createdProject.getProjectKey());
            rh.add("Location", l.getHref() );
            return new ResponseEntity<>( createdProject, rh, HttpStatus.CREATED);
	}
	
	@RequestMapping(value = "/projects/{projectKey}", method = RequestMethod.DELETE, produces = {"application/json"})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteProject(@PathVariable("projectKey") int projectKey) throws Exception {
            log.info("deleteProject projectKey=" + projectKey);
            // The locale comes from the session, so every error text below is localized for the
            // calling user.
            Locale locale = RiskSessionHolder.getSession().getLocale();
            try {
                configService.deleteProject(projectKey);
            } catch (StressException ve) {
		log.error(ve, ve);
                // Status 403 carrying the service's message id and message, with projectKey
                // formatted into the remediation.
                Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(),
				ve.getMessage(locale), null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt",locale,projectKey), null);
		throw new RestException(error);
            } catch (SecurityException se) {
		log.error(se, se);
                // A SecurityException answers 403 with message id 0, and projectKey is formatted
                // into both the message and the remediation.
                Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
				I18NResolver.getText("services.project.delete.id.not.exist.fmt.txt",locale,projectKey),
				null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt",locale,projectKey), null);
		throw new RestException(error);
            }	
	}
        
	@RequestMapping(value = "/projects", method = RequestMethod.DELETE, produces = {"application/json"},consumes={"application/json"})
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteProjects(@RequestBody List<Integer> projectKeys) throws Exception {
            // The whole key list is logged, e.g. "deleteProjects projectKeys=[1, 2]".
            log.info("deleteProjects projectKeys=" + projectKeys);
            Locale locale = RiskSessionHolder.getSession().getLocale();
            try {
                configService.deleteProjects(projectKeys);
            } catch (StressException ve) {
		log.error(ve, ve);
                // Same shape as the single delete, but the remediation uses the "multiple" key
                // with no keys filled in.
                Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(),
				ve.getMessage(locale), null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt",locale), null);
		throw new RestException(error);
            } catch (SecurityException se) {
		log.error(se, se);
                Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
				I18NResolver.getText("services.project.delete.id.not.exist.multiple.txt",locale),
				null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt",locale), null);
		throw new RestException(error);
            }	
	}
        
	@RequestMapping(value = "/projects/{projectKey}", method = RequestMethod.PUT, produces = {"application/json"})
	@ResponseBody
	public Project updateProject(@PathVariable("projectKey") int projectKey, @RequestBody Project project) throws Exception {
            log.info("updateProject projectKey=" + projectKey);
            // The path key overwrites the body's key. Unlike the category and template PUTs, this
            // one has no ResponseStatus and returns the service's updated project as the body.
            project.setProjectKey(projectKey);
            Project ret = configService.updateProject(project);
            return ret;
	}
	
	@RequestMapping(value = "/projects/{projectKey}", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
	@ResponseBody
	public ResponseEntity<Project> getProject(@PathVariable("projectKey") int projectKey) throws Exception {
		log.info("getProjectConfig projectKey=" + projectKey);
		// The locale is resolved before the try so that both catch blocks can format the project
		// key into localized texts.
		Locale locale = getLocale();
		try {
			Project pc = configService.getProject( projectKey );
			return new ResponseEntity<Project>(pc, HttpStatus.OK);	
		}
		catch (SecurityException se) {
			// A SecurityException produces the same 404 as a missing row, so a client cannot tell
			// a refused project from one that does not exist.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, 
					I18NResolver.getText("services.project.id.not.exist.fmt.txt",locale,projectKey), 
					null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt",locale), null);
			throw new RestException( err );
		}
		catch( EmptyResultDataAccessException e ) {
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, 
					I18NResolver.getText("services.project.id.not.exist.fmt.txt",locale,projectKey), 
					null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt",locale), null);
			throw new RestException( err );
		}
			
	}
	
	/**
	 * Creates next iteration for the specified project.
	 * @param projectKey the key of the project.
	 * @param taskId optional task id.
	 * @return the newly created {@link ProjectIteration} instance.
	 * @throws Exception
	 */
	@RequestMapping(value = "/projects/{projectKey}/nextiteration", method = RequestMethod.POST, produces = {"application/json"})
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<ProjectIteration> createNextProjectIteration(@PathVariable("projectKey") int projectKey, @RequestParam(
                value="taskId", required=false) String taskId) throws Exception {
		// taskId is optional and is null when the query parameter is absent; it is passed to the
		// service unchanged, and the new iteration is returned with 201.
		ProjectIteration createdProjectIteration = configService.createNextProjectIteration(projectKey, taskId);
		return new ResponseEntity<>(createdProjectIteration, HttpStatus.CREATED);
	}	
	
	
	@RequestMapping(value = "/projects/{projectKey}/sheets", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<SheetConfig>> listSheetConfigs(@PathVariable("projectKey") int projectKey) throws Exception {
		log.info("listSheetConfigs projectKey=" + projectKey);
		Locale locale = getLocale();
		try {
			// Sheet configs are fetched by project key and wrapped under the collection name
			// sheetmetas.
			List<SheetConfig> sheetConfigs = configService.listSheetConfigs(projectKey);	
			ResourceCollection<SheetConfig> rc = new ResourceCollection<SheetConfig>(sheetConfigs, Long.valueOf(0), null, Long.valueOf(sheetConfigs.size()), 
                                null, MEDIA_TYPES, "sheetmetas");
			return new ResponseEntity<ResourceCollection<SheetConfig>>(rc, HttpStatus.OK);
		}
		catch( EmptyResultDataAccessException e ) {
			// A missing project answers 404, with projectKey formatted into the project-not-found
			// text.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, 
					I18NResolver.getText("services.project.id.not.exist.fmt.txt",locale,projectKey), 
					null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt",locale), null);
			throw new RestException( err );
		}
	}
	
	@RequestMapping(value = "/projects/{projectKey}/sheets/{sheetKey}", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
	@ResponseBody
	public ResponseEntity<SheetConfig> getSheetConfig(@PathVariable("projectKey") int projectKey, @PathVariable("sheetKey") int sheetKey) throws Exception {
		log.info("getSheetConfig sheetKey=" + sheetKey);
		Locale locale = getLocale();
		try {
			// The sheet config is looked up by sheetKey through the service.
			SheetConfig sheetConfig = configService.getSheetConfig( sheetKey );
				
			return new ResponseEntity<SheetConfig>(sheetConfig, HttpStatus.OK);
		}
		catch( EmptyResultDataAccessException e ) {
			// The 404 text formats sheetKey into the sheet-not-found message, e.g. sheet 9 is
			// named in the message.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, 
					I18NResolver.getText("services.message.sheet.not.found.txt.fmt",locale,sheetKey),
					null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt",locale), null );
			throw new RestException( err );
		}
	}
	
	@RequestMapping(value = "/dataLoadHistory", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<DataLoadHistoryItem>> listDataLoadHistory(
                @RequestParam(value="projectKey",required=false) Integer projectKey) throws Exception {
		List<DataLoadHistoryItem> list = new ArrayList<DataLoadHistoryItem>();
		// With no projectKey query parameter, history for all projects is listed; with
		// ?projectKey=5, only that project's items are listed.
		if( projectKey == null ) {
			list = configService.listDataLoadHistory();
		}
		else {
			list = configService.listDataLoadHistoryForProject(projectKey);
		}
		
		// Whichever branch ran, its list is wrapped under the collection name
		// dataLoadHistoryItems, with the list size as the count.
		ResourceCollection<DataLoadHistoryItem> rc = new ResourceCollection<DataLoadHistoryItem>(list, Long.valueOf(0), null, Long.valueOf(list.size()),
			null, MEDIA_TYPES, "dataLoadHistoryItems");
		return new ResponseEntity<ResourceCollection<DataLoadHistoryItem>>(rc, HttpStatus.OK);
	}
}
