/* Stand-in for the identity service's user: its id and e-mail addresses. */
package com.ralnoro.svcs.identity.client;

import java.util.List;

public class User
{
	private final String id;
	private final List<EmailAddress> userEmailAddresses;

	public User(String id, List<EmailAddress> userEmailAddresses)
	{
		this.id = id;
		this.userEmailAddresses = userEmailAddresses;
	}

	public String getId() { return id; }
	public List<EmailAddress> getUserEmailAddresses() { return userEmailAddresses; }
}
