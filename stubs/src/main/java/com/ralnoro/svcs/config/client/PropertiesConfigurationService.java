/*
 * Stand-in for the configuration (metadata) server: every settings block is answered from the one settings
 * file of this machine (stress.properties), with ${name} standing for a system property.
 */
package com.ralnoro.svcs.config.client;

import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

public class PropertiesConfigurationService implements ConfigurationServiceInterface
{
	private final Properties settings = new Properties();

	public PropertiesConfigurationService(Properties fileSettings)
	{
		PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}", ":", true);
		for (String key : fileSettings.stringPropertyNames())
		{
			settings.setProperty(key, helper.replacePlaceholders(fileSettings.getProperty(key), System.getProperties()));
		}
	}

	public Properties getSettings(String name)
	{
		Properties copy = new Properties();
		copy.putAll(settings);
		return copy;
	}
}
