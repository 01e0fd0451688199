/*
 * Stand-in for the identity service, which can't be had here: users and groups come from the sign-in users
 * (user=password,group,... as in users.properties); each user has the one e-mail address user@<mail domain>.
 */
package com.ralnoro.svcs.identity.client;

import com.ralnoro.commons.restsupport.query.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class IdentityInformationService
{
	private final Properties users;
	private final String mailDomain;

	public IdentityInformationService(Properties users, String mailDomain)
	{
		this.users = users;
		this.mailDomain = mailDomain;
	}

	/** The user with this id, or null if there is none. */
	public User getUser(String id)
	{
		if (users.getProperty(id) == null)
		{
			return null;
		}
		return new User(id, Collections.singletonList(new EmailAddress(id + "@" + mailDomain)));
	}

	/** The users whose entry lists the group. */
	public QueryResult<GroupMember> getGroupMembers(String group, MembershipOptions options)
	{
		List<GroupMember> members = new ArrayList<GroupMember>();
		for (String id : users.stringPropertyNames())
		{
			List<String> values = Arrays.asList(users.getProperty(id).split("\\s*,\\s*"));
			if (values.subList(1, values.size()).contains(group))
			{
				members.add(new GroupMember(getUser(id)));
			}
		}
		return new QueryResult<GroupMember>(members);
	}
}
