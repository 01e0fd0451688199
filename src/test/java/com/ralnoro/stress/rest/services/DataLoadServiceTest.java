/*
 * Exercises the data-load and data-load-map service beans against a new project for each test.
 * setUp makes the project over REST with the as-of date 2020-03-31, signs in stressadmin and
 * inserts two dimensions whose names end with a suffix, so maps refer to them as Entity plus
 * suffix and Account plus suffix. Loads are fed either from CSV text held in memory through
 * CSVResultSet or from a file written into the staging folder. The results are read back from the
 * project's project_data table, from global_data and from the event listings, and signOut clears
 * the session after each test.
 */
package com.ralnoro.stress.rest.services;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.TaggedProjectData;
import com.ralnoro.stress.jdbc.CSVResultSet;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.reps.DataLoadMap;
import com.ralnoro.stress.rest.reps.DataPointChangeSummary;
import com.ralnoro.stress.rest.reps.ProjectProperty;
import com.ralnoro.stress.rest.services.DataLoadService.DataFormat;
import com.ralnoro.stress.rest.services.dataload.DataLoadResults;
import com.ralnoro.stress.rest.services.dataload.DataSetTransferMethod;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail.DataLoadFileLocationType;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The data-load and data-load-map jobs through their beans, on a project with an entity dimension
 * (members Entity one and Entity two) and an account dimension (Revenue and Cost), over the first
 * two quarters of 2020.
 */
public class DataLoadServiceTest extends RestTestSupport {

	@Autowired
	private IDataLoadService dataLoadService;

	@Autowired
	private IDataLoadMapService dataLoadMapService;

	@Autowired
	private IProjectPropertyService projectPropertyService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Value("${staging.dir}")
	private String stagingDir;

	/**
	 * The suffix is the base-36 text of nanoTime, taken once per test instance. JUnit builds a new
	 * instance for each test, so the project, dimensions, maps and files of different tests get
	 * different names.
	 */
	private final String suffix = Long.toString(System.nanoTime(), 36);
	private int projectId;
	private int entityDim;

	@Before
	public void setUp() throws Exception {
		projectId = newProject(mvc, "Data " + suffix, "2020-03-31");
		ServiceSession.signIn("stressadmin");
		// The member arguments are read in pairs of key and name, so E1 is named Entity one and E2
		// is named Entity two.
		entityDim = dimension("Entity", 1, "E1", "Entity one", "E2", "Entity two");
		dimension("Account", 4, "REV", "Revenue", "COST", "Cost");
	}

	@After
	public void signOut() {
		ServiceSession.signOut();
	}

	@Test
	public void mappedCsvLoadsTwoPeriodsAndWarnsOfTheRowItCannotMap() throws Exception {
		long before = System.currentTimeMillis();
		DataLoadMap map = createMap("Ledger" + suffix);

		// The header names match the source variables of the map made above. All three data rows
		// count as valid. The Nobody row, whose entity matches no member name, adds the one
		// warning and writes no point. The empty cost of Entity two also writes no point, which
		// leaves three points.
		DataLoadResults results = dataLoadService.loadDataFromResultSet(projectId, null, "ledger.csv", csv(
				"entity,as_of,revenue,cost",
				"Entity one,2020-03-31,100,40",
				"Entity two,2020-06-30,200,",
				"Nobody,2020-03-31,5,6"), 90, DataLoadFileLocationType.server, false, DataPointSource.dataLoad, null,
				map.getName(), DataFormat.Mapped);

		assertEquals(3, results.getNumValidRows());
		assertEquals(1, results.getWarnings().size());
		// rows sorts the joined key, period and value text, so contains checks this exact order.
		// The date 2020-03-31 falls in Y2020Q1 and 2020-06-30 in Y2020Q2.
		assertThat(rows("project_data" + projectId), contains("COST@E1 Y2020Q1 40", "E1@REV Y2020Q1 100", "E2@REV Y2020Q2 200"));
		List<Event> events = dataLoadService.listProjectDataEvents(projectId);
		assertEquals(1, events.size());
		DataLoadEventDetail detail = (DataLoadEventDetail) events.get(0).getEventDetail();
		assertEquals(map.getName(), detail.getDataLoadMapName());
		assertEquals(3, detail.getNumRecords());
		// The summary covers changes since the time taken before the load, and so counts the three
		// loaded points.
		DataPointChangeSummary changes = dataLoadService.getDataPointChangeSummarySince(projectId, before, null);
		assertEquals(3, changes.getProjectDataLoadCount());
	}

