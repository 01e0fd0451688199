/* Stand-in for the workspace server's file service client: list, resolve, check, make folder, delete, fileref. */
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeleteFile;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.MakeDirectory;
import com.ralnoro.svcs.workspace.client.types.MakeDirectoryResponse;

public interface FileServiceInterface
{
	/** The entries of the folder the request names. */
	ListFilesResponse listFilesInPath(FilesInPathType request) throws GeneralServiceExceptionHolder, FilePermissionException;

	/** The entries of the folder the request names, taken as the parent of the entries. */
	ListFilesResponse listFilesInParentPath(FilesInPathType request) throws GeneralServiceExceptionHolder, FilePermissionException;

	/** The full path of a name within a parent folder, whether or not it exists. */
	FullNameResponse fullName(FullName request) throws GeneralServiceExceptionHolder, FilePermissionException;

	boolean doesFileExist(String path) throws GeneralServiceExceptionHolder, FilePermissionException;

	MakeDirectoryResponse makeDirectory(MakeDirectory request) throws GeneralServiceExceptionHolder, FilePermissionException;

	/** Deletes a file or an empty folder. */
	void deleteFile(DeleteFile request) throws GeneralServiceExceptionHolder, FilePermissionException;

	FilerefServiceInterface assignFileref(AssignFileref request) throws GeneralServiceExceptionHolder, FilePermissionException;

	void destroy();
}
