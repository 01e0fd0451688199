/* Stand-in for the REST support library's list of links. */
package com.ralnoro.commons.rest.links;

import java.util.ArrayList;
import java.util.List;

public class Links
{
	private List<Link> links = new ArrayList<Link>();

	public Links() {}

	public List<Link> getLinks() { return links; }
	public void setLinks(List<Link> links) { this.links = links; }

	public boolean add(Link link)
	{
		return links.add(link);
	}

	public int size()
	{
		return links.size();
	}
}
