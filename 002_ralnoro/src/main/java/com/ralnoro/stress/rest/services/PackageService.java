/*
 * Manages taxonomy packages. Each package is a row of taxonomy_package_def that ties a project to
 * a legal entity, currency, jurisdiction, taxonomy, module and time hierarchy, chosen from values
 * read from the main database and from the DPM tables reached through ssrJdbcTemplate. Creating or
 * refreshing a package writes the row with an Executing status, then hands it to a background
 * PackageCreateRunnable. That runnable builds the sheet category, custom hierarchies, sheet
 * templates, sheets and report configurations, links each one to its owner in owner_x_object, and
 * rewrites package_status_cd when it finishes. Listing, refreshing and deleting follow those
 * owner_x_object links, and create, refresh, update, delete and validation are refused while the
 * project is locked. Landing-area data sets named after a package's jurisdiction and module are
 * listed, checked through SAS and loaded, and sheet validation runs on its own thread, setting the
 * sheets' validation status before and after.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.regrpt.rptrend.HierGenerator;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.data.NoData;
import com.ralnoro.risk.output.data.PackageLandingAreaData;
import com.ralnoro.risk.output.data.PackageReportData;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.generators.DataSufficiencyGenerator;
import com.ralnoro.risk.output.generators.PackageReportGenerator;
import com.ralnoro.risk.output.generators.TaxonomyReportHelper;
import com.ralnoro.risk.output.generators.TaxonomyReportHelper.PartSheet;
import com.ralnoro.risk.output.generators.TaxonomyReportHelper.ReportInfo;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportConfigCategory;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.Axis;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.StressValidationException;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.jdbc.LandingDataImportResultSet;
import com.ralnoro.stress.jdbc.mapper.HierarchyMapper;
import com.ralnoro.stress.jdbc.mapper.MessageMapper;
import com.ralnoro.stress.jdbc.mapper.TaxonomyPackageMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.process.parm.bean.BaseParm;
import com.ralnoro.stress.process.parm.bean.BaseParm.ParmType;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun;
import com.ralnoro.stress.process.parm.bean.PackagesReportsRun.PackageReportType;
import com.ralnoro.stress.process.parm.bean.SasReport;
import com.ralnoro.stress.rest.reps.Artifact;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.NameItem;
import com.ralnoro.stress.rest.reps.ReportConfigArtifact;
import com.ralnoro.stress.rest.reps.SheetArtifact;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.TaxonomyPackage;
import com.ralnoro.stress.rest.reps.TaxonomyValue;
import com.ralnoro.stress.rest.reps.TaxonomyValues;
import com.ralnoro.stress.rest.services.KeyService.KeyPrefix;
import com.ralnoro.stress.rest.services.dataload.Data;
import com.ralnoro.stress.rest.services.dataload.DataLoader;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.taxonomy.DpmHeaderMapper;
import com.ralnoro.stress.taxonomy.DpmHeaderResultSet;
import com.ralnoro.stress.taxonomy.DpmUtil.Dim;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.ObjectMessageHelper;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.stress.util.Utils.VM;
import com.ralnoro.text.SASFormat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.trans.XPathException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class PackageService extends BaseService implements IPackageService {
	private static final Log log = LogFactory.getLog(PackageService.class);

	/**
	 * Main application database; holds the package, sheet, hierarchy, owner_x_object and
	 * object_message tables.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * Built on the same data source as jdbcTemplate; used where statements bind named parameters
	 * from TaxonomyPackage bean properties.
	 */
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	private IConfigService configService;

	private IHierarchyService hierarchyService;
	
	private IAccessControlService accessControlService;
	
	/**
	 * Separate database holding the DPM reference tables (dpm_currency, dpm_owner, dpm_taxonomy,
	 * dpm_module) that the choice lists and hierarchy headers are read from.
	 */
	private JdbcTemplate ssrJdbcTemplate;
	
	private IKeyService keyService;

	@Autowired
	public PackageService(AtomikosNonXADataSourceBean dataSource, AtomikosNonXADataSourceBean ssrDataSource,
			IConfigService configService, IHierarchyService hierarchyService, IAccessControlService accessControlService, 
			IKeyService keyService) {
		
		// jdbcTemplate and namedParameterJdbcTemplate both wrap dataSource, so named-parameter
		// updates and plain queries hit the same tables; ssrJdbcTemplate alone wraps
		// ssrDataSource.
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.ssrJdbcTemplate = new JdbcTemplate(ssrDataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.configService = configService;
		this.hierarchyService = hierarchyService;
		this.accessControlService = accessControlService;
		this.keyService = keyService;
	}

	/**
	 * Builds every choice list a package form needs. Missing lists are collected as messages
	 * instead of stopping at the first one, and if any message was collected the lists are
	 * discarded and a single StressValidationException carries all of them. Any exception thrown
	 * while querying collapses into the one "no DPM" message.
	 */
	@Override
	public TaxonomyValues getTaxonomyValues(int projectKey) {
		TaxonomyValues taxValues = new TaxonomyValues();
		TaxonomyValueMapper tvMapper = new TaxonomyValueMapper(); 
		List<I18NMessage> errors = new MessageLoggingArrayList<>();

		try {
			// Entity hierarchies
			String sql = new StringBuilder()
	        .append("select distinct hd.*, cd.category_definition_nm as hierarchy_category_nm, cd.category_cd from hierarchy_definition hd ")
	        .append("join sheet_definition sd on sd.project_definition_sk = ").append(projectKey)
	        .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk")
	        .append(" join category_definition cd on cd.category_definition_sk = hd.category_definition_sk")
	        .append(" where hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
	        .append(" and hd.category_definition_sk = ").append(hierarchyService.getEntityHierarchyCategory().getKey()).toString();

	        // Entity hierarchies that appear on an axis of some template used by this project's
	        // sheets; distinct removes repeats when several sheets share a template.
	        List<Hierarchy> entityHiers = jdbcTemplate.query(sql, new HierarchyMapper());

	        // When no project sheet uses an entity hierarchy, every hierarchy in the entity
	        // category is offered instead.
	        if (entityHiers.isEmpty()) {
	        	entityHiers = hierarchyService.listHierarchies(hierarchyService.getEntityHierarchyCategory());
	        }

	        if (entityHiers.isEmpty()) {
				errors.add(new I18NMessage("services.taxonomy.package.get.values.no.entities.txt"));
	        }
	        else {
	        	List<TaxonomyValue> entityHierValues = new ArrayList<>();	        	

	        	for (Hierarchy hier : entityHiers) {
	        		TaxonomyValue entityHierValue = new TaxonomyValue();
	        		// The code joins name and version, with a fixed placeholder for an empty
	        		// version, e.g. name "LE" and version "" give "LE-__NO__VERSION__", while
	        		// version "2" gives "LE-2".
	        		entityHierValue.setCode(hier.getName() + "-" + (hier.getVersion().isEmpty() ? "__NO__VERSION__" : hier.getVersion()));
	        		entityHierValue.setName(hier.getName());
	        		entityHierValue.setVersion(hier.getVersion());
	        		entityHierValue.setKey(hier.getKey());
	        		entityHierValues.add(entityHierValue);
	        	}

	        	taxValues.setEntityHierarchies(entityHierValues);

		        // LegalEntityIds
		        sql = "select hli.li_key, hli.member_nm, hd.hierarchy_nm || '-' || hd.hierarchy_version_txt from hierarchy_line_item hli"
		        		+ " join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk and "
		        		+ Utils.toLists("hd.hierarchy_definition_sk", entityHiers, "Key")
		        		+ " join category_definition hc on hc.category_definition_sk = hd.category_definition_sk and hc.category_cd = "
		                + HierarchyCategory.HierarchyCategoryCode.ENTITY.getCode()
	                    + " order by hli.li_order_no";

		        // Legal entity ids are the line items of those entity hierarchies in line-item
		        // order: li_key becomes the code, member_nm the name, and the hierarchy's
		        // name-version the owner code.
		        taxValues.setLegalEntityIds(jdbcTemplate.query(sql, tvMapper));
	        }

	        // Currencies
	        sql = "select currency_cd, currency_desc, null from dpm_currency order by currency_desc";
	        // Currencies come from the DPM database; the third selected column is null, so their
	        // owner codes are null.
	        List<TaxonomyValue> values = ssrJdbcTemplate.query(sql, tvMapper);
	        
	        if (!values.isEmpty()) {
	        	taxValues.setCurrencies(values);
	        }
	        else {
				errors.add(new I18NMessage("services.taxonomy.package.get.values.no.currencies.txt"));
	        }
	        
	        // Jurisdictions
	        sql = "select owner_cd, owner_desc, null from dpm_owner order by owner_desc";
	        values = ssrJdbcTemplate.query(sql, tvMapper);
	        
	        if (!values.isEmpty()) {
	        	taxValues.setJurisdictions(values);
	        }
	        else {
				errors.add(new I18NMessage("services.taxonomy.package.get.values.no.jurisdictions.txt"));
	        }

	        // The project supplies the as-of date that filters taxonomies by their effective
	        // period.
	        Project project = ((IConfigService)BeanGetter.getBean("configService")).getProject(projectKey);

	        // Taxonomies are looked up only for the jurisdictions just found, and only when some
	        // were found.
	        if (!taxValues.getJurisdictions().isEmpty()) {
	        // Taxonomies
		        sql = "select t.taxonomy_cd, t.taxonomy_label_txt, o.owner_cd from dpm_taxonomy t join dpm_framework df on df.framework_id = t.framework_id"
		        			+ " join dpm_owner o on o.owner_id = df.owner_id"
			        		+ " where ((? < t.effective_to_dt) or (t.effective_to_dt is null)) and ? >= t.effective_from_dt and "
		        			+ Utils.toLists("owner_cd", taxValues.getJurisdictions(), "Code", VM.Parens, VM.Quote)
		        			+ " order by o.owner_cd, t.taxonomy_label_txt";
		        
		        // Both placeholders take the as-of date, so a taxonomy qualifies when
		        // effective_from_dt is on or before that date and effective_to_dt is after it or
		        // null; e.g. from 2020-01-01 to 2021-01-01 includes 2020-12-31 but not 2021-01-01.
		        // Its owner code is its jurisdiction's owner_cd.
		        values = ssrJdbcTemplate.query(sql, tvMapper, new Object [] { project.getAsOfDate(), project.getAsOfDate() } );
		        
		        if (!values.isEmpty()) {
		        	taxValues.setTaxonomies(values);
		        }
		        else {
					errors.add(new I18NMessage("services.taxonomy.package.get.values.no.taxonomies.txt"));
		        }
	        }

	        // The taxonomy list is set only when the query above found rows, so it may still be
	        // null here.
	        if (taxValues.getTaxonomies() != null && !taxValues.getTaxonomies().isEmpty()) {
		        // Modules
		        
		        sql = "select dm.module_cd, dm.module_label_txt, dt.taxonomy_cd from dpm_module dm join dpm_taxonomy dt on"
	        			+ " dt.taxonomy_id = dm.taxonomy_id"
		        		+ " where "
		        		+ Utils.toLists("taxonomy_cd", taxValues.getTaxonomies(), "Code", VM.Parens, VM.Quote)
		                + " order by dt.taxonomy_cd, dm.module_label_txt";

		        // Modules carry their taxonomy_cd as owner code; validate relies on this to
		        // require that the chosen module belongs to the chosen taxonomy.
		        values = ssrJdbcTemplate.query(sql, tvMapper);

		        if (!values.isEmpty()) {
		        	taxValues.setModules(values);
		        }
		        else {
					errors.add(new I18NMessage("services.taxonomy.package.get.values.no.modules.txt"));
		        }
	        }

	        // Time ids
	        sql = new StringBuilder()
	        .append("select distinct hd.*, cd.category_definition_nm as hierarchy_category_nm, cd.category_cd from hierarchy_definition hd ")
	        .append("join sheet_definition sd on sd.project_definition_sk = ").append(projectKey)
	        .append(" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk")
	        .append(" join category_definition cd on cd.category_definition_sk = hd.category_definition_sk")
	        .append(" where hd.hierarchy_definition_sk = sta.hierarchy_definition_sk")
	        .append(" and hd.category_definition_sk = ").append(hierarchyService.getTimeHierarchyCategory().getKey()).toString();

	        // Same lookup as for entity hierarchies above, restricted to the time hierarchy
	        // category, with the same fallback to the whole category.
	        List<Hierarchy> timeHiers = jdbcTemplate.query(sql, new HierarchyMapper());
	        
	        if (timeHiers.isEmpty()) {
	        	timeHiers = hierarchyService.listHierarchies(hierarchyService.getTimeHierarchyCategory());
	        }
	        
	        if (timeHiers.isEmpty()) {
	        	errors.add(new I18NMessage("services.taxonomy.package.get.values.no.modules.txt"));
	        }
	        else {
	        	List<TaxonomyValue> timeHierValues = new ArrayList<>();

	        	for (Hierarchy hier : timeHiers) {
	        		TaxonomyValue timeHierValue = new TaxonomyValue();
	        		timeHierValue.setCode(hier.getName() + "-" + (hier.getVersion().isEmpty() ? "__NO__VERSION__" : hier.getVersion()));
	        		timeHierValue.setName(hier.getName());
	        		timeHierValue.setVersion(hier.getVersion());
	        		timeHierValue.setKey(hier.getKey());
	        		timeHierValues.add(timeHierValue);
	        	}

	        	taxValues.setTimeHierarchies(timeHierValues);

		        sql = "select hl.level_no, hl.level_nm, hd.hierarchy_nm || '-' || hd.hierarchy_version_txt from hierarchy_level hl"
		        	+ " join hierarchy_definition hd on hd.hierarchy_definition_sk = hl.hierarchy_definition_sk"
		        	+ " where " + Utils.toLists("hl.hierarchy_definition_sk", timeHiers, "Key")
		        	+ " order by hl.hierarchy_definition_sk, hl.level_no";

		        // Time ids are hierarchy levels: level_no as the code, level_nm as the name, and
		        // the hierarchy's name-version as the owner code.
		        taxValues.setTimeIds(jdbcTemplate.query(sql, tvMapper));
	        }
		}
		catch (Exception e)  {
			errors.add(new I18NMessage("services.taxonomy.package.get.values.no.DPM.txt"));
		}

		if (!errors.isEmpty()) {
			throw new StressValidationException("services.taxonomy.package.get.values.fail.txt", errors);
		}

		return taxValues;
	}

	/**
	 * Maps rows positionally: column 1 to code, column 2 to name, column 3 to owner code; each
	 * query that uses it selects exactly those three columns in that order.
	 */
	private static class TaxonomyValueMapper implements RowMapper<TaxonomyValue> {
		@Override
		public TaxonomyValue mapRow(ResultSet rs, int rowNum) throws SQLException {
			TaxonomyValue value = new TaxonomyValue();
			value.setCode(rs.getString(1));
			value.setName(rs.getString(2));
			value.setOwnerCode(rs.getString(3));
			return value;
		}
	}

	/**
	 * Steps run in order: refuse on a locked project, validate the choices, stamp creator and
	 * times, insert with Executing status, read back the generated key, then start the background
	 * build.
	 */
	@Override
	public TaxonomyPackage createTaxonomyPackage(TaxonomyPackage taxPack) {
		// getLockedProjects takes a project key, or a subquery yielding project keys, as text; a
		// non-empty answer means a locked project is involved.
		String lockedProjects = configService.getLockedProjects(String.valueOf(taxPack.getProjectKey()));
		
		if (!lockedProjects.isEmpty())
			throw new StressException("services.taxonomy.package.cannot.create.on.locked.project.txt");

		// Validation re-reads all choice lists, so a value that was valid when the form was filled
		// but has since vanished from the DPM tables is rejected here.
		validate(taxPack);

		taxPack.setCreatedByUser(RiskSessionHolder.getSession().getUser().getName());
		taxPack.setCreatedTime(new Timestamp(System.currentTimeMillis()));
		
		// On creation the updated user and time equal the created ones.
		taxPack.setUpdatedByUser(taxPack.getCreatedByUser());
		taxPack.setUpdatedTime(taxPack.getCreatedTime());
		
		// Executing marks the package as being built; PackageCreateRunnable later replaces this
		// status with null on success or the Error code.
		taxPack.setPackageStatus(JobStatus.Executing);
		
		String sql = "INSERT INTO taxonomy_package_def (project_definition_sk, taxonomy_package_nm, taxonomy_package_desc," +
			" entity_hierarchy_definition_sk, entity_li_key, currency_cd, taxonomy_cd," +
			" module_cd, created_user_id, created_dttm, updated_user_id, updated_dttm, filing_status_txt, time_hierarchy_definition_sk," +
			" time_level_no, owner_cd, package_status_cd)" +
			" VALUES (:projectKey, :name, :description," +
	        " :entityHierarchyKey, :legalEntityCode, :currencyCode, :taxonomyCode, :moduleCode, :createdByUser," +
	        " :createdTime, :updatedByUser, :updatedTime, :filingStatus, :timeHierarchy," +
	        " :timeHierarchyLevel, :jurisdictionCode, :packageStatusCode)";

		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(taxPack);
		
		KeyHolder keyHolder = new GeneratedKeyHolder();
		
		try {
			// Naming the key column makes GeneratedKeyHolder return it under that name, which the
			// line below reads.
			namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String [] { "taxonomy_package_def_sk" });
		}
		catch (DuplicateKeyException e) {
			// A duplicate key is reported as a duplicate package name.
			throw new StressException("rest.taxonomy.duplicate.fmt.txt", new Object[] { taxPack.getName() });
		}
		
		// The generated key is read as a Number because its Java type depends on the JDBC driver.
		taxPack.setKey(((Number) keyHolder.getKeys().get("taxonomy_package_def_sk")).intValue());
		
		// Must run after the key is set, since the background build uses the key to write
		// messages, ownership rows and the final status.
		initiateBackgroundLoad(taxPack);
		return taxPack;
	}

	/**
	 * Rebuilds a package's generated content: marks it Executing, deletes its owned templates,
	 * categories, report configurations and hierarchies, and starts the background build again.
	 * Unlike deletion, the hierarchy category is kept, and loadHierarchySheets finds it again by
	 * its name.
	 */
	@Override
	public TaxonomyPackage refreshTaxonomyPackage(int taxPackKey) throws Exception {
		// The lock check is given a subquery that resolves the package's project.
		String lockedProjects = configService.getLockedProjects(
				String.valueOf("select project_definition_sk from taxonomy_package_def where taxonomy_package_def_sk = " + taxPackKey));
		
		if (!lockedProjects.isEmpty())
			throw new StressException("services.taxonomy.package.cannot.regen.on.locked.project.txt");

		TaxonomyPackage taxPack = getTaxonomyPackage(taxPackKey);
		// The refresh is recorded as a new creation: created user and time are overwritten, while
		// the updated fields are left alone.
		taxPack.setCreatedByUser(RiskSessionHolder.getSession().getUser().getName());
		taxPack.setCreatedTime(new Timestamp(System.currentTimeMillis()));
		taxPack.setPackageStatus(JobStatus.Executing);
		
		String sql = new StringBuilder()
		    .append("UPDATE taxonomy_package_def SET created_user_id = :createdByUser, created_dttm = :createdTime, package_status_cd = '")
		    .append(JobStatus.Executing.getCode())
		    .append("'")
		    .append(" where taxonomy_package_def_sk = ").append(taxPackKey).toString();
		
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(taxPack);
		
		namedParameterJdbcTemplate.update(sql, fileParameters);
		
		String ownerSks = Integer.toString(taxPackKey);

		deleteOwnedObjects(
				ownerSks,
    			ObjectType.SheetTemplate,
    			ObjectType.SheetTemplateCategory,
    			ObjectType.ReportConfig,
    			ObjectType.ReportConfigCategory,
    			ObjectType.Hierarchy);
		
		// getTaxonomyPackage filled in the report configurations that deleteOwnedObjects just
		// removed; clearing them makes PackageCreateRunnable create them again, because it skips
		// that step when the list is non-empty.
		taxPack.setReportConfigs(null);
		initiateBackgroundLoad(taxPack);
		
		// Re-reading returns the package with its Executing status and without the deleted
		// artifacts.
		return getTaxonomyPackage(taxPackKey);
	}
	
	private void initiateBackgroundLoad(TaxonomyPackage taxPack) {
		if (System.getProperty("taxonomy.test.load.time") == null) {
			PackageCreateRunnable run = new PackageCreateRunnable(
					taxPack,
					RiskSessionHolder.getSession(),
					SecurityContextHolder.getContext().getAuthentication(),
					jdbcTemplate,
					this.ssrJdbcTemplate,
					this.hierarchyService,
					(IConfigService)getBean("configService"),
					this.keyService);

			new Thread(run).start();
		}
		else {
	    	Thread t = new Thread() {
	    	    private int taxPackKey = taxPack.getId();

	    	    public void run() {
	    	    	try {
						log.debug("BEGIN run() for TEST PACKAGE EXECUTION - TIME ONLY");
						Thread.sleep(Integer.parseInt(System.getProperty("taxonomy.test.load.time")) * 1000);
						
						// A null status is what the real build writes on success, so the test
						// thread mimics a successful load.
						jdbcTemplate.update("UPDATE taxonomy_package_def SET package_status_cd = null where taxonomy_package_def_sk = " + taxPackKey);
						log.debug("END run() for TEST PACKAGE EXECUTION - TIME ONLY");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    	    }
	    	};
	    	
	    	t.start();			
		}
	}

	/**
	 * Stops at the first failing field. Each coded value must match an entry in its list, the
	 * module must also match the chosen taxonomy as owner, and the time hierarchy must be
	 * non-zero; the time hierarchy level is not checked.
	 */
	private void validate(TaxonomyPackage taxPack) {
        TaxonomyValues taxValues = getTaxonomyValues(taxPack.getProjectKey());

		check(taxPack.getName(), "services.taxonomy.package.name.required.txt");

        check(taxPack.getLegalEntityCode(), null, "services.taxonomy.package.entity.required.txt", taxValues.getLegalEntityIds(), "LegalEntityCode");
        check(taxPack.getCurrencyCode(), null, "services.taxonomy.package.currency.required.txt", taxValues.getCurrencies(), "CurrencyCode");
        check(taxPack.getJurisdictionCode(), null, "services.taxonomy.package.owner.required.txt", taxValues.getJurisdictions(), "JurisdictionCode");
        check(taxPack.getTaxonomyCode(), null, "services.taxonomy.package.taxonomy.required.txt", taxValues.getTaxonomies(), "TaxonomyCode");
        check(taxPack.getModuleCode(), taxPack.getTaxonomyCode(), "services.taxonomy.package.module.required.txt", taxValues.getModules(), "ModuleCode");
        check(taxPack.getTimeHierarchy(), "services.taxonomy.package.time.hierarchy.required.txt");
	}

	/**
	 * Null, empty and whitespace-only values all count as missing.
	 */
	private void check(String value, String msgKey) {
		if (value == null || value.trim().isEmpty()) {
			throw new StressValidationException(msgKey);
		}
	}

	/**
	 * Zero stands for an unset key.
	 */
	private void check(int value, String msgKey) {
		if (value == 0) {
			throw new StressValidationException(msgKey);
		}
	}

	/**
	 * Requires a value, then finds the first list entry whose code equals it and, when ownerValue
	 * is given, whose owner code also equals ownerValue. For example, module "M1" with taxonomy
	 * "T2" fails if M1 is listed only under T1. The error names the value and the column label.
	 */
	private TaxonomyValue check(String value, String ownerValue, String reqMsgKey, List<TaxonomyValue> values, String column) {
		check(value, reqMsgKey);
		
		TaxonomyValue rc = null;
		
		for (TaxonomyValue tv : values) {
			if (tv.getCode().equals(value) && (ownerValue == null || tv.getOwnerCode().equals(ownerValue))) {
				rc = tv;
				break;
			}
		}
		
		if (rc == null) {
			throw new StressException("rest.taxonomy.package.save.validation.fmt.txt", value, column);
		}
		
		return rc;
	}

	@Override
	public List<TaxonomyPackage> listTaxonomyPackages(int projectKey) {
		// The mapper returns bare package rows; initTaxonomyPackages then attaches messages,
		// hierarchies, sheets and report configurations.
		List<TaxonomyPackage> taxPacks = jdbcTemplate.query(TaxonomyPackageMapper.getSQLByProject(projectKey), new TaxonomyPackageMapper());
		initTaxonomyPackages(taxPacks, projectKey);
		
		return taxPacks;
	}

	@Override
	public TaxonomyPackage getTaxonomyPackage(int taxPackKey) {
		// Spring's queryForObject throws EmptyResultDataAccessException when no package has this
		// key.
		TaxonomyPackage taxPack = jdbcTemplate.queryForObject(
				TaxonomyPackageMapper.getSQLByTaxonomyPackage(taxPackKey),
				new TaxonomyPackageMapper());

		initTaxonomyPackages(Utils.toList(taxPack), taxPack.getProjectKey());
		
		return taxPack;
	}

	/**
	 * One mapper serves three queries. Column 1 is always the package key, which is used to find
	 * the package and attach the new artifact to it, and setType decides how the remaining columns
	 * are read. The list that jdbcTemplate.query returns is ignored; the attachments to the
	 * packages are the result.
	 */
	private static class ArtifactMapper implements RowMapper<Artifact> {
		private final Map<Integer, TaxonomyPackage> keyToTaxPack = new HashMap<>();
		
		ObjectType type;
		
		public ArtifactMapper(List<TaxonomyPackage> taxPacks) {
			for (TaxonomyPackage taxPack : taxPacks) {
				keyToTaxPack.put(taxPack.getKey(), taxPack);
			}
		}
		
		public void setType(ObjectType type) {
			this.type = type;
		}

		@Override
		public Artifact mapRow(ResultSet rs, int rowNum) throws SQLException {
			Artifact artifact = null;
			int taxPackKey = rs.getInt(1);
			// A row for a package outside the mapped list produces a null artifact and attaches
			// nothing.
			TaxonomyPackage taxPack = keyToTaxPack.get(taxPackKey);
			
			if (taxPack != null) {
				String name = rs.getString(2);
				int id = rs.getInt(3);

				// setType must be called before each query; a null type makes this switch throw.
				switch (type) {
					case Sheet:
						// NotRun is exposed as no status (null), the same as the report branch
						// below.
						JobStatus validationStatus = JobStatus.valueOfCode(rs.getString(4));
						if (validationStatus == JobStatus.NotRun)
							validationStatus = null;
						Timestamp validationTime = rs.getTimestamp(5);
						// Column 6 is the number of validation-error data points counted for the
						// sheet.
						int count = rs.getInt(6);
						artifact = new SheetArtifact(name, id, validationStatus, count, validationTime);
						taxPack.addSheet((SheetArtifact)artifact);
						break;
					case Hierarchy:
						artifact = new Artifact(name, id);
						taxPack.addHierarchy(artifact);
						break;
					case ReportConfig:
						JobStatus reportStatus = JobStatus.valueOfCode(rs.getString(4));
						if (reportStatus == JobStatus.NotRun)
							reportStatus = null;
						Timestamp reportTime = rs.getTimestamp(5);
						artifact = new ReportConfigArtifact(name, id, reportStatus, reportTime);
						taxPack.addReportConfig((ReportConfigArtifact)artifact);
						break;
				}
			}
			
			return artifact;
		}
	}
	
	/**
	 * Runs nothing for an empty list. Otherwise four queries each fill one part of the listed
	 * packages: messages, owned hierarchies, owned sheets with validation data, and owned report
	 * configurations with their latest published status.
	 */
	private void initTaxonomyPackages(List<TaxonomyPackage> taxPacks, int projectKey) {
		if (!taxPacks.isEmpty()) {
			ArtifactMapper artifactMapper = new ArtifactMapper(taxPacks);
			MessageMapper mapper = new MessageMapper(taxPacks, ObjectType.Package);
			// MessageMapper attaches each package's object_message rows to the matching package as
			// a side effect of the query.
			jdbcTemplate.query(mapper.getSql(), mapper);

	        artifactMapper.setType(ObjectType.Hierarchy);
			String sql = new StringBuilder()
	        .append("select tp.taxonomy_package_def_sk, hd.hierarchy_nm, hd.hierarchy_definition_sk from taxonomy_package_def tp ")
	        
	        .append(" join owner_x_object oxo on oxo.owner_cd = '").append(ObjectType.Package.getCode()).append("'")
	        .append(" and oxo.owner_sk = tp.taxonomy_package_def_sk")
	        .append(" and oxo.object_cd = '").append(ObjectType.Hierarchy.getCode()).append("'")
	        
	        .append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = oxo.object_sk")
	        .append(" where ").append(Utils.toLists("tp.taxonomy_package_def_sk", taxPacks, "Id")).toString();
	        
	        // Hierarchies are found through owner_x_object rows whose owner is the package and
	        // whose object is a hierarchy.
	        jdbcTemplate.query(sql, artifactMapper);

	        artifactMapper.setType(ObjectType.Sheet);

			// Sheets are the project's sheet definitions built from package-owned templates. Each
			// one is grouped with a count of its validation-error data points across all the
			// project's iterations.
			sql = new StringBuilder()
	        .append("select tp.taxonomy_package_def_sk, st.sheet_template_nm, s.sheet_definition_sk, s.validation_status_cd,").append(" s.validation_dttm, count(dpv.data_point_key) from taxonomy_package_def tp ")
	        
	        .append(" join owner_x_object oxo on oxo.owner_cd = '").append(ObjectType.Package.getCode()).append("'")
	        .append(" and oxo.owner_sk = tp.taxonomy_package_def_sk")
	        .append(" and oxo.object_cd = '").append(ObjectType.SheetTemplate.getCode()).append("'")
	        
	        .append(" join sheet_template st on st.sheet_template_sk = oxo.object_sk")
	        .append(" join sheet_definition s on s.sheet_template_sk = st.sheet_template_sk and tp.project_definition_sk = s.project_definition_sk")
	        .append(" join project_iteration pi on pi.project_definition_sk = s.project_definition_sk")
	        // the sheets' validation errors, in the project's data table once its first data load made it
	        .append(" left join ").append(DataLoader.dataTableExists(jdbcTemplate, projectKey) ? Data.getDataTableName(projectKey)
	        		: "(select 0 iteration_sk, '' data_point_value_cd, 0 source_key, '' data_point_key where false)").append(" dpv on dpv.iteration_sk = pi.iteration_sk and dpv.data_point_value_cd = '").append(DataPointValue.DataPointType.validationError.getCode()).append("' and dpv.source_key = s.sheet_definition_sk")
	        
	        .append(" where ").append(Utils.toLists("tp.taxonomy_package_def_sk", taxPacks, "Id"))
	        .append(" group by tp.taxonomy_package_def_sk, st.sheet_template_nm, s.sheet_definition_sk, s.validation_status_cd,").append(" s.validation_dttm")
	        .append(" order by st.sheet_template_nm").toString();
	        // The left join keeps sheets with no errors, which get a count of 0. Before the
	        // project's first data load, the empty derived table with the same columns stands in
	        // for the data table, so every count is 0.
	        jdbcTemplate.query(sql, artifactMapper);

	        artifactMapper.setType(ObjectType.ReportConfig);
            // The CTE picks each configuration's latest published history time, and the second
            // left join fetches that history row. A configuration never published still appears,
            // with null status and time.
            sql = new StringBuilder()
            .append("with report_status as (select out_gen_cfg_sk, max(created_dttm) as max_created_dttm from out_gen_history where published_flg = '1' group by out_gen_cfg_sk) ")
            .append("select tp.taxonomy_package_def_sk, ogc.report_nm, ogc.out_gen_cfg_sk, ogh.report_status_cd, ogh.created_dttm from taxonomy_package_def tp ")
            .append(" join owner_x_object oxo on oxo.owner_cd = '").append(ObjectType.Package.getCode()).append("'")
            .append(" and oxo.owner_sk = tp.taxonomy_package_def_sk")
            .append(" and oxo.object_cd = '").append(ObjectType.ReportConfig.getCode()).append("'")
            .append(" join out_gen_config ogc on ogc.out_gen_cfg_sk = oxo.object_sk")
            .append(" left join report_status rs on rs.out_gen_cfg_sk = ogc.out_gen_cfg_sk")
            .append(" left join out_gen_history ogh on ogh.out_gen_cfg_sk = ogc.out_gen_cfg_sk and ogh.created_dttm = rs.max_created_dttm")
            .append(" where ").append(Utils.toLists("tp.taxonomy_package_def_sk", taxPacks, "Id")).append(" order by ogc.report_nm").toString();

	        jdbcTemplate.query(sql, artifactMapper);
		}
	}

	/**
	 * Validates every field, but writes only name, description, currency, filing status and the
	 * updated stamps; the other choices stay as created. The lock check resolves the project from
	 * the package key.
	 */
	@Override
	public TaxonomyPackage updateTaxonomyPackage(TaxonomyPackage taxPack) {
		String lockedProjects = configService.getLockedProjects(String.valueOf(
				"select project_definition_sk from taxonomy_package_def where taxonomy_package_def_sk = " + taxPack.getKey()));
		
		if (!lockedProjects.isEmpty())
			throw new StressException("services.taxonomy.package.cannot.update.on.locked.project.txt");

		validate(taxPack);
		
		taxPack.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
		taxPack.setUpdatedTime(new Timestamp(System.currentTimeMillis()));

		String sql = "UPDATE taxonomy_package_def SET taxonomy_package_nm = :name, taxonomy_package_desc = :description, currency_cd = :currencyCode," + 
				" updated_user_id = :updatedByUser, updated_dttm = :updatedTime, filing_status_txt = :filingStatus where taxonomy_package_def_sk = " + taxPack.getKey();

		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(taxPack);
		
		try {
			// A duplicate key, as on insert, is reported as a duplicate package name.
			namedParameterJdbcTemplate.update(sql, fileParameters);
		}
		catch (DuplicateKeyException e) {
			throw new StressException("rest.taxonomy.duplicate.fmt.txt", new Object[] { taxPack.getName() });
		}
		
		return getTaxonomyPackage(taxPack.getKey());
	}

	@Override
	public void deleteTaxonomyPackage(int taxPackKey) throws Exception {
		// A single key is passed as text so it can go inside the "in (...)" lists used by the
		// shared delete path.
		deleteTaxonomyPackage(Integer.toString(taxPackKey), true);
	}
	
	@Override
	public void deleteTaxonomyPackagesByProject(List<Integer> projectKeys) throws Exception {
		// The key text is a subquery over the projects; e.g. projects [3, 5] select every package
		// of projects 3 and 5.
		deleteTaxonomyPackage("select taxonomy_package_def_sk from taxonomy_package_def where " + Utils.toLists("project_definition_sk", projectKeys), false);
	}

	/**
	 * ownerSks is SQL text for an "in (...)" list: either a literal key or a subquery. The order
	 * is lock check, owned objects (members before their categories, including the hierarchy
	 * category), package messages, then the package row. When deletingOne is set, exactly one
	 * package row must have been deleted.
	 */
	private void deleteTaxonomyPackage(String ownerSks, boolean deletingOne) throws Exception {
		String lockedProjects = configService.getLockedProjects(
				String.valueOf("select project_definition_sk from taxonomy_package_def where taxonomy_package_def_sk in (" + ownerSks + ")"));
		
		if (!lockedProjects.isEmpty())
			throw new StressException("services.taxonomy.package.cannot.delete.on.locked.project.txt");
		
		deleteOwnedObjects(
				ownerSks,
    			ObjectType.SheetTemplate,
    			ObjectType.SheetTemplateCategory,
    			ObjectType.ReportConfig,
    			ObjectType.ReportConfigCategory,
    			ObjectType.Hierarchy,
    			ObjectType.HierarchyCategory);
		
		jdbcTemplate.update("delete from object_message where object_sk in (" + ownerSks + ") and object_cd = '" + ObjectType.Package.getCode() + "'");
		
		String sql = "delete from taxonomy_package_def where taxonomy_package_def_sk in (" + ownerSks + ")";

		int count = jdbcTemplate.update(sql);

		if (deletingOne && count != 1) {
			throw new StressException("services.taxonomy.package.delete.id.not.exist.fmt.txt", new Object[] { ownerSks });
		}
	}

	/**
	 * Processes the types in the order given. For each type it reads the keys the packages own,
	 * deletes the ownership rows, then deletes the objects through the service for that type.
	 * Callers list members before their categories, e.g. sheet templates before sheet template
	 * categories.
	 */
	private void deleteOwnedObjects(String ownerSks, ObjectType ... types) throws Exception {
		for (ObjectType type : types) {
			List<Integer> ownedKeys = jdbcTemplate.queryForList("select object_sk from owner_x_object where owner_sk in (" +
	        		ownerSks + ") and owner_cd = ? and object_cd = ?", new Object [] { ObjectType.Package.getCode(), type.getCode() }, Integer.class);
	        
	        if (!ownedKeys.isEmpty()) {
	        	// The services are fetched from the bean container on each pass rather than taken
	        	// from the fields.
	        	IConfigService configService = (IConfigService)getBean("configService");
	        	IReportConfigService reportConfigService = (IReportConfigService)getBean("reportConfigService");
	        	
				jdbcTemplate.update("delete from owner_x_object where owner_sk in (" + ownerSks + ") and owner_cd = ? and object_cd = ?",
		        		new Object [] { ObjectType.Package.getCode(), type.getCode() });

				if (!ownedKeys.isEmpty()) {
		        	switch (type) {
		    			case Hierarchy:
		    				for (Integer key : ownedKeys) hierarchyService.deleteHierarchy(key);
		    				break;
		    			case ReportConfig:
		    				for (Integer key : ownedKeys) {
		    					reportConfigService.deleteReportConfig(key);
		    				}
		    				break;
		    			case SheetTemplate:
		    				configService.deleteSheetTemplates(ownedKeys);
		    				break;
		    			case SheetTemplateCategory:
		    				// Also removes the category-to-template ownership rows that
		    				// loadHierarchySheets added with the sheet template category as owner,
		    				// before the categories themselves are deleted.
		    				jdbcTemplate.update("delete from owner_x_object where " + Utils.toLists("owner_sk", ownedKeys) + " and owner_cd = ? and object_cd = ?",
		    						new Object [] { ObjectType.SheetTemplateCategory.getCode(), ObjectType.SheetTemplate.getCode() });

							for (Integer key : ownedKeys) {
		    					configService.deleteSheetCategory(key);
		    				}

		    				break;
		    			case ReportConfigCategory:
		    				for (Integer key : ownedKeys) {
		    					reportConfigService.deleteReportConfigCategory(key);
		    				}
		    				break;
		    			case HierarchyCategory:
		    				for (Integer key : ownedKeys) {
		    					this.hierarchyService.deleteHierarchyCategory(key);
		    				}
		    				break;
		    			default:
		    				break;
		        	}
		        }
			}
		}
    }
	
	/**
	 * Offers one landing-area entry per distinct jurisdiction_module name among the project's
	 * packages, in two forms. The user-suffixed entry carries the negated package key and the
	 * global-suffixed one the key itself, which loadData decodes. For example, package 12 with
	 * owner EBA and module COREP yields "eba_corep"+user suffix with id "-12" and
	 * "eba_corep"+global suffix with id "12". The size is a fixed 1.
	 */
	@Override
	public List<ServerFile> listLandingAreaData(final int projectKey) {
		final List<ServerFile> data = new ArrayList<>();
		
		final Set<String> files = new HashSet<>();
		final String userSuffix = LandingAreaUtil.getUserSuffix();
		final String globalSuffix = LandingAreaUtil.getGlobalSuffix();

		String sql = "select taxonomy_package_def_sk, owner_cd, module_cd, created_dttm from taxonomy_package_def where project_definition_sk = " + projectKey;
		
		jdbcTemplate.query(sql, new RowCallbackHandler() {
	        @Override
	        public void processRow( ResultSet rs )
	                throws SQLException
	        {
        		int taxPackKey = rs.getInt(1);
        		String owner = rs.getString(2);
        		String module = rs.getString(3);

        		String name = (owner + "_" + module).toLowerCase();

        		// A later package with the same lowercased name adds nothing. With no order by,
        		// row order decides which package's key represents a shared name.
        		if (!files.contains(name)) {
	        		for (String suffix : new String [] { userSuffix, globalSuffix }) {
	    				ServerFile file = new ServerFile();
	    				// The suffix is recognised by reference, as the exact string returned by
	    				// getGlobalSuffix above.
	    				file.setId(Integer.toString(suffix == globalSuffix ? taxPackKey : -taxPackKey));
	    				file.setName(name + suffix);
	    				file.setSize(1L);

	    				data.add(file);        				
	        		}
	        		
	        		files.add(name);
        		}
	        }
		});

		return data;
	}

	/**
	 * Runs SAS code that assigns the landing libref to the user or global landing directory and
	 * prints the exist() result for the data set. Anything other than "FILE EXISTS: 1" in the log
	 * raises DataRetrievalFailureException with a localized message naming the data set and
	 * directory.
	 */
	public static void verifyLandingAreaDataSet(final String dsName, final boolean isUser, SASCodeExecutorCapture sas) throws Exception {
		final String landingLibref = LandingAreaUtil.getLandingLibref();
		final String landingDir = LandingAreaUtil.getLandingDir(isUser);
    	String code = "libname " + landingLibref + " \"" + landingDir + "\";\n" +
                "%put FILE EXISTS: %sysfunc(exist(" + LandingAreaUtil.getDsPath(sas, dsName, isUser) + "));";

		String log = sas.execute(code);

		if (!log.contains("FILE EXISTS: 1")) {
			throw new DataRetrievalFailureException(I18NResolver.getText(
					"services.taxonomy.package.landing.area.data.not.found.fmt.txt",
					getLocale(),
					dsName,
					landingDir));
		}
	}

	/**
	 * A negative key selects the user landing area and its absolute value is the package key,
	 * matching the ids from listLandingAreaData. The data set must exist. Each distinct
	 * TEMPLATE_CD in it is loaded as a separate data load, after the line items of matching
	 * package hierarchies have been rebuilt from the data.
	 */
	@Override
	public void loadData(int taxPackKey) throws StressValidationException {
		final boolean isUser = taxPackKey < 0;

		if (isUser) {
			taxPackKey = -taxPackKey;
		}

		SASCodeExecutorCapture sas = null;

		try {
			final TaxonomyPackage taxPack = getTaxonomyPackage(taxPackKey);
			final Project project = ((IConfigService)BeanGetter.getBean("configService")).getProject(taxPack.getProjectKey());

			sas = new SASCodeExecutorCapture(RiskSessionHolder.getSession());
	    	// The data set name is jurisdiction_module in lower case, the same name
	    	// listLandingAreaData offers.
	    	String dsName = (taxPack.getJurisdictionCode() + "_" + taxPack.getModuleCode()).toLowerCase();
	    	verifyLandingAreaDataSet(dsName, isUser, sas);
	    	
	    	String dsFilePath = LandingAreaUtil.getDsFilePath(dsName, isUser);

	    	// The macro opens the data set file, reads its size and last-modified time with finfo,
	    	// closes it and prints both values to the log for the regexes below.
	    	String code = "%macro FileSize(filename);\n" + 
						  "%local rc fid fidc Bytes lastMod;\n" +  
						  "%let rc=%sysfunc(filename(onefile,&filename));\n" + 
						  "%let fid=%sysfunc(fopen(&onefile));\n" + 
						  "%let Bytes=%sysfunc(finfo(&fid,File Size (bytes)));\n" + 
						  "%let lastMod=%sysfunc(finfo(&fid,Last Modified));\n" + 
						  "%let fidc=%sysfunc(fclose(&fid));\n" + 
						  "%let rc=%sysfunc(filename(onefile));\n" + 
						  "%put FILE SIZE: &Bytes;\n" +
						  "%put LAST MODIFIED: &lastMod;\n" + 
						  "%mend FileSize;\n" + 
						  "%FileSize(\"" + dsFilePath + "\");";
					  
			String log = sas.execute(code);

	    	// Requiring digits after "FILE SIZE: " means an echoed macro line holding "&Bytes"
	    	// cannot match. If no size is found, size stays 0 and last-modified stays empty.
	    	Pattern pattern = Pattern.compile("FILE SIZE: ([0-9]+)");
			Matcher matcher = pattern.matcher(log);
			int fileSize = 0;
			String lastModified = "";
			
			if (matcher.find()) {
				fileSize = Integer.parseInt(matcher.group(1));
				// The leading newline matches only a log line that begins with the label, not the
				// "%put LAST MODIFIED:" text inside a statement.
				pattern = Pattern.compile("\\nLAST MODIFIED: (.*)");
				matcher = pattern.matcher(log);
				
				if (matcher.find()) {
					lastModified = matcher.group(1);
				}
			}

			String dsPath = LandingAreaUtil.getDsPath(sas, dsName, isUser);
			JdbcTemplate sasJdbcTemplate = sas.getJdbcTemplate();
			// Each distinct TEMPLATE_CD value is a hierarchy prefix, processed by one pass of the
			// loop below that reuses the same result set.
			List<String> hierPrefixes = sasJdbcTemplate.queryForList("select distinct TEMPLATE_CD from " + dsPath, String.class);
			final LandingDataImportResultSet rs = new LandingDataImportResultSet(sas, dsPath, dsFilePath, lastModified, jdbcTemplate, taxPack, isUser);
			final IDataLoadService dataLoadService = (IDataLoadService)BeanGetter.getBean("dataLoadService");

			for (final String hierPrefix : hierPrefixes) {
				final Map <String, Integer> dimToHierkey = new HashMap<>();
				// The second argument is the project-package name, the same name
				// loadHierarchySheets gives the package's custom hierarchy category.
				rs.setHierarchyPrefix(hierPrefix, project.getProjectName() + "-" + taxPack.getName());
				// For example, TEMPLATE_CD "c 01.00" gives prefixLikey "c_01.00". The LIKE pattern
				// below is then "C_01_00_%_999", matching package-owned line items such as
				// "C_01_00_X_999".
				String prefixLikey = hierPrefix.trim().replaceAll(" ", "_");

		        	jdbcTemplate.query(
		        			new StringBuilder()
			        		.append("select li_key, hierarchy_definition_sk from hierarchy_line_item where li_key like ?")
			        		.append(" and hierarchy_definition_sk in (select object_sk")
			        		.append(" from owner_x_object")
			            	.append(" where owner_cd = '").append(ObjectType.Package.getCode()).append("'")
			            	.append(" and owner_sk = ").append(taxPack.getKey()).append("")
			            	.append(" and object_cd = '").append(ObjectType.Hierarchy.getCode()).append("')").toString(),
			            	new Object [] { prefixLikey.toUpperCase().replaceAll("\\.", "_") + "_%_999" },
				        	new RowCallbackHandler() {
				                @Override
				                public void processRow( ResultSet rs )
				                        throws SQLException
				                {
				                	String liKey = rs.getString(1);
				                	int hierKey = rs.getInt(2);
				
				                    // The two characters before "_999" name the dimension: for
				                    // "C_01_00_X_999", offset is length minus 6 and the substring
				                    // is "_X". This maps each dimension to its hierarchy key.
				                    if (liKey.endsWith("_999")) {
				                    	int offset = (liKey.length() - 6);
				                    	dimToHierkey.put(liKey.substring(offset, offset + 2), hierKey);
				                    }
				                }
				            });
		
		        // Recreate the line items of the package hierarchies from the landing area data
		        if (!dimToHierkey.isEmpty()) {
		            String hierKeysList = Utils.toLists("hierarchy_definition_sk",  dimToHierkey.values());
		            String workgroupSubQuery = "SELECT hierarchy_line_item_sk  FROM hierarchy_line_item WHERE " + hierKeysList;
		    		// Workgroup links go first because their subquery selects the line items that
		    		// the next statement deletes.
		    		accessControlService.deleteObjectWorkgroups(ObjectType.HierarchyLineItem, workgroupSubQuery);
		    		jdbcTemplate.update("delete from hierarchy_line_item where " + hierKeysList);
		
		    		Map<Integer, List<HierarchyLineItem>> hierKeyToLineItems = new HashMap<>();
		    		Map<Integer, Set<String>> dimToLikeys = new HashMap<>();
		    		
		            // One pass over the landing rows makes a line item for each new key per
		            // hierarchy. The key is read from the column named prefixLikey plus the
		            // dimension (e.g. "c_01.00" + "_X"), and the value comes from COLUMN_CD for
		            // _X, ROW_CD for _Y and SHEET_CD for any other dimension.
		            while (rs.next()) {
		                for (String dim : dimToHierkey.keySet()) {
		                    Integer hierKey = dimToHierkey.get(dim);
		                    // The seen-key sets are keyed by hierarchy key, so a repeated key
		                    // within one hierarchy is added only once.
		                    Set<String> likeys = dimToLikeys.get(hierKey);
		                    
		                    if (likeys == null) {
		                        likeys = new HashSet<>();
		                        dimToLikeys.put(hierKey, likeys);
		                    }
		
		                    String likey = rs.getString(prefixLikey + dim);
		                    
		                    if (!likeys.contains(likey)) {
		                        likeys.add(likey);
		                        String value;
		
		                        if (dim.equals("_X")) {                    	
		                            value = rs.getString("COLUMN_CD");
		                        }
		                        else if (dim.equals("_Y")) {
		                            value = rs.getString("ROW_CD");
		                        }
		                        else {
		                            value = rs.getString("SHEET_CD");
		                        }
		
		                        HierarchyLineItem lineItem = new HierarchyLineItem(hierKey, likey, 1, 0, 0, null, null, 0, value, 1, null);
		                        List<HierarchyLineItem> lineItems = hierKeyToLineItems.get(hierKey);
		                        
		                        if (lineItems == null) {
		                        	lineItems = new ArrayList<>();
		                        	hierKeyToLineItems.put(hierKey, lineItems);
		                        }
		                        
		                        lineItems.add(lineItem);
		                    }
		                }
		            }
		            
		            for (Integer hierKey : hierKeyToLineItems.keySet()) {
		            	// Line items are created per hierarchy after the whole scan, once all keys
		            	// are known.
		            	hierarchyService.createHierarchyLineItems(hierKey, hierKeyToLineItems.get(hierKey));
		            }
		            
		            // Rewinds the result set so the data load below reads every row that this scan
		            // consumed.
		            rs.first();
		        }			

				// The load is described as "<user or global>/<data set> - <prefix>" and read as
				// hierarchy-based landing-area data.
				dataLoadService.loadDataFromResultSet(
	        		taxPack.getProjectKey(), null,
	        		(isUser ? LandingAreaUtil.getUserName() : "global") + "/" + dsName + " - " + prefixLikey,
	        		rs,
	        		fileSize,
	        		DataLoadEventDetail.DataLoadFileLocationType.landingArea,
	        		true,
	        		DataPointValue.DataPointSource.dataLoad, null, null, DataLoadService.DataFormat.HierarchyBased);
			}		
		}
		catch (DataRetrievalFailureException drfe) {
			throw drfe;
		}
		catch (StressValidationException sve) {
			throw sve;
		}
		catch (Exception e) {
			throw new StressException(e);
		}
		finally {
	    	if (sas != null) {
	    		sas.cleanup();
	    	}
		}
	}

	/**
	 * Records that owner holds object, using each item's id and object type code. The delete and
	 * list paths follow these rows.
	 */
	private static void addOwner(JdbcTemplate jdbcTemplate, NameItem owner, NameItem object) {
		jdbcTemplate.update("insert into owner_x_object (owner_sk, owner_cd, object_sk, object_cd) values (" +
				owner.getId() + ", '" + owner.getObjectType().getCode() + "', " + object.getId() + ", '" + object.getObjectType().getCode() + "')");
	}

	public static Class<? extends HierGenerator> hierGeneratorClass = HierGenerator.class;

	/**
	 * Builds a package's content on a background thread. Its fields are captured on the request
	 * thread, since the session, authentication and services have to be supplied to the new
	 * thread.
	 */
	private static class PackageCreateRunnable implements Runnable {
		private final TaxonomyPackage taxPack;
		private final RiskSession session;
		private final Authentication auth;
		private final JdbcTemplate jdbcTemplate;
		private final JdbcTemplate ssrJdbcTemplate;
		private final IHierarchyService hierarchyService;
		private final IConfigService configService;
		private IReportConfigService reportConfigService;
		private final IKeyService keyService;
		
		public PackageCreateRunnable(
				TaxonomyPackage taxPack,
				RiskSession session,
				Authentication auth,
				JdbcTemplate jdbcTemplate,
				JdbcTemplate ssrJdbcTemplate,
				IHierarchyService hierarchyService,
				IConfigService configService,
				IKeyService keyService) {
			this.taxPack = taxPack;
			this.session = session;
			this.auth = auth;
			this.jdbcTemplate = jdbcTemplate;
			this.hierarchyService = hierarchyService;
			this.configService = configService;
			this.ssrJdbcTemplate = ssrJdbcTemplate;
			reportConfigService = (IReportConfigService)BeanGetter.getBean("reportConfigService");
			this.keyService = keyService; 
		}

		@Override
		public void run() {
			log.debug("BEGIN run() for PackageCreateRunnable()");

			RiskSessionHolder.setSession(session);
			SecurityContextHolder.getContext().setAuthentication(auth);

			String packStatus = "null";
			
			// Creation messages are attached to the package, since the sheets do not exist yet
			jdbcTemplate.update("delete from object_message where object_sk = " + taxPack.getKey() + " and object_cd = '" + ObjectType.Package.getCode() + "'");
			
			try {
				loadHierarchySheets(taxPack);
			}
			catch (Exception e) {
 				packStatus = "'" + JobStatus.Error.getCode().toString() + "'";
				ObjectMessageHelper.addMessages(e, null, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
			}

			// Create the report configurations unless the package already has some
			try {
				// Skipped when the package already has report configurations; a refresh clears the
				// list first so they are rebuilt.
				if (taxPack.getReportConfigs() == null || taxPack.getReportConfigs().size() == 0) {
					createPackageReportConfigs();
				}
			}
			catch (Exception e) {
 				packStatus = "'" + JobStatus.Error.getCode().toString() + "'";
				ObjectMessageHelper.addMessages(e, null, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
			}
			
			jdbcTemplate.update("UPDATE taxonomy_package_def SET package_status_cd = " + packStatus +
					" where taxonomy_package_def_sk = " + taxPack.getKey());
			
			log.debug("END run() for PackageCreateRunnable()");
		}
		
		/**
		 * Reads the report parts of the package's taxonomy and module from the DPM database, then
		 * creates one sheet category, reuses or creates the custom hierarchy category, and builds
		 * X, Y and Z hierarchies plus a template and sheet for each part. Ends in StressException
		 * if no template was created, though the objects already created remain.
		 */
		private synchronized void loadHierarchySheets(TaxonomyPackage taxPack) throws Exception {
			Project project = configService.getProject(taxPack.getProjectKey());

			Collection<ReportInfo> infos = TaxonomyReportHelper.loadReportInfo(taxPack.getProjectKey(), taxPack.getTaxonomyCode(), taxPack.getModuleCode(), this.ssrJdbcTemplate, null);

			// Create a category for the packages sheets
			SheetCategory sheetCategory = new SheetCategory();
			String sheetCategoryName = project.getProjectName() + " - " + taxPack.getTaxonomyCode() + "_" + taxPack.getModuleCode();
			int idx = 1;
			String name = sheetCategoryName;
			
			// Picks a free category name by trying suffixes from 2 upward: if "P - T_M" and "P -
			// T_M 2" exist, "P - T_M 3" is created. The loop ends once createSheetCategory returns
			// a category with a non-zero key.
			do {
				int sheetCategoryKey = configService.getSheetCategoryKeyByNameCaseInsensitive(name);
				
				if (sheetCategoryKey == 0) {
					sheetCategory.setName(name);
					sheetCategory = configService.createSheetCategory(sheetCategory);
					addOwner(jdbcTemplate, taxPack, sheetCategory);
				}
				else {
					// Try to add a suffix to keep it from colliding
					name = sheetCategoryName + " " + (++idx);
				}
			} while (sheetCategory.getKey() == 0);
			
			// We use the selected Entity hierarchy
			int entityHierKey = taxPack.getEntityHierarchyKey();
			
            // Create a category for the Custom hierarchies unless one already exists
			String hierCatName = project.getProjectName() + "-" + taxPack.getName(); 
			// An existing category with this name, in any case, is reused; refresh relies on this
			// because it does not delete the hierarchy category.
			HierarchyCategory customHierCat = hierarchyService.getHierarchyCategoryByNameCaseInsensitive(hierCatName); 
			
			if (customHierCat == null) {
				customHierCat = hierarchyService.createHierarchyCategory(new HierarchyCategory(hierCatName, HierarchyCategoryCode.CUSTOM));
			}
			
			addOwner(jdbcTemplate, taxPack, customHierCat);
			
			// Create a hierarchy for each partSheet and then create the associated sheet
			int sheetTemplateCount = 0;

			for (ReportInfo info : infos) {
				// A merged part name replaces the part list with a single part of that name.
				List<PartSheet> parts =  info.mergedPartName != null ?
						Utils.toList(new PartSheet(info.mergedPartName)) :
						info.reportPartsSheets;
						
				for (PartSheet partSheet : parts) {
					try {
						// Each call returns null when the DPM database has no headers for that
						// dimension; then no hierarchy is created.
						Hierarchy xHier = createHierarchy(taxPack, project, partSheet.reportPart, info, customHierCat, Dim.X);
						Hierarchy yHier = createHierarchy(taxPack, project, partSheet.reportPart, info, customHierCat, Dim.Y);
						Hierarchy zHier = createHierarchy(taxPack, project, partSheet.reportPart, info, customHierCat, Dim.Z);
						
						// A missing X or Y axis is recorded as a package message and the part gets
						// no template; a missing Z is allowed.
						if (xHier == null)
							ObjectMessageHelper.addMessage(I18NResolver.getText(
									"services.taxonomy.package.no.axis.fmt.txt",
									partSheet.reportPart, SheetTemplateAxis.Axis.X.getCode()),
									jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
						
						if (yHier == null)
							ObjectMessageHelper.addMessage(I18NResolver.getText(
									"services.taxonomy.package.no.axis.fmt.txt",
									partSheet.reportPart, SheetTemplateAxis.Axis.Y.getCode()),
									jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);

						// Sheets cannot be created if there are no axes
						if (xHier != null && yHier != null) {
							// Create the sheet template
							SheetTemplate sheetTemplate = new SheetTemplate();
							sheetTemplate.setCategoryKey(sheetCategory.getKey());

			    			sheetTemplate.setName(partSheet.reportPart);
			    			sheetTemplate.setVersion(project.getProjectName() + "-" + taxPack.getName());
			    			sheetTemplate.setNumHistoryPeriods(1);
			    			sheetTemplate.setNumFuturePeriods(0);

			    			// Axes: X and Y from the new hierarchies, the package's entity
			    			// hierarchy as slicer 1, its time hierarchy as slicer 2 limited to the
			    			// package's time level as both bounds, and the Z hierarchy as slicer 3
			    			// when present.
			    			sheetTemplate.addAxis(new SheetTemplateAxis(xHier.getHierarchyKey(), Axis.X, 1));
			    			sheetTemplate.addAxis(new SheetTemplateAxis(yHier.getHierarchyKey(), Axis.Y, 1));
			    			sheetTemplate.addAxis(new SheetTemplateAxis(entityHierKey, Axis.Slicer, 1));	    			
			    			sheetTemplate.addAxis(new SheetTemplateAxis(taxPack.getTimeHierarchy(), Axis.Slicer, 2, taxPack.getTimeHierarchyLevel(), taxPack.getTimeHierarchyLevel()));
			    			
			    			if (zHier != null)
			        			sheetTemplate.addAxis(new SheetTemplateAxis(zHier.getHierarchyKey(), Axis.Slicer, 3));
			    			
			    			sheetTemplate.addProjectOwner(new Artifact("", taxPack.getProjectKey()));
			    			configService.createSheetTemplate(sheetTemplate);
			    			sheetTemplateCount++;
			    			// The category-to-template ownership row is what the
			    			// SheetTemplateCategory branch of deleteOwnedObjects removes.
			    			addOwner(jdbcTemplate, sheetCategory, sheetTemplate);

			    			configService.createSheet(project, sheetTemplate, null, false);
			    			addOwner(jdbcTemplate, taxPack, sheetTemplate);
						}
        			}
	    			catch (StressValidationException sve) {
	    				ObjectMessageHelper.addMessages(sve, partSheet.reportPart, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);

	    				for (String msg : sve.getValidationErrors()) {
							ObjectMessageHelper.addMessage(msg, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
	    				}
	    			}
	    			catch (ValidationException ve) {
	    				ObjectMessageHelper.addMessages(ve, partSheet.reportPart, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
	    				
	    				// Only a ValidationException caused by a SaxonApiException that was itself
	    				// caused by an XPathException is kept as messages; any other one ends the
	    				// whole build, and run marks the package Error.
	    				if (ve.getCause() != null && ve.getCause() instanceof SaxonApiException && ve.getCause().getCause() != null && ve.getCause().getCause() instanceof XPathException) {
	    					// Saxon load errors are only recorded as messages
	    				}
	    				else {
		    				throw ve;
	    				}
	    			}
				}
			}
			
			if (sheetTemplateCount == 0) {
				throw new StressException("services.taxonomy.package.no.sheet.templates.fmt.txt",
					taxPack.getJurisdictionCode().toUpperCase(),
					taxPack.getTaxonomyCode(),
					taxPack.getModuleCode());
			}
		}
		
		/**
		 * Runs the DPM header query for one dimension of one report part. With rows, it creates a
		 * hierarchy named after the part with spaces turned into underscores plus "_" and the
		 * dimension (e.g. "C 01.00" and X give "C_01.00_X"), versioned project-package and placed
		 * in the given category. It then fills the line items from the headers and records the
		 * package as owner.
		 */
		private Hierarchy createHierarchy(TaxonomyPackage taxPack, Project project, String reportId, ReportInfo info, HierarchyCategory hc, Dim dim) throws Exception {
			DpmHeaderMapper mapper = new DpmHeaderMapper(dim, reportId);
			ssrJdbcTemplate.query(mapper.getSql(dim, reportId, info, taxPack), mapper);
			
			if (mapper.getCount() == 0) {
				return null;
			}
			
			String hierName = reportId.replaceAll(" ", "_") + "_" + dim.toString();

			Hierarchy hierarchy = new Hierarchy();
			hierarchy.setName(hierName);
			hierarchy.setVersion(project.getProjectName() + "-" + taxPack.getName());
			hierarchy.setCode(hc.getCategoryCode());
			hierarchy.setCategoryKey(hc.getCategoryKey());
			hierarchy = hierarchyService.createHierarchy(hierarchy);
			
			hierarchyService.handleRegularHierLineItems(hierarchy, new DpmHeaderResultSet(mapper, null));
			addOwner(jdbcTemplate, taxPack, hierarchy);
			
			return hierarchy;
		}
	
		/**
		 * Creates one package-owned report configuration category and seven configurations:
		 * exportable Excel, XBRL and Validation reports, user and global landing-area previews,
		 * and user and global SAS data-sufficiency reports. The shared parm object is mutated
		 * between calls, which is harmless because each call serializes it immediately.
		 */
		private synchronized void createPackageReportConfigs() throws Exception {
			ReportConfigCategory cat = new ReportConfigCategory();
			cat.setName(keyService.getLiKey(KeyPrefix.ReportConfigCategory, taxPack.getName()));
			cat.setProjectKey(taxPack.getProjectKey());
			cat = reportConfigService.createReportConfigCategory(cat);
			addOwner(this.jdbcTemplate, taxPack, cat);
			
			// Actual report parms to go into the report configs
			PackagesReportsRun pkgRepRunParm = new PackagesReportsRun();
			pkgRepRunParm.setFilter(taxPack.getFilter());
			pkgRepRunParm.setModule(taxPack.getModuleCode());
			pkgRepRunParm.setTimeHierarchy(taxPack.getTimeHierarchy());
			pkgRepRunParm.setTimeHierarchyLevel(taxPack.getTimeHierarchyLevel());
			pkgRepRunParm.setOwner(taxPack.getJurisdictionCode());
			pkgRepRunParm.setCurrencyLikey(taxPack.getCurrencyCode());
			pkgRepRunParm.setEntityLikey(taxPack.getLegalEntityCode());
			pkgRepRunParm.setParmType(ParmType.PackagesReportsRun);
			pkgRepRunParm.setTaxonomy(taxPack.getTaxonomyCode());

			pkgRepRunParm.setType(PackageReportType.Excel.toString());
			createPackageReportConfig(cat, PackageReportType.Excel, I18NResolver.getText("services.taxonomy.package.report.ExcelReportName.txt"),
					PackageReportGenerator.class, PackageReportData.class, null, pkgRepRunParm, true);

			pkgRepRunParm.setType(PackageReportType.XBRL.toString());
			createPackageReportConfig(cat, PackageReportType.XBRL, I18NResolver.getText("services.taxonomy.package.report.XBRLReportName.txt"),
					PackageReportGenerator.class, PackageReportData.class, null, pkgRepRunParm, true);

			pkgRepRunParm.setType(PackageReportType.Validation.toString());
			createPackageReportConfig(cat, PackageReportType.Validation, I18NResolver.getText("services.taxonomy.package.report.ValidationReportName.txt"),
					PackageReportGenerator.class, PackageReportData.class, null, pkgRepRunParm, true);
			
			// The previews switch to landing-area data, are not exportable, and differ only in the
			// user flag and name suffix.
			pkgRepRunParm.setType(PackageReportType.Excel.toString());
			pkgRepRunParm.setUser(true);
			String reportName = I18NResolver.getText("services.taxonomy.package.report.PreviewDataReportName.txt");
			createPackageReportConfig(cat, PackageReportType.Excel, reportName + LandingAreaUtil.getUserSuffix(), PackageReportGenerator.class, PackageLandingAreaData.class, null, pkgRepRunParm, false);
			pkgRepRunParm.setUser(false);
			createPackageReportConfig(cat, PackageReportType.Excel, reportName + LandingAreaUtil.getGlobalSuffix(), PackageReportGenerator.class, PackageLandingAreaData.class, null, pkgRepRunParm, false);

			Project project = ((IConfigService)BeanGetter.getBean("configService")).getProject(taxPack.getProjectKey());
			SASFormat dateFormatter = SASFormat.getInstance("DATE9");
			// The as-of date is formatted with the SAS DATE9 format for the REPORTING_DT macro
			// variable.
			String reportingDate = dateFormatter.format(project.getAsOfDate()).toString();
			
			// Actual report parms to go into the report configs
			SasReport pgkDatSufRepRun = new SasReport();
			// Taxonomy and module codes are compared in upper case; queryForObject throws if no
			// module matches.
			int moduleId = ssrJdbcTemplate.queryForObject(
					"select module_id from dpm_module m join dpm_taxonomy t on m.taxonomy_id = t.taxonomy_id and upper(t.taxonomy_cd) = ? where upper(m.module_cd) = ?",
					Integer.class,
					taxPack.getTaxonomyCode().toUpperCase(), taxPack.getModuleCode().toUpperCase());

			pgkDatSufRepRun.addMacroVariable("MODULE_ID", Integer.toString(moduleId));
			pgkDatSufRepRun.addMacroVariable("REPORTING_DT", reportingDate);
			pgkDatSufRepRun.addMacroVariable("CURRENCY_CD", taxPack.getCurrencyCode());
			pgkDatSufRepRun.addMacroVariable("LEGAL_ENTITY_ID", taxPack.getLegalEntityCode());
			pgkDatSufRepRun.addMacroVariable("CONTENT_TYPE", "EBAREPCNT");
			pgkDatSufRepRun.addMacroVariable("LA_DS_NM", taxPack.getJurisdictionCode() + "_" + taxPack.getModuleCode());
			pgkDatSufRepRun.setParmType(ParmType.SASReport);
			reportName = I18NResolver.getText("services.taxonomy.package.report.DataSufficiencyReportName.txt");
			pgkDatSufRepRun.setUser(true);
			// An empty suffix gives the data-sufficiency template the bare jurisdiction_module
			// name, with no extension.
			createPackageReportConfig(cat, PackageReportType.Sas, reportName + LandingAreaUtil.getUserSuffix(), DataSufficiencyGenerator.class, NoData.class, "", pgkDatSufRepRun, false);
			pgkDatSufRepRun.setUser(false);
			createPackageReportConfig(cat, PackageReportType.Sas, reportName + LandingAreaUtil.getGlobalSuffix(), DataSufficiencyGenerator.class, NoData.class, "", pgkDatSufRepRun, false);			
		}
	
		/**
		 * The template name is jurisdiction_module plus the suffix; a null suffix becomes "." plus
		 * the report type's suffix. The parm object is stored as JSON through Jackson, and the
		 * configuration is recorded as package-owned.
		 */
		private void createPackageReportConfig(ReportConfigCategory cat, PackageReportType type, String reportName, Class<?> genClass, Class<?> dataClass, String suffix, BaseParm parm, boolean exportable) throws Exception {
			ReportConfig reportConfig = new ReportConfig();
			reportConfig.setProjectKey(taxPack.getProjectKey());
			reportConfig.setReportName(reportName);
			reportConfig.setReportConfigCategoryKey(cat.getKey());
			
			if (suffix == null)
				suffix = "." + type.getSuffix();
			
			String name = taxPack.getJurisdictionCode() + "_" + taxPack.getModuleCode();
			reportConfig.setTemplate(name + suffix);
			reportConfig.setGeneratorName(genClass.getName());
			reportConfig.setDataName(dataClass.getName());
			reportConfig.setExportable(exportable);
			reportConfig.setTemplateSynthesized(true);

			ObjectMapper objectMapper = new ObjectMapper();
			String json = null;
			
			json = objectMapper.writeValueAsString(parm);
			reportConfig.setParms(json);
			reportConfig = reportConfigService.createReportConfig(reportConfig);
			addOwner(this.jdbcTemplate, taxPack, reportConfig);
		}
	}
	
	/**
	 * Validates the requested sheets on a background thread and returns their current state at
	 * once. Sheets already Executing are skipped, and the rest are marked Executing before the
	 * thread starts so a repeated call does not validate them twice.
	 */
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<Sheet> runValidation(int projectKey, List<Integer> sheetKeys) {
		String lockedProjects = configService.getLockedProjects(String.valueOf(projectKey));
		
		if (!lockedProjects.isEmpty())
			throw new StressException("services.taxonomy.package.cannot.validate.on.locked.project.txt");

		ISheetService sheetService = (ISheetService)BeanGetter.getBean("sheetService");
		List<Integer> sheetsToValidate = jdbcTemplate.queryForList(
				"select sheet_definition_sk from sheet_definition where " +
						Utils.toLists("sheet_definition_sk", sheetKeys) +
						" and (validation_status_cd is null or validation_status_cd <> '" + JobStatus.Executing.getCode() + "')",
						Integer.class);
		
		if (!sheetsToValidate.isEmpty()) {
			// The package is resolved from the first requested sheet only; that sheet must come
			// from a package-owned template, or get(0) below throws on the empty list.
			String sql = new StringBuilder()
			    .append("select tpd.taxonomy_package_def_sk from sheet_definition sd join sheet_template st on st.sheet_template_sk = sd.sheet_template_sk")
			    
			    .append(" join owner_x_object oxo on oxo.owner_cd = '").append(ObjectType.Package.getCode()).append("' and oxo.object_cd = '").append(ObjectType.SheetTemplate.getCode()).append("'")
			    .append(" and oxo.object_sk = st.sheet_template_sk")
			    
			    .append(" join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk")
			    .append(" where sd.sheet_definition_sk = ").append(sheetKeys.get(0)).toString();
			    
			int taxPackKey = jdbcTemplate.queryForList(sql, Integer.class).get(0);
			jdbcTemplate.update("update sheet_definition set validation_status_cd = ?, validation_dttm = CURRENT_TIMESTAMP where " +
					Utils.toLists("sheet_definition_sk", sheetsToValidate),
					new Object [] { JobStatus.Executing.getCode() });
			
			IConfigService configService = (IConfigService)BeanGetter.getBean("configService");
			Project project = configService.getProject(projectKey);
			
			// The cache starts with no filters, which the runnable treats as a request to build
			// the project's default filters.
			SheetDataCache dataCache = new SheetDataCache((ISheetDataService)sheetService, project, project.getCurrentIterationKey(), new ArrayList<SheetFilter>());

			ValidationRunnable run = new ValidationRunnable(
					taxPackKey,
					sheetsToValidate,
					project,
					dataCache,
					RiskSessionHolder.getSession(),
					SecurityContextHolder.getContext().getAuthentication(),
					this,
					this.ssrJdbcTemplate,
					this.jdbcTemplate);

			new Thread(run).start();
		}
		
		return sheetService.getSheets("and " + Utils.toLists("sheet_definition_sk", sheetKeys), true);
	}

	/**
	 * Generates XBRL for the chosen sheets through TaxonomyReportHelper, validates it and writes
	 * one final status for all the sheets. The project is used only to build the helper.
	 */
	public static class ValidationRunnable implements Runnable {
		private RiskSession session;
		private Authentication auth;
		private IPackageService packageService;
		private int taxPackKey;
		private List<Integer> sheetKeys;
		private final JdbcTemplate jdbcTemplate;
		private final JdbcTemplate ssrJdbcTemplate;
		private final TaxonomyReportHelper taxReport;
		private final SheetDataCache dataCache;
		
		public ValidationRunnable(
				int taxPackKey,
				List<Integer> sheetKeys,
				Project project,
				SheetDataCache dataCache,
				RiskSession session,
				Authentication auth,
				IPackageService packageService,
				JdbcTemplate ssrJdbcTemplate,
			    JdbcTemplate jdbcTemplate) {
			this.dataCache = dataCache;
			this.taxReport = new TaxonomyReportHelper(project, this.dataCache);
			this.session = session;
			this.auth = auth;
			this.taxPackKey = taxPackKey;
			this.sheetKeys = sheetKeys;
			this.packageService = packageService;
			this.ssrJdbcTemplate = ssrJdbcTemplate;
			this.jdbcTemplate = jdbcTemplate;
		}
		
		@Override
		public void run() {
			log.debug("BEGIN run() for ValidationRunnable()");

			RiskSessionHolder.setSession(session);
			SecurityContextHolder.getContext().setAuthentication(auth);
			ISheetService sheetService = (ISheetService)BeanGetter.getBean("sheetService");
			
			TaxonomyPackage taxPack = packageService.getTaxonomyPackage(this.taxPackKey);
			List<SheetFilter> filters = dataCache.getFilters();
			
			// An empty filter list is replaced by the project's completed filters, which are then
			// narrowed to this package.
			if (filters.isEmpty()) {
				filters = sheetService.completeFilters(taxPack.getProjectKey(), filters);
			}	
			
			for (SheetFilter filter : filters) {
				// Entity filters take the package's legal entity. Custom filters take the line
				// item whose key ends in "_z_" plus the package currency (e.g. "%_z_EUR"), and
				// keep their current key when no such item exists.
				if (filter.getHierarchyCategoryCode() == HierarchyCategoryCode.ENTITY)
					filter.setLiKey(taxPack.getLegalEntityCode());
				else if (filter.getHierarchyCategoryCode() == HierarchyCategoryCode.CUSTOM) {
					try {
						String likey = (String)jdbcTemplate.queryForObject(
								"select li_key from hierarchy_line_item where hierarchy_definition_sk = ? and li_key like ?",
								String.class,
								filter.getHierarchyKey(),
								"%_z_" + taxPack.getCurrencyCode());
						
						filter.setLiKey(likey);
					}
					catch (EmptyResultDataAccessException e) {
						// Sometimes the z isn't there
					}
				}
			}
			
			dataCache.setFilters(filters);

			JobStatus validationStatus = JobStatus.Success;
			// Previous validation messages of these sheets are cleared; new failures are recorded
			// against the package instead.
			jdbcTemplate.update("delete from object_message where " + Utils.toLists("object_sk", this.sheetKeys) + " and object_cd = '" + ObjectType.Sheet.getCode() + "'");

			try {
				Collection<ReportInfo> infos = TaxonomyReportHelper.loadReportInfo(
					taxPack.getProjectKey(),
					taxPack.getTaxonomyCode(),
					taxPack.getModuleCode(),
					this.ssrJdbcTemplate,
					this.sheetKeys);
				
				this.taxReport.generateXBRL(
						infos,
						taxPack.getJurisdictionCode(),
						taxPack.getTaxonomyCode(),
						taxPack.getModuleCode(),
						taxPack.getLegalEntityCode(),
						taxPack.getTimeHierarchy(),
						taxPack.getTimeHierarchyLevel(),
						this.ssrJdbcTemplate);

				// Success is kept only if XBRL generation and validation both complete; any
				// exception sets Error and records its messages on the package.
				this.taxReport.validate(true);
			}
			catch (Exception e) {
 				validationStatus = JobStatus.Error;
				ObjectMessageHelper.addMessages(e, null, jdbcTemplate, taxPack.getKey(), ObjectType.Package, log);
			}
			
			// Every sheet of this run gets the same final status and a new timestamp.
			jdbcTemplate.update("UPDATE sheet_definition SET validation_status_cd = ?, validation_dttm = CURRENT_TIMESTAMP where " +
				Utils.toLists("sheet_definition_sk", this.sheetKeys), new Object [] { validationStatus.getCode() });

			log.debug("END run() for ValidationRunnable()");
		}
	}
}
