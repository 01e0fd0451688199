package com.ralnoro.stress.rest.util;

/**
 * Helper for the URLs of the workbench's REST resources, which are all under
 * WorkbenchRestURIConstants.APPLICATION_REST_BASE_URL. Services that link to REST resources take
 * it as a bean.
 */
public class RestUrlHelper {
}
