package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.RestTestSupport;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;

import java.io.File;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A project and the regulatory content a taxonomy package of it reports on, made for a test: the DPM
 * taxonomy COREP_&lt;run&gt; of the owner EBA with the module LE&lt;run&gt;, whose one template table C 01.00
 * (filing indicator C_01.00) has the column 010 Amount and the rows 010 Own funds, 020 Capital and 030
 * Reserves (the last two under the first); the currency EUR; an entity hierarchy with the legal entity
 * LE_&lt;run&gt; and a time hierarchy of the quarters of 2025; a project as of 2025-03-31 made through REST,
 * before its first data load; and the SSR configuration of the DPM content, whose folders lie in the temporary
 * folder.
 */
class TaxonomyContent {

	/**
	 * Seeded from the clock so that separate JVM runs are unlikely to repeat a code. The value
	 * stays below 1000000, so each run code is at most four base-36 characters.
	 */
	private static int next = (int) (System.currentTimeMillis() % 1000000);

	/**
	 * Each instance takes the next number in base 36, so instances in one JVM get different codes.
	 * For example, 123457 gives "2N9D".
	 */
	final String run = Integer.toString(++next, 36).toUpperCase();
	final String taxonomy = "COREP_" + run;
	final String module = "LE" + run;
	final String legalEntity = "LE_" + run;
	final int entityHierarchy;
	final int timeHierarchy;
	final int project;
	final int iteration;

	TaxonomyContent(JdbcTemplate jdbc, MockMvc mvc) throws Exception {
		File root = new File(System.getProperty("java.io.tmpdir"), "stress/ssr");
		// There is one content_meta row per content type, shared by every instance. Only the first
		// instance inserts it; later instances keep whatever paths are already stored.
		jdbc.update("insert into ssr_conf.content_meta (content_type, la_libref, la_lib_path, taxonomy_path, report_path)"
				+ " select 'EBAREPCNT', 'landing', ?, ?, ? where not exists (select 1 from ssr_conf.content_meta where content_type = 'EBAREPCNT')",
				new File(root, "landing").getPath(), new File(root, "taxonomies").getPath(), new File(root, "reports").getPath());

		// min() over an aggregate always returns one row. If no category matches the code, the
		// hierarchy is still inserted, with a null category.
		entityHierarchy = hierarchy(jdbc, "Entities " + run, 2);
		// The only line item is a leaf. It is the legal entity that the package refers to.
		jdbc.update("insert into hierarchy_line_item (li_key, hierarchy_definition_sk, li_order, contra_flg, aggregation_cd, formula_cd, leaf_flg, level_1)"
				+ " values (?, ?, 1, 0, 1, 0, 1, ?)", legalEntity, entityHierarchy, "Bank " + run);
		timeHierarchy = hierarchy(jdbc, "Quarters " + run, 4);
		// Four leaves, Y2025Q1 to Y2025Q4, ordered by quarter. The key doubles as the label.
		for (int q = 1; q <= 4; q++) {
			jdbc.update("insert into hierarchy_line_item (li_key, hierarchy_definition_sk, li_order, contra_flg, aggregation_cd, formula_cd, leaf_flg, level_1)"
					+ " values (?, ?, ?, 0, 1, 0, 1, ?)", "Y2025Q" + q, timeHierarchy, q, "Y2025Q" + q);
		}
		// The project is made through REST so that the service creates its iteration 1, which the
		// next query reads.
		project = RestTestSupport.newProject(mvc, "Filing " + run, "2025-03-31");
		iteration = key(jdbc, "select iteration_sk from project_iteration where project_definition_sk = ? and iteration_no = 1", project);

		// The owner and the currency are shared by all instances and added only once. The
		// framework, taxonomy and module below are new for each instance.
		jdbc.update("insert into dpm_owner (owner_cd, owner_desc) select 'EBA', 'European Banking Authority' where not exists (select 1 from dpm_owner where owner_cd = 'EBA')");
		jdbc.update("insert into dpm_currency (currency_cd, currency_desc) values ('EUR', 'Euro') on conflict do nothing");
		// min() picks one owner even if several rows carry the code EBA.
		int framework = key(jdbc, "insert into dpm_framework (owner_id) select min(owner_id) from dpm_owner where owner_cd = 'EBA' returning framework_id");
		// Effective from 2020, before the project date of 2025-03-31.
		int taxonomyId = key(jdbc, "insert into dpm_taxonomy (taxonomy_cd, taxonomy_label_txt, framework_id, effective_from_dt) values (?, ?, ?, date '2020-01-01')"
				+ " returning taxonomy_id", taxonomy, "COREP " + run, framework);
		// The test writes its assertions file next to this schema path, under the taxonomy folder.
		// The lower-cased module code must therefore match in both places.
		int moduleId = key(jdbc, "insert into dpm_module (module_cd, module_label_txt, taxonomy_id, xbrl_schema_ref_txt) values (?, ?, ?, ?) returning module_id",
				module, "Leverage " + run, taxonomyId, "http://www.eba.europa.eu/eu/fr/xbrl/crr/fws/corep/" + module.toLowerCase() + ".xsd");
		int template = key(jdbc, "insert into dpm_template (template_cd) values ('C 01.00') returning template_id");
		int table = key(jdbc, "insert into dpm_template_table (table_version_cd, xbrl_filing_ind_cd, template_id, module_id, taxonomy_id)"
				+ " values ('C 01.00', 'C_01.00', ?, ?, ?) returning table_version_id", template, moduleId, taxonomyId);
		jdbc.update("insert into dpm_column (table_version_id, column_cd, column_desc, column_level_no, column_order_no) values (?, '010', 'Amount', 1, 1)", table);
		// The id is kept because the next two rows hang under this one.
		int ownFunds = key(jdbc, "insert into dpm_row (table_version_id, row_cd, row_desc, row_level_no, row_order_no) values (?, '010', 'Own funds', 1, 1)"
				+ " returning row_id", table);
		// Capital and Reserves sit at level 2 under Own funds, in order 2 and 3.
		jdbc.update("insert into dpm_row (table_version_id, row_cd, row_desc, row_level_no, row_order_no, parent_row_id) values"
				+ " (?, '020', 'Capital', 2, 2, ?), (?, '030', 'Reserves', 2, 3, ?)", table, ownFunds, table, ownFunds);
	}

