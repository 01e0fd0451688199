/* Stand-in for the mail service's address: an e-mail address and the name shown with it. */
package com.ralnoro.svcs.mail.client;

public class MailAddress
{
	private final String address;
	private final String name;

	public MailAddress(String address, String name)
	{
		this.address = address;
		this.name = name;
	}

	public String getAddress() { return address; }
	public String getName() { return name; }
}
