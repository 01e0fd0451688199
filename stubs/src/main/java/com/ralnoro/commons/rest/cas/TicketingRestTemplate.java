/*
 * Stand-in for the REST support library's template that adds a sign-in ticket to requests for the services whose
 * paths it is given. There is no ticket server here (sign-in is HTTP Basic), so requests go as a plain
 * RestTemplate sends them.
 */
package com.ralnoro.commons.rest.cas;

import java.util.List;

import org.springframework.web.client.RestTemplate;

public class TicketingRestTemplate extends RestTemplate
{
	private final List<String> serviceUriFragments;

	public TicketingRestTemplate(List<String> serviceUriFragments)
	{
		this.serviceUriFragments = serviceUriFragments;
	}

	/** The paths of the services whose requests would carry a ticket. */
	public List<String> getServiceUriFragments()
	{
		return serviceUriFragments;
	}
}
