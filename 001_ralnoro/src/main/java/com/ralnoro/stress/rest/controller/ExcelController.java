/*
 * Spring MVC controller under /excel that streams generated workbooks and reports into the HTTP
 * response. getExcel resolves a project iteration and hands the response stream to the report
 * service. getReport and getReportFromHistory both go through streamReport, which loads a report
 * config, attaches its project, picks a content type from the template suffix and lets the report
 * service write the output. addReportHistory fills a ReportHistory from the project, entity and
 * session user, runs generation with no output stream, and answers 201 with a Location pointing at
 * the new history entry. The services are set only by the autowired constructor; the no-argument
 * constructor leaves all three null.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Entity;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IReportConfigService;
import com.ralnoro.stress.rest.services.IReportService;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST controller for creating excel reports. There are several report
 * variations possible.
 */
@Controller
@RequestMapping("/excel")
public class ExcelController extends BaseController {

    /**
     * Content type for Excel workbooks.
     */
    public static final String contentTypeExcel = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Default content type when ending extension unknown. Just treat it as a
     * generic blob.
     */
    public static final String contentTypeText = "application/octet-stream";

    /**
     * Disposition to inline the content into the HTML stream.
     */
    public static final String contentDisposition = "inline;filename=";

    /**
     * Character set to use.
     */
    public static final String charset = "UTF8";

    /**
     * Used both for request tracing and for logging StressException failures before they are
     * turned into REST errors.
     */
    private static final Log log = LogFactory.getLog(ExcelController.class);

    /**
     * Produces workbooks and report outputs, either into a response stream or, with a null stream,
     * only for a history entry.
     */
    private IReportService reportService;

    /**
     * Looks up a report configuration by project id and report id.
     */
    private IReportConfigService reportConfigService;

    /**
     * Supplies projects, project iterations and entities.
     */
    private IConfigService configService;

    /**
     * Default constructor.
     */
    public ExcelController() {

    }

    /**
     * Preferred constructor used by autowiring.
     * @param reportConfigService
     * @param reportService
     * @param configService
     */
    @Autowired
    public ExcelController(IReportConfigService reportConfigService, IReportService reportService,
            IConfigService configService) {
        this.reportService = reportService;
        this.reportConfigService = reportConfigService;
        this.configService = configService;
    }

    /**
     * Handles the HEAD verb. Does nothing but answer with status 200.
     * @throws Exception
     */
    @RequestMapping(value = { "", "/" }, method = { RequestMethod.HEAD })
    public ResponseEntity headExcels() throws Exception {
        // Answers HEAD on the collection root with an empty body and status 200.
        return new ResponseEntity(HttpStatus.OK);
    }

