/* Stand-in for the REST support host's entry-point listing: the REST base answers with the links every registered provider adds. */
package com.ralnoro.commons.html.rest.util;

import com.ralnoro.commons.rest.links.Links;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RestEntryPointsController
{
	@Autowired
	private List<RestEntryPointsProvider> providers;

	@RequestMapping(value = "/", method = RequestMethod.GET, produces = "application/json")
	public @ResponseBody Links getEntryPoints(HttpServletRequest request)
	{
		Links links = new Links();
		for (RestEntryPointsProvider provider : providers)
		{
			provider.populateEntryPoints(links, request);
		}
		return links;
	}
}
