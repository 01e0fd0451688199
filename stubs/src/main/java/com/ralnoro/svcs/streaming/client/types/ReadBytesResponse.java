/* Stand-in for the streaming service's read answer: the bytes read, empty at the end of the file. */
package com.ralnoro.svcs.streaming.client.types;

public class ReadBytesResponse
{
	private final byte[] binaryData;

	public ReadBytesResponse(byte[] binaryData)
	{
		this.binaryData = binaryData;
	}

	public byte[] getBinaryData() { return binaryData; }
}
