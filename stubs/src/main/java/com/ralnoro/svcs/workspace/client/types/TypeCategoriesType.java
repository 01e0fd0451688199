/* Stand-in for the workspace server's file type categories: whether a listed entry is a folder or a file. */
package com.ralnoro.svcs.workspace.client.types;

public enum TypeCategoriesType
{
	TYPE_CATEGORY_DIRECTORY,
	TYPE_CATEGORY_FILE
}
