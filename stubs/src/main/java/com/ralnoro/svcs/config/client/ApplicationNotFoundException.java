/* Stand-in for the configuration service's error for a settings block it does not hold. */
package com.ralnoro.svcs.config.client;

public class ApplicationNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ApplicationNotFoundException(String name)
	{
		super(name);
	}
}
