/* Stand-in for the risk-common link helper: finds a link by relation and media type. */
package com.ralnoro.risk.common.rest;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import org.springframework.http.MediaType;

public class LinkUtils
{
	/**
	 * The first link with the relation whose type is the given media type (parameters such as charset not
	 * counted; a link or a request without a type matches any), or null if there is none.
	 */
	public static Link findLink(Links links, String rel, String type)
	{
		for (Link link : links.getLinks())
		{
			if (rel.equals(link.getRel()) && (type == null || link.getType() == null || sameType(type, link.getType())))
			{
				return link;
			}
		}
		return null;
	}

	private static boolean sameType(String a, String b)
	{
		MediaType typeA = MediaType.valueOf(a);
		MediaType typeB = MediaType.valueOf(b);
		return typeA.getType().equals(typeB.getType()) && typeA.getSubtype().equals(typeB.getSubtype());
	}
}
