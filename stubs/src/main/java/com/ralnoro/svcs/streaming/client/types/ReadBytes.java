/* Stand-in for the streaming service's read request: at most how many bytes to read. */
package com.ralnoro.svcs.streaming.client.types;

public class ReadBytes
{
	private int requestedLength;

	public int getRequestedLength() { return requestedLength; }
	public void setRequestedLength(int requestedLength) { this.requestedLength = requestedLength; }
}
