/* Stand-in for the workspace server's delete request: the path of a file or empty folder. */
package com.ralnoro.svcs.workspace.client.types;

public class DeleteFile
{
	private String path;

	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
}
