/* Stand-in for the REST support library's error body: the status, code, message, details, remediation and links a failed request answers with. */
package com.ralnoro.commons.rest.util;

import com.ralnoro.commons.rest.links.Links;

import java.util.List;

public class Error
{
	private int httpStatusCode;
	private int errorCode;
	private String message;
	private List<String> details;
	private String remediation;
	private Links links;

	public Error() {}

	public Error(int httpStatusCode, int errorCode, String message)
	{
		this(httpStatusCode, errorCode, message, null, null, null);
	}

	public Error(int httpStatusCode, int errorCode, String message, List<String> details, String remediation, Links links)
	{
		this.httpStatusCode = httpStatusCode;
		this.errorCode = errorCode;
		this.message = message;
		this.details = details;
		this.remediation = remediation;
		this.links = links;
	}

	public int getHttpStatusCode() { return httpStatusCode; }
	public void setHttpStatusCode(int httpStatusCode) { this.httpStatusCode = httpStatusCode; }
	public int getErrorCode() { return errorCode; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public List<String> getDetails() { return details; }
	public void setDetails(List<String> details) { this.details = details; }
	public String getRemediation() { return remediation; }
	public void setRemediation(String remediation) { this.remediation = remediation; }
	public Links getLinks() { return links; }
	public void setLinks(Links links) { this.links = links; }
}
