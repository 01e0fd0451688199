/* Stand-in for the metadata server's user context, which can't be had here: a user of users.properties with its groups (also its roles) and capabilities. */
package com.ralnoro.services.user;

import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.LocalIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LocalUserContext implements UserContextInterface
{
	private final String name;
	private final List<String> groups;
	private final Set<String> capabilities;

	public LocalUserContext(String name, List<String> groups, Set<String> capabilities)
	{
		this.name = name;
		this.groups = groups;
		this.capabilities = capabilities;
	}

	public String getName() { return name; }
	public IdentityInterface getPerson() { return new LocalIdentity(name); }
	public List<String> getRoles() { return new ArrayList<String>(groups); }
	public List<String> getGroups() { return new ArrayList<String>(groups); }

	/** Whether the user has the capability; this server has one application, so its name is not looked at. */
	public boolean hasCapability(String applicationName, String capability)
	{
		return capabilities.contains(capability);
	}
}
