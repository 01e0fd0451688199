/* Stand-in for the configuration service client: the settings of a named block. */
package com.ralnoro.svcs.config.client;

import java.util.Properties;

public interface ConfigurationServiceInterface
{
	Properties getSettings(String name) throws ApplicationNotFoundException;
}
