/*
 * Exercises the /config/hierarchies REST endpoints through MockMvc: categories, hierarchies, line
 * item uploads, target and model mappings, hierarchy mappings, and uploads of historical and
 * future values. Before each test a new category and hierarchy are made through the API and filled
 * with three line items. Requests go through perform, which adds basic authentication and a JSON
 * Accept header, and the keys of new rows are read from the reply body. JdbcTemplate seeds rows
 * the tests need but do not create through the API, such as entities, iterations, scenarios and
 * model mappings, and it checks stored state with count and sum. Names and keys carry the prefix
 * p, so rows from different tests do not clash.
 */
package com.ralnoro.stress.rest.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.stress.RestTestSupport;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The hierarchy jobs under /config/hierarchies, on a hierarchy made for each test: three line items in two levels
 * whose total has a formula, values of a child entity, and a file placed in the staging folder.
 */
public class HierarchyControllerTest extends RestTestSupport {

	private static final String BASE = "/config/hierarchies";
	/**
	 * Posting to /maps with this media type sends a JSON array and returns 200 with an items list.
	 * Posting a single object as JSON returns 201.
	 */
	private static final MediaType MAPPING_LIST = MediaType.valueOf("application/vnd.sas.stress.rest.config.hierarchy.mapping");

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * The staging.dir folder is where serverFile writes the files that the FromServer endpoints
	 * read by fileId.
	 */
	@Value("${staging.dir}")
	private String stagingDir;

	/** Line item keys are unique in the whole system, so each test names its own. */
	private final String p = "T" + Long.toString(System.nanoTime() % 2176782336L, 36).toUpperCase() + "_";

	/**
	 * The key of the hierarchy made for this test, taken from the hierarchyKey in the reply.
	 */
	private int hier;

	@Before
	public void makeHierarchy() throws Exception {
		// The category is created first, and its key is passed straight into the hierarchy it
		// holds. The three rows are uploaded in the order TOTAL, CASH, LOANS, and several list
		// assertions below depend on that order. The trailing fields of each row are its level
		// names.
		hier = addHierarchy(addCategory("Cat " + p), "Hier " + p);
		// the total's formula names its children in another case than theirs
		perform(items(hier, p + "TOTAL,0,1,,=$" + p.toLowerCase() + "cash+$" + p.toLowerCase() + "loans,0,Total",
				p + "CASH,0,1,1000,,0,Total,Cash", p + "LOANS,1,1,,,0,Total,Loans")).andExpect(status().isOk());
	}

	// ---------------------------------------------------------------- categories

