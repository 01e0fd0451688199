/* Stand-in for a metadata server identity (a person or a group): its name, name to show and identifier. */
package com.ralnoro.services.information.metadata;

public interface IdentityInterface extends MetadataInterface
{
	String getDisplayName();

	String getIdentifier();
}
