/*
 * Holds shared URL and media-type string constants; the REST base path is the application base
 * path with "/rest" appended.
 */
package com.ralnoro.stress.rest.util;

public class WorkbenchRestURIConstants {

	public static final String SAS_STRESS_APP_JSON_VALUE = "+json";

	// Base app URL.
	public static final String APPLICATION_BASE_URL = "/SASStressTestingWorkbench";

	// REST Base URL.
	public static final String APPLICATION_REST_BASE_URL = APPLICATION_BASE_URL + "/rest";

}
