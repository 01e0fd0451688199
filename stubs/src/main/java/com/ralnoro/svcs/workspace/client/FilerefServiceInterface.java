/* Stand-in for the workspace server's fileref client: one file, to stream or to delete. */
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;

public interface FilerefServiceInterface
{
	BinaryStreamServiceInterface openBinaryStream(StreamOpenModeType mode) throws GeneralServiceExceptionHolder, FilePermissionException;

	void deleteFile() throws GeneralServiceExceptionHolder, FilePermissionException;

	void destroy();
}
