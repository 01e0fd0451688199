package com.ralnoro.stress.rest.services;

import static org.hamcrest.Matchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.reps.Artifact;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.rest.reps.TaxonomyValue;
import com.ralnoro.stress.rest.reps.TaxonomyValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

	private TaxonomyContent content;

	@Before
	public void signInAndMakeContent() {
		ServiceSession.signIn("stressadmin", "StressAdministrators", "PRIV_ManageStressTesting", "PRIV_StressTestingAdmin");
		content = new TaxonomyContent(jdbcTemplate);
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
		assertThat(codes(values.getTimeHierarchies()), hasItem("Quarters " + content.run + "-__NO__VERSION__"));
	}

	@Test
	public void createGetListUpdateAndDeletePackage() throws Exception {
		TaxonomyPackage created = packageService.createTaxonomyPackage(content.newPackage("Leverage"));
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
			packageService.createTaxonomyPackage(content.newPackage("Leverage"));
			fail("a second package of the name is created");
		} catch (StressException e) {
			assertEquals("A taxonomy package named Leverage already exists.", e.getMessage());
		}

		packageService.deleteTaxonomyPackage(created.getKey());
		try {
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
		assertEquals(null, loaded.getPackageStatus());
		assertEquals("C_01.00", loaded.getSheets().get(0).getName());
		assertEquals(Arrays.asList("C_01.00_X", "C_01.00_Y"), artifactNames(loaded.getHierarchies()));
		assertEquals(7, loaded.getReportConfigs().size());

		assertEquals(JobStatus.Executing, packageService.refreshTaxonomyPackage(loaded.getKey()).getPackageStatus());
		TaxonomyPackage refreshed = awaitLoad(loaded.getKey());
		assertEquals(null, refreshed.getPackageStatus());
		assertEquals(artifactNames(loaded.getHierarchies()), artifactNames(refreshed.getHierarchies()));
		assertTrue(refreshed.getSheets().get(0).getKey() != loaded.getSheets().get(0).getKey());
		assertEquals(7, refreshed.getReportConfigs().size());
	}

	/**
	 * Every code of a package must be one of the values offered for its project, the module one of
	 * the chosen taxonomy's.
	 */
	@Test
	public void rejectsPackagesWithValuesNotOffered() {
		TaxonomyPackage taxPack = content.newPackage(" ");
		try {
			packageService.createTaxonomyPackage(taxPack);
			fail("a package without a name is created");
		} catch (StressValidationException e) {
			assertEquals("services.taxonomy.package.name.required.txt", e.getMessageKey());
		}
		taxPack.setName("Other module");
		taxPack.setModuleCode(new TaxonomyContent(jdbcTemplate).module);
		try {
			packageService.createTaxonomyPackage(taxPack);
			fail("a package on a module of another taxonomy is created");
		} catch (StressException e) {
			assertEquals("rest.taxonomy.package.save.validation.fmt.txt", e.getMessageKey());
		}
		assertTrue(packageService.listTaxonomyPackages(content.project).isEmpty());
	}

	@Test
	public void landingAreaDataAndDeleteByProject() throws Exception {
		TaxonomyPackage taxPack = packageService.createTaxonomyPackage(content.newPackage("Landing"));
		awaitLoad(taxPack.getKey());
		List<ServerFile> files = packageService.listLandingAreaData(content.project);
		assertEquals(2, files.size());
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

		packageService.deleteTaxonomyPackagesByProject(Arrays.asList(content.project));
		assertTrue(packageService.listTaxonomyPackages(content.project).isEmpty());
	}

	/** Waits for the background load of a package to end and answers the package then. */
	private TaxonomyPackage awaitLoad(int key) throws InterruptedException {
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
