/*
 * Stand-in for the risk-common REST template of one service: a RestTemplate that knows the service's root
 * address, reads the links its root answers with, and makes the headers that carry the user's locale.
 */
package com.ralnoro.risk.common.rest;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

public class ServiceTemplate extends RestTemplate
{
	private final String rootUrl;

	public ServiceTemplate(String rootUrl)
	{
		this.rootUrl = rootUrl;
	}

	/** The links of the service's root; an href that starts with "/" is made absolute on the root's host. */
	public Links getRootLinks() throws IOException
	{
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		Links links = mapper.readValue(getForObject(rootUrl, String.class), Links.class);
		URI root = URI.create(rootUrl);
		for (Link link : links.getLinks())
		{
			if (link.getHref() != null && link.getHref().startsWith("/"))
			{
				link.setHref(root.getScheme() + "://" + root.getRawAuthority() + link.getHref());
			}
		}
		return links;
	}

	/** Headers that ask for answers in the locale of the current user's session. */
	public HttpHeaders makeLocaleHeaders()
	{
		RiskSession session = RiskSessionHolder.getSession();
		Locale locale = session != null && session.getLocale() != null ? session.getLocale() : Locale.getDefault();
		HttpHeaders headers = new HttpHeaders();
		headers.set("Accept-Language", locale.toLanguageTag());
		return headers;
	}
}
