/* Stand-in for the workspace server's make-folder answer: the full path of the new folder. */
package com.ralnoro.svcs.workspace.client.types;

public class MakeDirectoryResponse
{
	private final String fullPath;

	public MakeDirectoryResponse(String fullPath)
	{
		this.fullPath = fullPath;
	}

	public String getFullPath() { return fullPath; }
}
