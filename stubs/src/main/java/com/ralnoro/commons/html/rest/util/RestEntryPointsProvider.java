/* Stand-in for the REST support library's entry-point provider: a plug-in adds its links to the REST base listing. */
package com.ralnoro.commons.html.rest.util;

import com.ralnoro.commons.rest.links.Links;

import javax.servlet.http.HttpServletRequest;

public interface RestEntryPointsProvider
{
	enum Type { APP, LIB }

	void populateEntryPoints(Links links, HttpServletRequest request);

	Type getType();
}
