/*
 * Turns exceptions thrown by a subclass's handlers into Error bodies, sent with the error
 * content-type header from ErrorResponseFactory. A RestException keeps the Error it carries;
 * license expiry and access denial get 403 with localized remediation; anything else is logged
 * with the request URL and answered with a localized 500. Spring picks the handler whose declared
 * type is closest to the thrown exception, so the Exception handler applies only when none of the
 * others match. Locale and user name come from the current RiskSessionHolder session.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.LicenseExpiredException;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

public class BaseController extends ResponseEntityExceptionHandler {

	private static final Log log = LogFactory.getLog(BaseController.class);

	public BaseController() {}

	@ExceptionHandler(RestException.class)
	@ResponseBody
	public ResponseEntity<Error> handleRestException(RestException e, HttpServletRequest request) {
		Error error = e.getError();
		MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
		// The response status comes from the Error itself, so a 404 Error built by a controller is
		// sent as 404.
		return new ResponseEntity<Error>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
	}
	
	@ExceptionHandler(LicenseExpiredException.class)
	@ResponseBody
	public ResponseEntity<Error> handleLicenseException(LicenseExpiredException e, HttpServletRequest request) {
		Locale locale = getLocale();
		// A fixed application error code of 2 goes into both the body and the log line, unlike the
		// 0 used by the access-denied and default errors.
		int errorCode = 2;
		Error error = new Error(
				HttpStatus.FORBIDDEN.value(), errorCode,
				I18NResolver.getText("services.setinit.check.failed.txt", locale), null,
				I18NResolver.getText("services.setinit.check.failed.remediation.txt", locale),
				null);
		log.error("License for the Stress Testing Workbench has expired, returning http status code " + error.getHttpStatusCode() + " with errorCode " + errorCode + " to the http user.");
		MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
		return new ResponseEntity<Error>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
	}
	
	@ExceptionHandler(AccessDeniedException.class)
	@ResponseBody
	public ResponseEntity<Error> handleRoleBasedSecurityException(AccessDeniedException e, HttpServletRequest request) {
		Locale locale = getLocale();
		// The message is the exception's own text; only the remediation is localized.
		Error error = new Error(
				HttpStatus.FORBIDDEN.value(), 0,
				e.getMessage(), null,
				I18NResolver.getText("rest.role.based.security.failure.remediation.txt", locale),
				null);
		return new ResponseEntity<Error>(error, ErrorResponseFactory.errorContentTypeHeader(request, null), HttpStatus.valueOf(error.getHttpStatusCode()));
	}

	@ExceptionHandler(value = Exception.class)
	@ResponseBody
	public ResponseEntity<Error> handleException(Exception e, HttpServletRequest request) {
		// The full URL and query string are logged with the stack trace, while the client sees
		// only the generic localized message.
		log.error("Generic exception handling for request: " + getRequestString(request), e);
		Error error = getDefaultServerError(getLocale());
		MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
		return new ResponseEntity<Error>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
	}

	public Locale getLocale() {
		// Needs a current RiskSessionHolder session; every handler here except handleRestException
		// calls it.
		return RiskSessionHolder.getSession().getLocale();
	}

	public Error getDefaultServerError(Locale locale) {
		Error error = new Error(
				HttpStatus.INTERNAL_SERVER_ERROR.value(), 0,
				I18NResolver.getText("rest.message.generic.exception.txt", locale), null,
				I18NResolver.getText("rest.remediation.generic.exception.txt", locale),
				null);
		return error;
	}
	protected String getUserName() {
		return RiskSessionHolder.getSession().getUser().getName();
	}

	protected String getRequestString(HttpServletRequest request) {
		StringBuffer requestURL = request.getRequestURL();
		String queryString = request.getQueryString();
		// Without a query the bare URL is returned, so no trailing ? appears; with query a=1 the
		// URL gets ?a=1 appended.
		if (queryString == null) {
			return requestURL.toString();
		} else {
			return requestURL.append('?').append(queryString).toString();
		}
	}
}
