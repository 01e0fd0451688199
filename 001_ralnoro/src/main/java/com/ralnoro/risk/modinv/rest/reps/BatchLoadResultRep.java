/*
 * Reports a batch load's outcome for JSON mapping: successful and failed load statuses in separate
 * lists, a load time, and links. The _links field is ignored, and the list is written as links
 * through the annotated getter instead.
 */
package com.ralnoro.risk.modinv.rest.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class BatchLoadResultRep {
	
	public static final String LOAD_RESULT_TYPE = "application/vnd.sas.modinv.rest.load.result";
	
	private List<LoadStatusRep> successfulLoadStatuses;
	
	private List<LoadStatusRep> failedLoadStatuses;
	
	private long loadTime;
	
	@JsonIgnore
	private List<Link> _links = new ArrayList<Link>();
	
	public List<LoadStatusRep> getSuccessfulLoadStatuses() {
		return successfulLoadStatuses;
	}

	public void setSuccessfulLoadStatuses(
			List<LoadStatusRep> succefulLoadStatuses) {
		this.successfulLoadStatuses = succefulLoadStatuses;
	}

	public List<LoadStatusRep> getFailedLoadStatuses() {
		return failedLoadStatuses;
	}

	public void setFailedLoadStatuses(List<LoadStatusRep> failedLoadStatuses) {
		this.failedLoadStatuses = failedLoadStatuses;
	}

	public long getLoadTime() {
		return loadTime;
	}

	public void setLoadTime(long loadTime) {
		this.loadTime = loadTime;
	}

	@JsonIgnore
    public void setLinks(Links links) {
		// Unwraps the Links holder into its list. Passing null makes getLinks return null rather
		// than the empty list the field starts with.
		_links = (links==null?null:links.getLinks());
	}

	@JsonProperty
    public List<Link> getLinks() {
	    return _links;
	}
}
