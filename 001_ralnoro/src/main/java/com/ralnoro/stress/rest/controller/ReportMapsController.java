/*
 * Exposes one project's report maps as a JSON REST resource: list them, read one, replace one,
 * delete one. Every handler logs the call and passes the work to the injected report-config
 * service. The two read handlers turn an EmptyResultDataAccessException from the service into a
 * localized 404 RestException. Update and delete let any service exception propagate unchanged.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.IReportConfigService;

import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value={"/config/projects/{projectKey}/reportMaps"})
public class ReportMapsController extends BaseController
{
  private static final Log log = LogFactory.getLog(ReportMapsController.class);
  
  // Media-type list, built once from the single JSON type and passed to every collection that
  // getReportMaps returns.
  private static final String MEDIA_TYPES = ResourceCollection.accepts(new String[] { "application/json" });
  
  // Set by the autowired constructor; the no-argument constructor leaves it unset.
  private IReportConfigService reportConfigService;
  
  public ReportMapsController() {}
  
  @Autowired
  public ReportMapsController(IReportConfigService reportConfigService)
  {
    this.reportConfigService = reportConfigService;
  }
  
  // Replaces one report map. projectKey is only logged, and the 204 status means the response has
  // no body on success.
  @RequestMapping(value={"/{reportMapKey}"}, method={RequestMethod.PUT}, produces={"application/json"})
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @ResponseBody
  public void updateReportMap(@PathVariable("projectKey") int projectKey, @RequestBody ReportMap reportMap, @PathVariable("reportMapKey") int reportMapKey)
    throws Exception
  {
    log.info("updateReportMap projectKey=" + projectKey + " and reportMapKey=" + reportMapKey);
    // The key comes from the path and overwrites whatever the body holds, so the path identifies
    // the record being updated.
    reportMap.setKey(reportMapKey);
    this.reportConfigService.updateReportMap(reportMap);
  }
  
  @RequestMapping(value={"/{reportMapKey}"}, method={RequestMethod.DELETE}, produces={"application/json"})
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @ResponseBody
  public void deleteReportMap(@PathVariable("projectKey") int projectKey, @PathVariable("reportMapKey") int reportMapKey)
    throws Exception
  {
    log.info("deleteReportMap projectKey=" + projectKey + " and reportMapKey=" + reportMapKey);
    // The map is deleted by its own key alone; projectKey appears only in the log line above.
    this.reportConfigService.deleteReportMap(reportMapKey);
  }
  
  // Lists all report maps of the project, and the same method also answers HEAD. The whole list
  // from the service goes into one ResourceCollection, with the list size as its count.
  @RequestMapping(method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
  @ResponseBody
  public ResponseEntity<ResourceCollection<ReportMap>> getReportMaps(@PathVariable("projectKey") int projectKey)
    throws Exception
  {
    log.info("getReportMaps projectKey=" + projectKey);
    Locale locale = getLocale();
    try
    {
      List<ReportMap> rms = this.reportConfigService.getReportMaps(projectKey);
      ResourceCollection<ReportMap> rc = new ResourceCollection(rms, 0L, null, rms.size(), null, MEDIA_TYPES, "reportMaps");
      
      return new ResponseEntity(rc, HttpStatus.OK);
    }
    catch (EmptyResultDataAccessException e)
    {
      // When a project key matches nothing, the service throws EmptyResultDataAccessException.
      // That becomes a 404 whose message is formatted with the project key and whose remediation
      // text takes no arguments.
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
        I18NResolver.getText("rest.message.generic.read.key.not.exist.fmt.txt", locale, new Object[] { Integer.valueOf(projectKey) }), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), null);
      
      throw new RestException(err);
    }
  }
  
  // Reads one map by its own key; the projectKey path value is not passed to the service.
  @RequestMapping(value={"/{reportMapKey}"}, method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json"})
  @ResponseBody
  public ResponseEntity<ReportMap> getReportMap(@PathVariable("projectKey") int projectKey, @PathVariable("reportMapKey") int reportMapKey)
    throws Exception
  {
    log.info("getReportMap reportMapKey=" + reportMapKey);
    Locale locale = getLocale();
    try
    {
      ReportMap pc = this.reportConfigService.getReportMap(reportMapKey);
      return new ResponseEntity(pc, HttpStatus.OK);
    }
    catch (EmptyResultDataAccessException e)
    {
      // Builds the same 404 as the list handler, but the message is formatted with the report map
      // key instead of the project key.
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
        I18NResolver.getText("rest.message.generic.read.key.not.exist.fmt.txt", locale, new Object[] { Integer.valueOf(reportMapKey) }), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale), null);
      
      throw new RestException(err);
    }
  }
}
