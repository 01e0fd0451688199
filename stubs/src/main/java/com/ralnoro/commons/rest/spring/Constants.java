/* Stand-in for the REST support library's constants: the collection media type. */
package com.ralnoro.commons.rest.spring;

import org.springframework.http.MediaType;

public class Constants
{
	public static final MediaType COLLECTION_JSON = MediaType.valueOf("application/vnd.sas.collection+json");
}
