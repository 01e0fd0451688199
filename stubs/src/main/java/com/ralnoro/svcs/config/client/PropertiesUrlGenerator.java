/*
 * Stand-in for the URL generator, which asks the metadata server: it answers from settings. Application A's web
 * root is the setting url.A (spaces in A escaped in a properties file, ${name} standing for a system property),
 * seen alike from outside and inside.
 */
package com.ralnoro.svcs.config.client;

import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

public class PropertiesUrlGenerator implements UrlGeneratorInterface
{
	private final Properties settings;

	public PropertiesUrlGenerator(Properties settings)
	{
		this.settings = settings;
	}

	public String getRootExternalUrl(String applicationName)
	{
		String url = settings.getProperty("url." + applicationName);
		if (url == null)
		{
			throw new IllegalArgumentException("No web address is set for application " + applicationName + " (setting url." + applicationName + ")");
		}
		url = new PropertyPlaceholderHelper("${", "}", ":", true).replacePlaceholders(url, System.getProperties());
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public String generateInternalUrl(String applicationName, String context, String path)
	{
		return getRootExternalUrl(applicationName) + "/" + context + path;
	}
}
