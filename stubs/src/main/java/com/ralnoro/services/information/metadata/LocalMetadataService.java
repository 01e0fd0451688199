/*
 * Stand-in for the metadata server's XMLSelect searches, which can't be had here. It knows the groups of
 * users.properties (user=password,group,...,PRIV_capability,...) as user groups (IdentityGroup, PublicType
 * UserGroup), each with the users that list it as members. A group is granted an application action when one of
 * its members holds that capability; groups are not nested. Searches for other objects find nothing.
 */
package com.ralnoro.services.information.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalMetadataService
{
	private static final String CAPABILITY_PREFIX = "PRIV_";
	private static final String NESTED_GROUPS = "IdentityGroups/*/";
	private static final Pattern NAME = Pattern.compile("@Name='([^']*)'");
	private static final Pattern ACTION = Pattern.compile("@ActionIdentifier='([^']*)'");
	private static final Pattern MEMBER = Pattern.compile("MemberIdentities/Person\\[@Id='([^']*)'\\]");

	/** Group name to its members, in the order of users.properties. */
	private final Map<String, Set<String>> groupMembers = new LinkedHashMap<String, Set<String>>();
	/** User name to the user's capabilities. */
	private final Map<String, Set<String>> userCapabilities = new LinkedHashMap<String, Set<String>>();

	public LocalMetadataService(Properties users)
	{
		for (String user : users.stringPropertyNames())
		{
			Set<String> capabilities = new LinkedHashSet<String>();
			String[] values = users.getProperty(user).split(",");
			for (int i = 1; i < values.length; i++)
			{
				String value = values[i].trim();
				if (value.startsWith(CAPABILITY_PREFIX))
				{
					capabilities.add(value.substring(CAPABILITY_PREFIX.length()));
				}
				else if (!value.isEmpty() && !value.equals("enabled") && !value.equals("disabled"))
				{
					if (!groupMembers.containsKey(value))
					{
						groupMembers.put(value, new LinkedHashSet<String>());
					}
					groupMembers.get(value).add(user);
				}
			}
			userCapabilities.put(user, capabilities);
		}
	}

	/**
	 * Runs a search such as &lt;XMLSelect search="IdentityGroup[@Name='Analysts']"/&gt;. Of IdentityGroup
	 * searches it reads the conditions on @Name, on a member's @Id, and on granted ApplicationAction
	 * identifiers (met only at the first level of IdentityGroups/*, as groups are not nested).
	 */
	public List<MetadataInterface> submitQuery(String xmlSelect)
	{
		List<MetadataInterface> results = new ArrayList<MetadataInterface>();
		String search = xmlSelect.substring(xmlSelect.indexOf("search=\"") + "search=\"".length());
		if (!search.startsWith("IdentityGroup"))
		{
			return results;
		}
		Set<String> names = find(NAME, search);
		Set<String> actions = find(ACTION, search);
		Set<String> members = find(MEMBER, search);
		int depth = (search.length() - search.replace(NESTED_GROUPS, "").length()) / NESTED_GROUPS.length();
		for (Map.Entry<String, Set<String>> group : groupMembers.entrySet())
		{
			if ((names.isEmpty() || names.contains(group.getKey()))
					&& (members.isEmpty() || containsAny(group.getValue(), members))
					&& (actions.isEmpty() || (depth == 1 && isGranted(group.getValue(), actions))))
			{
				results.add(new LocalIdentity(group.getKey()));
			}
		}
		return results;
	}

	private boolean isGranted(Set<String> groupUsers, Set<String> actions)
	{
		for (String user : groupUsers)
		{
			if (containsAny(userCapabilities.get(user), actions))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean containsAny(Set<String> values, Set<String> wanted)
	{
		for (String value : wanted)
		{
			if (values.contains(value))
			{
				return true;
			}
		}
		return false;
	}

	private static Set<String> find(Pattern pattern, String search)
	{
		Set<String> found = new LinkedHashSet<String>();
		Matcher m = pattern.matcher(search);
		while (m.find())
		{
			found.add(m.group(1));
		}
		return found;
	}
}
