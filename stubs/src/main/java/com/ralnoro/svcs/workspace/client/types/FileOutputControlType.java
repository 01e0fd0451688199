/* Stand-in for the workspace server's listing options: which details of each entry to return. */
package com.ralnoro.svcs.workspace.client.types;

public class FileOutputControlType
{
	private boolean names;
	private boolean typeCategories;
	private boolean modificationTimes;
	private boolean sizes;

	public boolean isNames() { return names; }
	public void setNames(boolean names) { this.names = names; }
	public boolean isTypeCategories() { return typeCategories; }
	public void setTypeCategories(boolean typeCategories) { this.typeCategories = typeCategories; }
	public boolean isModificationTimes() { return modificationTimes; }
	public void setModificationTimes(boolean modificationTimes) { this.modificationTimes = modificationTimes; }
	public boolean isSizes() { return sizes; }
	public void setSizes(boolean sizes) { this.sizes = sizes; }
}
