/*
 * Provides create, list, read, update and delete of report configurations for one project under
 * /config/projects/{projectKey}/reportConfigs, passing each operation to IReportConfigService.
 * Before a body reaches the service, the handlers overwrite it with values from the path: the
 * project key on create and update, and also the config id on update. So the URL wins over
 * whatever the client put in the body. Only the single-item GET turns a missing row into a 404
 * RestException; errors from the other handlers propagate unchanged.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.IReportConfigService;
import com.ralnoro.stress.util.Utils;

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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/config/projects/{projectKey}/reportConfigs")
public class ReportConfigController extends BaseController {

  private static final Log log =
      LogFactory.getLog(ReportConfigController.class);
  
  /**
   * Accept list handed to the collection returned by listReportConfigs.
   */
  private static final String MEDIA_TYPES =   ResourceCollection.accepts(new String[] {
  "application/json"});
  /**
   * Set only by the autowired constructor and null when the no-arg constructor is used.
   */
  private IReportConfigService reportConfigService;
  
  public ReportConfigController() {}
  
  @Autowired
  public ReportConfigController(IReportConfigService configService) {
    this.reportConfigService = configService;
  }

  // POST report config
  @RequestMapping(method = RequestMethod.POST, produces = {"application/json"})
  @ResponseStatus(HttpStatus.CREATED)
  public @ResponseBody ResponseEntity<ReportConfig> addReportConfig(
      @RequestBody ReportConfig reportConfig, @PathVariable("projectKey") int projectKey)
      throws Exception {

    log.info("addReportConfig name=" + reportConfig.getReportName());
    // The path's project key replaces any project key in the body, so a config is always created
    // under the project named in the URL.
    reportConfig.setProjectKey(projectKey);
    ReportConfig createdReportConfig = reportConfigService.createReportConfig(reportConfig);
    // The weak ETag comes from the hashCode of the object the service returned. The headers pair
    // it with the current time, not with a time stored on the config.
    String etag = Utils.hashCodeToWeakETag(createdReportConfig.hashCode());

    HttpHeaders rh = Utils.addHeaders(new HttpHeaders(),
        System.currentTimeMillis(), etag);

    // The Location header carries the href /projects/{projectKey}; for example, project key 4
    // gives /projects/4.
    Link l = new Link(RequestMethod.GET.toString(), "self", "/projects/" + projectKey);
    rh.add("Location", l.getHref());
    return new ResponseEntity<ReportConfig>(createdReportConfig, rh, HttpStatus.CREATED);
  }
  
  // GET list of report configs
  @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json"})
  @ResponseBody
  public ResponseEntity<ResourceCollection<ReportConfig>> listReportConfigs(     
      @PathVariable("projectKey") int projectKey
      )throws Exception {    
    log.info("listReportConfigs");
    List<ReportConfig> reportConfigs =
    		reportConfigService.listReportConfigs(projectKey);
    // The two long arguments are 0 and the list size, so all of the project's configs are returned
    // in one collection named "reportconfigs".
    ResourceCollection<ReportConfig> rc = new ResourceCollection<ReportConfig>(reportConfigs, 0L, null,
              (long) reportConfigs.size(), null, MEDIA_TYPES, "reportconfigs");
    return new ResponseEntity<ResourceCollection<ReportConfig>>(rc,HttpStatus.OK);
  }
  
  // PUT for update
  @RequestMapping(value = "/{reportCfgId}", method = RequestMethod.PUT, produces = {"application/json"})
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @ResponseBody
  public void updateReportConfig(  
      @PathVariable("projectKey") int projectKey,
      @RequestBody ReportConfig reportConfig, 
      @PathVariable("reportCfgId") int reportCfgId)
      throws Exception {

    log.info("updateReportConfig projectKey="+projectKey + " and reportCfgId="+ reportCfgId);
    // Both keys come from the path, so the body cannot redirect the update to another config or
    // project.
    reportConfig.setKey(reportCfgId);
    reportConfig.setProjectKey(projectKey);
    reportConfigService.updateReportConfig(reportConfig);
  }
  
  // GET by report config id 
  @RequestMapping(value = "/{reportCfgId}", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json"})      
  public @ResponseBody ResponseEntity<ReportConfig> getReportConfig(@PathVariable("projectKey") int projectKey,
                       @PathVariable("reportCfgId") int reportCfgId ) throws Exception {
    log.info("getReportConfig projectKey="+projectKey +" and reportCfgId="+ reportCfgId);
    Locale locale = getLocale();

    try {
    // A missing config surfaces as EmptyResultDataAccessException and is mapped below to a 404
    // with localized message and remediation texts.
    ReportConfig config = reportConfigService.getReportConfig(projectKey, reportCfgId);
    return new ResponseEntity<ReportConfig>(config,HttpStatus.OK);
    
    } catch (EmptyResultDataAccessException e){
      com.ralnoro.commons.rest.util.Error err =
          new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
              I18NResolver.getText("rest.report.configuration.not.found.txt",
                  locale), null, I18NResolver.getText(
                  "rest.report.configuration.not.found.remediation.txt",
                  locale), null);
      throw new RestException(err);
    }

  }
  
  // DELETE report config 
  @RequestMapping(value = "/{reportCfgId}", method = RequestMethod.DELETE, produces = {"application/json"})
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @ResponseBody
  public void deleteReportConfig(
      @PathVariable("projectKey") int projectKey, @PathVariable("reportCfgId") int reportCfgId)  throws Exception {
    log.info("deleteReportConfig projectKey="+projectKey + " and reportCfgId="+ reportCfgId);
    // Only reportCfgId reaches the service; the projectKey from the path is used just in the log
    // line.
    reportConfigService.deleteReportConfig(reportCfgId);
  }
  
  
  
}
