/* Stand-in for the workspace server's error for a file the server's user may not use. */
package com.ralnoro.svcs.workspace.client;

public class FilePermissionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FilePermissionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
