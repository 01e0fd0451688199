/*
 * Exercises the taxonomy package service on a TaxonomyContent built before each test: creating,
 * loading, refreshing, validating, reporting on and deleting packages. createTaxonomyPackage and
 * refreshTaxonomyPackage return while a background load runs, and awaitLoad polls until it ends.
 * Facts go in through dataLoadService.trustedDataLoad. writeAssertions places the module's
 * assertion file where runValidation reads it, and awaitValidation polls the first sheet until the
 * run ends. Reports run either through reportService (generateReport, which polls out_gen_history)
 * or through the /excel REST endpoint (render). Results are checked through the returned beans,
 * direct SQL on the project tables, and the files on disk.
 */
package com.ralnoro.stress.rest.services;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.Artifact;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.SheetArtifact;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.rest.reps.TaxonomyValue;
import com.ralnoro.stress.rest.reps.TaxonomyValues;
import com.ralnoro.stress.util.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The taxonomy package jobs through the packageService bean of the started context, on the content
 * and project of {@link TaxonomyContent}.
 */
public class PackageServiceTest extends RestTestSupport {

	@Autowired
	private IPackageService packageService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private IDataLoadService dataLoadService;

	@Autowired
	private IReportService reportService;

	@Autowired
	private IReportConfigService reportConfigService;

	@Autowired
	private IConfigService configService;

	/**
	 * Made anew before each test; its project, iteration, module, legal entity, taxonomy and run
	 * codes feed every package, fact and assertion below.
	 */
	private TaxonomyContent content;

	@Before
	public void signInAndMakeContent() throws Exception {
		// Sign-in comes after the content is built. rejectsPackagesWithValuesNotOffered likewise
		// signs in again after building a second TaxonomyContent.
		content = new TaxonomyContent(jdbcTemplate, mvc);
		ServiceSession.signIn("stressadmin", "StressAdministrators", "PRIV_ManageStressTesting", "PRIV_StressTestingAdmin");
	}

	@After
	public void signOut() {
		ServiceSession.signOut();
	}

	@Test
	public void taxonomyValues() {
		TaxonomyValues values = packageService.getTaxonomyValues(content.project);
		assertThat(codes(values.getLegalEntityIds()), hasItem(content.legalEntity));
		assertThat(codes(values.getCurrencies()), hasItem("EUR"));
		assertThat(codes(values.getJurisdictions()), hasItem("EBA"));
		assertThat(codes(values.getTaxonomies()), hasItem(content.taxonomy));
		assertThat(codes(values.getModules()), hasItem(content.module));
		// The time hierarchy code is "Quarters " plus the content's run, then "-__NO__VERSION__".
		assertThat(codes(values.getTimeHierarchies()), hasItem("Quarters " + content.run + "-__NO__VERSION__"));
	}

	@Test
	public void createGetListUpdateAndDeletePackage() throws Exception {
		TaxonomyPackage created = packageService.createTaxonomyPackage(content.newPackage("Leverage"));
		// Creation returns at once with status Executing while the load goes on; awaitLoad waits
		// until the status changes.
		assertEquals(JobStatus.Executing, created.getPackageStatus());
		TaxonomyPackage read = awaitLoad(created.getKey());
		assertEquals(content.module, read.getModuleCode());
		assertEquals(content.legalEntity, read.getLegalEntityCode());
		assertEquals("stressadmin", read.getCreatedByUser());
		assertThat(names(packageService.listTaxonomyPackages(content.project)), hasItem("Leverage"));

		read.setDescription("Leverage ratio filing");
		read.setFilingStatus("Draft");
		TaxonomyPackage updated = packageService.updateTaxonomyPackage(read);
		assertEquals("Leverage ratio filing", updated.getDescription());
		assertEquals("Draft", updated.getFilingStatus());
		try {
			// The name is checked against existing packages, so a second "Leverage" is refused
			// with a StressException naming it.
			packageService.createTaxonomyPackage(content.newPackage("Leverage"));
			fail("a second package of the name is created");
		} catch (StressException e) {
			assertEquals("A taxonomy package named Leverage already exists.", e.getMessage());
		}

		packageService.deleteTaxonomyPackage(created.getKey());
		try {
			// A lookup of a deleted key surfaces Spring's EmptyResultDataAccessException. A second
			// delete of the same key gives a StressException instead.
			packageService.getTaxonomyPackage(created.getKey());
			fail("a deleted package is found");
		} catch (EmptyResultDataAccessException e) {
		}
		try {
			packageService.deleteTaxonomyPackage(created.getKey());
			fail("a package is deleted twice");
		} catch (StressException e) {
			assertEquals("Taxonomy package " + created.getKey() + " could not be deleted because it does not exist.", e.getMessage());
		}
	}

