/*
 * Each test first inserts three hierarchies straight into the database: a time hierarchy, an
 * entity hierarchy and a custom account hierarchy. It then drives the configuration REST endpoints
 * as stressadmin and checks the JSON answers, and at times the tables. Categories, templates and
 * projects are built on one another by small helpers that post JSON and read the new key back from
 * the response body. A blank and a run number are added to every name, so tests sharing one
 * database do not clash. One test instead uploads its hierarchies through REST.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.util.AppSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The configuration jobs on hierarchies made for each test: the quarters of 2030 (a time hierarchy of
 * the year and its quarters), an entity hierarchy and an account hierarchy (TOTAL with LOANS and CASH).
 * Names carry a number of the run.
 */
public class ConfigControllerTest extends RestTestSupport {

	private static final String ADMIN = basic("stressadmin");
	/**
	 * Static and seeded from the clock, so each test in each run gets a number not used before in
	 * a shared database.
	 */
	private static int next = (int) (System.currentTimeMillis() % 1000000);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	private String run;
	private int time;
	private int entity;
	private int accounts;

	@Before
	public void setUp() {
		// The suffix starts with a blank, so names read like "Quarters 123457"; callers that need
		// it without the blank trim it.
		run = " " + (++next);
		time = hierarchy("Time", "Quarters", "Y2030", "Y2030/Y2030Q1", "Y2030/Y2030Q2", "Y2030/Y2030Q3", "Y2030/Y2030Q4");
		entity = hierarchy("Entity", "Entities", "BANK");
		accounts = hierarchy(null, "Accounts", "TOTAL", "TOTAL/LOANS", "TOTAL/CASH");
	}

	private int systemCategory(String name) {
		// System categories are the ones with a positive code; queryForObject fails unless exactly
		// one row matches the name.
		return key("select hierarchy_category_sk from hierarchy_category where hierarchy_category_nm = ? and hierarchy_category_cd > 0", name);
	}

	/** A hierarchy of a system category, or of a new custom one, with line items given by their level paths. */
	private int hierarchy(String systemCategory, String name, String... paths) {
		// For a custom hierarchy a new category is created, named after the hierarchy, and its key
		// is read back through the insert's returning clause.
		int category = systemCategory != null ? systemCategory(systemCategory)
				: key("insert into hierarchy_category (hierarchy_category_nm) values (?) returning hierarchy_category_sk", name + run);
		int hierarchy = key("insert into hierarchy_definition (hierarchy_nm, hierarchy_category_sk) values (?, ?) returning hierarchy_definition_sk", name + run, category);
		int order = 0;
		for (String path : paths) {
			String[] levels = path.split("/");
			// The last path segment becomes the line item key, with the first two segments as
			// levels 1 and 2: "Y2030/Y2030Q1" gives key Y2030Q1, level_1 Y2030, level_2 Y2030Q1.
			// li_order keeps the order of the arguments.
			jdbcTemplate.update("insert into hierarchy_line_item (li_key, hierarchy_definition_sk, li_order, level_1, level_2) values (?, ?, ?, ?, ?)",
					levels[levels.length - 1], hierarchy, order++, levels[0], levels.length > 1 ? levels[1] : null);
		}
		return hierarchy;
	}

