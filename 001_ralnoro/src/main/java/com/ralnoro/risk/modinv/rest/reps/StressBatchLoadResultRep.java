/*
 * Adds Spring HttpHeaders to the batch load result, kept out of the JSON body by @JsonIgnore.
 * Passing null to setHeaders replaces the initial empty headers with null.
 */
package com.ralnoro.risk.modinv.rest.reps;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.HttpHeaders;

@JsonSerialize
public class StressBatchLoadResultRep extends BatchLoadResultRep {
	
	@JsonIgnore
	private HttpHeaders _headers = new HttpHeaders();
	
	@JsonIgnore
	public void setHeaders(HttpHeaders headers) {
		_headers = (headers==null?null:headers);
	}
	
	@JsonIgnore
	public HttpHeaders getHeaders(){
		return _headers;
	}

}
