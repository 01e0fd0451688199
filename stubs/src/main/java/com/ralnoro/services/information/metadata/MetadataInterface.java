/* Stand-in for a metadata server object: its name. */
package com.ralnoro.services.information.metadata;

public interface MetadataInterface
{
	String getName();
}
