/* Stand-in for the streaming service client: a byte stream over a file of the code-execution (workspace) server. */
package com.ralnoro.svcs.streaming.client;

import com.ralnoro.svcs.streaming.client.types.ReadBytes;
import com.ralnoro.svcs.streaming.client.types.ReadBytesResponse;

import java.io.IOException;

public interface BinaryStreamServiceInterface
{
	ReadBytesResponse readBytes(ReadBytes request) throws IOException;

	void writeBytes(byte[] data) throws IOException;

	void destroy();
}
