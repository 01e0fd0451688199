package com.ralnoro.stress;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.setup.MockMvcBuilders.webAppContextSetup;

import com.ralnoro.risk.common.web.RiskSessionFilter;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.Filter;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.WebApplicationContext;

/**
 * The application context behind the licence check, with the sign-in filters of web.xml in front
 * of MockMvc. Requests sign in as a user of users.properties.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration({ "classpath:applicationContext.xml", "classpath:behindLicenseCheck.xml" })
public abstract class RestTestSupport {

	@Autowired
	protected WebApplicationContext context;

	@Autowired
	@Qualifier("springSecurityFilterChain")
	private Filter springSecurityFilterChain;

	protected MockMvc mvc;

	@Before
	public void setUpMockMvc() {
		// Filters run in the order they are added: the security chain, then RiskSessionFilter. A
		// new MockMvc is built for each test.
		mvc = webAppContextSetup(context).addFilters(springSecurityFilterChain, new RiskSessionFilter()).build();
	}

	/** The Authorization header value of a user of users.properties. */
	protected static String basic(String user) {
		// The password is the user name, e.g. "stressadmin:stressadmin". getBytes uses the
		// platform charset, which only matters for non-ASCII names.
		return "Basic " + Base64.encodeBase64String((user + ":" + user).getBytes());
	}

	protected static final String AUTHORIZATION = "Authorization";

	/** The upload of a hierarchy's line item file: the fixed columns, then thirty levels, then the rows given. */
	protected static MockHttpServletRequestBuilder items(int hierarchy, String... rows) {
		// Six fixed columns plus level_1 to level_30 make 36 header columns. Rows must follow this
		// layout.
		StringBuilder csv = new StringBuilder("li_key,contra,aggregation,format,formula,formula_cd");
		for (int i = 1; i <= 30; i++) {
			csv.append(",level_").append(i);
		}
		for (String row : rows) {
			// Rows are joined with '\n', and no newline follows the last one.
			csv.append('\n').append(row);
		}
		return fileUpload("/config/hierarchies/" + hierarchy + "/items")
				.file(new MockMultipartFile("file", "data.csv", "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Uploads as stressadmin a process definition of one task, of the StressUsers role in Edit mode, between
	 * start and end: its key.
	 */
	protected int oneTaskDefinition(JdbcTemplate jdbc, String name, String task) throws Exception {
		// Name and task go into the JSON unescaped, so they must hold no quotes or backslashes.
		String definition = "{\"name\":\"" + name + "\",\"nodes\":[{\"id\":\"start\",\"type\":\"START\"},{\"id\":\"" + task + "\",\"type\":\"MANUAL\","
				+ "\"label\":\"" + task + "\",\"role\":\"StressUsers\",\"mode\":\"Edit\"},{\"id\":\"end\",\"type\":\"END\"}],"
				+ "\"transitions\":[{\"sourceId\":\"start\",\"targetId\":\"" + task + "\"},{\"sourceId\":\"" + task + "\",\"targetId\":\"end\"}]}";
		mvc.perform(fileUpload("/tasks/definitions").file(new MockMultipartFile("file", task + ".json", "application/json", definition.getBytes(StandardCharsets.UTF_8)))
				.header(AUTHORIZATION, basic("stressadmin"))).andExpect(status().isOk());
		// The key is looked up by name, so the name must be unique in process_def; otherwise
		// queryForObject throws.
		return jdbc.queryForObject("select process_def_sk from process_def where process_def_nm = ?", Integer.class, name);
	}

	/**
	 * A project as of the given date with sheets of the given templates, made through REST by stressadmin:
	 * its key. The request ends any session a test signed in on its thread.
	 */
	public static int newProject(MockMvc mvc, String name, String asOfDate, int... templates) throws Exception {
		// 0 stands for no process.
		return newProject(mvc, name, asOfDate, 0, templates);
	}

	/** The same, with a process of the given definition (0 for none) that starts on the as-of date. */
	public static int newProject(MockMvc mvc, String name, String asOfDate, int processDefinition, int[] templates) throws Exception {
		StringBuilder sheets = new StringBuilder();
		for (int template : templates) {
			// Entries are separated by commas with none before the first; no templates gives an
			// empty array.
			sheets.append(sheets.length() == 0 ? "" : ",").append("{\"sheetTemplateKey\":").append(template).append('}');
		}
		String created = mvc.perform(post("/config/projects").header(AUTHORIZATION, basic("stressadmin")).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"" + name + "\",\"asOfDateStr\":\"" + asOfDate + "\""
						+ (processDefinition == 0 ? "" : ",\"processDefinitionKey\":" + processDefinition + ",\"processStartDateStr\":\"" + asOfDate + "\"")
						+ ",\"sheetDefinitions\":[" + sheets + "]}"))
				.andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
		// Jackson maps a JSON number of int range to Integer, so the cast holds for the project
		// key.
		return (Integer) new ObjectMapper().readValue(created, Map.class).get("projectKey");
	}
}
