/* Stand-in for the risk-common session: the signed-in user, the locale and the attributes kept for one user. */
package com.ralnoro.risk.common;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RiskSession
{
	/** The signed-in user as the code reads it: a name and a name to show. */
	public static class User
	{
		private final String name;
		private final String displayName;

		public User(String name, String displayName)
		{
			this.name = name;
			this.displayName = displayName;
		}

		public String getName() { return name; }
		public String getDisplayName() { return displayName; }
	}

	private final User user;
	private final Locale locale;
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public RiskSession(User user, Locale locale)
	{
		this.user = user;
		this.locale = locale;
	}

	public User getUser() { return user; }
	public Locale getLocale() { return locale; }

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value)
	{
		if (value == null)
		{
			attributes.remove(name);
		}
		else
		{
			attributes.put(name, value);
		}
	}
}
