/* Stand-in for the workspace server's fileref request: the external file a fileref points at. */
package com.ralnoro.svcs.workspace.client.types;

public class AssignFileref
{
	private String externalFile;

	public String getExternalFile() { return externalFile; }
	public void setExternalFile(String externalFile) { this.externalFile = externalFile; }
}
