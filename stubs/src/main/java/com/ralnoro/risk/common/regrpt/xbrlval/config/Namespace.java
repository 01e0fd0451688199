/* Stand-in for the XBRL validation library's namespace binding: a prefix and its URI. */
package com.ralnoro.risk.common.regrpt.xbrlval.config;

public class Namespace
{
	private final String prefix;
	private final String uri;

	public Namespace(String prefix, String uri)
	{
		this.prefix = prefix;
		this.uri = uri;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getUri()
	{
		return uri;
	}
}
