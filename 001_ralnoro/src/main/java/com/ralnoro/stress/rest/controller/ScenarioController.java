/*
 * Serves a project's scenarios over REST. It lists and reads scenarios, adds them from a JSON body
 * or a metadata collection, previews or imports them from an uploaded Excel file, and deletes one.
 * Some handlers call getProject first, so a missing project gives a 404 before the scenario
 * service is used. Where handlers share a URL and method, Spring tells them apart by their
 * consumes, produces and headers conditions, so the client's Content-Type, Accept and item headers
 * decide which one runs. Failures become localized RestException errors, and handleStressException
 * unwraps StressExceptions that escape a handler.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IScenarioService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value={"/projects/{projectId}/scenarios"})
public class ScenarioController extends BaseController
{
  private static final Log log = LogFactory.getLog(ScenarioController.class);
  
  private static final String APPLICATION_JSON_UTF8_VALUE = "application/json;charset=utf-8";
  private static final String COLLECTION_JSON_UTF8_VALUE = "application/vnd.sas.collection+json;charset=utf-8";
  // Names of request parameters read by the handlers below. The annotations repeat these strings
  // as literals, so renaming one means changing both places.
  public static final String FILE_PARAM = "file";
  public static final String UPDATE_PARAM = "update";
  public static final String HISTORY_DATE_PARAM = "historyDate";
  // Used only by getProject, to confirm the project exists.
  private IConfigService configService;
  private IScenarioService scenarioService;
  
  public ScenarioController() {}
  
  @Autowired
  public ScenarioController(IScenarioService scenarioService, IConfigService configService)
  {
    this.scenarioService = scenarioService;
    this.configService = configService;
  }
  
  // Lists every scenario of the project as summaries; HEAD is served by the same method.
  @RequestMapping(method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"})
  @ResponseBody
  public ResponseEntity<ResourceCollection<Scenario>> getScenarios(@PathVariable("projectId") int projectKey)
    throws Exception
  {
    log.info("getScenarios projectId=" + projectKey);
    // The returned project is discarded. The call is there only so an unknown projectId raises a
    // 404 before any scenarios are listed.
    getProject(projectKey);
    List<Scenario> scenarios = this.scenarioService.getScenarios(projectKey);
    ResourceCollection<Scenario> pc = new ResourceCollection(scenarios, 0L, null, scenarios.size(), null, 
      "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");
    return new ResponseEntity(pc, HttpStatus.OK);
  }
  
  // Matches only a JSON body whose Accept-Item and Content-Item headers carry exactly these
  // values. Because of these header conditions, this mapping and addScenarioMetas apply to
  // different requests on the same POST URL.
  @RequestMapping(method={RequestMethod.POST}, consumes={"application/json"}, produces={"application/vnd.sas.collection+json;charset=utf-8"}, headers={"Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "Content-Item=application/vnd.sas.risk.scenario+json;charset=utf-8"})
  @ResponseStatus(HttpStatus.CREATED)
  @ResponseBody
  public ResponseEntity<ResourceCollection<Scenario>> addJsonScenarios(@PathVariable("projectId") int projectKey, @RequestBody List<ScenarioDetails> scenarios, @RequestParam("update") boolean update)
    throws Exception
  {
    log.info("addJsonScenarios projectId=" + projectKey);
    // The update flag must be true. Otherwise the request ends with a 400 before the service is
    // called.
    assertUpdate(update);
    try
    {
      List<Scenario> scen = this.scenarioService.addScenarios(projectKey, scenarios);
      ResourceCollection<Scenario> pc = new ResourceCollection(scen, 0L, null, scen.size(), null, 
        "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");
      return new ResponseEntity(pc, HttpStatus.OK);
    }
    catch (StressException x)
    {
      // When a StressException wraps a RestException, the wrapped one is rethrown so its prepared
      // error reaches the client unchanged. Any other StressException becomes a 400 carrying its
      // localized message and remediation.
      Throwable cause = x.getCause();
      if ((cause instanceof RestException)) {
        throw ((RestException)cause);
      }
      Locale loc = getLocale();
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 0, x.getLocalizedMessage(), null, x.getRemediation(loc), null);
      
      throw new RestException(error);
    }
    catch (Exception e)
    {
      // Any other failure is logged and control falls out of the catch to the generic server-error
      // throw after the try. That throw is reached only on this path, because success returns
      // inside the try and the StressException branch always throws.
      log.error(e, e); }
    throw new RestException(getDefaultServerError(getLocale()));
  }
  
  // Matches a collection-JSON body sent with this Content-Item header. Unlike addJsonScenarios, it
  // takes no update flag and does not unwrap a RestException from a StressException.
  @RequestMapping(method={RequestMethod.POST}, consumes={"application/vnd.sas.collection+json"}, produces={"application/json;charset=utf-8"}, headers={"Content-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8"})
  @ResponseStatus(HttpStatus.CREATED)
  @ResponseBody
  public ResponseEntity<ResourceCollection<Scenario>> addScenarioMetas(@PathVariable("projectId") int projectKey, @RequestBody List<Scenario> scenarios)
    throws Exception
  {
    log.info("addScenarioMetas projectId=" + projectKey);
    try
    {
      List<Scenario> scen = this.scenarioService.addScenarioMetas(projectKey, scenarios);
      ResourceCollection<Scenario> pc = new ResourceCollection(scen, 0L, null, scen.size(), null, 
        "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");
      return new ResponseEntity(pc, HttpStatus.OK);
    }
    catch (StressException x)
    {
      Locale loc = getLocale();
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 0, x.getLocalizedMessage(), null, x.getRemediation(loc), null);
      
      throw new RestException(error);
    }
    catch (Exception e)
    {
      log.error(e, e); }
    throw new RestException(getDefaultServerError(getLocale()));
  }
  
  // Reads an uploaded Excel file and returns what the service parses from it. This mapping has no
  // Accept-Item condition, which separates it from importExcelScenarios on the same multipart
  // POST.
  @RequestMapping(method={RequestMethod.POST}, consumes={"multipart/form-data"}, produces={"application/json;charset=utf-8"})
  @ResponseStatus(HttpStatus.OK)
  @ResponseBody
  public ResponseEntity<ResourceCollection<List<ScenarioDetails>>> listExcelScenarios(@PathVariable("projectId") int projectKey, @RequestParam("file") MultipartFile file, @RequestParam(value="historyDate", required=false) String histDate10)
    throws Exception
  {
    log.info("listExcelScenarios projectId=" + projectKey);
    Locale locale = getLocale();
    // An empty upload is rejected with a 400 before the project is even looked up.
    if (file.isEmpty())
    {
      log.info("BadRequest: nothing posted");
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 0, I18NResolver.getText("rest.empty.file.post.txt", locale), null, I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
      

      throw new RestException(error);
    }
    getProject(projectKey);
    // convertDate runs outside the try below, so a malformed historyDate string is not mapped by
    // those catch blocks.
    Date histDate = convertDate(histDate10);
    try
    {
      List<List<ScenarioDetails>> report = this.scenarioService.listExcelScenarios(projectKey, file, histDate);
      // The result is read at index 0 and index 1, so the service must return at least two lists.
      // If both are empty, the file held nothing usable and the client gets the same 400 as for an
      // empty upload.
      if ((report.get(0).isEmpty()) && (report.get(1).isEmpty()))
      {
        com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 0, 
          I18NResolver.getText("rest.empty.file.post.txt", locale), null, I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
        throw new RestException(error);
      }
      
      // The collection's count is report.size(), the number of inner lists (for example 2), not
      // the number of scenarios inside them.
      ResourceCollection<List<ScenarioDetails>> pc = new ResourceCollection(report, 0L, null, report.size(), null, 
        "application/vnd.sas.risk.scenario+json;charset=utf-8", "scenarios");
      return new ResponseEntity(pc, HttpStatus.OK);
    }
    catch (StressException x)
    {
      // Here the message comes from getMessage(locale), and the StressException is kept as the
      // cause of the RestException.
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 0, x.getMessage(locale), null, x.getRemediation(locale), null);
      
      throw new RestException(error, x);
    }
    catch (IOException e)
    {
      log.error(e, e);
      throw new RestException(getDefaultServerError(getLocale()));
    }
    catch (SQLException e)
    {
      log.error(e, e);
      // A database error during parsing becomes a 400. The driver's message is passed as the
      // single detail string.
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 0, 
        I18NResolver.getText("rest.scenario.import.invalid.import.txt", locale), Arrays.asList(new String[] { e.getMessage() }), 
        I18NResolver.getText("rest.remediation.generic.exception.txt", locale), null);
      throw new RestException(error);
    }
  }
  
  // Chosen instead of listExcelScenarios when the request carries this Accept-Item header and
  // accepts collection JSON. There is no try here, so a StressException from the service goes to
  // handleStressException.
  @RequestMapping(method={RequestMethod.POST}, consumes={"multipart/form-data"}, produces={"application/vnd.sas.collection+json;charset=utf-8"}, headers={"Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8"})
  @ResponseStatus(HttpStatus.OK)
  @ResponseBody
  public ResponseEntity<ResourceCollection<Scenario>> importExcelScenarios(@PathVariable("projectId") int projectKey, @RequestParam("file") MultipartFile file, @RequestParam("update") boolean update, @RequestParam(value="historyDate", required=false) String histDate10)
    throws Exception
  {
    log.info("importExcelScenarios projectId=" + projectKey);
    Locale locale = getLocale();
    if (file.isEmpty())
    {
      log.info("BadRequest: nothing posted");
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 0, I18NResolver.getText("rest.empty.file.post.txt", locale), null, I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
      

      throw new RestException(error);
    }
    Date histDate = convertDate(histDate10);
    List<Scenario> result = this.scenarioService.importExcelScenarios(projectKey, file, histDate);
    // An import that yields no scenarios gets the same 400 as an empty upload.
    if (result.isEmpty())
    {
      com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 0, I18NResolver.getText("rest.empty.file.post.txt", locale), null, I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
      

      throw new RestException(error);
    }
    ResourceCollection<Scenario> pc = new ResourceCollection(result, 0L, null, result.size(), null, 
      "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");
    return new ResponseEntity(pc, HttpStatus.OK);
  }
  
  // Shares its URL with getScenarioData. Spring chooses between them by the Accept header: plain
  // JSON returns the summary Scenario, while the scenario media type returns full ScenarioDetails.
  @RequestMapping(value={"/{scenarioId}"}, method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json;charset=utf-8"})
  @ResponseBody
  public ResponseEntity<Scenario> getScenario(@PathVariable("projectId") int projectKey, @PathVariable("scenarioId") int scenarioKey)
    throws Exception
  {
    log.info("getScenario projectId=" + projectKey + ", scenarioId=" + scenarioKey);
    Locale locale = getLocale();
    getProject(projectKey);
    try
    {
      Scenario scenario = this.scenarioService.getScenario(scenarioKey);
      return new ResponseEntity(scenario, HttpStatus.OK);
    }
    catch (EmptyResultDataAccessException e)
    {
      // EmptyResultDataAccessException and StressException both give this same 404, formatted with
      // the scenario key and carrying a help link.
      Links links = new Links();
      links.add(new Link("GET", "help", "/static/doc/GET_404"));
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
        I18NResolver.getText("services.message.scenario.not.found.txt.fmt", locale, new Object[] { Integer.valueOf(scenarioKey) }), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), links);
      
      throw new RestException(err);
    }
    catch (StressException x)
    {
      Links links = new Links();
      links.add(new Link("GET", "help", "/static/doc/GET_404"));
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
        I18NResolver.getText("services.message.scenario.not.found.txt.fmt", locale, new Object[] { Integer.valueOf(scenarioKey) }), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), links);
      
      throw new RestException(err);
    }
  }
  
  @RequestMapping(value={"/{scenarioId}"}, method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/vnd.sas.risk.scenario+json;charset=utf-8"})
  @ResponseBody
  public ResponseEntity<ScenarioDetails> getScenarioData(@PathVariable("projectId") int projectKey, @PathVariable("scenarioId") int scenarioKey)
    throws Exception
  {
    log.info("getScenarioData projectId=" + projectKey + ", scenarioId=" + scenarioKey);
    Locale locale = getLocale();
    getProject(projectKey);
    try
    {
      ScenarioDetails scenario = this.scenarioService.getScenarioData(scenarioKey);
      return new ResponseEntity(scenario, HttpStatus.OK);
    }
    catch (EmptyResultDataAccessException e)
    {
      // Same 404 mapping as in getScenario, with the help link, for both exception types.
      Links links = new Links();
      links.add(new Link("GET", "help", "/static/doc/GET_404"));
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
        I18NResolver.getText("services.message.scenario.not.found.txt.fmt", locale, new Object[] { Integer.valueOf(scenarioKey) }), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), links);
      
      throw new RestException(err);
    }
    catch (StressException x)
    {
      Links links = new Links();
      links.add(new Link("GET", "help", "/static/doc/GET_404"));
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
        I18NResolver.getText("services.message.scenario.not.found.txt.fmt", locale, new Object[] { Integer.valueOf(scenarioKey) }), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), links);
      
      throw new RestException(err);
    }
  }
  
  @RequestMapping(value={"/{scenarioId}"}, method={RequestMethod.DELETE}, produces={"application/json;charset=utf-8"})
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @ResponseBody
  public void removeScenario(@PathVariable("projectId") int projectKey, @PathVariable("scenarioId") int scenarioKey)
    throws Exception
  {
    log.info("removeScenario projectId= " + projectKey + ", scenarioId=" + scenarioKey);
    // This call sits outside the try, so an unknown project still gives a 404. Only failures
    // inside removeScenario itself become the generic server error.
    getProject(projectKey);
    try
    {
      this.scenarioService.removeScenario(projectKey, scenarioKey);
      return;
    }
    catch (Exception e)
    {
      log.error(e, e); }
    throw new RestException(getDefaultServerError(getLocale()));
  }
  
  // Loads the project, or throws a 404 RestException with a help link when the key matches
  // nothing. Other exceptions from the config service propagate unchanged.
  private Project getProject(int projectKey) throws Exception
  {
    Locale locale = getLocale();
    try
    {
      return this.configService.getProject(projectKey);
    }
    catch (EmptyResultDataAccessException e)
    {
      Links links = new Links();
      links.add(new Link("GET", "help", "/static/doc/GET_404"));
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
        I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, new Object[] { Integer.valueOf(projectKey) }), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), links);
      
      throw new RestException(err);
    }
  }
  
  private Date convertDate(String dateStr) {
    // A null or empty string yields null, meaning no history date. Otherwise the string is parsed
    // as an ISO local date and turned into a Date at the start of that day in the default time
    // zone. A bad format throws IllegalArgumentException.
    return StringUtils.isEmpty(dateStr) ? null : LocalDate.parse(dateStr).toDate();
  }
  
  // Rejects update=false with a 400. The remediation text is formatted with the collection media
  // type, the form addScenarioMetas consumes.
  private void assertUpdate(boolean update) throws RestException {
    if (!update) {
      Locale locale = getLocale();
      throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 0, 
        I18NResolver.getText("rest.scenario.import.update.request.txt", locale), null, 
        I18NResolver.getText("rest.scenario.import.update.request.remediation.txt", locale, new Object[] { "application/vnd.sas.collection+json;charset=utf-8" }), null));
    }
  }
  
  // Handles any StressException that leaves a handler in this controller, such as one from
  // importExcelScenarios or getScenarios. A wrapped RestException is passed to handleRestException
  // so its error is kept; anything else goes to the general handleException.
  @ExceptionHandler({StressException.class})
  @ResponseBody
  public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleStressException(StressException e, HttpServletRequest request)
  {
    Throwable t = e.getCause();
    if ((t instanceof RestException)) {
      return handleRestException((RestException)t, request);
    }
    return handleException(e, request);
  }
}
