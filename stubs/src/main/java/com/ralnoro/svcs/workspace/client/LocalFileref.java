/* Stand-in for a fileref of the code-execution (workspace) server, which can't be had here: one real file of this machine. */
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.LocalBinaryStream;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class LocalFileref implements FilerefServiceInterface
{
	private final File file;

	public LocalFileref(File file)
	{
		this.file = file;
	}

	public BinaryStreamServiceInterface openBinaryStream(StreamOpenModeType mode) throws GeneralServiceExceptionHolder, FilePermissionException
	{
		try
		{
			return mode == StreamOpenModeType.READ
					? new LocalBinaryStream(Files.newInputStream(file.toPath()))
					: new LocalBinaryStream(Files.newOutputStream(file.toPath()));
		}
		catch (IOException e)
		{
			throw LocalFileService.failure(e);
		}
	}

	public void deleteFile() throws GeneralServiceExceptionHolder, FilePermissionException
	{
		try
		{
			Files.delete(file.toPath());
		}
		catch (IOException e)
		{
			throw LocalFileService.failure(e);
		}
	}

	public void destroy() {}
}
