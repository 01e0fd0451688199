/*
 * Stand-in for the streaming service's byte stream, which the code-execution (workspace) server can't give here:
 * it reads or writes a real file of this machine.
 */
package com.ralnoro.svcs.streaming.client;

import com.ralnoro.svcs.streaming.client.types.ReadBytes;
import com.ralnoro.svcs.streaming.client.types.ReadBytesResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class LocalBinaryStream implements BinaryStreamServiceInterface
{
	private final InputStream in;
	private final OutputStream out;

	public LocalBinaryStream(InputStream in)
	{
		this.in = in;
		this.out = null;
	}

	public LocalBinaryStream(OutputStream out)
	{
		this.in = null;
		this.out = out;
	}

	public ReadBytesResponse readBytes(ReadBytes request) throws IOException
	{
		if (in == null)
		{
			throw new IOException("The stream is open for writing");
		}
		byte[] buffer = new byte[request.getRequestedLength()];
		int count = in.read(buffer);
		return new ReadBytesResponse(count <= 0 ? new byte[0] : Arrays.copyOf(buffer, count));
	}

	public void writeBytes(byte[] data) throws IOException
	{
		if (out == null)
		{
			throw new IOException("The stream is open for reading");
		}
		out.write(data);
	}

	public void destroy()
	{
		try
		{
			(in != null ? in : out).close();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