	@Test
	public void addCategory() throws Exception {
		// The reply shows categoryCode 0 even though 3 was sent.
		perform(post(BASE + "/categories").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"New " + p + "\",\"categoryCode\":3}"))
				.andExpect(status().isCreated()).andExpect(jsonPath("$.name").value("New " + p))
				.andExpect(jsonPath("$.categoryCode").value(0));
	}

	@Test
	public void getCategory() throws Exception {
		int cat = addCategory("Get " + p);
		perform(get(BASE + "/categories/" + cat)).andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Get " + p));
		// No category has key 0, so the request returns 404.
		perform(get(BASE + "/categories/0")).andExpect(status().isNotFound());
	}

	@Test
	public void listCategories() throws Exception {
		// Other categories may exist, so hasItem is used rather than an exact list.
		perform(get(BASE + "/categories")).andExpect(status().isOk()).andExpect(jsonPath("$.items[*].name", hasItem("Cat " + p)));
	}

	@Test
	public void updateCategory() throws Exception {
		int cat = addCategory("Old " + p);
		// The body carries only a name. The update answers 204 with no body, so the new name is
		// checked with a separate GET.
		perform(put(BASE + "/categories/" + cat).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Renamed " + p + "\"}"))
				.andExpect(status().isNoContent());
		perform(get(BASE + "/categories/" + cat)).andExpect(jsonPath("$.name").value("Renamed " + p));
	}

	@Test
	public void deleteCategory() throws Exception {
		int cat = addCategory("Gone " + p);
		perform(delete(BASE + "/categories/" + cat)).andExpect(status().isNoContent());
		perform(get(BASE + "/categories/" + cat)).andExpect(status().isNotFound());
	}

	// ---------------------------------------------------------------- hierarchies

	@Test
	public void addHierarchy() throws Exception {
		// The Location header of the reply is followed as given. createdByUser is the basic-auth
		// user set in perform. categoryOf reuses the category from @Before.
		String location = perform(post(BASE).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"Added " + p + "\",\"categoryKey\":" + categoryOf(hier) + ",\"description\":\"two levels\"}"))
				.andExpect(status().isCreated()).andExpect(header().string("Location", containsString("/hierarchies/")))
				.andExpect(jsonPath("$.createdByUser").value("stressadmin")).andReturn().getResponse().getHeader("Location");
		perform(get(location)).andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Added " + p));
	}

	@Test
	public void getHierarchy() throws Exception {
		// categoryName is filled in from the hierarchy's category.
		perform(get(BASE + "/" + hier)).andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Hier " + p))
				.andExpect(jsonPath("$.categoryName").value("Cat " + p));
		perform(get(BASE + "/0")).andExpect(status().isNotFound());
	}

	@Test
	public void listHierarchies() throws Exception {
		perform(get(BASE)).andExpect(status().isOk()).andExpect(jsonPath("$.items[*].name", hasItem("Hier " + p)));
	}

	@Test
	public void listHierarchyDetails() throws Exception {
		// The JSONPath filter picks this hierarchy out of all the others. contains requires the
		// line items in upload order.
		perform(get(BASE + "/details")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[?(@.hierarchyKey == " + hier + ")].lineItems[*].liKey", contains(p + "TOTAL", p + "CASH", p + "LOANS")));
	}

	@Test
	public void updateHierarchy() throws Exception {
		// Unlike a category update, a hierarchy update answers 200 with a body that holds the same
		// key.
		perform(put(BASE + "/" + hier).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"Renamed " + p + "\",\"categoryKey\":" + categoryOf(hier) + "}"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.hierarchyKey").value(hier));
		perform(get(BASE + "/" + hier)).andExpect(jsonPath("$.name").value("Renamed " + p));
	}

	@Test
	public void deleteHierarchy() throws Exception {
		perform(delete(BASE + "/" + hier)).andExpect(status().isNoContent());
		perform(get(BASE + "/" + hier)).andExpect(status().isNotFound());
		// the line items went with it
		assertEquals(0, count("hierarchy_line_item where hierarchy_definition_sk=?", hier));
		// Deleting the same hierarchy a second time answers 403, not 404.
		perform(delete(BASE + "/" + hier)).andExpect(status().isForbidden());
	}

	// ---------------------------------------------------------------- line items

	@Test
	public void listLineItems() throws Exception {
		// TOTAL has leaf 0 and its two children have leaf 1. The item at index 1 is CASH, whose
		// level names come from the trailing fields of its row.
		perform(get(BASE + "/" + hier + "/items")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[*].liKey", contains(p + "TOTAL", p + "CASH", p + "LOANS")))
				.andExpect(jsonPath("$.items[*].leaf", contains(0, 1, 1)))
				.andExpect(jsonPath("$.items[1].levelNames", contains("Total", "Cash")))
				// keys in a formula are stored as the line items spell them
				.andExpect(jsonPath("$.items[0].formula").value("=$" + p + "CASH+$" + p + "LOANS"));
	}

	/** An upload replaces the items; an item moved, or whose parent was renamed, gets its new parent. */
	@Test
	public void uploadLineItemsReplacesTheHierarchysItems() throws Exception {
		// Four rows replace the three made in @Before. CASH moves under Other and LOANS under
		// Grand.
		perform(items(hier, p + "GRAND,0,1,,,0,Grand", p + "OTHER,0,1,,,0,Other", p + "CASH,0,1,,,0,Other,Cash", p + "LOANS,0,1,,,0,Grand,Loans"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.items[*].liKey", contains(p + "GRAND", p + "OTHER", p + "CASH", p + "LOANS")));
		// Rows come back ordered by li_key, and p + "CASH" sorts before p + "LOANS", so their
		// parents come back as OTHER, then GRAND.
		assertEquals(Arrays.asList(p + "OTHER", p + "GRAND"), jdbcTemplate.queryForList(
				"select parent_li_key from hierarchy_line_item where hierarchy_definition_sk = ? and level_no = 2 order by li_key", String.class, hier));
	}

	@Test
	public void badLineItemUploadsAreRejected() throws Exception {
		// a key that is no name, a contra flag of 2, a formula naming no line item
		perform(items(hier, "9" + p + "BAD,0,1,,,0,Total", p + "ODD,2,1,,=$" + p + "NOWHERE,0,Total,Odd"))
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.details", hasSize(3)))
				.andExpect(jsonPath("$.details[*]", hasItem(containsString("9" + p + "BAD"))));
		// a key another hierarchy has, in any case
		perform(items(addHierarchy(categoryOf(hier), "Other " + p), p.toLowerCase() + "cash,0,1,,,0,Cash")).andExpect(status().isBadRequest());
		// a child before its parent
		perform(items(hier, p + "CASH,0,1,,,0,Total,Cash", p + "TOTAL,0,1,,,0,Total")).andExpect(status().isBadRequest());
		// A zero-byte CSV is also refused. After all these rejections the count stays at 3, so a
		// rejected upload stores none of its rows.
		perform(fileUpload(BASE + "/" + hier + "/items").file(new MockMultipartFile("file", "empty.csv", "text/csv", new byte[0])))
				.andExpect(status().isBadRequest());
		// nothing changed
		assertEquals(3, count("hierarchy_line_item where hierarchy_definition_sk=?", hier));
	}

	// ---------------------------------------------------------------- target and model mappings

	@Test
	public void getTargetMappings() throws Exception {
		// The first hierarchyMapInfos entry is this hierarchy, with its three line items.
		perform(get(BASE + "/" + hier + "/targetMappings")).andExpect(status().isOk())
				.andExpect(jsonPath("$.hierarchyMapInfos[0].hierarchy.hierarchyKey").value(hier))
				.andExpect(jsonPath("$.hierarchyMapInfos[0].lineItems", hasSize(3)));
	}

	@Test
	public void updateTargetMappings() throws Exception {
		// The formula is written in lowercase and without a leading "=". The read-back below
		// expects it with "=" and with the key spelled as the line item spells it.
		String cash = "{\"liKey\":\"" + p + "CASH\",\"hierarchyKey\":" + hier + ",\"liOrder\":2,\"aggregation\":1,\"leaf\":1,"
				+ "\"formula\":\"$" + p.toLowerCase() + "loans*2\",\"levelNames\":[\"Total\",\"Cash\"]}";
		// Line items and model mappings are both replaced in one PUT, and the later GET returns
		// both.
		perform(put(BASE + "/" + hier + "/targetMappings").contentType(MediaType.APPLICATION_JSON)
				.content("{\"hierarchyMapInfos\":[{\"hierarchy\":{\"hierarchyKey\":" + hier + "},\"lineItems\":[" + cash + "]}],"
						+ "\"modelHierItemMaps\":[{\"modelKey\":7,\"hierarchyKey\":" + hier + ",\"liKey\":\"" + p + "CASH\"}]}"))
				.andExpect(status().isNoContent());
		perform(get(BASE + "/" + hier + "/targetMappings"))
				.andExpect(jsonPath("$.hierarchyMapInfos[0].lineItems[1].formula").value("=$" + p + "LOANS*2"))
				.andExpect(jsonPath("$.modelHierItemMaps[0].modelKey").value(7));
	}

	@Test
	public void targetMappingWithABadFormulaIsRejected() throws Exception {
		// A formula ending in "*" is refused with 400.
		perform(put(BASE + "/" + hier + "/targetMappings").contentType(MediaType.APPLICATION_JSON)
				.content("{\"hierarchyMapInfos\":[{\"hierarchy\":{\"hierarchyKey\":" + hier + "},\"lineItems\":[{\"liKey\":\"" + p
						+ "CASH\",\"hierarchyKey\":" + hier + ",\"formula\":\"=$" + p + "LOANS*\"}]}]}"))
				.andExpect(status().isBadRequest());
	}

	@Test
	public void updateModelMappings() throws Exception {
		// This endpoint takes a bare JSON array of model mappings, and one row is stored for the
		// single entry sent.
		perform(put(BASE + "/" + hier + "/modelMappings").contentType(MediaType.APPLICATION_JSON)
				.content("[{\"modelKey\":3,\"hierarchyKey\":" + hier + ",\"liKey\":\"" + p + "LOANS\"}]")).andExpect(status().isNoContent());
		assertEquals(1, count("model_hierarchy_mapping where hierarchy_definition_sk=?", hier));
	}

	@Test
	public void getModelMappings() throws Exception {
		// The mapping is inserted directly with model_fk 5, so the GET shows only what was read
		// back from the table.
		jdbcTemplate.update("insert into model_hierarchy_mapping (model_fk, hierarchy_definition_sk, li_key) values (5, ?, ?)", hier, p + "CASH");
		perform(get(BASE + "/" + hier + "/modelMappings")).andExpect(status().isOk())
				.andExpect(jsonPath("$.items[0].modelKey").value(5)).andExpect(jsonPath("$.items[0].liKey").value(p + "CASH"));
	}

	// ---------------------------------------------------------------- hierarchy mappings

	@Test
	public void addHierarchyMapping() throws Exception {
		// The target hierarchy is made in the same category as hier.
		int target = addHierarchy(categoryOf(hier), "Target " + p);
		perform(post(BASE + "/maps").contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"Map " + p + "\",\"fromHierKey\":" + hier + ",\"toHierKey\":" + target + "}"))
				.andExpect(status().isCreated()).andExpect(jsonPath("$.toHierKey").value(target));
	}

	@Test
	public void addHierarchyMappings() throws Exception {
		int target = addHierarchy(categoryOf(hier), "Target " + p);
		perform(post(BASE + "/maps").contentType(MAPPING_LIST)
				.content("[{\"name\":\"Map " + p + "\",\"fromHierKey\":" + hier + ",\"toHierKey\":" + target + "}]"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.items[0].fromHierKey").value(hier));
	}

	@Test
	public void hierarchyMappingOntoItselfIsRejected() throws Exception {
		// A mapping whose from and to hierarchies are the same is refused.
		perform(post(BASE + "/maps").contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"Self " + p + "\",\"fromHierKey\":" + hier + ",\"toHierKey\":" + hier + "}"))
				.andExpect(status().isBadRequest());
	}

	@Test
	public void listHierarchyMappings() throws Exception {
		// Other maps may exist, so the test only checks that this id appears among them.
		int map = addMapping(hier, addHierarchy(categoryOf(hier), "Target " + p));
		perform(get(BASE + "/maps")).andExpect(status().isOk()).andExpect(jsonPath("$.items[*].id", hasItem(map)));
	}

	@Test
	public void deleteHierarchyMapping() throws Exception {
		int map = addMapping(hier, addHierarchy(categoryOf(hier), "Target " + p));
		perform(delete(BASE + "/maps/" + map)).andExpect(status().isNoContent());
		// Deleting the same map again answers 400, while a second delete of a hierarchy answers
		// 403.
		perform(delete(BASE + "/maps/" + map)).andExpect(status().isBadRequest());
	}

	@Test
	public void deleteHierarchyMappings() throws Exception {
		int map1 = addMapping(hier, addHierarchy(categoryOf(hier), "Target " + p));
		int map2 = addMapping(hier, addHierarchy(categoryOf(hier), "Target 2 " + p));
		// The body is a JSON array of map ids. The read-back checks only that map1 is gone.
		perform(delete(BASE + "/maps").contentType(MediaType.APPLICATION_JSON).content("[" + map1 + "," + map2 + "]"))
				.andExpect(status().isNoContent());
		perform(get(BASE + "/maps")).andExpect(jsonPath("$.items[*].id", not(hasItem(map1))));
	}

	@Test
	public void formulaNamingAnotherHierarchysItemMapsTheHierarchies() throws Exception {
		int target = addHierarchy(categoryOf(hier), "Target " + p);
		// ALL in the target names CASH and LOANS from hier. This upload alone creates the
		// hierarchy_mapping row that the query below finds, with the pairs CASH to ALL and LOANS
		// to ALL in that order.
		perform(items(target, p + "ALL,0,1,,=$" + p + "CASH+$" + p + "LOANS,0,All")).andExpect(status().isOk());
		int map = jdbcTemplate.queryForObject("select mapspec_sk from hierarchy_mapping where from_hierarchy_definition_sk=? and to_hierarchy_definition_sk=?",
				Integer.class, hier, target);
		perform(get(BASE + "/maps/" + map + "/itemMap")).andExpect(status().isOk())
				.andExpect(jsonPath("$.itemMapPairs[*].fromLiKey", contains(p + "CASH", p + "LOANS")))
				.andExpect(jsonPath("$.itemMapPairs[*].toLiKey", contains(p + "ALL", p + "ALL")));
	}

	@Test
	public void updateOfSomeItemsKeepsThePairsOfTheOthersFormulas() throws Exception {
		int target = addHierarchy(categoryOf(hier), "Target " + p);
		// These formulas give three pairs: CASH to ALL, LOANS to ALL and LOANS to PART. The PUT
		// that follows sends only PART.
		perform(items(target, p + "ALL,0,1,,=$" + p + "CASH+$" + p + "LOANS,0,All", p + "PART,0,1,,=$" + p + "LOANS,0,All,Part")).andExpect(status().isOk());
		String part = "{\"liKey\":\"" + p + "PART\",\"hierarchyKey\":" + target + ",\"liOrder\":2,\"aggregation\":1,\"leaf\":1,\"format\":\"#,##0\","
				+ "\"formula\":\"=$" + p + "LOANS\",\"levelNames\":[\"All\",\"Part\"]}";
		perform(put(BASE + "/" + target + "/targetMappings").contentType(MediaType.APPLICATION_JSON)
				.content("{\"hierarchyMapInfos\":[{\"hierarchy\":{\"hierarchyKey\":" + target + "},\"lineItems\":[" + part + "]}]}"))
				.andExpect(status().isNoContent());
		int map = jdbcTemplate.queryForObject("select mapspec_sk from hierarchy_mapping where from_hierarchy_definition_sk=? and to_hierarchy_definition_sk=?",
				Integer.class, hier, target);
		// All three pairs remain after the PUT, so updating PART alone keeps the pairs from ALL's
		// formula. Their order is not fixed.
		perform(get(BASE + "/maps/" + map + "/itemMap")).andExpect(status().isOk())
				.andExpect(jsonPath("$.itemMapPairs[*].toLiKey", containsInAnyOrder(p + "ALL", p + "ALL", p + "PART")));
	}

	// ---------------------------------------------------------------- historical and future values

	@Test
	public void uploadHistoricalData() throws Exception {
		// The CSV names "Entity " + p, so the entity must exist before the upload.
		int entity = childEntity();
		perform(upload(BASE + "/" + hier + "/lineItemHistoricalData", historicalCsv())).andExpect(status().isOk());
		// CASH 10 plus LOANS 2.5 give 12.5. assertEquals uses BigDecimal.equals, so the stored sum
		// must also have scale 1.
		assertEquals(new BigDecimal("12.5"), sum("line_item_history where hierarchy_definition_sk=? and entity_definition_sk=?", hier, entity));
		// the values are rolled up to the root entity
		assertEquals(new BigDecimal("12.5"), sum("line_item_history where hierarchy_definition_sk=? and entity_definition_sk=?", hier, rootEntity()));
	}

	@Test
	public void uploadHistoricalDataFromServer() throws Exception {
		int entity = childEntity();
		// The fileId is the URL-safe base-64 form of "public/hist-" + p + ".csv" made by
		// serverFile.
		perform(post(BASE + "/" + hier + "/lineItemHistoricalDataFromServer").param("fileId", serverFile("hist-" + p + ".csv", historicalCsv())))
				.andExpect(status().isOk());
		assertEquals(new BigDecimal("12.5"), sum("line_item_history where hierarchy_definition_sk=? and entity_definition_sk=?", hier, entity));
	}

	@Test
	public void historicalUploadOfUnknownKeysIsRejected() throws Exception {
		childEntity();
		// "Nobody " + p names no entity, so the upload is refused.
		perform(upload(BASE + "/" + hier + "/lineItemHistoricalData",
				"entity_name,li_key,period_type,measure_date,measure_value\nNobody " + p + "," + p + "CASH,QUARTER,2016-03-31,1\n"))
				.andExpect(status().isBadRequest());
		// A fileId that serverFile did not stage in this test is refused as well.
		perform(post(BASE + "/" + hier + "/lineItemHistoricalDataFromServer").param("fileId", "bm8tc3VjaC1maWxl"))
				.andExpect(status().isBadRequest());
	}

	@Test
	public void uploadFutureData() throws Exception {
		int entity = childEntity();
		// The array holds the keys of the project, of iteration 1 and of iteration 0, in that
		// order.
		int[] project = project();
		// The scenario "Base " + p in futureCsv matches the scenario that project() inserts.
		perform(upload(BASE + "/" + hier + "/lineItemFutureData", futureCsv()).param("projectKey", "" + project[0])).andExpect(status().isOk());
		assertEquals(new BigDecimal("7"), sum("line_item_scenario where hierarchy_definition_sk=? and entity_definition_sk=? and iteration_sk=?",
				hier, entity, project[1]));
		// rolled up to the root entity, and kept in iteration 0 as well
		assertEquals(new BigDecimal("7"), sum("line_item_scenario where hierarchy_definition_sk=? and entity_definition_sk=? and iteration_sk=?",
				hier, rootEntity(), project[1]));
		// With no entity filter, iteration 0 holds 7 for the child plus 7 for the root, giving 14.
		assertEquals(new BigDecimal("14"), sum("line_item_scenario where hierarchy_definition_sk=? and iteration_sk=?", hier, project[2]));
	}

	@Test
	public void uploadFutureDataFromServer() throws Exception {
		int entity = childEntity();
		int[] project = project();
		// Both the projectKey and the fileId of the staged file are sent as request parameters.
		perform(post(BASE + "/" + hier + "/lineItemFutureDataFromServer").param("projectKey", "" + project[0])
				.param("fileId", serverFile("future-" + p + ".csv", futureCsv()))).andExpect(status().isOk());
		assertEquals(new BigDecimal("7"), sum("line_item_scenario where hierarchy_definition_sk=? and entity_definition_sk=? and iteration_sk=?",
				hier, entity, project[1]));
	}

	@Test
	public void futureValuesNotAfterTheProjectDateAreRejected() throws Exception {
		childEntity();
		int[] project = project();
		// Moving the row's date to 2016-03-31 makes it equal to the project date, not after it, so
		// the upload is refused.
		perform(upload(BASE + "/" + hier + "/lineItemFutureData", futureCsv().replace("2016-06-30", "2016-03-31"))
				.param("projectKey", "" + project[0])).andExpect(status().isBadRequest());
	}

	@Test
	public void dataLoadHistoryAnswersAfterItsProjectAndHierarchyAreDeleted() throws Exception {
		childEntity();
		int[] project = project();
		perform(upload(BASE + "/" + hier + "/lineItemHistoricalData", historicalCsv())).andExpect(status().isOk());
		perform(upload(BASE + "/" + hier + "/lineItemFutureData", futureCsv()).param("projectKey", "" + project[0])).andExpect(status().isOk());
		// Each of the two uploads above adds one log row for this hierarchy.
		assertEquals(2, count("data_load_log where hierarchy_definition_sk=?", hier));
		// Dataload history is fetched after the project is deleted and again after the hierarchy
		// is deleted, and it must answer 200 both times.
		perform(delete("/config/projects/" + project[0])).andExpect(status().isNoContent());
		perform(get("/config/dataLoadHistory")).andExpect(status().isOk());
		perform(delete(BASE + "/" + hier)).andExpect(status().isNoContent());
		perform(get("/config/dataLoadHistory")).andExpect(status().isOk());
	}

	// ---------------------------------------------------------------- helpers

	private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
		// Every request carries basic auth for stressadmin and asks for JSON.
		return mvc.perform(request.header(AUTHORIZATION, basic("stressadmin")).accept(MediaType.APPLICATION_JSON));
	}

	private Map<?, ?> body(ResultActions result) throws Exception {
		MvcResult r = result.andReturn();
		// Jackson 1 reads the reply into an untyped Map, where small JSON integers become Integer.
		// The casts to Integer in the helpers below rely on this.
		return new ObjectMapper().readValue(r.getResponse().getContentAsString(), Map.class);
	}

	private int addCategory(String name) throws Exception {
		// The reply's categoryKey is unboxed. If it is missing, the unboxing throws a
		// NullPointerException.
		return (Integer) body(perform(post(BASE + "/categories").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name + "\"}")))
				.get("categoryKey");
	}

	private int addHierarchy(int category, String name) throws Exception {
		return (Integer) body(perform(post(BASE).contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"" + name + "\",\"categoryKey\":" + category + "}"))).get("hierarchyKey");
	}

	private int addMapping(int from, int to) throws Exception {
		// Every mapping gets the name "Map " + p, so two mappings in one test share that name.
		return (Integer) body(perform(post(BASE + "/maps").contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"Map " + p + "\",\"fromHierKey\":" + from + ",\"toHierKey\":" + to + "}"))).get("id");
	}

	private int categoryOf(int hierarchy) {
		return jdbcTemplate.queryForObject("select hierarchy_category_sk from hierarchy_definition where hierarchy_definition_sk=?", Integer.class,
				hierarchy);
	}

	private MockHttpServletRequestBuilder upload(String path, String csv) {
		// The multipart part is named "file" and holds the CSV encoded as UTF-8.
		return fileUpload(path).file(new MockMultipartFile("file", "data.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8)));
	}

	private String historicalCsv() {
		// Two rows for one entity and quarter: CASH 10 and LOANS 2.5, which sum to 12.5.
		return "entity_name,li_key,period_type,measure_date,measure_value\n" + "Entity " + p + "," + p + "CASH,QUARTER,2016-03-31,10\n"
				+ "Entity " + p + "," + p + "LOANS,QUARTER,2016-03-31,2.5\n";
	}

	private String futureCsv() {
		// One row for CASH with value 7 on 2016-06-30, one quarter after the project date.
		return "scenario_name,entity_name,li_key,period_type,measure_date,measure_value\n" + "Base " + p + ",Entity " + p + "," + p
				+ "CASH,QUARTER,2016-06-30,7\n";
	}

	/**
	 * A project as of the end of March 2016 with a scenario, in its iteration 1 after iteration 0: the keys of
	 * the project, of iteration 1 and of iteration 0.
	 */
	private int[] project() throws Exception {
		// Iteration 0 is inserted and its key read back with RETURNING. Iteration 1 must already
		// exist after newProject, or queryForObject throws.
		int project = newProject(mvc, "Project " + p, "2016-03-31");
		int zero = jdbcTemplate.queryForObject("insert into project_iteration (project_definition_sk, iteration_no) values (?, 0) returning iteration_sk",
				Integer.class, project);
		int one = jdbcTemplate.queryForObject("select iteration_sk from project_iteration where project_definition_sk = ? and iteration_no = 1",
				Integer.class, project);
		// The scenario name matches the one used in futureCsv.
		jdbcTemplate.update("insert into scenario_definition (project_definition_sk, scenario_nm) values (?, ?)", project, "Base " + p);
		return new int[] { project, one, zero };
	}

	/** Places a file in the public staging folder and gives its id: its path there, base-64 encoded. */
	private String serverFile(String name, String content) throws Exception {
		// mkdirs creates the folder when it is missing, and Files.write replaces any file already
		// there with the same name.
		File dir = new File(stagingDir);
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
		// The id is the path under the staging folder, "public/" + name, in URL-safe base 64
		// without padding.
		return Base64.encodeBase64URLSafeString(("public/" + name).getBytes(StandardCharsets.UTF_8));
	}

	private int rootEntity() {
		// queryForObject requires exactly one entity with no parent and throws if there are none
		// or several.
		return jdbcTemplate.queryForObject("select entity_definition_sk from entity_definition where parent_entity_definition_sk is null",
				Integer.class);
	}

	/** An entity under the root. */
	private int childEntity() {
		// The entity is inserted and then found again by its name. The prefix p keeps the name
		// unique, because a second match would make queryForObject throw.
		jdbcTemplate.update("insert into entity_definition (entity_nm, parent_entity_definition_sk) values (?, ?)", "Entity " + p, rootEntity());
		return jdbcTemplate.queryForObject("select entity_definition_sk from entity_definition where entity_nm=?", Integer.class, "Entity " + p);
	}

	private int count(String from, Object... args) {
		// The argument is the table name plus its where clause, placed after "select count(*)
		// from".
		return jdbcTemplate.queryForObject("select count(*) from " + from, Integer.class, args);
	}

	private BigDecimal sum(String from, Object... args) {
		// SQL sum returns null when no row matches, and the assertions would then fail against
		// their expected BigDecimal.
		return jdbcTemplate.queryForObject("select sum(measure_val) from " + from, BigDecimal.class, args);
	}
}