	/**
	 * The load makes a sheet of the template table, with the hierarchies of its columns and rows, and
	 * the package's report configurations; a refresh makes them again.
	 */
	@Test
	public void loadAndRefreshPackage() throws Exception {
		TaxonomyPackage loaded = awaitLoad(packageService.createTaxonomyPackage(content.newPackage("Own funds")).getKey());
		// A finished load leaves the package status null rather than Success.
		assertEquals(null, loaded.getPackageStatus());
		assertEquals("C_01.00", loaded.getSheets().get(0).getName());
		// artifactNames sorts the names, so the check does not depend on the order the service
		// lists hierarchies in.
		assertEquals(Arrays.asList("C_01.00_X", "C_01.00_Y"), artifactNames(loaded.getHierarchies()));
		assertEquals(7, loaded.getReportConfigs().size());

		assertEquals(JobStatus.Executing, packageService.refreshTaxonomyPackage(loaded.getKey()).getPackageStatus());
		TaxonomyPackage refreshed = awaitLoad(loaded.getKey());
		assertEquals(null, refreshed.getPackageStatus());
		assertEquals(artifactNames(loaded.getHierarchies()), artifactNames(refreshed.getHierarchies()));
		// The refresh builds the sheet again under a new key, while the hierarchy names and the
		// seven report configurations stay the same.
		assertTrue(refreshed.getSheets().get(0).getKey() != loaded.getSheets().get(0).getKey());
		assertEquals(7, refreshed.getReportConfigs().size());
	}

	/**
	 * Every code of a package must be one of the values offered for its project, the module one of
	 * the chosen taxonomy's.
	 */
	@Test
	public void rejectsPackagesWithValuesNotOffered() throws Exception {
		// A name of one space counts as missing.
		TaxonomyPackage taxPack = content.newPackage(" ");
		try {
			packageService.createTaxonomyPackage(taxPack);
			fail("a package without a name is created");
		} catch (StressValidationException e) {
			assertEquals("services.taxonomy.package.name.required.txt", e.getMessageKey());
		}
		taxPack.setName("Other module");
		// A second TaxonomyContent supplies a module of another taxonomy, which fails the save
		// validation for this project's taxonomy.
		taxPack.setModuleCode(new TaxonomyContent(jdbcTemplate, mvc).module);
		ServiceSession.signIn("stressadmin", "StressAdministrators", "PRIV_ManageStressTesting", "PRIV_StressTestingAdmin");
		try {
			packageService.createTaxonomyPackage(taxPack);
			fail("a package on a module of another taxonomy is created");
		} catch (StressException e) {
			assertEquals("rest.taxonomy.package.save.validation.fmt.txt", e.getMessageKey());
		}
		// Neither refused attempt leaves a package behind.
		assertTrue(packageService.listTaxonomyPackages(content.project).isEmpty());
	}

