/* Stand-in for the workspace server's file entry: name, folder or file, last change and size of one listed entry. */
package com.ralnoro.svcs.workspace.client.types;

import java.util.Calendar;

public class SASFile
{
	private final String fileName;
	private final TypeCategoriesType typeCategory;
	private final Calendar modificationTime;
	private final Long size;

	public SASFile(String fileName, TypeCategoriesType typeCategory, Calendar modificationTime, Long size)
	{
		this.fileName = fileName;
		this.typeCategory = typeCategory;
		this.modificationTime = modificationTime;
		this.size = size;
	}

	public String getFileName() { return fileName; }
	public TypeCategoriesType getTypeCategory() { return typeCategory; }
	public Calendar getModificationTime() { return modificationTime; }
	public Long getSize() { return size; }
}
