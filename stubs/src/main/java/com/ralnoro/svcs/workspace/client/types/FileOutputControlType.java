/* Stand-in for the workspace server's listing options: which details of each entry to return. */
package com.ralnoro.svcs.workspace.client.types;

public class FileOutputControlType
{
	private boolean names;

	public boolean isNames() { return names; }
	public void setNames(boolean names) { this.names = names; }
}
