/* Stand-in for the streaming service's open modes: read a file, or write it anew. */
package com.ralnoro.svcs.streaming.client.types;

public enum StreamOpenModeType
{
	READ,
	WRITE
}