    /**
     * <pre>
     * Retrieves Excel Workbook for the given projectKey & entity.
     * Allows you to define the iteration.  Defaults to the current iteration number 
     * </pre>
     * 
     * @param response
     * @throws Exception
     */
    @RequestMapping(value = "/{projectId}", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public void getExcel(HttpServletResponse response, @PathVariable("projectId") int projectId,
            @RequestParam(value = "entity", required = false) Integer entityId,
            @RequestParam(value = "iteration", required = false) Integer iterationNum) throws Exception {

        // A missing entity query parameter falls back to entity 1; the other handlers that take an
        // entity use the same default.
        if (null == entityId) {
            entityId = 1;
        }

        // iterationNum may be null and is passed as is; the service chooses the iteration and only
        // its key is used, while the log line below shows the raw requested number.
        int iterationKey = configService.getProjectIteration(projectId, iterationNum).getIterationKey();

        log.info("getExcel project=" + projectId + " entity=" + entityId + " iteration=" + iterationNum);

        // Produces for example "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;
        // charset=UTF8".
        response.setContentType(contentTypeExcel + ";" + " charset=" + charset);

        // The project is read by the path id only to name the download, e.g. project name Q1 gives
        // the header "inline;filename=Q1.xlsx".
        Project project = configService.getProject(projectId);

        // TODO: NOT SURE ABOUT FILENAME CHECK ON NAME IF BLOB EXISTS OR NOT!!
        response.setHeader("Content-disposition", contentDisposition + project.getProjectName() + ".xlsx");

        // Headers are set before the output stream is handed over, because the servlet container
        // cannot change headers once body bytes are committed.
        reportService.getExcel(project, iterationKey, entityId, response.getOutputStream());

    }

    /**
     * <pre>
     * Adds report to the reportHistory
     * </pre>
     * 
     * @param reportHistory
     * @return the created report history entry
     * @throws Exception
     */
    @RequestMapping(value = "/{projectId}/report/{reportId}/history", method = { RequestMethod.POST }, produces = {
            MediaType.APPLICATION_JSON_VALUE })
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ReportHistory> addReportHistory(@RequestBody ReportHistory reportHistory,
            @RequestParam(value = "entity", required = false) Integer entityId,
            @PathVariable("projectId") int projectId, @PathVariable("reportId") int reportId) throws Exception {

        if (null == entityId) {
            entityId = 1;
        }

        log.info("addReportHistory project=" + projectId + " report=" + reportId + " entity=" + entityId);

        // The project is loaded through the config's own project key, not through the projectId
        // path variable.
        ReportConfig outgenConfig = reportConfigService.getReportConfig(projectId, reportId);
        Project project = configService.getProject(outgenConfig.getProjectKey());

        // getEntities takes a list, so the single entity id is wrapped; an empty result makes
        // entities.get(0) below throw IndexOutOfBoundsException.
        List<Integer> entityKeys = new ArrayList<Integer>();
        entityKeys.add(entityId);
        List<Entity> entities = configService.getEntities(entityKeys);

        // Entity and project are put on the config because generateOutput receives only the
        // config, not these values separately.
        outgenConfig.setEntityKey(entityId);
        outgenConfig.setProject(project);

        // Any key sent by the client is overwritten with 0; the key read for the Location link is
        // whatever generateOutput leaves on this object.
        reportHistory.setKey(0);
        reportHistory.setReportConfigKey(reportId);
        // The iteration recorded is the project's current one; this handler takes no iteration
        // parameter.
        reportHistory.setUserName(RiskSessionHolder.getSession().getUser().getDisplayName());
        reportHistory.setIterationNum(project.getCurrentIterationNum());
        reportHistory.setEntityName(entities.get(0).getName());
        reportHistory.setProjectName(project.getProjectName());
        // A fresh java.util.Date is built from the millisecond value, so the history does not
        // share the project's Date instance.
        reportHistory.setAsOfDate(new Date(project.getAsOfDate().getTime()));

        // A null output stream means generation runs for the history entry without writing
        // anything to the HTTP response.
        reportService.generateOutput("Stress Testing", outgenConfig, null, reportHistory);

        // build the response
        String etag = Utils.hashCodeToWeakETag(reportHistory.hashCode());
        // The weak ETag is derived from the hash of the fully populated history, and the headers
        // carry the current time.
        HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
        // Only the link's href is used, e.g. project 3, report 7, key 12, entity 1 gives
        // "/projects/3/report/7/history/12?entity=1".
        Link l = new Link(RequestMethod.GET.toString(), "self",
                "/projects/" + projectId + "/report/" + reportId + "/history/" + reportHistory.getKey() + "?entity="
                        + entityId);
        rh.add("Location", l.getHref());
        return new ResponseEntity<ReportHistory>(reportHistory, rh, HttpStatus.CREATED);
    }

    /**
     * <pre>
     * Retrieves the generated report for the given report and entity
     * </pre>
     * 
     * @param response
     * @throws Exception
     */
    @RequestMapping(value = "/{projectId}/report/{reportId}", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public void getReport(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(value = "entity", required = false) Integer entityId,
            @PathVariable("projectId") int projectId, @PathVariable("reportId") int reportId) throws Exception {

        if (null == entityId) {
            entityId = 1;
        }

        log.info("getReport project=" + projectId + " report=" + reportId + " entity=" + entityId);

        // Passes -1 as the history id, while getReportFromHistory passes the real id; streamReport
        // only forwards this value to the report service inside a new ReportHistory.
        streamReport(projectId, reportId, entityId, request, response, -1);
    }

    /**
     * <pre>
     * Retrieves the report stored for the given report history entry
     * </pre>
     * 
     * @param response
     * @throws Exception
     */
    @RequestMapping(value = "/{projectId}/report/{reportId}/history/{historyId}", method = { RequestMethod.GET,
            RequestMethod.HEAD })
    @ResponseBody
    public void getReportFromHistory(HttpServletRequest request, HttpServletResponse response,
            @PathVariable("projectId") int projectId, @PathVariable("reportId") int reportId,
            @PathVariable("historyId") int historyId) throws Exception {

        log.info("getReportFromHistory project=" + projectId + " report=" + reportId + " history=" + historyId);

        // No entity parameter exists on this route, so entity key 0 is passed.
        streamReport(projectId, reportId, 0, request, response, historyId);
    }

    /**
     * Shared by getReport and getReportFromHistory: loads the config, points it at the request
     * body, entity and project, sets content type and filename, then streams the generated output.
     */
    private void streamReport(int projectId, int reportId, int entityKey, HttpServletRequest request, HttpServletResponse response,
            int historyId) throws IOException, RestException {
        ReportConfig outgenConfig = reportConfigService.getReportConfig(projectId, reportId);
        // The request body stream is attached to the config so the report service can read it
        // during generation.
        outgenConfig.setInputStream(request.getInputStream());
        outgenConfig.setEntityKey(entityKey);
        outgenConfig.setProject(configService.getProject(outgenConfig.getProjectKey()));

        // determine content type
        String templateName = outgenConfig.getTemplate();
        // lastIndexOf keeps only the last extension, e.g. "a.b.xlsx" gives ".xlsx"; a template
        // name with no period gives -1 and substring throws StringIndexOutOfBoundsException.
        int suffixIdx = templateName.lastIndexOf('.'); // we want to include the
                                                       // period .suffix
        String suffix = templateName.substring(suffixIdx);

        // Exact, case-sensitive match: ".XLSX" or ".csv" fall to the generic octet-stream type.
        if (suffix.equals(".xlsx")) {
            response.setContentType(contentTypeExcel + "; charset=" + charset);
        } else {
            response.setContentType(contentTypeText + "; charset=" + charset);
        }

        // do the naming
        response.setHeader("Content-disposition", contentDisposition + outgenConfig.getReportName() + suffix);

        // Content type and disposition are already set here, before the output stream is obtained
        // and written.
        try {
            reportService.generateOutput("Stress Testing", outgenConfig, response.getOutputStream(), new ReportHistory(
                    historyId));
        } catch (StressException ve) {
            // Only StressException is mapped; it becomes a 409 Conflict with the message id and a
            // message localized through getLocale, while IOException propagates unchanged.
            log.error(ve, ve);
            Error error = new Error(HttpStatus.CONFLICT.value(), ve.getMessageId(), ve.getMessage(this.getLocale()));
            throw new RestException(error);
        }
    }
}
