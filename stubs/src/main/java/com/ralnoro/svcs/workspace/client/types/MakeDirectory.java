/* Stand-in for the workspace server's make-folder request: a new folder's name within a parent folder. */
package com.ralnoro.svcs.workspace.client.types;

public class MakeDirectory
{
	private String parentDirectory;
	private String directoryName;

	public String getParentDirectory() { return parentDirectory; }
	public void setParentDirectory(String parentDirectory) { this.parentDirectory = parentDirectory; }
	public String getDirectoryName() { return directoryName; }
	public void setDirectoryName(String directoryName) { this.directoryName = directoryName; }
}
