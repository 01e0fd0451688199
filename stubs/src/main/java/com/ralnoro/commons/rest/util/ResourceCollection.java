/* Stand-in for the REST support library's collection body: one page of items with its start, limit, count, links and accepted media types. */
package com.ralnoro.commons.rest.util;

import com.ralnoro.commons.rest.links.Links;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ResourceCollection<T>
{
	private List<T> items;
	private long start;
	private Integer limit;
	private long count;
	private Links links;
	private String accept;
	private String name;

	public ResourceCollection() {}

	public ResourceCollection(List<T> items, long start, Integer limit, long count, Links links, String accept, String name)
	{
		this.items = items;
		this.start = start;
		this.limit = limit;
		this.count = count;
		this.links = links;
		this.accept = accept;
		this.name = name;
	}

	/** The media types a collection accepts, as one comma separated value. */
	public static String accepts(String... mediaTypes)
	{
		StringBuilder sb = new StringBuilder();
		for (String mediaType : mediaTypes)
		{
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			sb.append(mediaType);
		}
		return sb.toString();
	}

	public List<T> getItems() { return items; }
	public void setItems(List<T> items) { this.items = items; }
	public long getStart() { return start; }
	public void setStart(long start) { this.start = start; }
	public Integer getLimit() { return limit; }
	public void setLimit(Integer limit) { this.limit = limit; }
	public long getCount() { return count; }
	public void setCount(long count) { this.count = count; }
	public Links getLinks() { return links; }
	public void setLinks(Links links) { this.links = links; }
	public String getAccept() { return accept; }
	public void setAccept(String accept) { this.accept = accept; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
