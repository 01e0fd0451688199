/*
 * Stand-in for the REST support library's base address of this application: the one set for the current thread,
 * else that of the request the thread serves (scheme, host, port and context path), else null.
 */
package com.ralnoro.commons.rest.links;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public class ApplicationBaseUrl
{
	private static final ThreadLocal<String> URL = new ThreadLocal<String>();

	public static String getUrl()
	{
		if (URL.get() != null)
		{
			return URL.get();
		}
		return RequestContextHolder.getRequestAttributes() == null ? null
				: ServletUriComponentsBuilder.fromCurrentContextPath().build().toUriString();
	}

	public static void setUrl(String url)
	{
		URL.set(url);
	}
}