	@Test
	public void landingAreaDataAndDeleteByProject() throws Exception {
		TaxonomyPackage taxPack = packageService.createTaxonomyPackage(content.newPackage("Landing"));
		awaitLoad(taxPack.getKey());
		List<ServerFile> files = packageService.listLandingAreaData(content.project);
		assertEquals(2, files.size());
		// The data set name is "EBA_" plus the module, in lower case. The [User] entry's id is the
		// package key negated, for example key 12 gives "-12".
		String dataSet = ("EBA_" + content.module).toLowerCase();
		assertEquals(dataSet + " [User]", files.get(0).getName());
		assertEquals(Integer.toString(-taxPack.getKey()), files.get(0).getId());
		assertEquals(dataSet + " [Global]", files.get(1).getName());

		// No code-execution server runs the check of the data set here, so it is never found.
		try {
			packageService.loadData(taxPack.getKey());
			fail("landing area data found");
		} catch (DataRetrievalFailureException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The data set " + dataSet + " was not found in the landing area"));
		}

		// Deletion takes a list of projects; afterwards the project lists no packages.
		packageService.deleteTaxonomyPackagesByProject(Arrays.asList(content.project));
		assertTrue(packageService.listTaxonomyPackages(content.project).isEmpty());
	}

	/**
	 * A run validates the package's filing against the module's assertions: Capital (60) is at least
	 * Reserves (30), but not the reverse, which is kept as a validation error of the sheet's cell. An
	 * assertion that can't be evaluated (a variable without a value, an expression without a result)
	 * ends the run in Error, its message on the sheet.
	 */
	@Test
	public void validationRun() throws Exception {
		TaxonomyPackage taxPack = loadWithValues("Validated");
		int sheet = taxPack.getSheets().get(0).getKey();
		// With Capital 60 and Reserves 30, v1 holds (60 ge 30) and v2 fails (30 gt 60 is false),
		// so exactly one validation error is kept.
		writeAssertions(assertion("v1", "$capital ge $reserves") + assertion("v2", "$reserves gt $capital"));
		packageService.runValidation(content.project, Arrays.asList(sheet));
		SheetArtifact validated = awaitValidation(taxPack.getKey());
		assertEquals(JobStatus.Success, validated.getValidationStatus());
		assertEquals(1, validated.getValidationErrorCount());
		// The error is stored as a validationError data point on the Capital cell, found by the
		// key ending in C_01_00_Y_020.
		assertEquals("Assertion v2 does not hold: $reserves gt $capital", jdbcTemplate.queryForObject("select data_point_val from project_data"
				+ content.project + " where data_point_value_cd = ? and data_point_key like '%C_01_00_Y_020'", String.class, DataPointType.validationError.getCode()));

		// assertion() binds only capital and reserves, so $threshold has neither a fact nor a
		// parameter, and the run ends in Error.
		writeAssertions(assertion("v3", "$capital ge $threshold"));
		packageService.runValidation(content.project, Arrays.asList(sheet));
		assertEquals(JobStatus.Error, awaitValidation(taxPack.getKey()).getValidationStatus());
		assertEquals(Arrays.asList("The assertion variable threshold has no fact and no parameter value."), jdbcTemplate.queryForList(
				"select message_txt from object_message where object_sk = ? and object_cd = ?", String.class, sheet, ObjectType.Sheet.getCode()));

		// an expression that gives no value: as the facts are, or only once capital (60.005) is rounded to its two decimals
		writeAssertions(assertion("v4", "$capital[. lt $reserves]"));
		// The filter keeps capital only when it is below reserves, and 60 lt 30 is false, so the
		// expression yields no value.
		packageService.runValidation(content.project, Arrays.asList(sheet));
		assertEquals(JobStatus.Error, awaitValidation(taxPack.getKey()).getValidationStatus());
		assertEquals(Arrays.asList("The assertion expression returned 0 values instead of one."), jdbcTemplate.queryForList(
				"select message_txt from object_message where object_sk = ? and object_cd = ?", String.class, sheet, ObjectType.Sheet.getCode()));
		// Overwrites the Capital cell (column 010, row 020, Y2025Q1) with a value of three
		// decimals for the v5 case.
		dataLoadService.trustedDataLoad(content.project, Arrays.asList(value("C_01_00_Y_020", "60.005")));
		writeAssertions(assertion("v5", "$capital[. lt 60.01] eq 0"));
		packageService.runValidation(content.project, Arrays.asList(sheet));
		assertEquals(JobStatus.Error, awaitValidation(taxPack.getKey()).getValidationStatus());
		assertEquals(Arrays.asList("The assertion expression returned 0 values instead of one."), jdbcTemplate.queryForList(
				"select message_txt from object_message where object_sk = ? and object_cd = ?", String.class, sheet, ObjectType.Sheet.getCode()));
	}

