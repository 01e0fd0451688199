/*
 * Stand-in for the REST support library's template that signs its requests to the services whose paths it is
 * given. There is no ticket server here: a request whose address holds one of those paths carries the signed-in
 * user's HTTP Basic sign-in (the user and password of users.properties, which this application's sign-in reads),
 * on whatever thread it is sent, so long as that thread has the user signed in; other requests go unsigned.
 */
package com.ralnoro.commons.rest.cas;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.web.client.RestTemplate;

public class TicketingRestTemplate extends RestTemplate
{
	private final List<String> serviceUriFragments;

	/** The users of this application's sign-in. */
	@Autowired
	private UserDetailsService users;

	public TicketingRestTemplate(List<String> serviceUriFragments)
	{
		this.serviceUriFragments = serviceUriFragments;
	}

	/** The paths of the services whose requests are signed. */
	public List<String> getServiceUriFragments()
	{
		return serviceUriFragments;
	}

	@Override
	protected ClientHttpRequest createRequest(URI url, HttpMethod method) throws IOException
	{
		ClientHttpRequest request = super.createRequest(url, method);
		Authentication user = SecurityContextHolder.getContext().getAuthentication();
		for (String fragment : getServiceUriFragments())
		{
			if (user != null && url.toString().contains(fragment))
			{
				String signIn = user.getName() + ":" + users.loadUserByUsername(user.getName()).getPassword();
				request.getHeaders().set("Authorization", "Basic " + Base64.encodeBase64String(signIn.getBytes("UTF-8")));
				break;
			}
		}
		return request;
	}
}
