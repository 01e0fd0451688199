/*
 * Checks the preference and root REST endpoints with MockMvc, sending basic authorization for the
 * stressuser and stressadmin accounts. One test runs a delete, two patches, two reads and a final
 * delete in that order, and the counts it asserts hold only because the first delete clears
 * whatever earlier runs stored. The other test reads the root listing.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.stress.RestTestSupport;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class UserPreferencesControllerTest extends RestTestSupport {

	@Test
	public void patchReadAndDeletePreferences() throws Exception {
		// The same header value goes on each call below, so every patch, read and delete acts on
		// one user's stored preferences.
		String user = basic("stressuser");
		mvc.perform(delete("/prefs").header(AUTHORIZATION, user)).andExpect(status().isNoContent());
		// The count in the reply is the user's stored total, not the number sent. Here it is 2 for
		// the two items. After the next patch sends one item it is still 2, because theme is
		// replaced rather than added.
		mvc.perform(request(HttpMethod.PATCH, "/prefs").header(AUTHORIZATION, user).contentType(MediaType.APPLICATION_JSON)
				.content("[{\"preferenceId\":\"theme\",\"preferenceValue\":\"dark\"},{\"preferenceId\":\"rows\",\"preferenceValue\":\"50\",\"projectKey\":7}]"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.count").value(2));
		// a second patch updates the stored value instead of adding another row
		mvc.perform(request(HttpMethod.PATCH, "/prefs").header(AUTHORIZATION, user).contentType(MediaType.APPLICATION_JSON)
				.content("[{\"preferenceId\":\"theme\",\"preferenceValue\":\"light\"}]"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.count").value(2));
		mvc.perform(get("/prefs").header(AUTHORIZATION, user).accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].preferenceValue", containsInAnyOrder("light", "50")));
		// another user's preferences are apart
		mvc.perform(get("/prefs").header(AUTHORIZATION, basic("stressadmin")).accept(MediaType.APPLICATION_JSON))
				.andExpect(jsonPath("$.count").value(0));
		// The closing delete leaves the user with nothing stored, which the next read shows as a
		// count of 0.
		mvc.perform(delete("/prefs").header(AUTHORIZATION, user)).andExpect(status().isNoContent());
		mvc.perform(get("/prefs").header(AUTHORIZATION, user).accept(MediaType.APPLICATION_JSON))
				.andExpect(jsonPath("$.count").value(0));
	}

	@Test
	public void restBaseListsTheEntryPoints() throws Exception {
		// The root reply must carry exactly these four rel values among its links, in any order.
		mvc.perform(get("/").header(AUTHORIZATION, basic("stressuser")).accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.links[*].rel", containsInAnyOrder("projects", "config", "models", "tasks")));
	}
}
