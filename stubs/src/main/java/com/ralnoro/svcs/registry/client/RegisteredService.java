/* Stand-in for the service registry's entry: where a service answers, and the application that serves it. */
package com.ralnoro.svcs.registry.client;

public class RegisteredService
{
	private final String url;
	private final String applicationName;

	public RegisteredService(String url, String applicationName)
	{
		this.url = url;
		this.applicationName = applicationName;
	}

	public String getUrl() { return url; }
	public String getApplicationName() { return applicationName; }
}
