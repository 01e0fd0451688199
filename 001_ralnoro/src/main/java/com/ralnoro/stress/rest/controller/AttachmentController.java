/*
 * Serves attachment REST endpoints under /attachments: listing and uploading attachments for a
 * process node in a project, and downloading, re-describing and deleting one by its key. Every
 * handler delegates to the injected IAttachmentService and only shapes the HTTP result. Service
 * failures become a RestException carrying an Error: a missing row
 * (EmptyResultDataAccessException) becomes 404, while StressException and SecurityException become
 * 403. The inherited BaseController handlers write that Error as the body with its status, and any
 * other exception falls to their generic 500 handler.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.IAttachmentService;
import com.ralnoro.stress.util.Utils;

import java.util.List;
import java.util.Locale;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "/attachments")
public class AttachmentController extends BaseController {

	private static final Log log = LogFactory.getLog(AttachmentController.class);
	
	/**
	 * Media types built once and handed to each ResourceCollection made in listAttachments.
	 */
	private static final String ATTACHMENT_MEDIA_TYPES = ResourceCollection.accepts(new String[] {
			"application/vnd.sas.stress.rest.attachment+json",
			MediaType.APPLICATION_JSON_VALUE });

	private IAttachmentService attService;

	/**
	 * Leaves attService null; the handlers depend on the autowired constructor having set it.
	 */
	public AttachmentController() {
	}

	@Autowired
	public AttachmentController(IAttachmentService attService) {
		this.attService = attService;
	}
	
	/**
	 * Lists attachments for a node in a project.
	 * 
	 * @return ResponseEntity
	 */
	@RequestMapping(value = "/project/{projectKey}/task/{processNodeId:.+}", 
					method = { RequestMethod.GET, RequestMethod.HEAD }, 
					produces = { 
							MediaType.APPLICATION_JSON_VALUE, 
							"application/vnd.sas.collection+json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<Attachment>> listAttachments(
			@PathVariable int projectKey,
			@PathVariable String processNodeId) throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("==> listAttachments projectKey=" + projectKey + ", processNodeId=" + processNodeId);
		}

		// The whole list goes into one collection with 0 and its size as the numeric arguments, so
		// three attachments give 0 and 3; nothing is paged here.
		List<Attachment> atts = attService.listAttachments(projectKey, processNodeId);
		ResourceCollection<Attachment> pc = new ResourceCollection<Attachment>(atts, 0L, null, (long) atts.size(), null, ATTACHMENT_MEDIA_TYPES, "attachments");

		if (log.isDebugEnabled()) {
			log.debug("<== listAttachments " + atts);
		}
		
		return new ResponseEntity<ResourceCollection<Attachment>>(pc, HttpStatus.OK);
	}

	/**
	 * Like the list mapping, this pattern uses ".+", so a node id containing a dot is kept
	 * whole.
	 */
	@RequestMapping(value = "/project/{projectKey}/task/{processNodeId:.+}", 
					method = { RequestMethod.POST }, 
					produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<Attachment> createAttachment(
			@PathVariable int projectKey,
			@PathVariable String processNodeId,
			@RequestParam(value = "name") String name,
			@RequestParam(value = "description") String description,
			@RequestParam(value = "file") MultipartFile file)
			throws Exception {

		// name, description and file are required request parameters, so Spring rejects a request
		// missing any of them before this body runs.
		Attachment newAtt = null;

		try {
			// The upload is handed over as a stream; only StressException is translated here, so
			// an IOException from getInputStream reaches the generic handler instead.
			newAtt = attService.createAttachment(projectKey, processNodeId, name, description, file.getInputStream());
		} 
		catch (StressException ve) {
			// Reads the locale straight from the session, the same source getLocale uses, and
			// reports the service's own message id, message and remediation with status 403.
			Locale locale = RiskSessionHolder.getSession().getLocale();
			log.error(ve, ve);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.FORBIDDEN.value(),
					ve.getMessageId(),
					ve.getMessage(locale),
					null,
					ve.getRemediation(locale),
					null);
			throw new RestException(error);
		}
		
		// The ETag is derived from the new attachment's hashCode, and the headers are stamped with
		// the current time, both through Utils.
		String etag = Utils.hashCodeToWeakETag(newAtt.hashCode());
		HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
		// Location is the relative path of the new attachment, for example key 42 gives
		// /attachments/42, which the GET mapping below serves.
		Link l = new Link(RequestMethod.GET.toString(), "self", 
							"/attachments/" + 
							newAtt.getAttachmentKey());
		rh.add("Location", l.getHref());
		return new ResponseEntity<Attachment>(newAtt, rh, HttpStatus.CREATED);
	}
	

	@RequestMapping(value = "/{attachmentKey}",  method = { RequestMethod.GET, RequestMethod.HEAD })
	@ResponseBody
	public void downloadDocumentFromAttachment(HttpServletResponse response, @PathVariable("attachmentKey") int attachmentKey)
			throws Exception {
		 
		// The service writes the document straight into the servlet response, so nothing is
		// returned here; HEAD requests run the same code.
		log.info("downloadDocumentFromAttachment(" + attachmentKey + ")");
		
		try {
			attService.downloadDocumentFromAttachment(attachmentKey, response);
		} catch(EmptyResultDataAccessException e){
			// The locale is read only on failure; a missing key becomes 404 with error code 0 and
			// a message formatted with the key.
			Locale locale = getLocale();
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.attachment.not.found.fmt.txt", 
												locale, new Object[]{attachmentKey}),
					null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale),
					null);
			throw new RestException(err);
		}
	}

	@RequestMapping(value = "/{attachmentKey}", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void updateAttachmentMetadata(
					@PathVariable("attachmentKey") int attachmentKey,
					@RequestBody String description)
			throws Exception {
		// Fetched before the call so every catch block below can use it.
		Locale locale = getLocale();
		
		try {
			// The request body arrives as one raw String and is passed on as the new description.
			attService.updateAttachmentMetadata(attachmentKey, description);
		} catch(EmptyResultDataAccessException e){
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.attachment.not.found.fmt.txt", locale, new Object[]{attachmentKey}),
					null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale),
					null);
			throw new RestException(err);
		} catch (StressException ve) {
			// Answers 403 with the service's own message, paired with a remediation text keyed for
			// deletes and formatted with the attachment key.
			log.error(ve, ve);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error( 
			           HttpStatus.FORBIDDEN.value(), 
			           ve.getMessageId(), 
			           ve.getMessage(locale), 
			           null, 
			           I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, new Object[]{attachmentKey}), 
			           null);
			
			throw new RestException(error);
		} catch (SecurityException se) {  
			// SecurityException also yields 403, with error code 0 and a message keyed for
			// hierarchy deletes.
			log.error(se, se);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.FORBIDDEN.value(),
					0,
					I18NResolver.getText("services.hierarchy.delete.id.not.exist.fmt.txt", 
								locale, new Object[]{attachmentKey}),
					null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", 
							locale, new Object[]{attachmentKey}),
					null);
			throw new RestException(error);
		}
	}

	@RequestMapping(value = "/{attachmentKey}", 
					method = RequestMethod.DELETE, 
					produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteAttachment(@PathVariable("attachmentKey") int attachmentKey) throws Exception {

		// Same translation as updateAttachmentMetadata: 404 for a missing row, 403 for
		// StressException or SecurityException, and NO_CONTENT on success.
		log.debug("deleteAttachment attachmentKey=" + attachmentKey);
		Locale locale = getLocale();
		
		try {
			attService.deleteAttachment(attachmentKey);
		} catch(EmptyResultDataAccessException e){
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.attachment.not.found.fmt.txt", locale, new Object[]{attachmentKey}),
					null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.fmt.txt", locale),
					null);
			throw new RestException(err);
		} catch (StressException ve) {
			log.error(ve, ve);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error( 
			           HttpStatus.FORBIDDEN.value(), 
			           ve.getMessageId(), 
			           ve.getMessage(locale), 
			           null, 
			           I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, new Object[]{attachmentKey}), 
			           null);
			
			throw new RestException(error);
		} catch (SecurityException se) {  
			log.error(se, se);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.FORBIDDEN.value(),
					0,
					I18NResolver.getText("services.hierarchy.delete.id.not.exist.fmt.txt", 
								locale, new Object[]{attachmentKey}),
					null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", 
										locale, new Object[]{attachmentKey}),
					null);
			throw new RestException(error);
		}
	}
	
}
