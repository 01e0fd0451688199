/* Stand-in for the service registry's kinds of service. */
package com.ralnoro.svcs.registry.client;

public enum ServiceType
{
	REST
}
