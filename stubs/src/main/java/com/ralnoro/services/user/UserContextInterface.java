/* Stand-in for the metadata server's user context: the user, the user's roles and groups, and the capabilities the user has. */
package com.ralnoro.services.user;

import com.ralnoro.services.information.metadata.IdentityInterface;

import java.util.List;

public interface UserContextInterface
{
	String getName();

	IdentityInterface getPerson();

	List<String> getRoles();

	List<String> getGroups();

	boolean hasCapability(String applicationName, String capability);
}