	private int key(String sql, Object... args) {
		return jdbcTemplate.queryForObject(sql, Integer.class, args);
	}

	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request.header(AUTHORIZATION, ADMIN).accept(MediaType.APPLICATION_JSON));
	}

	private ResultActions send(MockHttpServletRequestBuilder request, String json) throws Exception {
		return perform(request.contentType(MediaType.APPLICATION_JSON).content(json));
	}

	/**
	 * Parses the response body as a JSON map and takes the named property as the new key; the
	 * property name differs by endpoint, for example categoryKey, id or projectKey.
	 */
	private static int key(ResultActions result, String property) throws Exception {
		Map<?, ?> body = new ObjectMapper().readValue(result.andReturn().getResponse().getContentAsString(), Map.class);
		return (Integer) body.get(property);
	}

	private int addCategory(String name) throws Exception {
		return key(send(post("/config/sheets/categories"), "{\"name\":\"" + name + run + "\"}").andExpect(status().isCreated()), "categoryKey");
	}

	/** A template of the quarters on X, the accounts (refined to the members given) on Y, the entities as slicer. */
	private String template(String name, int category, int futurePeriods, String... members) {
		// With no members given, the refined list is an empty JSON array.
		StringBuilder refined = new StringBuilder();
		for (String member : members) {
			refined.append(refined.length() == 0 ? "" : ",").append('"').append(member).append('"');
		}
		// History is fixed at 1 period. With an as-of date of 2030-03-31 and 2 future periods the
		// tests expect columns Y2030Q1 to Y2030Q3, and 3 future periods carry them to Y2030Q4.
		return "{\"name\":\"" + name + run + "\",\"categoryKey\":" + category + ",\"numHistoryPeriods\":1,\"numFuturePeriods\":" + futurePeriods
				+ ",\"axes\":[{\"hierarchyKey\":" + time + ",\"axis\":\"X\",\"order\":1},"
				+ "{\"hierarchyKey\":" + accounts + ",\"axis\":\"Y\",\"order\":1,\"members\":[" + refined + "]},"
				+ "{\"hierarchyKey\":" + entity + ",\"axis\":\"Slicer\",\"order\":1}]}";
	}

	private int addTemplate(String name, int category) throws Exception {
		// Always two future periods; the created template's key comes back under "id".
		return key(send(post("/config/sheets/templates"), template(name, category, 2)).andExpect(status().isCreated()), "id");
	}

	private String project(String name, String asOfDate, int... templates) {
		StringBuilder sheets = new StringBuilder();
		for (int template : templates) {
			sheets.append(sheets.length() == 0 ? "" : ",").append("{\"sheetTemplateKey\":").append(template).append('}');
		}
		return "{\"name\":\"" + name + run + "\",\"asOfDateStr\":\"" + asOfDate + "\",\"sheetDefinitions\":[" + sheets + "]}";
	}

	private int addProject(String name, int... templates) throws Exception {
		// The as-of date falls in the first quarter of the time hierarchy that setUp builds.
		return key(send(post("/config/projects"), project(name, "2030-03-31", templates)).andExpect(status().isCreated()), "projectKey");
	}

	// ---------------------------------------------------------------- entities, session, report templates

	@Test
	public void listEntities() throws Exception {
		// under the root that other tests share, or as that root when there is none
		int group = key("insert into entity_definition (entity_nm, parent_entity_definition_sk) select ?, min(entity_definition_sk)"
				+ " from entity_definition where parent_entity_definition_sk is null returning entity_definition_sk", "Group" + run);
		// Other tests and the shipped data add entities too, so the check only asks that both new
		// names are among the items.
		jdbcTemplate.update("insert into entity_definition (entity_nm, parent_entity_definition_sk) values (?, ?)", "Bank" + run, group);
		perform(get("/config/entities")).andExpect(status().isOk()).andExpect(jsonPath("$.items[*].name", hasItems("Group" + run, "Bank" + run)));
	}

	@Test
	public void sessionProperties() throws Exception {
		// The user name comes from the basic sign-in header that perform adds.
		perform(get("/config/session")).andExpect(status().isOk()).andExpect(jsonPath("$.userName").value("stressadmin"));
	}

	@Test
	public void listReportTemplates() throws Exception {
		// The directory is created if it is missing. One .csv and one .txt file are written, and
		// the listing must show the csv and the shipped Plain.xlsx but not the txt. The finally
		// block removes both files even when an expectation fails.
		File dir = new File(AppSettings.getPublicReportTemplatesDir());
		File csv = new File(dir, "Config" + run.trim() + ".csv");
		File text = new File(dir, "Config" + run.trim() + ".txt");
		dir.mkdirs();
		try {
			Files.write(csv.toPath(), "a,b\n".getBytes());
			Files.write(text.toPath(), "not a template".getBytes());
			perform(get("/config/reportTemplates")).andExpect(status().isOk())
					.andExpect(jsonPath("$.items", hasItems("Plain.xlsx", csv.getName()))).andExpect(jsonPath("$.items", not(hasItems(text.getName()))));
		} finally {
			csv.delete();
			text.delete();
		}
	}

	// ---------------------------------------------------------------- sheet categories

	@Test
	public void addAndListSheetCategoriesRefusingADuplicateName() throws Exception {
		addCategory("Statements");
		addCategory("Schedules");
		perform(get("/config/sheets/categories")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].name", hasItems("Statements" + run, "Schedules" + run)));
		// the duplicate is refused (the controller answers it with its generic error) and not stored
		send(post("/config/sheets/categories"), "{\"name\":\"Statements" + run + "\"}").andExpect(status().isInternalServerError());
		// Counting by exact name shows the refused post left the first category alone and added no
		// second row.
		assertEquals(1, key("select count(*) from category_definition where category_definition_nm = ?", "Statements" + run));
	}

	@Test
	public void getUpdateAndDeleteSheetCategory() throws Exception {
		int category = addCategory("Statements");
		int template = addTemplate("Balance", category);
		// A rename answers 204 with no body, so the new name is checked with a separate get.
		send(put("/config/sheets/categories/" + category), "{\"name\":\"Reports" + run + "\"}").andExpect(status().isNoContent());
		perform(get("/config/sheets/categories/" + category)).andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Reports" + run));
		// the category goes with its templates
		perform(delete("/config/sheets/categories/" + category)).andExpect(status().isNoContent());
		perform(get("/config/sheets/categories/" + category)).andExpect(status().isNotFound());
		perform(get("/config/sheets/templates/" + template)).andExpect(status().isNotFound());
	}

	// ---------------------------------------------------------------- sheet templates

	@Test
	public void addAndGetSheetTemplateRefinedToMembers() throws Exception {
		int category = addCategory("Statements");
		// TOTAL and LOANS are line items of the account hierarchy. That hierarchy sits in a custom
		// category, which is why its axis reports CUSTOM, and the quarters are level 2 of their
		// paths, giving the time axis endLevel 2.
		int template = key(send(post("/config/sheets/templates"), template("Balance", category, 2, "TOTAL", "LOANS")).andExpect(status().isCreated()), "id");
		perform(get("/config/sheets/templates/" + template)).andExpect(status().isOk())
				.andExpect(jsonPath("$.axes[*].hierarchyCode", containsInAnyOrder("TIME", "CUSTOM", "ENTITY")))
				.andExpect(jsonPath("$.axes[?(@.hierarchyCode == 'CUSTOM')].members[*]", containsInAnyOrder("TOTAL", "LOANS")))
				.andExpect(jsonPath("$.axes[?(@.hierarchyCode == 'TIME')].endLevel", contains(2)));
		perform(get("/config/sheets/templates/0")).andExpect(status().isNotFound());
	}

	@Test
	public void badSheetTemplatesAreRefused() throws Exception {
		int category = addCategory("Statements");
		addTemplate("Balance", category);
		// "balance" differs from the stored "Balance" name only in case and is still refused as
		// already existing.
		send(post("/config/sheets/templates"), template("balance", category, 2)).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.message", containsString("already exists")));
		// a member the account hierarchy lacks
		send(post("/config/sheets/templates"), template("Income", category, 2, "TOTAL", "NOWHERE")).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.message", containsString("refine values")));
		// products on X in place of the quarters: no time axis
		int products = hierarchy(null, "Products", "ALL");
		// The trailing comma in the replaced text matches only the X axis entry, so a time key
		// such as 12 cannot also rewrite an accounts key such as 123.
		send(post("/config/sheets/templates"), template("Income", category, 2).replace("\"hierarchyKey\":" + time + ",", "\"hierarchyKey\":" + products + ","))
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.message", containsString("Time")));
		// Neither of the two refused Income templates was stored.
		assertEquals(0, key("select count(*) from sheet_template where sheet_template_nm = ?", "Income" + run));
	}

	@Test
	public void listSheetTemplates() throws Exception {
		int category = addCategory("Statements");
		addTemplate("Balance", category);
		addTemplate("Income", category);
		perform(get("/config/sheets/templates")).andExpect(status().isOk()).andExpect(jsonPath("$.items[*].name", hasItems("Balance" + run, "Income" + run)));
	}

	@Test
	public void updateSheetTemplateMovesTheSheetDates() throws Exception {
		int template = addTemplate("Balance", addCategory("Statements"));
		int project = addProject("Plan", template);
		// The update sends the template back with its current category, read from the table, and
		// three future periods. The existing project's sheet then covers all four quarters, so
		// sheets follow their template.
		send(put("/config/sheets/templates/" + template), template("Balance", key("select category_definition_sk from sheet_template where sheet_template_sk = ?", template), 3))
				.andExpect(status().isNoContent());
		perform(get("/config/projects/" + project + "/sheets")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[0].sheetColumns[*].periodId", contains("Y2030Q1", "Y2030Q2", "Y2030Q3", "Y2030Q4")));
	}

	@Test
	public void deleteSheetTemplatesOneOrManyButNotOfALockedProject() throws Exception {
		int category = addCategory("Statements");
		int balance = addTemplate("Balance", category);
		int income = addTemplate("Income", category);
		int cash = addTemplate("Cash", category);
		perform(delete("/config/sheets/templates/" + balance)).andExpect(status().isNoContent());
		// Bulk delete takes the keys as a JSON array in the request body.
		send(delete("/config/sheets/templates"), "[" + income + "," + cash + "]").andExpect(status().isNoContent());
		assertEquals(0, key("select count(*) from sheet_template where sheet_template_sk in (?, ?, ?)", balance, income, cash));

		int kept = addTemplate("Kept", category);
		// The project is locked straight in the table. Deleting a template its sheets use is then
		// refused, with a message that names the project.
		jdbcTemplate.update("update project_definition set locked_flg = '1' where project_definition_sk = ?", addProject("Locked", kept));
		perform(delete("/config/sheets/templates/" + kept)).andExpect(status().isForbidden())
				.andExpect(jsonPath("$.message", containsString("Locked" + run)));
	}

	// ---------------------------------------------------------------- projects

	@Test
	public void addAndListProjectsRefusingADuplicateName() throws Exception {
		int template = addTemplate("Balance", addCategory("Statements"));
		// A created project answers with a Location header and its body, which starts at iteration
		// 1 with the template given.
		send(post("/config/projects"), project("Plan", "2030-03-31", template)).andExpect(status().isCreated())
				.andExpect(header().string("Location", containsString("/projects/")))
				.andExpect(jsonPath("$.currentIterationNum").value(1)).andExpect(jsonPath("$.sheetDefinitions[0].sheetTemplateKey").value(template));
		addProject("Forecast");
		perform(get("/config/projects")).andExpect(status().isOk()).andExpect(jsonPath("$.items[*].name", hasItems("Plan" + run, "Forecast" + run)));
		// the duplicate is refused (the controller answers it with its generic error) and not stored
		send(post("/config/projects"), project("plan", "2030-03-31")).andExpect(status().isInternalServerError());
		// Comparing upper-cased names shows that no case variant of the name was stored.
		assertEquals(1, key("select count(*) from project_definition where upper(project_nm) = upper(?)", "Plan" + run));
	}

	@Test
	public void getAndUpdateProject() throws Exception {
		int balance = addTemplate("Balance", addCategory("Statements"));
		int project = addProject("Plan", balance);
		// Unlike a category rename, a project update answers 200 with the updated project in the
		// body.
		send(put("/config/projects/" + project), project("Budget", "2030-06-30", balance)).andExpect(status().isOk())
				.andExpect(jsonPath("$.name").value("Budget" + run));
		perform(get("/config/projects/" + project)).andExpect(status().isOk()).andExpect(jsonPath("$.asOfDateStr").value("2030-06-30"));
		// the sheet moves with the as-of date: one quarter of history, two ahead
		perform(get("/config/projects/" + project + "/sheets")).andExpect(jsonPath("$.items[0].sheetColumns[*].periodId", contains("Y2030Q2", "Y2030Q3", "Y2030Q4")));
		perform(get("/config/projects/0")).andExpect(status().isNotFound());
	}

	@Test
	public void deleteProjectsOneOrMany() throws Exception {
		int template = addTemplate("Balance", addCategory("Statements"));
		int plan = addProject("Plan", template);
		// Moving Plan to a second iteration means the single delete below also covers a project
		// with more than one iteration.
		perform(post("/config/projects/" + plan + "/nextiteration")).andExpect(status().isCreated());
		int forecast = addProject("Forecast", template);
		int budget = addProject("Budget");
		perform(delete("/config/projects/" + plan)).andExpect(status().isNoContent());
		perform(get("/config/projects/" + plan)).andExpect(status().isNotFound());
		// a key that does not exist fails the whole delete
		send(delete("/config/projects"), "[" + forecast + ",0]").andExpect(status().isForbidden());
		// Forecast is still there after the failed batch, so a batch with a bad key deletes
		// nothing.
		assertEquals(1, key("select count(*) from project_definition where project_definition_sk = ?", forecast));
		send(delete("/config/projects"), "[" + forecast + "," + budget + "]").andExpect(status().isNoContent());
		assertEquals(0, key("select count(*) from project_definition where project_definition_sk in (?, ?, ?)", plan, forecast, budget));
		// The sheets of the deleted projects go with them.
		assertEquals(0, key("select count(*) from sheet_definition where project_definition_sk in (?, ?)", plan, forecast));
	}

	@Test
	public void deleteOfLockedProjectsIsRefused() throws Exception {
		int plan = addProject("Plan");
		int forecast = addProject("Forecast");
		jdbcTemplate.update("update project_definition set locked_flg = '1' where project_definition_sk = ?", forecast);
		perform(delete("/config/projects/" + forecast)).andExpect(status().isForbidden())
				.andExpect(jsonPath("$.message", containsString("Forecast" + run)));
		// The unlocked Plan in the same batch is kept too, as the count of 2 shows.
		send(delete("/config/projects"), "[" + plan + "," + forecast + "]").andExpect(status().isForbidden());
		assertEquals(2, key("select count(*) from project_definition where project_definition_sk in (?, ?)", plan, forecast));
	}

	@Test
	public void createNextProjectIteration() throws Exception {
		int project = addProject("Plan");
		// Each call adds one to the iteration number, 1 to 2 to 3, and the project's current
		// iteration follows.
		perform(post("/config/projects/" + project + "/nextiteration")).andExpect(status().isCreated()).andExpect(jsonPath("$.iterationNum").value(2));
		perform(post("/config/projects/" + project + "/nextiteration")).andExpect(status().isCreated()).andExpect(jsonPath("$.iterationNum").value(3));
		perform(get("/config/projects/" + project)).andExpect(jsonPath("$.currentIterationNum").value(3));
	}

	// ---------------------------------------------------------------- sheet configurations

	@Test
	public void listAndGetSheetConfigs() throws Exception {
		int category = addCategory("Statements");
		int balance = addTemplate("Balance", category);
		int income = addTemplate("Income", category);
		int project = addProject("Plan", balance, income);
		// items[0] is the first sheet listed. Its row hierarchy is the accounts on Y, and its rows
		// start at TOTAL, whose children come in insertion order.
		perform(get("/config/projects/" + project + "/sheets")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].sheetName", containsInAnyOrder("Balance" + run, "Income" + run)))
				.andExpect(jsonPath("$.items[0].hierarchyKey").value(accounts)).andExpect(jsonPath("$.items[0].periodType").value("QUARTER"))
				.andExpect(jsonPath("$.items[0].sheetColumns[*].periodId", contains("Y2030Q1", "Y2030Q2", "Y2030Q3")))
				.andExpect(jsonPath("$.items[0].rows[0].children[*].liKey", contains("LOANS", "CASH")));
		// A sheet is found by its project and template, here the Income sheet.
		int sheet = key("select sheet_definition_sk from sheet_definition where project_definition_sk = ? and sheet_template_sk = ?", project, income);
		perform(get("/config/projects/" + project + "/sheets/" + sheet)).andExpect(status().isOk())
				.andExpect(jsonPath("$.sheetName").value("Income" + run)).andExpect(jsonPath("$.category.name").value("Statements" + run));
		perform(get("/config/projects/" + project + "/sheets/0")).andExpect(status().isNotFound());
	}

	// ---------------------------------------------------------------- from a fresh start

	/** A hierarchy made through REST, its line items uploaded from their level paths in the order given. */
	private int uploadHierarchy(int category, String name, String... paths) throws Exception {
		int hierarchy = key(send(post("/config/hierarchies"), "{\"name\":\"" + name + run + "\",\"categoryKey\":" + category + "}"), "hierarchyKey");
		String[] rows = new String[paths.length];
		for (int i = 0; i < paths.length; i++) {
			// Each row is the last segment as key, then fixed values for contra, aggregation,
			// format, formula and formula_cd, then the path segments as levels:
			// "K9_TOTAL/K9_LOANS" gives "K9_LOANS,0,1,,,0,K9_TOTAL,K9_LOANS".
			rows[i] = paths[i].substring(paths[i].lastIndexOf('/') + 1) + ",0,1,,,0," + paths[i].replace('/', ',');
		}
		perform(items(hierarchy, rows)).andExpect(status().isOk());
		return hierarchy;
	}

	@Test
	public void projectWithSheetsOnTheShippedCalendarAndRootEntity() throws Exception {
		// Checks the shipped root entity before anything is uploaded.
		perform(get("/config/entities")).andExpect(jsonPath("$.items[*].name", hasItems("All entities")));
		// line item keys are unique in the whole system: the quarters of a year no hierarchy names yet
		String y = "Y" + key("select min(year_no) from time_period where not exists (select 1 from hierarchy_line_item where li_key like 'Y' || year_no || '%')");
		// The calendar is uploaded into the system Time category for the year picked just above,
		// with the year first and then its four quarters.
		time = uploadHierarchy(systemCategory("Time"), "Calendar", y, y + "/" + y + "Q1", y + "/" + y + "Q2", y + "/" + y + "Q3", y + "/" + y + "Q4");
		// Built from the trimmed run number, so each run's account keys differ from those of
		// earlier runs.
		String k = "K" + run.trim() + "_";
		entity = uploadHierarchy(systemCategory("Entity"), "Group", k + "GROUP");
		// children before their siblings' children and in no order of their keys
		int custom = key(send(post("/config/hierarchies/categories"), "{\"name\":\"Accounts" + run + "\"}"), "categoryKey");
		// The grandchildren are given after all three children and out of their parents' order, so
		// the server has to place them by their paths.
		accounts = uploadHierarchy(custom, "Balance sheet", k + "TOTAL", k + "TOTAL/" + k + "LOANS", k + "TOTAL/" + k + "CASH", k + "TOTAL/" + k + "BONDS",
				k + "TOTAL/" + k + "LOANS/" + k + "RETAIL", k + "TOTAL/" + k + "LOANS/" + k + "CORP", k + "TOTAL/" + k + "BONDS/" + k + "GOVT",
				k + "TOTAL/" + k + "CASH/" + k + "VAULT", k + "TOTAL/" + k + "BONDS/" + k + "CORPB");
		// Every item below level 1 must have been given a parent key by the upload.
		assertEquals(0, key("select count(*) from hierarchy_line_item where hierarchy_definition_sk = ? and level_no > 1 and parent_li_key is null", accounts));
		int template = addTemplate("Balance", addCategory("Statements"));
		// The as-of date is March 31 of the chosen year, so the sheet should start at that year's
		// first quarter.
		int project = key(send(post("/config/projects"), project("Plan", y.substring(1) + "-03-31", template)).andExpect(status().isCreated()), "projectKey");
		// The children come in upload order (LOANS, CASH, BONDS) and not sorted by key; BONDS, the
		// third child, holds GOVT and then CORPB.
		perform(get("/config/projects/" + project + "/sheets")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[0].sheetColumns[*].periodId", contains(y + "Q1", y + "Q2", y + "Q3")))
				.andExpect(jsonPath("$.items[0].rows[0].children[*].liKey", contains(k + "LOANS", k + "CASH", k + "BONDS")))
				.andExpect(jsonPath("$.items[0].rows[0].children[2].children[*].liKey", contains(k + "GOVT", k + "CORPB")));
		// The project goes before the calendar its sheet columns were built on.
		perform(delete("/config/projects/" + project)).andExpect(status().isNoContent());
		perform(delete("/config/hierarchies/" + time)).andExpect(status().isNoContent());
	}

	// ---------------------------------------------------------------- data-load history

	@Test
	public void listDataLoadHistory() throws Exception {
		int plan = addProject("Plan");
		int forecast = addProject("Forecast");
		// Two rows are for iteration 1 of each project, and the third has no project and type code
		// 0. All three use the account hierarchy.
		jdbcTemplate.update("insert into data_load_log (project_definition_sk, project_iteration_num, hierarchy_definition_sk, data_type_cd, file_name, created_user, created_dttm)"
				+ " values (?, 1, ?, 1, ?, 'stressadmin', now()), (?, 1, ?, 1, ?, 'stressadmin', now()), (null, null, ?, 0, ?, 'stressadmin', now())",
				plan, accounts, "plan" + run + ".csv", forecast, accounts, "forecast" + run + ".csv", accounts, "history" + run + ".csv");
		perform(get("/config/dataLoadHistory")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].fileName", hasItems("plan" + run + ".csv", "forecast" + run + ".csv", "history" + run + ".csv")));
		// The filter keeps only Plan's file, and the row carries the project name and the
		// hierarchy name, which setUp made "Accounts" plus the run.
		perform(get("/config/dataLoadHistory").param("projectKey", "" + plan)).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].fileName", contains("plan" + run + ".csv")))
				.andExpect(jsonPath("$.items[0].projectName").value("Plan" + run)).andExpect(jsonPath("$.items[0].hierarchyName").value("Accounts" + run));
		// Filtering by Forecast must leave Plan's file out.
		perform(get("/config/dataLoadHistory").param("projectKey", "" + forecast))
				.andExpect(jsonPath("$.items[*].fileName", not(hasItems("plan" + run + ".csv"))));
	}
}
