/*
 * Stand-in for the service registry, which can't be had here: it answers from settings. Service N is registered
 * when service.N.url is set (${name} standing for a system property); service.N.application names its
 * application (N when not set).
 */
package com.ralnoro.svcs.registry.client;

import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

public class PropertiesServiceRegistry implements ServiceRegistryInterface
{
	private final Properties settings;

	public PropertiesServiceRegistry(Properties settings)
	{
		this.settings = settings;
	}

	public RegisteredService getService(ServiceParameters parameters)
	{
		String prefix = "service." + parameters.getName() + ".";
		String url = settings.getProperty(prefix + "url");
		return url == null ? null : new RegisteredService(new PropertyPlaceholderHelper("${", "}", ":", true).replacePlaceholders(url, System.getProperties()),
				settings.getProperty(prefix + "application", parameters.getName()));
	}
}
