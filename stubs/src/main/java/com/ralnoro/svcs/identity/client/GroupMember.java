/* Stand-in for the identity service's member of a group: the member's identity. */
package com.ralnoro.svcs.identity.client;

public class GroupMember
{
	private final User identity;

	public GroupMember(User identity)
	{
		this.identity = identity;
	}

	public User getIdentity() { return identity; }
}
