/*
 * Serves a REST interface under /tasks for workflow process definitions, running processes, their
 * logs, tasks, node comments and user groups. Each handler passes its work straight to the
 * injected IProcessOrchestrationService. List results are wrapped whole in a ResourceCollection,
 * with 0 and the list size as its long arguments, a media-type string and a label for the items.
 * Service failures are turned into a RestException carrying an Error: StressException and
 * StressValidationException become 403 or 400 with localized text, and
 * EmptyResultDataAccessException (no matching row) becomes 400 with fixed English text. The
 * handlers share no mutable state beyond the service reference set at construction.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ProcessDefinition;
import com.ralnoro.stress.process.bean.ProcessLogEntry;
import com.ralnoro.stress.process.bean.ProcessNodeComment;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.process.bean.ProcessTaskStatus;
import com.ralnoro.stress.process.bean.UserGroupRep;
import com.ralnoro.stress.rest.services.IProcessOrchestrationService;
import com.ralnoro.stress.rest.services.StressValidationException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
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
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/tasks")
public class ProcessOrchestrationController extends BaseController {

    private static final Log log = LogFactory.getLog(ProcessOrchestrationController.class);
    /**
     * Built once at class load by ResourceCollection.accepts from two media types, and used for
     * the user group, comment, definition and task collections.
     */
    private static final String TASKS_MEDIA_TYPES = ResourceCollection.accepts(new String[] { "application/vnd.sas.stress.rest.process.task+json", "application/json" });
    /**
     * The process-specific counterpart of the task constant; used only by the process list and the
     * process log collections.
     */
    private static final String PROCESSES_MEDIA_TYPES = ResourceCollection.accepts(new String[] { "application/vnd.sas.stress.rest.process+json", "application/json" });

    /**
     * Every handler delegates here, and nothing in this class reassigns it after construction.
     */
    private IProcessOrchestrationService taskService;

    /**
     * Leaves taskService null, so any handler called on an instance made this way throws
     * NullPointerException at its first service call; the autowired constructor must supply the
     * service.
     */
    public ProcessOrchestrationController() {
    }

    @Autowired
    public ProcessOrchestrationController(IProcessOrchestrationService taskService) {
        this.taskService = taskService;
    }

    @RequestMapping(value = "/userGroups", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json")
    public ResponseEntity<ResourceCollection<UserGroupRep>> listUserGroupMembers() throws Exception {
        log.info("listUserGroupMembers");
        // A null list from the service would throw NullPointerException at groups.size() below; an
        // empty list yields an empty collection.
        List<UserGroupRep> groups = taskService.listUserGroups();
        ResourceCollection<UserGroupRep> rc = new ResourceCollection<UserGroupRep>(groups, 0L, null, (long) groups.size(), null, TASKS_MEDIA_TYPES, "entities");
        return new ResponseEntity<ResourceCollection<UserGroupRep>>(rc, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId}/comments", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public @ResponseBody
    ResponseEntity<ResourceCollection<ProcessNodeComment>> listComments(@PathVariable("processKey") final int processKey, @PathVariable("nodeId") final String processNodeId) throws Exception {
        // Comments are selected by the process key and the node id together, both taken from the
        // path.
        List<ProcessNodeComment> comments = taskService.listComments(processKey, processNodeId);
        ResourceCollection<ProcessNodeComment> pc = new ResourceCollection<ProcessNodeComment>(comments, 0L, null, (long) comments.size(), null, TASKS_MEDIA_TYPES, "comments");
        return new ResponseEntity<ResourceCollection<ProcessNodeComment>>(pc, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId}/comments", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.CREATED)
    public @ResponseBody
    ResponseEntity<ProcessNodeComment> addComment(@PathVariable("processKey") final int processKey, @PathVariable("nodeId") final String nodeId, @RequestBody final ProcessNodeComment inComment) throws Exception {
        // A fresh bean is built so that only the comment text comes from the request body. The
        // process key and node id come from the path, and any other field the client sent is
        // dropped.
        ProcessNodeComment nodeComment = new ProcessNodeComment();
        nodeComment.setComment(inComment.getComment());
        nodeComment.setProcessKey(processKey);
        nodeComment.setNodeId(nodeId);

        try {
            // The bean returned by the service replaces the local one, so the response carries
            // whatever fields the service set.
            nodeComment = taskService.createComment(nodeComment);
        } catch (StressException ve) {

            // The locale is read from the risk session only on failure, and it localizes both the
            // message and the remediation of the 403 Forbidden error.
            Locale locale = RiskSessionHolder.getSession().getLocale();
            log.error(ve, ve);
            Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null, ve.getRemediation(locale), null);
            throw new RestException(error);
        }
        return new ResponseEntity<ProcessNodeComment>(nodeComment, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId}/comments", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<ProcessNodeComment> updateComment(@PathVariable("processKey") final int processKey, @PathVariable("nodeId") final String nodeId, @RequestBody ProcessNodeComment comment) {
        log.info("updateComment commentKey=" + comment.getCommentKey());
        // The body goes to the service as received: the processKey and nodeId path values are
        // never copied into it, so they do not reach the service.
        comment = taskService.updateComment(comment);
        return new ResponseEntity<ProcessNodeComment>(comment, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId}/comments/{commentKey}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public @ResponseBody
    void deleteComment(@PathVariable("processKey") final int processKey, @PathVariable("nodeId") final String nodeId, final @PathVariable("commentKey") int commentKey) throws Exception {
        log.info("deleteComment commentKey=" + commentKey);
        // This is read before the try so both catch branches can localize their text, each passing
        // commentKey as the format argument.
        Locale locale = RiskSessionHolder.getSession().getLocale();
        try {
            taskService.deleteComment(commentKey);
        } catch (StressException ve) {

            log.error(ve, ve);
            // A StressException keeps its message id and localized message, but its remediation is
            // replaced by a generic key-does-not-exist text formatted with commentKey.
            Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, commentKey), null);
            throw new RestException(error);
        } catch (SecurityException se) {
            // java.lang.SecurityException is unchecked and is caught separately. It also maps to
            // 403, but with message id 0, and both the message and the remediation are built from
            // resource keys formatted with commentKey.
            log.error(se, se);

            Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("services.project.delete.id.not.exist.fmt.txt", locale, commentKey), null, I18NResolver.getText("services.comment.create.not.active.fmt.txt", locale, commentKey), null);
            throw new RestException(error);
        }

    }

    @RequestMapping(value = "/definitions", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public @ResponseBody
    ResponseEntity<ResourceCollection<ProcessDefinition>> getAllProcessDefintions() throws Exception {
        log.debug("ProcessOrchestrationController.getAllProjectDefintions()");
        // The definitions are listed under the task media types with the label "definitions".
        List<ProcessDefinition> defns = taskService.listProcessDefinitions();
        ResourceCollection<ProcessDefinition> pc = new ResourceCollection<ProcessDefinition>(defns, 0L, null, (long) defns.size(), null, TASKS_MEDIA_TYPES, "definitions");
        return new ResponseEntity<ResourceCollection<ProcessDefinition>>(pc, HttpStatus.OK);
    }

    @Deprecated
    @RequestMapping(value = "/upload", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<String> uploadProcessDefinitionOld(@RequestParam("file") MultipartFile file) throws Exception {
        // Clients of the older /tasks/upload path get the same import, response and error handling
        // as POST /tasks/definitions.
        return uploadProcessDefinition(file);
    }

    @RequestMapping(value = "/definitions", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ResponseEntity<String> uploadProcessDefinition(@RequestParam("file") MultipartFile file) throws Exception {
        log.debug("ProcessOrchestrationController.uploadProcessDefinition()");
        // This is resolved before the import so both catch branches can use it.
        Locale locale = getLocale();
        try {
            // The client's original file name is passed along with the raw upload stream.
            // getInputStream can itself throw IOException, which the second catch branch reports
            // like a failed read during import.
            taskService.importProcessDefinition(file.getOriginalFilename(), file.getInputStream());
            // A fixed body of "Done" with 200 signals success; no definition data is echoed back.
            String response = "Done";
            return new ResponseEntity<String>(response, HttpStatus.OK);
        } catch (StressValidationException ve) {
            log.error(ve, ve);
            // Validation failures return 400 with the per-problem list from getValidationErrors
            // and a generic bad-file remediation.
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), ve.getMessageId(), ve.getMessage(locale), ve.getValidationErrors(locale), I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
            throw new RestException(error);
        } catch (IOException ioe) {
            log.error(ioe, ioe);
            // Any read problem becomes 400 with message id 0 and generic corrupt-file text; the
            // exception's own message is only logged.
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, I18NResolver.getText("rest.corrupt.file.post.generic.problem.txt", locale), null, I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
            throw new RestException(error);
        }
    }

    /**
     * Only DELETE is mapped to this handler; a HEAD request on a definition key goes to getProcessDefinition.
     */
    @RequestMapping(value = "/definitions/{processDefnKey}", method = RequestMethod.DELETE, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public @ResponseBody
    void deleteProcessDefinition(@PathVariable int processDefnKey) throws Exception {
        log.debug("ProcessOrchestrationController.deleteProcessDefinition()");
        try {
            // Only StressValidationException is translated here. Any other exception from the
            // service propagates unchanged, and success returns nothing, since the method is void
            // with no explicit status.
            taskService.deleteProcessDefinition(processDefnKey);
        } catch (StressValidationException ve) {
            log.error(ve, ve);
            Locale locale = getLocale();
            // Unlike the upload failure, this error has no remediation text, only the message and
            // the validation errors.
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), ve.getMessageId(), ve.getMessage(locale), ve.getValidationErrors(locale), null, null);
            throw new RestException(error);
        }
    }

    @RequestMapping(value = "/definitions/{processDefnKey}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public @ResponseBody
    ResponseEntity<ProcessDefinition> getProcessDefinition(@PathVariable int processDefnKey) throws Exception {
        log.debug("ProcessOrchestrationController.getProcessDefinition()");

        ProcessDefinition processDefn;
        try {
            // Spring's EmptyResultDataAccessException from the lookup is reported as 400 rather
            // than 404, with English text that the request locale does not change.
            processDefn = taskService.getProcessDefinition(processDefnKey);
        } catch (EmptyResultDataAccessException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 0, "Process definition key does not exist, invalid process definition key specified.", null, "Try again with a valid process definition key", null);
            throw new RestException(err);
        }
        return new ResponseEntity<ProcessDefinition>(processDefn, HttpStatus.OK);
    }

    @RequestMapping(value = "/definitions/{processDefnKey}/processes", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public @ResponseBody
    ResponseEntity<ResourceCollection<com.ralnoro.stress.process.bean.Process>> getProcesses(@PathVariable int processDefnKey) throws Exception {
        log.debug("ProcessOrchestrationController.getProcesses()");

        // There is no error translation here, so an unknown definition key yields whatever list or
        // exception the service produces.
        List<com.ralnoro.stress.process.bean.Process> processes = taskService.getProcessesForProcessDefn(processDefnKey);
        ResourceCollection<com.ralnoro.stress.process.bean.Process> pc = new ResourceCollection<com.ralnoro.stress.process.bean.Process>(processes, 0L, null, (long) processes.size(), null, PROCESSES_MEDIA_TYPES, "processes");
        return new ResponseEntity<ResourceCollection<com.ralnoro.stress.process.bean.Process>>(pc, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public @ResponseBody
    ResponseEntity<com.ralnoro.stress.process.bean.Process> getProcess(@PathVariable int processKey) throws Exception {
        log.debug("ProcessOrchestrationController.getProcessDefinition()");

        com.ralnoro.stress.process.bean.Process process;
        try {
            // This uses the same missing-row handling as getProcessDefinition, with its own fixed
            // English message.
            process = taskService.getProcess(processKey);
            return new ResponseEntity<com.ralnoro.stress.process.bean.Process>(process, HttpStatus.OK);
        } catch (EmptyResultDataAccessException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 0, "Invalid process key specified.", null, "Try again with a valid process process key", null);
            throw new RestException(err);
        }
    }

    @RequestMapping(value = "/processes/{processKey}/log", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public @ResponseBody
    ResponseEntity<ResourceCollection<ProcessLogEntry>> getProcessLog(@PathVariable int processKey) throws Exception {
        try {
            // A missing process shows up as EmptyResultDataAccessException from the service. The
            // entries use the process media types and the label "entries".
            List<ProcessLogEntry> entries = taskService.getProcessLog(processKey);
            ResourceCollection<ProcessLogEntry> pc = new ResourceCollection<ProcessLogEntry>(entries, 0L, null, (long) entries.size(), null, PROCESSES_MEDIA_TYPES, "entries");
            return new ResponseEntity<ResourceCollection<ProcessLogEntry>>(pc, HttpStatus.OK);
        } catch (EmptyResultDataAccessException e) {
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 0, "Invalid process key specified.", null, "Try again with a valid process process key", null);
            throw new RestException(err);
        }
    }

    @RequestMapping(value = "/processes/{processKey}/allmytasks", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public @ResponseBody
    ResponseEntity<ResourceCollection<ProcessTask>> getAllTasksForUser(@PathVariable int processKey) throws Exception {
        log.debug("ProcessOrchestrationController.getAllTasksForUser()");
        // Three per-process task handlers differ only in the service call: getAllTasksForUser
        // here, getActiveTasksForUser on /tasks and getAllTasks on /alltasks. Each wraps its
        // result the same way.
        List<ProcessTask> tasks = taskService.getAllTasksForUser(processKey);
        ResourceCollection<ProcessTask> pc = new ResourceCollection<ProcessTask>(tasks, 0L, null, (long) tasks.size(), null, TASKS_MEDIA_TYPES, "tasks");
        return new ResponseEntity<ResourceCollection<ProcessTask>>(pc, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}/tasks", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public @ResponseBody
    ResponseEntity<ResourceCollection<ProcessTask>> getActiveTasksForUser(@PathVariable int processKey) throws Exception {
        log.debug("ProcessOrchestrationController.getActiveTasksForUser()");
        // GET on the bare tasks path reaches this call, while a PUT with a node id on the same
        // prefix goes to updateTaskStatus.
        List<ProcessTask> tasks = taskService.getActiveTasksForUser(processKey);
        ResourceCollection<ProcessTask> pc = new ResourceCollection<ProcessTask>(tasks, 0L, null, (long) tasks.size(), null, TASKS_MEDIA_TYPES, "tasks");
        return new ResponseEntity<ResourceCollection<ProcessTask>>(pc, HttpStatus.OK);
    }

    @RequestMapping(value = "/processes/{processKey}/alltasks", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public @ResponseBody
    ResponseEntity<ResourceCollection<ProcessTask>> getAllTasks(@PathVariable int processKey) throws Exception {
        log.debug("ProcessOrchestrationController.getAllTasks()");
        List<ProcessTask> tasks = taskService.getAllTasks(processKey);
        ResourceCollection<ProcessTask> pc = new ResourceCollection<ProcessTask>(tasks, 0L, null, (long) tasks.size(), null, TASKS_MEDIA_TYPES, "tasks");
        return new ResponseEntity<ResourceCollection<ProcessTask>>(pc, HttpStatus.OK);
    }

    @RequestMapping(value = "/allmytasks", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public @ResponseBody
    ResponseEntity<ResourceCollection<ProcessTask>> getAllTasks() throws Exception {
        log.debug("ProcessOrchestrationController.getAllTasks()");
        List<ProcessTask> tasks = taskService.getAllTasksForUser();
        ResourceCollection<ProcessTask> pc = new ResourceCollection<ProcessTask>(tasks, 0L, null, (long) tasks.size(), null, TASKS_MEDIA_TYPES, "tasks");
        return new ResponseEntity<ResourceCollection<ProcessTask>>(pc, HttpStatus.OK);
    }

    /**
     * The .+ pattern keeps dots in the node id, because Spring suffix matching would otherwise
     * treat the text after the last dot as a file extension. For example, "review.step" arrives
     * whole rather than as "review".
     */
    @RequestMapping(value = "/processes/{processKey}/tasks/{nodeId:.+}", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    ProcessTaskStatus updateTaskStatus(@PathVariable("processKey") final int processKey, @PathVariable String nodeId, final @RequestBody ProcessTaskStatus status) throws Exception {
        log.info("updateTask processKey=" + processKey + " and nodeId=" + nodeId + " = statusKey: " + status.getStatusKey());
        try {
            // The status from the request body is returned exactly as sent once the service call
            // succeeds; it is not reloaded from the service.
            taskService.updateTask(processKey, nodeId, status);
            return status;
        } catch (StressException e) {
            // Unlike the comment handlers, this uses the no-locale getMessage and getRemediation
            // with message id 0, and reports 400 rather than 403.
            Error error = new Error(HttpStatus.BAD_REQUEST.value(), 0, e.getMessage(), null, e.getRemediation(), null);
            throw new RestException(error);
        }
    }
}
