/*
 * Sends an authenticated GET of /prefs with only the main and licence contexts loaded
 * (inheritLocations = false), and expects a 403 whose JSON body has errorCode 2.
 */
package com.ralnoro.stress.rest.services;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.stress.RestTestSupport;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;

/** The started configuration, with the licence file: every service call answers with the licence error. */
@ContextConfiguration(locations = { "classpath:applicationContext.xml", "classpath:licenseContext.xml" }, inheritLocations = false)
public class LicenseCheckingAspectTest extends RestTestSupport {

	@Test
	public void serviceCallAnswersWithLicenceError() throws Exception {
		// The test reads only the HTTP status and the errorCode field. The stressuser credentials
		// come from the support class's basic helper.
		mvc.perform(get("/prefs").header(AUTHORIZATION, basic("stressuser")).accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isForbidden())
				.andExpect(jsonPath("$.errorCode").value(2));
	}
}
