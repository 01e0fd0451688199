/*
 * Writes model folders under new import locations in the public model loading folder, each holding
 * model.json and any extra files. It inserts hierarchy rows through JdbcTemplate so that linear
 * models can map their line-item keys. It then drives modelMgmtService through importing, listing,
 * reading, replacing and deleting those models. A static counter seeded from the clock keeps
 * location names, model ids and line-item keys apart across tests and reruns. Each test runs
 * signed in as stressadmin and deletes the models it imports.
 */
package com.ralnoro.stress.rest.services;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.ServiceSession;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.rest.reps.BatchLoadResult;
import com.ralnoro.stress.rest.reps.LoadStatus;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.util.AppSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The model management jobs through the modelMgmtService bean, on an import location of the public
 * model folder holding the model folders this test writes.
 */
public class ModelMgmtServiceTest extends RestTestSupport {

	/**
	 * Seeded from the clock modulo 1,000,000 so that reruns against the same database and folders
	 * seldom reuse a suffix. newLocation, newLineItem and the missing-location case advance it.
	 * Expressions such as "PD" + next only read it, so two reads in a row share a value and are
	 * told apart by their prefixes.
	 */
	private static int next = (int) (System.currentTimeMillis() % 1000000);

	@Autowired
	private IModelMgmtService modelMgmtService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Before
	public void signIn() {
		// Every test acts as stressadmin with PRIV_StressTestingAdmin; signOut after each test
		// ends that session.
		ServiceSession.signIn("stressadmin", "PRIV_StressTestingAdmin");
	}

	@After
	public void signOut() {
		ServiceSession.signOut();
	}

