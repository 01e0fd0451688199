/* Stand-in for the service registry client: the entry of a service, or null if it is not registered. */
package com.ralnoro.svcs.registry.client;

public interface ServiceRegistryInterface
{
	RegisteredService getService(ServiceParameters parameters);
}
