/*
 * Runs one validation of a taxonomy package from start to end. It creates the package from
 * TaxonomyContent, waits for the build, loads one numeric data point and writes an assertions file
 * for the module. It then validates the first sheet and polls that sheet's status. The assertion
 * compares the rpt:sheet typed dimension value of the fact in row 020, column 010 of C_01.00 with
 * "000", so a successful run with zero errors means the value read is "000". Both waits poll every
 * 100 ms for at most 600 tries, about one minute.
 */
package com.ralnoro.stress.rest.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.SheetArtifact;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A validation run of a package (on the content of {@link TaxonomyContent}) whose assertion reads the
 * typed dimension value of a variable's facts: the sheet member, 000 for a table without sheets.
 */
public class TypedDimensionValidationTest extends RestTestSupport {

	@Autowired
	private IPackageService packageService;

	@Autowired
	private IDataLoadService dataLoadService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@After
	public void signOut() {
		// Runs after every test, so the sign-in made in the test body never leaks into the next
		// test.
		ServiceSession.signOut();
	}

	@Test
	public void assertionOnTheTypedDimensionValue() throws Exception {
		TaxonomyContent content = new TaxonomyContent(jdbcTemplate, mvc);
		ServiceSession.signIn("stressadmin", "StressAdministrators", "PRIV_ManageStressTesting", "PRIV_StressTestingAdmin");
		int key = packageService.createTaxonomyPackage(content.newPackage("Typed")).getKey();
		// Waits while the package status is Executing, for at most 600 × 100 ms = 60 s. Running
		// out of tries does not fail the test here; the later steps then run on whatever state the
		// package reached.
		for (int i = 0; i < 600 && packageService.getTaxonomyPackage(key).getPackageStatus() == JobStatus.Executing; i++) {
			Thread.sleep(100);
		}
		// Loads the value 60 for period Y2025Q1, project scope. The key joins the column code, the
		// row code and the content's legal entity, which are the cell the assertion's fact
		// variable names.
		dataLoadService.trustedDataLoad(content.project, Arrays.asList(new DataPointValue(DataPointSource.dataLoad, 0, DataPointType.numeric,
				Arrays.asList("C_01_00_X_010", "C_01_00_Y_020", content.legalEntity), "Y2025Q1", "60", content.project, content.iteration,
				DataPointScope.project, "stressadmin", new Timestamp(System.currentTimeMillis()), null)));
		// The path is built from the lower-cased module name under the taxonomy directory. mkdirs
		// creates any missing folders, and Files.write replaces a file left by an earlier run. The
		// file must exist before runValidation starts.
		File assertions = new File(LandingAreaUtil.getTaxonomyDir(), "www.eba.europa.eu/eu/fr/xbrl/crr/fws/corep/" + content.module.toLowerCase() + "-assertions.xml");
		assertions.getParentFile().mkdirs();
		Files.write(assertions.toPath(), ("<assertions><valueAssertion id='t1' test='xfi:fact-typed-dimension-value($capital, xs:QName(\"rpt:sheet\")) eq \"000\"'>"
				+ "<factVariable name='capital' part='C_01.00' column='010' row='020'/></valueAssertion></assertions>").getBytes("UTF-8"));

		// Only the first sheet is validated; get(0) throws if the package has no sheets.
		packageService.runValidation(content.project, Arrays.asList(packageService.getTaxonomyPackage(key).getSheets().get(0).getKey()));
		for (int i = 0; i < 600; i++) {
			SheetArtifact sheet = packageService.getTaxonomyPackage(key).getSheets().get(0);
			// Any status other than Executing ends the wait, and the test then requires Success
			// with an error count of 0.
			if (sheet.getValidationStatus() != JobStatus.Executing) {
				assertEquals(JobStatus.Success, sheet.getValidationStatus());
				assertEquals(0, sheet.getValidationErrorCount());
				return;
			}
			Thread.sleep(100);
		}
		// Reached only after all 600 polls saw Executing.
		fail("the validation run did not end");
	}
}
