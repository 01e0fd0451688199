/*
 * Stand-in for the file service of the code-execution (workspace) server, which can't be had here: it works for
 * real on the files and folders of this machine. Paths are this machine's paths; the escapes the server takes
 * before '*', '[' and '?' are removed. A listing holds the details its output options ask for (all without options).
 */
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeleteFile;
import com.ralnoro.svcs.workspace.client.types.FileOutputControlType;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.MakeDirectory;
import com.ralnoro.svcs.workspace.client.types.MakeDirectoryResponse;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class LocalFileService implements FileServiceInterface
{
	/** The path of this machine that a server path names. */
	static File file(String path)
	{
		return new File(path.replaceAll("\\\\([*\\[?])", "$1"));
	}

	/** The server's error for a failed file operation: a permission error is thrown, any other returned. */
	static GeneralServiceExceptionHolder failure(IOException e) throws FilePermissionException
	{
		if (e instanceof AccessDeniedException)
		{
			throw new FilePermissionException("Permission denied: " + e.getMessage(), e);
		}
		return new GeneralServiceExceptionHolder(e.toString(), e);
	}

	public ListFilesResponse listFilesInPath(FilesInPathType request) throws GeneralServiceExceptionHolder, FilePermissionException
	{
		List<SASFile> files = new ArrayList<SASFile>();
		FileOutputControlType options = request.getOutputOptions();
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(file(request.getPath()).toPath()))
		{
			for (Path entry : entries)
			{
				BasicFileAttributes attributes = Files.readAttributes(entry, BasicFileAttributes.class);
				Calendar modified = Calendar.getInstance();
				modified.setTimeInMillis(attributes.lastModifiedTime().toMillis());
				files.add(new SASFile(entry.getFileName().toString(),
						options != null && !options.isTypeCategories() ? null
								: attributes.isDirectory() ? TypeCategoriesType.TYPE_CATEGORY_DIRECTORY : TypeCategoriesType.TYPE_CATEGORY_FILE,
						options != null && !options.isModificationTimes() ? null : modified,
						options != null && !options.isSizes() ? null : attributes.size()));
			}
		}
		catch (IOException e)
		{
			throw failure(e);
		}
		files.sort(Comparator.comparing(SASFile::getFileName));
		return new ListFilesResponse(files);
	}

	public ListFilesResponse listFilesInParentPath(FilesInPathType request) throws GeneralServiceExceptionHolder, FilePermissionException
	{
		return listFilesInPath(request);
	}

	public FullNameResponse fullName(FullName request)
	{
		return new FullNameResponse(new File(file(request.getParentName()), file(request.getShortName()).getPath()).getPath());
	}

	public boolean doesFileExist(String path)
	{
		return file(path).exists();
	}

	public MakeDirectoryResponse makeDirectory(MakeDirectory request) throws GeneralServiceExceptionHolder, FilePermissionException
	{
		File directory = new File(file(request.getParentDirectory()), file(request.getDirectoryName()).getPath());
		try
		{
			Files.createDirectory(directory.toPath());
		}
		catch (IOException e)
		{
			throw failure(e);
		}
		return new MakeDirectoryResponse(directory.getPath());
	}

	public void deleteFile(DeleteFile request) throws GeneralServiceExceptionHolder, FilePermissionException
	{
		try
		{
			Files.delete(file(request.getPath()).toPath());
		}
		catch (IOException e)
		{
			throw failure(e);
		}
	}

	public FilerefServiceInterface assignFileref(AssignFileref request)
	{
		return new LocalFileref(file(request.getExternalFile()));
	}

	public void destroy() {}
}
