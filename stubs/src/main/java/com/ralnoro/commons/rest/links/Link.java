/* Stand-in for the REST support library's hypermedia link: method, relation, address, and optional type and title. */
package com.ralnoro.commons.rest.links;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Link
{
	private String method;
	private String rel;
	private String href;
	private String type;
	private String title;

	public Link() {}

	public Link(String method, String rel, String href)
	{
		this.method = method;
		this.rel = rel;
		this.href = href;
	}

	public String getMethod() { return method; }
	public void setMethod(String method) { this.method = method; }
	public String getRel() { return rel; }
	public void setRel(String rel) { this.rel = rel; }
	public String getHref() { return href; }
	public void setHref(String href) { this.href = href; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
}
