/* Stand-in for the REST support library's error response helper: the content type header of an error body. */
package com.ralnoro.commons.rest.spring;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class ErrorResponseFactory
{
	public static final String ERROR_MEDIA_TYPE = "application/vnd.sas.error+json";

	/** The error media type, or the given one, as the Content-Type of an error response. */
	public static MultiValueMap<String, String> errorContentTypeHeader(HttpServletRequest request, String mediaType)
	{
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
		headers.add("Content-Type", mediaType != null ? mediaType : ERROR_MEDIA_TYPE);
		return headers;
	}
}
