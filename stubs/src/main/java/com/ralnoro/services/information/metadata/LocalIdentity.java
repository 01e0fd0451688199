/* Stand-in for a metadata server identity, which can't be had here: a user or group of users.properties, shown and identified by its name. */
package com.ralnoro.services.information.metadata;

public class LocalIdentity implements IdentityInterface
{
	private final String name;

	public LocalIdentity(String name)
	{
		this.name = name;
	}

	public String getName() { return name; }
	public String getDisplayName() { return name; }
	public String getIdentifier() { return name; }
}
