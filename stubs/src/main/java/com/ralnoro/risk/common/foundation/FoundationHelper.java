/*
 * Stand-in for the risk-common helper that asks the metadata server about the signed-in user, which can't be had
 * here. Users and groups come from users.properties (user=password,group,...), as for sign-in; a user has the
 * capability C when the user's entry lists PRIV_C. The user's groups serve as the user's roles. Its metadata
 * service answers searches for these groups.
 */
package com.ralnoro.risk.common.foundation;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.services.information.metadata.LocalMetadataService;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.services.user.UserContextInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class FoundationHelper
{
	private static final String CAPABILITY_PREFIX = "PRIV_";
	private static Properties users;

	/** The session user's context, or null without a session or for a user that users.properties lacks. */
	public static UserContextInterface getUserContext(RiskSession session)
	{
		if (session == null)
		{
			return null;
		}
		String name = session.getUser().getName();
		String entry = getUsers().getProperty(name);
		if (entry == null)
		{
			return null;
		}
		List<String> groups = new ArrayList<String>();
		Set<String> capabilities = new HashSet<String>();
		String[] values = entry.split(",");
		for (int i = 1; i < values.length; i++)
		{
			String value = values[i].trim();
			if (value.startsWith(CAPABILITY_PREFIX))
			{
				capabilities.add(value.substring(CAPABILITY_PREFIX.length()));
			}
			else if (!value.isEmpty() && !value.equals("enabled") && !value.equals("disabled"))
			{
				groups.add(value);
			}
		}
		return new LocalUserContext(name, groups, capabilities);
	}

	/** The session user's roles; none for a user that users.properties lacks. */
	public static List<String> getUserRoles(RiskSession session)
	{
		UserContextInterface user = getUserContext(session);
		return user == null ? Collections.<String>emptyList() : user.getRoles();
	}

	/** The metadata server's searches, answered from users.properties. */
	public static LocalMetadataService getMetadataService(RiskSession session)
	{
		return new LocalMetadataService(getUsers());
	}

	private static synchronized Properties getUsers()
	{
		if (users == null)
		{
			Properties loaded = new Properties();
			try (InputStream in = FoundationHelper.class.getClassLoader().getResourceAsStream("users.properties"))
			{
				if (in != null)
				{
					loaded.load(in);
				}
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
			users = loaded;
		}
		return users;
	}
}
