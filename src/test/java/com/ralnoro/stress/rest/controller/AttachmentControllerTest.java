/*
 * Each test runs against a fresh project whose process is built from a one-task definition
 * uploaded under the project's own name. Every request signs in as stressadmin. Attachments are
 * reached by project and task id for upload and listing, and by their own key for download, update
 * and delete. The key is read from the database because the listing gives only names and
 * descriptions.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.stress.RestTestSupport;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The attachment jobs on the task "prepare" of a project's process.
 */
public class AttachmentControllerTest extends RestTestSupport {

	/**
	 * Seeded from the clock so that repeated runs against one database make new names;
	 * oneTaskDefinition reads the definition back by name with queryForObject, which needs that
	 * name to match one row.
	 */
	private static int next = (int) (System.currentTimeMillis() % 1000000);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	private int project;

	/** A new project whose process has the one task "prepare". */
	@Before
	public void newProjectWithProcess() throws Exception {
		String name = "Attachments" + next++;
		// The definition key is passed with an empty template array, which selects the newProject
		// overload that starts a process on the as-of date and makes no sheets.
		project = newProject(mvc, name, "2025-03-31", oneTaskDefinition(jdbcTemplate, name, "prepare"), new int[0]);
	}

	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.header(AUTHORIZATION, basic("stressadmin")));
	}

	/**
	 * The description "About " plus the file name is what the listing check after the delete
	 * matches on.
	 */
	private ResultActions attach(String node, String name, String text) throws Exception {
		return perform(fileUpload("/attachments/project/" + project + "/task/" + node)
				.file(new MockMultipartFile("file", name, "text/plain", text.getBytes(StandardCharsets.UTF_8)))
				.param("name", name).param("description", "About " + name));
	}

	@Test
	public void attachListDownloadDescribeAndDelete() throws Exception {
		// A new project is on its first iteration, so the attachment records iteration 1.
		attach("prepare", "notes.txt", "First notes").andExpect(status().isCreated())
				.andExpect(jsonPath("$.name").value("notes.txt")).andExpect(jsonPath("$.currentIterationNum").value(1));
		attach("prepare", "figures.csv", "a,b\n1,2\n").andExpect(status().isCreated());
		String list = "/attachments/project/" + project + "/task/prepare";
		perform(get(list)).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].name", containsInAnyOrder("notes.txt", "figures.csv")));
		// The joins lead from the attachment through its task link to the process tied to this
		// project, so a notes.txt of an earlier run's project is not picked.
		int key = jdbcTemplate.queryForObject("select a.attachment_definition_sk from attachment_definition a"
				+ " join process_node_x_attachment x on x.attachment_definition_sk = a.attachment_definition_sk"
				+ " join process_def_x_project p on p.process_def_x_project_sk = x.process_def_x_project_sk"
				+ " where p.project_definition_sk = ? and a.attachment_nm = 'notes.txt'", Integer.class, project);

		perform(get("/attachments/" + key)).andExpect(status().isOk()).andExpect(content().string("First notes"));
		perform(put("/attachments/" + key).content("Reviewed notes")).andExpect(status().isNoContent());
		perform(delete("/attachments/" + key)).andExpect(status().isNoContent());
		// Once notes.txt is deleted, only figures.csv is left, which the one remaining description
		// shows.
		perform(get(list)).andExpect(status().isOk()).andExpect(jsonPath("$.items", hasSize(1)))
				.andExpect(jsonPath("$.items[*].description", contains("About figures.csv")));
		perform(get("/attachments/" + key)).andExpect(status().isNotFound());
	}

	@Test
	public void attachToATaskWhoseIdHasADot() throws Exception {
		String name = "Attachments" + next++;
		// The task path ends in ".json". The listing finds the file only if the task id reaches
		// the controller with its dot and suffix intact.
		project = newProject(mvc, name, "2025-03-31", oneTaskDefinition(jdbcTemplate, name, "check.json"), new int[0]);
		attach("check.json", "notes.txt", "Notes").andExpect(status().isCreated());
		perform(get("/attachments/project/" + project + "/task/check.json")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].name", contains("notes.txt")));
	}

	@Test
	public void attachToATaskTheProcessLacksIsRefused() throws Exception {
		// "review" is not a node of this project's process, so the upload is refused; key 0 names
		// no attachment, so the delete gives 404.
		attach("review", "notes.txt", "Notes").andExpect(status().isForbidden());
		perform(delete("/attachments/0")).andExpect(status().isNotFound());
	}
}