	/**
	 * Adds to the module the table C 02.00 (filing indicator C_02.00) with the column 010 Amount, the row
	 * 010 Exposures and a Z axis of the sheets 001 EUR and 002 GBP.
	 */
	void addTableWithZAxis(JdbcTemplate jdbc) {
		int template = key(jdbc, "insert into dpm_template (template_cd) values ('C 02.00') returning template_id");
		// The module and taxonomy ids are looked up by the module code. If no module has that
		// code, nothing is inserted and queryForObject throws.
		int table = key(jdbc, "insert into dpm_template_table (table_version_cd, xbrl_filing_ind_cd, template_id, module_id, taxonomy_id)"
				+ " select 'C 02.00', 'C_02.00', ?, module_id, taxonomy_id from dpm_module where module_cd = ? returning table_version_id", template, module);
		jdbc.update("insert into dpm_column (table_version_id, column_cd, column_desc, column_level_no, column_order_no) values (?, '010', 'Amount', 1, 1)", table);
		jdbc.update("insert into dpm_row (table_version_id, row_cd, row_desc, row_level_no, row_order_no) values (?, '010', 'Exposures', 1, 1)", table);
		// Two Z-axis members, one row each, in the order 001 then 002.
		jdbc.update("insert into dpm_sheet (table_version_id, sheet_cd, sheet_desc, sheet_level_no, sheet_order_no) values (?, '001', 'EUR', 1, 1), (?, '002', 'GBP', 1, 2)",
				table, table);
	}

	/**
	 * A package of the project on the module, for the legal entity in euro, by quarter.
	 */
	TaxonomyPackage newPackage(String name) {
		TaxonomyPackage taxPack = new TaxonomyPackage();
		taxPack.setName(name);
		taxPack.setProjectKey(project);
		taxPack.setEntityHierarchyKey(entityHierarchy);
		taxPack.setLegalEntityCode(legalEntity);
		taxPack.setCurrencyCode("EUR");
		// The jurisdiction is the owner code of the taxonomy.
		taxPack.setJurisdictionCode("EBA");
		taxPack.setTaxonomyCode(taxonomy);
		taxPack.setModuleCode(module);
		taxPack.setTimeHierarchy(timeHierarchy);
		// Level 1, because every quarter line item is a leaf set on level_1.
		taxPack.setTimeHierarchyLevel(1);
		return taxPack;
	}

	private static int hierarchy(JdbcTemplate jdbc, String name, int categoryCode) {
		return key(jdbc, "insert into hierarchy_definition (hierarchy_nm, hierarchy_category_sk, created_dttm)"
				+ " select ?, min(category_definition_sk), now() from category_definition where object_cd = 'HierarchyCategory' and category_cd = ?"
				+ " returning hierarchy_definition_sk", name, categoryCode);
	}

	/**
	 * Used both for selects and for insert ... returning. Spring throws unless exactly one row
	 * comes back.
	 */
	private static int key(JdbcTemplate jdbc, String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}
}
