/* Stand-in for the URL generator client: the addresses of an application's web root, seen from outside and from inside. */
package com.ralnoro.svcs.config.client;

public interface UrlGeneratorInterface
{
	/** The application's web root as browsers reach it, without a trailing slash. */
	String getRootExternalUrl(String applicationName);

	/** The application's web root as servers reach it, followed by "/", the context and the path. */
	String generateInternalUrl(String applicationName, String context, String path);
}
