/* Stand-in for the workspace server's general error: a request the server could not carry out. */
package com.ralnoro.svcs.workspace.client;

public class GeneralServiceExceptionHolder extends Exception
{
	private static final long serialVersionUID = 1L;

	public GeneralServiceExceptionHolder(String message, Throwable cause)
	{
		super(message, cause);
	}
}
