/* Stand-in for the workspace server's full-name answer: the full path, in the server's own form. */
package com.ralnoro.svcs.workspace.client.types;

public class FullNameResponse
{
	private final String fullPath;

	public FullNameResponse(String fullPath)
	{
		this.fullPath = fullPath;
	}

	public String getFullPath() { return fullPath; }
}