	/** Writes a model folder holding model.json and the files given as name, text pairs. */
	static void writeModel(File location, String folder, String json, String... files) throws Exception {
		File dir = new File(location, folder);
		// mkdirs is ignored when the folder exists, and Files.write truncates by default, so
		// writing the same folder again replaces its model.json;
		// failedReplacementKeepsThePreviousVersion depends on this.
		dir.mkdirs();
		Files.write(new File(dir, "model.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
		// files alternates name and text, so its length must be even. With an odd count, files[i +
		// 1] reads past the end and throws.
		for (int i = 0; i < files.length; i += 2) {
			Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
		}
	}

	static String linearModel(String id, String liKey) {
		// A constant of 0.5 with GDP at 0.3, which maps to liKey, and UNEMP at -1.5, which has no
		// liKeys. The import turns this into code that contains "Value = 0.5 + (0.3) * GDP +
		// (-1.5) * UNEMP;".
		return "{\"modelId\":\"" + id + "\",\"name\":\"" + id + " model\",\"modelVersion\":\"1.2\",\"modelForm\":\"linear\","
				+ "\"executionType\":\"sasModel\",\"interval\":\"QUARTER\",\"constValue\":0.5,\"inputVars\":["
				+ "{\"name\":\"GDP\",\"calcType\":\"staticCalc\",\"coefficient\":0.3,\"liKeys\":[\"" + liKey + "\"]},"
				+ "{\"name\":\"UNEMP\",\"calcType\":\"staticCalc\",\"coefficient\":-1.5}]}";
	}

	static String scriptModel(String id) {
		// codeLocation names score.sas, which the caller writes beside model.json; getModelCode
		// later answers that file's text.
		return "{\"modelId\":\"" + id + "\",\"name\":\"" + id + " script\",\"modelVersion\":\"1\",\"modelForm\":\"external\","
				+ "\"executionType\":\"sasScript\",\"interval\":\"YEAR\",\"codeLocation\":\"score.sas\"}";
	}

	/** A new import location of the public model folder. */
	private File newLocation() {
		// importModels addresses the location by this folder name alone, and listImportLocations
		// reports it as "public/" + name.
		File location = new File(AppSettings.getPublicModelLoadingDir(), "Models" + next++);
		location.mkdirs();
		return location;
	}

	/** A new line item of a new hierarchy. */
	private String newLineItem() {
		String liKey = "MLI" + next++;
		// Each call adds a category, then a hierarchy named "H" + liKey under the category with
		// the largest key, which is taken to be the row just inserted.
		jdbcTemplate.update("insert into hierarchy_category (hierarchy_category_nm) values ('Models')");
		jdbcTemplate.update("insert into hierarchy_definition (hierarchy_nm, hierarchy_category_sk)"
				+ " select ?, max(hierarchy_category_sk) from hierarchy_category", "H" + liKey);
		// The hierarchy is found by name, which is unique because liKey carries a fresh suffix.
		jdbcTemplate.update("insert into hierarchy_line_item (li_key, hierarchy_definition_sk)"
				+ " select ?, hierarchy_definition_sk from hierarchy_definition where hierarchy_nm = ?", liKey, "H" + liKey);
		return liKey;
	}

	@Test
	public void importListReadAndDeleteModels() throws Exception {
		File location = newLocation();
		String liKey = newLineItem();
		writeModel(location, "pd", linearModel("PD" + next, liKey));
		writeModel(location, "score", scriptModel("SC" + next), "score.sas", "data out; set in; run;");
		// A folder without model.json. It becomes the one failed load status, and its message
		// names model.json.
		new File(location, "notes").mkdir();

		assertThat(modelMgmtService.getImportLocations(), hasItem(location.getName()));
		List<String> locations = new ArrayList<String>();
		for (ServerDir dir : modelMgmtService.listImportLocations()) {
			locations.add(dir.getLocation());
		}
		assertThat(locations, hasItem("public/" + location.getName()));

		// The test takes the first success as pd and the second as the script, so it depends on
		// importModels reporting the folders in that order.
		BatchLoadResult result = modelMgmtService.importModels(location.getName(), null);
		assertEquals(2, result.getSuccessfulLoadStatuses().size());
		assertEquals(1, result.getFailedLoadStatuses().size());
		LoadStatus failed = result.getFailedLoadStatuses().get(0);
		assertEquals("notes", failed.getLocation());
		assertThat(failed.getMessage(), containsString("model.json"));

		int pdKey = result.getSuccessfulLoadStatuses().get(0).getKey();
		int scriptKey = result.getSuccessfulLoadStatuses().get(1).getKey();
		// pdKey is passed twice but only two definitions come back, so duplicate keys collapse;
		// the first is the pd model.
		List<ModelDefinition> mdefs = modelMgmtService.listMdefs(Arrays.asList(pdKey, scriptKey, pdKey));
		assertEquals(2, mdefs.size());
		assertEquals("1.2", mdefs.get(0).getVersion());
		assertEquals("QUARTER", mdefs.get(0).getDateInterval());
		// Exactly one mapping row joins the pd model to the line item named in its GDP input
		// variable.
		assertEquals(Integer.valueOf(1), jdbcTemplate.queryForObject(
				"select count(*) from model_hierarchy_mapping where model_fk = ? and li_key = ?", Integer.class, pdKey, liKey));

		Model pd = modelMgmtService.getModel(pdKey);
		assertThat(pd.getModelCode().getCode(), containsString("Value = 0.5 + (0.3) * GDP + (-1.5) * UNEMP;"));
		assertThat(pd.getModelRep().getRootInputVars(), contains("GDP", "UNEMP"));
		assertThat(pd.getModelRep().getOutputVars(), contains("Value"));
		assertEquals("data out; set in; run;", modelMgmtService.getModelCode(scriptKey).getCode());

		modelMgmtService.deleteModels(Arrays.asList(pdKey, scriptKey));
		try {
			// After deleteModels, a lookup by the old key throws rather than answering null.
			modelMgmtService.getMdef(pdKey);
			fail("deleted model");
		} catch (StressObjectNotFoundException e) {
			assertEquals("services.model.model.with.key.does.not.exist.fmt.txt", e.getMessageKey());
		}
	}

	@Test
	public void failedReplacementKeepsThePreviousVersion() throws Exception {
		File location = newLocation();
		String id = "RP" + next;
		String liKey = newLineItem();
		writeModel(location, "pd", linearModel(id, liKey));
		int oldKey = modelMgmtService.importModels(location.getName(), null).getSuccessfulLoadStatuses().get(0).getKey();
		// 300 X characters are more than the model_id column holds, so the second import fails
		// when it stores the model.
		char[] longId = new char[300];
		Arrays.fill(longId, 'X');
		// same name and version, but a model id longer than model_definition.model_id holds
		writeModel(location, "pd", linearModel(id, liKey).replace("\"modelId\":\"" + id + "\"", "\"modelId\":\"" + new String(longId) + "\""));
		BatchLoadResult second = modelMgmtService.importModels(location.getName(), null);
		assertEquals(1, second.getFailedLoadStatuses().size());
		// The old key still answers the original id, so a failed replacement leaves the earlier
		// model in place.
		assertEquals(id, modelMgmtService.getMdef(oldKey).getModelId());
		modelMgmtService.deleteModels(Arrays.asList(oldKey));
	}

	@Test
	public void importRules() throws Exception {
		try {
			// A name with no folder under the public model folder is refused before any model is
			// read.
			modelMgmtService.importModels("NoSuchModels" + next++, null);
			fail("missing location");
		} catch (StressObjectNotFoundException e) {
			assertEquals("services.modelimport.invalid.location.given.fmt.txt", e.getMessageKey());
		}

		File location = newLocation();
		String id = "PD" + next;
		// "aged" fails through its ageIndexed calcType, and "unknown" fails through NOSUCHLI,
		// which was never inserted. Only "pd" loads, and the failures are listed as aged, then
		// unknown.
		writeModel(location, "aged", linearModel("AG" + next, newLineItem()).replace("staticCalc", "ageIndexed"));
		writeModel(location, "pd", linearModel(id, newLineItem()));
		writeModel(location, "unknown", linearModel("UN" + next, "NOSUCHLI"));
		BatchLoadResult first = modelMgmtService.importModels(location.getName(), null);
		assertEquals(1, first.getSuccessfulLoadStatuses().size());
		assertEquals(Arrays.asList("aged", "unknown"), Arrays.asList(first.getFailedLoadStatuses().get(0).getLocation(),
				first.getFailedLoadStatuses().get(1).getLocation()));
		assertThat(first.getFailedLoadStatuses().get(1).getMessage(), containsString("NOSUCHLI"));

		// importing the same name and version again replaces the model
		int oldKey = first.getSuccessfulLoadStatuses().get(0).getKey();
		// A second import of the same folder replaces pd under a new key. The two invalid folders
		// fail again and are not read here.
		int newKey = modelMgmtService.importModels(location.getName(), null).getSuccessfulLoadStatuses().get(0).getKey();
		assertEquals(id, modelMgmtService.getMdef(newKey).getModelId());
		try {
			// listMdefs throws on the replaced key rather than skipping it, even though newKey is
			// valid.
			modelMgmtService.listMdefs(Arrays.asList(newKey, oldKey));
			fail("replaced model");
		} catch (StressObjectNotFoundException e) {
			assertEquals("services.model.model.with.key.does.not.exist.fmt.txt", e.getMessageKey());
		}
		modelMgmtService.deleteModels(Arrays.asList(newKey));
	}
}
