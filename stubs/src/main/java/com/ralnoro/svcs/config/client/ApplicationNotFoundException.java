/* Stand-in for the configuration service's error for a settings block it does not hold (unchecked: callers use getSettings without handling it). */
package com.ralnoro.svcs.config.client;

public class ApplicationNotFoundException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ApplicationNotFoundException(String name)
	{
		super(name);
	}
}
