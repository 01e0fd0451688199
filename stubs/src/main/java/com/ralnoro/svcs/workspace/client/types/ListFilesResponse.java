/* Stand-in for the workspace server's listing answer: the entries of a folder. */
package com.ralnoro.svcs.workspace.client.types;

import java.util.List;

public class ListFilesResponse
{
	private final List<SASFile> files;

	public ListFilesResponse(List<SASFile> files)
	{
		this.files = files;
	}

	public List<SASFile> getFiles() { return files; }
}
