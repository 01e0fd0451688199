/* Stand-in for the identity service's e-mail address of a user. */
package com.ralnoro.svcs.identity.client;

public class EmailAddress
{
	private final String value;

	public EmailAddress(String value)
	{
		this.value = value;
	}

	public String getValue() { return value; }
}