	/**
	 * The XBRL instance, the validation results and the workbooks (in a zip) of a package's filing, whose
	 * second table has a Z axis.
	 */
	@Test
	public void packageReports() throws Exception {
		// Adds table C_02.00 with a Z axis before the load, so the package gets a second table.
		content.addTableWithZAxis(jdbcTemplate);
		TaxonomyPackage taxPack = loadWithValues("Reported");
		// Puts 11 and 22 into C_02.00's single cell on Z sheets 001 and 002.
		dataLoadService.trustedDataLoad(content.project, Arrays.asList(fact("11", "C_02_00_Z_001"), fact("22", "C_02_00_Z_002")));
		// generateReport writes the XBRL instance to an attachment file, while render below
		// fetches it through the REST endpoint after v2 is written.
		assertThat(new String(Files.readAllBytes(generateReport(taxPack, "XBRL report").toPath()), "UTF-8"), containsString(">22</rpt:value>"));
		writeAssertions(assertion("v2", "$reserves gt $capital"));
		String xbrl = new String(render(taxPack, "XBRL report"), "UTF-8");
		assertThat(xbrl, containsString(">60</rpt:value>"));
		assertThat(xbrl, containsString(">30</rpt:value>"));
		// each context's codes (part, column, row, sheet), then its fact
		String facts = xbrl.replaceAll("(<[^>]*>)+", " ");
		assertThat(facts, containsString(" c_02.00 010 010 001 11 "));
		assertThat(facts, containsString(" c_02.00 010 010 002 22 "));
		// One CSV line per validation error: the failed v2 on part c_01.00, column 010, row 020,
		// sheet 000.
		assertEquals("report_part,column,row,sheet,message\nc_01.00,010,020,000,Assertion v2 does not hold: $reserves gt $capital\n",
				new String(render(taxPack, "Validation report"), "UTF-8"));

		// The Excel report is a zip with one workbook per table, read in entry order;
		// IOUtils.toByteArray reads only the current entry.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(render(taxPack, "Excel report")));
		assertEquals("c_01.00.xlsx", zip.getNextEntry().getName());
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(IOUtils.toByteArray(zip)))) {
			// the column codes across, the row codes down: the header row, Own funds, then Capital
			Row capital = workbook.getSheetAt(0).getRow(2);
			assertEquals("020 Capital", capital.getCell(0).getStringCellValue());
			// Column 010 is in cell 1, beside the row label in cell 0.
			assertEquals(60, capital.getCell(1).getNumericCellValue(), 0);
		}
		assertEquals("c_02.00.xlsx", zip.getNextEntry().getName());
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(IOUtils.toByteArray(zip)))) {
			// The Z-axis table has one worksheet per Z member; the second holds sheet 002, whose
			// first data row carries 22.
			assertEquals("c_02.00 002", workbook.getSheetAt(1).getSheetName());
			assertEquals(22, workbook.getSheetAt(1).getRow(1).getCell(1).getNumericCellValue(), 0);
		}
	}

	/**
	 * The data sufficiency report submits its macro call to the code-execution server, whose log
	 * names the file the report wrote; the stand-in runs no code, so the run ends with an empty report.
	 * A refresh and a delete of the package take its reports' history and attachments with them.
	 */
	@Test
	public void dataSufficiencyReportThenRefreshAndDelete() throws Exception {
		TaxonomyPackage taxPack = awaitLoad(packageService.createTaxonomyPackage(content.newPackage("Sufficiency")).getKey());
		File report = generateReport(taxPack, "Data sufficiency report [User]");
		// The report file exists but is empty.
		assertEquals(0, report.length());

		packageService.refreshTaxonomyPackage(taxPack.getKey());
		TaxonomyPackage refreshed = awaitLoad(taxPack.getKey());
		assertEquals(null, refreshed.getPackageStatus());
		assertEquals(7, refreshed.getReportConfigs().size());
		// The refresh deletes the earlier report's attachment file.
		assertFalse(report.exists());

		report = generateReport(refreshed, "Data sufficiency report [User]");
		packageService.deleteTaxonomyPackage(taxPack.getKey());
		assertFalse(report.exists());
		assertTrue(packageService.listTaxonomyPackages(content.project).isEmpty());
	}

	/** Runs the package's report through reportService and answers the file of its history's attachment. */
	private File generateReport(TaxonomyPackage taxPack, String name) throws Exception {
		// The key comes from the package's report configurations, matched by exact name.
		int report = reportKey(taxPack, name);
		reportService.generateReports(configService.getProject(content.project), Arrays.asList(reportConfigService.getReportConfig(content.project, report)),
				new ArrayList<SheetFilter>(), "Run", false);
		String sql = "select report_status_cd from out_gen_history where out_gen_cfg_sk = " + report;
		// Polls at most 100 times, 100 ms apart (about 10 s), while the history status is still
		// Executing. queryForObject throws unless exactly one history row exists for the
		// configuration.
		for (int i = 0; i < 100 && jdbcTemplate.queryForObject(sql, String.class).equals(JobStatus.Executing.getCode()); i++) {
			Thread.sleep(100);
		}
		assertEquals(JobStatus.Success.getCode(), jdbcTemplate.queryForObject(sql, String.class));
		// document_path is resolved against the public attachments folder.
		File file = new File(AppSettings.getPublicAttachmentsDir(), jdbcTemplate.queryForObject("select a.document_path from out_gen_history h join attachment_definition a"
				+ " on a.attachment_definition_sk = h.attachment_definition_sk where h.out_gen_cfg_sk = ?", String.class, report));
		assertTrue(file.isFile());
		return file;
	}

	/** A loaded package with Capital 60 and Reserves 30 (column 010) for its legal entity in Y2025Q1. */
	private TaxonomyPackage loadWithValues(String name) throws Exception {
		TaxonomyPackage taxPack = awaitLoad(packageService.createTaxonomyPackage(content.newPackage(name)).getKey());
		// Both values sit in column 010, Capital on row 020 and Reserves on row 030, for the legal
		// entity in Y2025Q1.
		dataLoadService.trustedDataLoad(content.project, Arrays.asList(value("C_01_00_Y_020", "60"), value("C_01_00_Y_030", "30")));
		return taxPack;
	}

	private DataPointValue value(String row, String value) {
		// The key parts are, in order: column, row, then legal entity.
		return dataPoint(value, "C_01_00_X_010", row, content.legalEntity);
	}

	/** A value of C 02.00's one cell on the sheet of the Z axis. */
	private DataPointValue fact(String value, String sheet) {
		// The sheet code comes between the row and the legal entity.
		return dataPoint(value, "C_02_00_X_010", "C_02_00_Y_010", sheet, content.legalEntity);
	}

	private DataPointValue dataPoint(String value, String... key) {
		// Numeric data-load values at project scope for the content's project and iteration, all
		// in period Y2025Q1 and stamped with the current time.
		return new DataPointValue(DataPointSource.dataLoad, 0, DataPointType.numeric, Arrays.asList(key), "Y2025Q1",
				value, content.project, content.iteration, DataPointScope.project, "stressadmin", new Timestamp(System.currentTimeMillis()), null);
	}

	/** Writes the module's assertions where the validation reads them: beside its entry point in the taxonomy folder. */
	private void writeAssertions(String assertions) throws Exception {
		// The file name is the module in lower case plus "-assertions.xml", under the taxonomy
		// folder.
		File file = new File(LandingAreaUtil.getTaxonomyDir(), "www.eba.europa.eu/eu/fr/xbrl/crr/fws/corep/" + content.module.toLowerCase() + "-assertions.xml");
		file.getParentFile().mkdirs();
		// Files.write truncates the file, so each validation run sees only the assertions written
		// last.
		Files.write(file.toPath(), ("<assertions>" + assertions + "</assertions>").getBytes("UTF-8"));
	}

	private static String assertion(String id, String test) {
		// The test text goes unescaped into a single-quoted XML attribute, so it must hold no ' or
		// <; the tests write comparisons as lt, ge and gt. capital is bound to C_01.00 column 010
		// row 020, and reserves to row 030.
		return "<valueAssertion id='" + id + "' test='" + test + "'><factVariable name='capital' part='C_01.00' column='010' row='020'/>"
				+ "<factVariable name='reserves' part='C_01.00' column='010' row='030'/></valueAssertion>";
	}

	private byte[] render(TaxonomyPackage taxPack, String report) throws Exception {
		// Sends GET /excel/{project}/report/{config key} with stressadmin's basic credentials,
		// expects 200, and answers the raw body bytes.
		return mvc.perform(get("/excel/" + content.project + "/report/" + reportKey(taxPack, report)).header(AUTHORIZATION, basic("stressadmin")))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
	}

	private static int reportKey(TaxonomyPackage taxPack, String name) {
		for (Artifact config : taxPack.getReportConfigs()) {
			if (config.getName().equals(name)) {
				return config.getKey();
			}
		}
		// fail throws an AssertionError, so the return below is never reached.
		fail("no report " + name);
		return 0;
	}

	/** Waits for the validation run of the package's sheet to end and answers the sheet then. */
	private SheetArtifact awaitValidation(int key) throws InterruptedException {
		// Checks only the package's first sheet, at most 600 times, 100 ms apart (about 60 s).
		for (int i = 0; i < 600; i++) {
			SheetArtifact sheet = packageService.getTaxonomyPackage(key).getSheets().get(0);
			if (sheet.getValidationStatus() != JobStatus.Executing) {
				return sheet;
			}
			Thread.sleep(100);
		}
		fail("the validation run did not end");
		return null;
	}

	/** Waits for the background load of a package to end and answers the package then. */
	private TaxonomyPackage awaitLoad(int key) throws InterruptedException {
		// Gives up after 600 polls, 100 ms apart (about 60 s); any status other than Executing,
		// null included, ends the wait.
		for (int i = 0; i < 600; i++) {
			TaxonomyPackage taxPack = packageService.getTaxonomyPackage(key);
			if (taxPack.getPackageStatus() != JobStatus.Executing) {
				return taxPack;
			}
			Thread.sleep(100);
		}
		fail("the package load did not end");
		return null;
	}

	private static List<String> codes(List<TaxonomyValue> values) {
		List<String> codes = new ArrayList<String>();
		for (TaxonomyValue value : values) {
			codes.add(value.getCode());
		}
		return codes;
	}

	private static List<String> artifactNames(List<? extends Artifact> artifacts) {
		List<String> names = new ArrayList<String>();
		for (Artifact artifact : artifacts) {
			names.add(artifact.getName());
		}
		Collections.sort(names);
		return names;
	}

	private static List<String> names(List<TaxonomyPackage> taxPacks) {
		List<String> names = new ArrayList<String>();
		for (TaxonomyPackage taxPack : taxPacks) {
			names.add(taxPack.getName());
		}
		return names;
	}
}