	@Test
	public void csvFileOnTheServerLoads() throws Exception {
		String name = "data" + suffix + ".csv";
		// The entity column is named by _dim followed by the dimension key. The dates 2020-02-10
		// and 2020-04-10 fall inside quarters and land on Y2020Q1 and Y2020Q2.
		byte[] content = ("_dim" + entityDim + ",open_dim_likey,period_type,measure_date,measure_value\n"
				+ "E1,COST,QUARTER,2020-02-10,3\nE2,COST,QUARTER,2020-04-10,4\n").getBytes(StandardCharsets.UTF_8);
		File dir = new File(stagingDir);
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), content);
		// The file id is the URL-safe Base64 of the surrogate path public/<name>, and the size is
		// the number of bytes written.
		ServerFile file = new ServerFile(Base64.encodeBase64URLSafeString(("public/" + name).getBytes(StandardCharsets.UTF_8)), name,
				null, content.length);
		file.setTypelessSurrogatePath("public/" + name);

		DataLoadResults results = dataLoadService.loadDataFromServerFile(projectId, file, DataSetTransferMethod.GzippedCsvViaIOM, null,
				null, DataFormat.DimensionBased);

		// Both rows are valid and are stored with one point each, in the quarters their dates fall
		// in.
		assertEquals(2, results.getNumValidRows());
		assertThat(rows("project_data" + projectId), contains("COST@E1 Y2020Q1 3", "COST@E2 Y2020Q2 4"));
	}

	@Test
	public void rowWithAnUnknownLineItemKeyRejectsTheLoad() throws Exception {
		try {
			// E9 matches no member, so the whole load throws. The first error carries row 3,
			// counting the header as row 1, and the bad key. No project event is recorded
			// afterwards.
			dataLoadService.loadDataFromResultSet(projectId, null, "bad.csv", csv(
					"_dim" + entityDim + ",open_dim_likey,period_type,measure_date,measure_value",
					"E1,REV,QUARTER,2020-03-31,1",
					"E9,REV,QUARTER,2020-03-31,2"), 60, DataLoadFileLocationType.server, false, DataPointSource.dataLoad,
					null, null, DataFormat.DimensionBased);
			fail("loaded a row with an unknown line item key");
		} catch (StressValidationException e) {
			I18NMessage error = e.getValidationErrorsRaw().get(0);
			assertEquals("services.dataload.import.validation.li_key.invalid.fmt.txt", error.getKey());
			assertEquals(Arrays.asList(3, "E9"), Arrays.asList(error.getArgs()));
		}
		assertEquals(0, dataLoadService.listProjectDataEvents(projectId).size());
	}

	@Test
	public void globalDataLoadAndItsEvent() throws Exception {
		String fileName = "global" + suffix + ".csv";
		// A null project id sends the load to global data, and the period type is given in lower
		// case. global_data can hold rows from other runs, so the read filters on the last minute
		// and the key, and hasItem is used instead of contains.
		dataLoadService.loadDataFromResultSet(null, null, fileName, csv(
				"_dim" + entityDim + ",open_dim_likey,period_type,measure_date,measure_value",
				"E2,COST,quarter,2020-05-15,7"), 50, DataLoadFileLocationType.server, false, DataPointSource.dataLoad,
				null, null, DataFormat.DimensionBased);

		assertThat(rows("global_data where created_dttm >= now() - interval '1 minute' and data_point_key = 'COST@E2'"),
				hasItem("COST@E2 Y2020Q2 7"));
		List<String> fileNames = new ArrayList<String>();
		for (Event event : dataLoadService.listGlobalDataEvents()) {
			fileNames.add(((DataLoadEventDetail) event.getEventDetail()).getFileName());
		}
		assertThat(fileNames, hasItem(fileName));
	}

	@Test
	public void loadAuditRecordsOnlyLoadsWithRows() {
		String fileName = "audit" + suffix + ".csv";
		// The first audit passes 0 rows and the second passes 2. Only the second becomes an event,
		// and the listing is filtered on the test's own file name.
		dataLoadService.auditDataLoad(0, null, EventCode.DataLoadProject, "No rows", DataLoadFileLocationType.server, fileName, 0,
				projectId, 0, "JdbcBatch", "HierarchyBased", null);
		dataLoadService.auditDataLoad(2, null, EventCode.DataLoadProject, "Two rows", DataLoadFileLocationType.server, fileName, 10,
				projectId, 1, "JdbcBatch", "HierarchyBased", null);

		List<String> audited = new ArrayList<String>();
		for (Event event : dataLoadService.listProjectDataEvents()) {
			DataLoadEventDetail detail = (DataLoadEventDetail) event.getEventDetail();
			if (fileName.equals(detail.getFileName())) {
				audited.add(event.getDescription() + " " + detail.getNumRecords() + " " + detail.getProjectName());
			}
		}
		assertThat(audited, contains("Two rows 2 Data " + suffix));
	}

	@Test
	public void trustedLoadOfTaggedData() {
		ProjectProperty property = new ProjectProperty();
		property.setProjectKey(projectId);
		property.setName("Source");
		property.setNamespace("Test");
		property = projectPropertyService.createProjectProperty(property);
		DataPointValue value = new DataPointValue(DataPointSource.dataLoad, 0, DataPointValue.DataPointType.numeric,
				Arrays.asList("E1", "REV"), "Y2020Q1", "5", projectId, iteration(), DataPointValue.DataPointScope.project,
				"stressadmin", new Timestamp(System.currentTimeMillis()), property.getKey());

		// the project's sheet lays out a hierarchy of both keys, so the user may see the data
		int category = jdbcTemplate.queryForObject("insert into hierarchy_category (hierarchy_category_nm) values (?)"
				+ " returning hierarchy_category_sk", Integer.class, "Data " + suffix);
		// The hierarchy holds both keys of the value, E1 and REV, as line items.
		int hierarchy = jdbcTemplate.queryForObject("insert into hierarchy_definition (hierarchy_nm, hierarchy_category_sk)"
				+ " values (?, ?) returning hierarchy_definition_sk", Integer.class, "Data " + suffix, category);
		jdbcTemplate.update("insert into hierarchy_line_item (hierarchy_definition_sk, li_key, level_1) values (?, 'E1', 'Entity one'), (?, 'REV', 'Revenue')",
				hierarchy, hierarchy);
		int template = jdbcTemplate.queryForObject("insert into sheet_template (sheet_template_nm, sheet_template_version_txt)"
				+ " values (?, '1') returning sheet_template_sk", Integer.class, "Data " + suffix);
		jdbcTemplate.update("insert into sheet_template_axis (sheet_template_sk, hierarchy_definition_sk) values (?, ?)", template, hierarchy);
		jdbcTemplate.update("insert into sheet_definition (sheet_template_sk, project_definition_sk) values (?, ?)", template, projectId);

		// One value tagged with the new property key is loaded. Reading the data tagged with that
		// key then returns it with the text 5.
		dataLoadService.trustedDataLoad(projectId, Collections.singletonList(value));

		List<TaggedProjectData> tagged = dataLoadService.getTaggedProjectData(projectId, property.getKey(), false);
		assertEquals(1, tagged.size());
		assertEquals("5", tagged.get(0).getValue());
	}

	@Test
	public void dataLoadMapsAreCreatedListedUpdatedAndDeleted() {
		DataLoadMap map = createMap("Ledger" + suffix);
		// The lookup with the lower-case name still finds the map, with one variable for each of
		// the four rows of mapping text.
		assertEquals(4, dataLoadMapService.getDataLoadMapByName("ledger" + suffix).getVariables().size());
		List<String> names = new ArrayList<String>();
		for (DataLoadMap listed : dataLoadMapService.listDataLoadMaps()) {
			names.add(listed.getName());
		}
		assertThat(names, hasItem(map.getName()));

		// The update renames the map and replaces its variables with the two rows given.
		DataLoadMap updated = dataLoadMapService.updateDataLoadMap(map.getId(), "Ledger2" + suffix, null, stream(
				"source_var_nm,data_type,target_dimension_nm,mapping",
				"entity,Classification,Entity" + suffix + ",",
				"as_of,Date,,MONTH"));
		assertEquals("Ledger2" + suffix, updated.getName());
		assertEquals(2, updated.getVariables().size());

		try {
			// A map row that names a dimension which does not exist must fail with the
			// does-not-exist key.
			dataLoadMapService.createDataLoadMap("Bad" + suffix, null, stream(
					"source_var_nm,data_type,target_dimension_nm,mapping",
					"entity,Classification,Nowhere" + suffix + ","));
			fail("created a map of a dimension that does not exist");
		} catch (StressValidationException e) {
			assertEquals("services.dataloadmap.dimension.does.not.exist.fmt.txt", e.getValidationErrorsRaw().get(0).getKey());
		}

		// After the delete, a lookup by the new name returns null.
		dataLoadMapService.deleteDataLoadMaps(Collections.singletonList(map.getId()));
		assertNull(dataLoadMapService.getDataLoadMapByName("Ledger2" + suffix));
	}

	private DataLoadMap createMap(String name) {
		return dataLoadMapService.createDataLoadMap(name, "columns of the ledger", stream(
				"source_var_nm,data_type,target_dimension_nm,mapping",
				"entity,Classification,Entity" + suffix + ",",
				"revenue,Measure,Account" + suffix + ",Revenue",
				"cost,Measure,Account" + suffix + ",Cost",
				"as_of,Date,,QUARTER"));
	}

	/** A dimension of the given type with members given as key and name pairs. */
	private int dimension(String name, int type, String... members) {
		int dim = jdbcTemplate.queryForObject("insert into dimension_definition (dimension_nm, dimension_cd) values (?, ?)"
				+ " returning dimension_definition_sk", Integer.class, name + suffix, type);
		// Members are read two at a time. An odd number of arguments makes members[i + 1] throw
		// ArrayIndexOutOfBoundsException. Each detail row is dated one day before now.
		for (int i = 0; i < members.length; i += 2) {
			int member = jdbcTemplate.queryForObject("insert into dimension_member (dimension_definition_sk) values (?)"
					+ " returning dimension_member_sk", Integer.class, dim);
			jdbcTemplate.update("insert into dimension_member_detail (dimension_member_sk, li_key, member_nm, created_dttm)"
					+ " values (?, ?, ?, now() - interval '1 day')", member, members[i], members[i + 1]);
		}
		return dim;
	}

	private int iteration() {
		// queryForObject throws unless the query gives exactly one row, so the project must have a
		// single iteration.
		return jdbcTemplate.queryForObject("select iteration_sk from project_iteration where project_definition_sk = ?", Integer.class, projectId);
	}

	private List<String> rows(String table) {
		// The argument is appended to the SQL as it stands, so a caller can add a where clause, as
		// the global test does.
		return jdbcTemplate.queryForList("select data_point_key || ' ' || period_id || ' ' || data_point_val from " + table
				+ " order by 1", String.class);
	}

	/**
	 * Each line, the last one included, ends with a newline, and the text is encoded as UTF-8.
	 */
	private static InputStream stream(String... lines) {
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			text.append(line).append('\n');
		}
		return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The first line is the header that names the columns of the result set.
	 */
	private static CSVResultSet csv(String... lines) throws Exception {
		return new CSVResultSet(new BufferedInputStream(stream(lines)));
	}
}
