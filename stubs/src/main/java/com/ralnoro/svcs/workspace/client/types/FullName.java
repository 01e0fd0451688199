/* Stand-in for the workspace server's full-name request: a name within a parent folder. */
package com.ralnoro.svcs.workspace.client.types;

public class FullName
{
	private String parentName;
	private String shortName;

	public String getParentName() { return parentName; }
	public void setParentName(String parentName) { this.parentName = parentName; }
	public String getShortName() { return shortName; }
	public void setShortName(String shortName) { this.shortName = shortName; }
}
