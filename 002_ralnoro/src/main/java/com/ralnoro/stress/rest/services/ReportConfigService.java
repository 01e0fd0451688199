/*
 * Stores and maintains report output configurations, their categories, run histories and cell maps
 * in relational tables through Spring JDBC templates built on one data source. Creating or
 * updating a configuration first runs validateReportConfig, which fills in a default category,
 * creates a hidden companion configuration for any dependent template, picks the data and
 * generator class names from the template, and checks that the template is among the listed report
 * templates. Changes and deletions are first checked by validateReportConfigUpdate, which rejects
 * package-owned configurations and, in a locked project, ones created before the latest lock.
 * Deletion cascades from categories to configurations, their dependents, histories, attachments,
 * workgroups and messages, passing key lists or subqueries as SQL text into in (...) clauses.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.data.ExcelData;
import com.ralnoro.risk.output.data.NoData;
import com.ralnoro.risk.output.data.NonMandatoryScenarioVariableData;
import com.ralnoro.risk.output.data.ScenarioExcelDataForPlusDelim;
import com.ralnoro.risk.output.data.StressData;
import com.ralnoro.risk.output.generators.OutputGenerator;
import com.ralnoro.stress.config.bean.EActionControl;
import com.ralnoro.stress.config.bean.LockHistory;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportConfigCategory;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapCellValue;
import com.ralnoro.stress.config.bean.ReportMapRecord;
import com.ralnoro.stress.config.bean.ReportMapScenario;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.mapper.MessageMapper;
import com.ralnoro.stress.jdbc.mapper.ReportConfigCategoryMapper;
import com.ralnoro.stress.jdbc.mapper.ReportConfigMapper;
import com.ralnoro.stress.jdbc.mapper.ReportHistoryMapper;
import com.ralnoro.stress.jdbc.mapper.ReportMapCellValueMapper;
import com.ralnoro.stress.jdbc.mapper.ReportMapColumnMapper;
import com.ralnoro.stress.jdbc.mapper.ReportMapMapper;
import com.ralnoro.stress.jdbc.mapper.ReportMapRowMapper;
import com.ralnoro.stress.jdbc.mapper.ReportScenarioMapMapper;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.ServerDirsHelper;
import com.ralnoro.stress.util.ServerFileAccessor;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Transactional;

public class ReportConfigService extends BaseService implements IReportConfigService {
	/**
	 * Plain template for positional and literal SQL; the named template below binds :name
	 * placeholders from bean properties through BeanPropertySqlParameterSource.
	 */
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	/**
	 * Supplies the runnable action controls attached to each configuration after it is created or
	 * listed.
	 */
	private IProcessOrchestrationService taskService;
	/**
	 * Used only when histories are deleted, to remove the attachments those histories own.
	 */
	private IAttachmentService attachmentService;
	/**
	 * Provides the visibility filter for history queries and removes history workgroup links on
	 * delete.
	 */
	private IAccessControlService accessControlService;
	

	@Autowired
	public ReportConfigService(AtomikosNonXADataSourceBean dataSource, IProcessOrchestrationService taskService, 
								IAttachmentService attachmentService, IAccessControlService accessControlService) {
		// Both templates wrap the same data source passed to the constructor.
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.taskService = taskService;
		this.attachmentService = attachmentService;
		this.accessControlService = accessControlService;		
	}
	
	@Transactional
	public ReportConfig createReportConfig(ReportConfig reportConfig) throws Exception {	
		// Validation runs before anything is stamped or inserted, and it may already write rows of
		// its own (a default category, a hidden dependent configuration) inside this transaction.
		validateReportConfig(reportConfig);
		
		reportConfig.setCreatedByUser(RiskSessionHolder.getSession().getUser().getName());
		reportConfig.setCreatedTime(new Timestamp(System.currentTimeMillis()));	
		// Creator and updater get the same user and instant, so a new row starts with its updated
		// values equal to its created values.
		reportConfig.setUpdatedByUser(reportConfig.getCreatedByUser());
		reportConfig.setUpdatedTime(reportConfig.getCreatedTime());
		
		String sql = "INSERT INTO out_gen_config (project_definition_sk, report_nm, category_definition_sk, template_nm, generator_nm, data_nm, " +
				"dependent_cfg_sk, hidden_flg, output_nm, output_parm_txt, exportable_flg, created_user_id, created_dttm, updated_user_id, updated_dttm) " +
				"VALUES (:projectKey, :reportName, :reportConfigCategoryKey, :template, :generatorName, :dataName, :dependentConfigKey, :hidden, " +
				":outputName, :parms, :exportableFlg, :createdByUser, :createdTime, :updatedByUser, :updatedTime)";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(reportConfig);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		try {
			namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] {"out_gen_cfg_sk"});
		} catch (DuplicateKeyException e) {
			throw new StressException("services.report.configuration.duplicate.fmt.txt", new Object[] {reportConfig.getName()});
		}
		// The database generates out_gen_cfg_sk; requesting that column by name lets the key be
		// read back from the key holder and stored on the bean that is returned.
		reportConfig.setKey(((Number)keyHolder.getKeys().get("out_gen_cfg_sk")).intValue());

		reportConfig.setActionControls(taskService.getActionControls(reportConfig.getProjectKey(), reportConfig.getReportName(), ObjectType.ReportConfig, EActionControl.runnable));
		
		return reportConfig;
	}
	
	/**
	 * Fills in derived fields and checks the template, changing reportConfig in place and possibly
	 * inserting rows. The order is category, then dependent template and data name, then generator
	 * name, then template existence, so the dependent configuration copies an already resolved
	 * category key.
	 */
	private void validateReportConfig(ReportConfig reportConfig) throws Exception {
		// Key 0 means no category was chosen: the localized default category name is looked up for
		// the project and created if absent, and its key is stored on the configuration.
		if (reportConfig.getReportConfigCategoryKey() == 0) {
			String categoryName = I18NResolver.getText("services.category.default.txt");
			int key = getReportConfigCategoryKeyByNameCaseInsensitive(reportConfig.getProjectKey(), categoryName);
			if (key == 0) {
				ReportConfigCategory cat = new ReportConfigCategory();
				cat.setProjectKey(reportConfig.getProjectKey());					
				cat.setName(categoryName);
				cat = createReportConfigCategory(cat);
				key = cat.getKey();
			}
			reportConfig.setReportConfigCategoryKey(key);
		}
		
		if (reportConfig.getDependentTemplate().length() > 0) {
			//if there is a dependent template, then create it as a config.
			ReportConfig depReportConfig = new ReportConfig();
			depReportConfig.setTemplate(reportConfig.getDependentTemplate());
			depReportConfig.setHidden(1);  //hide the dependent template
			depReportConfig.setReportName(reportConfig.getReportName());
			depReportConfig.setProjectKey(reportConfig.getProjectKey());
			depReportConfig.setReportConfigCategoryKey(reportConfig.getReportConfigCategoryKey());
			// The dependent configuration is created through the bean named reportConfigService,
			// not by calling createReportConfig on this instance. Because it carries hidden flag
			// 1, listReportConfigs(projectKey) leaves it out.
			IReportConfigService reportConfigService = (IReportConfigService)getBean("reportConfigService");
			depReportConfig = reportConfigService.createReportConfig(depReportConfig);
			
			reportConfig.setDependentConfigKey(depReportConfig.getKey());
			// The parent's data name follows the dependent's: if the dependent template was
			// detected as a scenario-variables workbook, the parent reads Excel data in
			// plus-delimited scenario form, otherwise plain Excel data.
			if(NonMandatoryScenarioVariableData.class.getName().equals(depReportConfig.getDataName())) {
				reportConfig.setDataName(ScenarioExcelDataForPlusDelim.class.getName());
			}
			else{
				reportConfig.setDataName(ExcelData.class.getName());
			}
		} else {
			// Without a dependent template, the data name comes from the template itself and any
			// earlier dependent link is reset to 0.
			setDataName(reportConfig);
			reportConfig.setDependentConfigKey(0);
		}
		
		// Generator lookup by template extension. Example: q1.xlsx gives suffix xlsx and prefix
		// Xlsx, so XlsxEmbedGenerator is tried in each package in order, then XlsxGenerator, and
		// the first class that loads is kept. Suffixes of two characters or fewer give an empty
		// prefix, so the bare names EmbedGenerator and Generator are tried. If nothing loads, the
		// generator name stays empty.
		if (reportConfig.getGeneratorName().isEmpty()) {
			// With no dot, lastIndexOf returns -1 and the whole template name becomes the suffix.
			int suffixIdx = reportConfig.getTemplate().lastIndexOf(".");
			String suffix = reportConfig.getTemplate().substring(suffixIdx + 1).trim();
			List<String> packageNames = new ArrayList<String>(); 
			packageNames.add(OutputGenerator.class.getPackage().getName());  //package of the built-in generators
			// The dataPackages system property adds semicolon-separated packages, searched after
			// the built-in generator package.
			String extraPackages = System.getProperty("dataPackages");
			if (extraPackages != null) {
				for (String packageName : extraPackages.split(";")) {
					packageNames.add(packageName);  //NOTE: if multiple packages then first one has precedence (IE if there is an same named generator in package1 and package2 then package1 wins)
				}				
			}
			String clazzNamePrefix = suffix.length() > 2 ? suffix.substring(0,1).toUpperCase() + suffix.substring(1).toLowerCase() : "";
			// Labelled so the first class that loads ends both loops; a ClassNotFoundException
			// just moves on to the next package.
			outerloop:
			for (String clazzName : new String[] {clazzNamePrefix + "EmbedGenerator", clazzNamePrefix + "Generator"}) {
				for (String packageName : packageNames) {
					try {
						String fullName = packageName + "." + clazzName;
						Class.forName(fullName); //check if class by that name exists
						reportConfig.setGeneratorName(fullName);
					} catch (ClassNotFoundException e) {
						continue;
					}
					break outerloop;
				}
			}
		}
		
		if (!reportConfig.isTemplateSynthesized()) { // if synthesized template don't check template existence
			// Matching is exact and case-sensitive, because listReportTemplates returns file names
			// in their original case; both the main template and any dependent template must be
			// present.
			List<String> templates = listReportTemplates();
			if (!templates.contains(reportConfig.getTemplate())) {       
				throw new StressException("rest.report.configuration.template.not.found.fmt.txt", new Object[] {reportConfig.getTemplate()});
			}
			if (!reportConfig.getDependentTemplate().isEmpty() && !templates.contains(reportConfig.getDependentTemplate())) {       
				throw new StressException("rest.report.configuration.template.not.found.fmt.txt", new Object[] {reportConfig.getDependentTemplate()});
			}
		}
	}
	
	/**
	 * Sets the data name only when it is empty, so an explicit choice is kept. An .xlsx template
	 * is copied from the public templates directory to a local file and opened with POI to read a
	 * custom workbook property; only the value DFAST1050_Scenario_Variables, in any case, selects
	 * the scenario-variable data class. A .sas template gets NoData, and anything still unset
	 * falls back to StressData.
	 */
	private void setDataName(ReportConfig reportConfig) throws IOException {
		if (reportConfig.getDataName().length() == 0) {
			String templateFilename = reportConfig.getTemplate();
			if (templateFilename != null) {
				if (templateFilename.toLowerCase().endsWith(".xlsx")) { // xlsx templates may declare a scenario variables template type
					String dir = AppSettings.getPublicReportTemplatesDir();
					ServerFileAccessor accessor = new ServerFileAccessor(dir);
					File tempFile = accessor.copyServerTierFileToMidTier(templateFilename);
					FileInputStream fis = new FileInputStream(tempFile);
					try {
						XSSFWorkbook workbook = new XSSFWorkbook(fis);
						String value = Utils.getCustomPropertyString(workbook, "sas.stw.report.template.type");
						if ((value != null) && value.equalsIgnoreCase("DFAST1050_Scenario_Variables")) {
							reportConfig.setDataName(NonMandatoryScenarioVariableData.class.getName());
						}
					} finally {
						fis.close();
						tempFile.delete();
					}
				} else if (templateFilename.toLowerCase().endsWith(".sas")) {
					reportConfig.setDataName(NoData.class.getName());					
				}
			}
			if (reportConfig.getDataName().length() == 0) {
				reportConfig.setDataName(StressData.class.getName());
			}
		}
	}

	/**
	 * Rejects package-owned configurations and, for a locked project, ones created before the
	 * lock. It then separately counts owner rows for the configuration's id and refuses if any
	 * exist. Any dependent configuration row is deleted and its key and data name are cleared, so
	 * validateReportConfig rebuilds the dependent (if a dependent template is still set), the data
	 * name and the generator name.
	 */
	@Transactional
	public ReportConfig updateReportConfig(ReportConfig reportConfig) throws Exception {
		validateReportConfigUpdate(Utils.toList(reportConfig), "services.update.owned.by.package.txt", "services.report.cannot.modify.locked.project.txt");
		int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object " + 
													"where object_cd = '" + ObjectType.ReportConfig.getCode() + "' and object_sk = " + reportConfig.getId(),
													java.lang.Integer.class);
		if (ownedCount > 0) {
			throw new StressException("services.delete.owned.by.package.txt");
		}
		
		reportConfig.setGeneratorName(null); //clear generator name so it is derived from the template again
		if (reportConfig.getDependentConfigKey() != 0) {
            jdbcTemplate.update("delete from out_gen_config " +
                                " where out_gen_cfg_sk =" + reportConfig.getDependentConfigKey());
		    reportConfig.setDependentConfigKey(0);
            reportConfig.setDataName(null);
        }
		validateReportConfig(reportConfig);
		
		reportConfig.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
		reportConfig.setUpdatedTime(new Timestamp(System.currentTimeMillis()));
		
		// The where clause includes the project key, so a key from another project updates no row.
		// The hidden flag and created columns are not written, so they keep their stored values.
		String sql = "UPDATE out_gen_config set project_definition_sk=:projectKey, report_nm=:reportName, category_definition_sk=:reportConfigCategoryKey, template_nm=:template, " + 
					"output_nm=:outputName, generator_nm=:generatorName, data_nm=:dataName, dependent_cfg_sk=:dependentConfigKey, " + 
				    "output_parm_txt=:parms, exportable_flg=:exportableFlg, updated_user_id=:updatedByUser, updated_dttm=:updatedTime " +
					"where project_definition_sk=:projectKey and out_gen_cfg_sk=:key";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(reportConfig);
		namedParameterJdbcTemplate.update(sql, fileParameters);

		return reportConfig;
	}

	/**
	 * Returns the files in the public report templates directory that end in .xlsx, .csv,
	 * .plusdelim or .sas, matched case-insensitively but returned in their original case; names
	 * starting with a dot are skipped. With no templates directory configured, the list is empty.
	 */
	public List<String> listReportTemplates() {
		List<String> templates = new ArrayList<String>();
		String dir = AppSettings.getPublicReportTemplatesDir();
		if (dir != null) {
			ServerFileAccessor accessor = new ServerFileAccessor(new ServerDirsHelper.ServerPath(dir, "public/report_templates"));	
			List<ServerFile> files = accessor.listFiles();
			for (ServerFile file : files) {
				String unchangedName = file.getName();
				String name = unchangedName.toLowerCase();
				if (!name.startsWith(".") && (name.endsWith(".xlsx") || name.endsWith(".csv") || name.endsWith(".plusdelim") || name.endsWith(".sas"))) {
					templates.add(unchangedName);
				}
			}
		}
		return templates;
    }

	/**
	 * Lists the project's visible configurations; hidden ones, such as dependent configurations
	 * created for a dependent template, are excluded.
	 */
	public List<ReportConfig> listReportConfigs(int projectKey) {
		return listReportConfigs(projectKey, "rc.project_definition_sk=" + projectKey + " and rc.hidden_flg = 0");
	}
	
	/**
	 * Base query: each configuration with its category name and, through a self left join on
	 * dependent_cfg_sk, the template name of its dependent configuration (null when there is
	 * none). The caller's where clause is inserted as SQL text, and results are ordered by report
	 * name.
	 */
	private List<ReportConfig> loadReportConfigs(String whereClause) {
		String sql = "select rc.*, cd.category_definition_nm, rc2.template_nm as dependent_template_nm from out_gen_config rc "
				+ "join category_definition cd on rc.category_definition_sk = cd.category_definition_sk "
				+ " left join out_gen_config rc2 on rc2.out_gen_cfg_sk = rc.dependent_cfg_sk where " + whereClause
				+ " order by rc.report_nm";
		List<ReportConfig> reportConfigs = jdbcTemplate.query(sql, new ReportConfigMapper());
		return reportConfigs;
	}

	/**
	 * Loads configurations, then fills in package owners, run histories and action controls in
	 * that order. When the first load is empty, no further queries run.
	 */
	private List<ReportConfig> listReportConfigs(int projectKey, String whereClause) {
		List<ReportConfig> reportConfigs = loadReportConfigs(whereClause);

		if (!reportConfigs.isEmpty()) {
			String sql = new StringBuilder().append("select rc.out_gen_cfg_sk, p.project_nm, tp.taxonomy_package_nm "
					+ "from out_gen_config rc " + "join owner_x_object oxo on oxo.object_cd = '")
					.append(ObjectType.ReportConfig.getCode()).append("'").append(" and oxo.object_sk = rc.out_gen_cfg_sk")
					.append(" and oxo.owner_cd = '").append(ObjectType.Package.getCode()).append("'")
					.append(" join taxonomy_package_def tp on tp.taxonomy_package_def_sk = oxo.owner_sk")
					.append(" join project_definition p on p.project_definition_sk = tp.project_definition_sk")
					.append(" where ").append(Utils.toLists("rc.out_gen_cfg_sk", reportConfigs, "Id"))
					.append(" order by p.project_nm, tp.taxonomy_package_nm").toString();
			// Owner rows are matched back to the loaded configurations through this id map.
			final Map<Integer, ReportConfig> idToRC = new HashMap<Integer, ReportConfig>();
			for (ReportConfig rc : reportConfigs) {
				idToRC.put(rc.getId(), rc);
			}
			jdbcTemplate.query(sql, new RowCallbackHandler() {
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					int id = rs.getInt(1);
					String projectName = rs.getString(2);
					String taxPackName = rs.getString(3);
					ReportConfig rc = idToRC.get(id);
					// Each owning package is recorded as "project - package" and appended to the
					// display name, so a configuration named Summary owned by package P becomes
					// "Summary (P)"; a second owner appends another suffix.
					rc.addTaxonomyPackageOwner(projectName + " - " + taxPackName);

					rc.setName(rc.getName() + " (" + taxPackName + ")");
				}
			});
			// load history
			loadReportHistory(reportConfigs);

			for (ReportConfig reportConfig : reportConfigs) {
				reportConfig.setActionControls(taskService.getActionControls(projectKey, reportConfig.getReportName(),
						ObjectType.ReportConfig, EActionControl.runnable));
			}
		}

		return reportConfigs;
	}

	/**
	 * Attaches the histories visible to the current user to their configurations, oldest first
	 * because of the ascending created_dttm order. MessageMapper then reads the messages for all
	 * loaded histories in one query, only when at least one history was found.
	 */
	private void loadReportHistory(List<ReportConfig> reportConfigs) {
		if (reportConfigs.size() > 0) {
			String sql = "select * from out_gen_history where " + Utils.toLists("out_gen_cfg_sk", reportConfigs, "Key", Utils.VM.Parens)
					+ " and "
					+ accessControlService
							.getFullVisibilityWhereClause("history_sk", ObjectType.ReportHistory)
					+ " order by created_dttm asc";
			List<ReportHistory> reportHistories = jdbcTemplate.query(sql, new ReportHistoryMapper());

			Map<Integer, ReportConfig> idToReportConfig = new HashMap<Integer, ReportConfig>();
			for (ReportConfig rc : reportConfigs) {
				idToReportConfig.put(rc.getId(), rc);
			}

			Map<Integer, ReportHistory> idToReportHistory = new HashMap<Integer, ReportHistory>();
			for (ReportHistory reportHistory : reportHistories) {
				ReportConfig reportConfig = idToReportConfig.get(reportHistory.getReportConfigKey());
				reportConfig.addHistory(reportHistory);

				idToReportHistory.put(reportHistory.getKey(), reportHistory);
			}

			if (!idToReportHistory.isEmpty()) {
				MessageMapper mapper = new MessageMapper(reportHistories, ObjectType.ReportHistory);
				jdbcTemplate.query(mapper.getSql(), mapper);
			}
		}
	}

	@Transactional
	public void deleteReportConfig(int reportConfigKey) throws Exception {
		// The key becomes the text that the private overload places inside in (...).
		deleteReportConfig(Integer.toString(reportConfigKey));
	}
	
	/**
	 * reportConfigKeys is SQL text placed inside in (...), either a comma-separated key list or a
	 * subquery as passed by deleteReportConfigCategories. The whole set is first checked for
	 * package ownership and project lock.
	 */
	private void deleteReportConfig(String reportConfigKeys) throws Exception {
		validateReportConfigUpdate(loadReportConfigs("rc.out_gen_cfg_sk in (" + reportConfigKeys + ")"), "services.delete.owned.by.package.txt", "services.report.cannot.delete.locked.project.txt");

		// Delete any dependent configs first
		String sql = new StringBuilder()
				.append("select dependent_cfg_sk from out_gen_config where out_gen_cfg_sk in (").append(reportConfigKeys).append(")")
				.append(" and not (dependent_cfg_sk is null or dependent_cfg_sk = 0)")
				.append(" union all ")
				.append("select out_gen_cfg_sk from out_gen_config where dependent_cfg_sk in (").append(reportConfigKeys).append(")")
				.toString();
		// The union collects both directions: configurations these rows depend on (null or zero
		// dependent keys are ignored) and configurations that depend on these rows. Their
		// histories and rows are removed before the requested configurations' own histories and
		// rows.
		List<Integer> depKeys = jdbcTemplate.queryForList(sql, Integer.class);
		if (!depKeys.isEmpty()) {
    		String otherKeys = Utils.toLists(depKeys);
    		deleteReportHistory(otherKeys);
            jdbcTemplate.update("delete from out_gen_config " +
                    " where out_gen_cfg_sk in (" + otherKeys + ")"); 
		}

		// Delete the report histories
		deleteReportHistory(reportConfigKeys);

		// Finally, delete the report configs themselves
		jdbcTemplate.update("delete from out_gen_config " +
                            " where out_gen_cfg_sk in (" + reportConfigKeys + ")"); 
	}

	/**
	 * Unlike listReportConfigs(projectKey), this filter does not exclude hidden configurations, so
	 * a dependent configuration can be fetched by key. Anything other than exactly one match
	 * raises EmptyResultDataAccessException with a localized not-found message and expected size
	 * 1.
	 */
	public ReportConfig getReportConfig(int projectKey, int reportConfigKey) {
		List<ReportConfig> configs = listReportConfigs(projectKey, "rc.project_definition_sk=" + projectKey
				+ " and rc.out_gen_cfg_sk=" + reportConfigKey);
		if (configs.size() != 1) {
			throw new EmptyResultDataAccessException(I18NResolver.getText(
					"services.general.object.not.found.fmt.txt", RiskSessionHolder.getSession().getLocale(),
					new Object[] { reportConfigKey, ObjectType.ReportConfig.toString() }), 1);
		}
		return configs.get(0);
	}

	/**
	 * For a category owned by a package, the category name is compared with the package's name;
	 * otherwise it is compared with the category's own name. That name and the report name both
	 * match case-insensitively. Zero or several matches make queryForObject throw a
	 * DataAccessException, which is returned as 0.
	 */
	public int getReportConfigKeyByNameCaseInsensitive(int projectKey, String categoryName, String name) {
		String sql = new StringBuilder()
			.append("select out_gen_cfg_sk from out_gen_config ogc ")
			.append("join category_definition cd on cd.category_definition_sk = ogc.category_definition_sk ")
			.append("left join owner_x_object oxo on oxo.owner_cd = '").append(ObjectType.Package.getCode())
			.append("' and oxo.object_cd = '").append(ObjectType.ReportConfigCategory.getCode()).append("' and oxo.object_sk = ogc.category_definition_sk")
			.append(" left join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk")
			.append(" where ogc.project_definition_sk=?")
			.append(" and upper(?)=upper(coalesce(tpd.taxonomy_package_nm,cd.category_definition_nm))")
			.append(" and upper(report_nm)=upper(?)")
			.toString();
		int key;
		try {
			key = jdbcTemplate.queryForObject(sql, new Object[] { projectKey, categoryName, name }, Integer.class);
		} catch (DataAccessException e) {
			key = 0;
		}
		return key;
	}
	
	/**
	 * Removes everything hanging off the histories of the given configurations, in order:
	 * attachments owned by those histories, history workgroup links, history messages, then the
	 * history rows. Nothing happens when the configurations have no history.
	 */
	private void deleteReportHistory(String reportConfigKeys) throws Exception {
		List<Integer> reportHistoryKeys = jdbcTemplate.queryForList("select history_sk from out_gen_history " +
                                                                    "where out_gen_cfg_sk in (" + reportConfigKeys +
                                                                    ")", Integer.class); 		
		if (!reportHistoryKeys.isEmpty()) {
			String rhStr = Utils.toLists("owner_sk", reportHistoryKeys);
			List<Integer> attKeys = jdbcTemplate.queryForList("select object_sk from owner_x_object " +
											" where object_cd = ? and owner_cd = ? and " + rhStr, 
											Integer.class, new Object[] {ObjectType.Attachment.getCode(), ObjectType.ReportHistory.getCode()});
			for (int attKey : attKeys) {
				attachmentService.deleteAttachment(attKey);
			}
			accessControlService.deleteObjectWorkgroups(ObjectType.ReportHistory, reportHistoryKeys);
			
			jdbcTemplate.update("delete from object_message where object_cd = ?" +
                                " and object_sk in (select history_sk from out_gen_history" +
                                " where out_gen_cfg_sk in (" + reportConfigKeys + "))",
                                new Object[] {ObjectType.ReportHistory.getCode()}
            );
			jdbcTemplate.update("delete from out_gen_history" +
                                " where out_gen_cfg_sk in (" + reportConfigKeys + ")"); 
		}			
	}
	
	public List<ReportConfigCategory> listReportConfigCategories(int projectKey) {
		List<ReportConfigCategory> categories = jdbcTemplate.query(ReportConfigCategoryMapper.getSqlByProject(projectKey), new ReportConfigCategoryMapper());
		return categories;
	}

	public ReportConfigCategory getReportConfigCategory(int categoryKey) {
		// queryForObject throws EmptyResultDataAccessException when the key matches no category.
		ReportConfigCategory category = jdbcTemplate.queryForObject(ReportConfigCategoryMapper.getSql(categoryKey), new ReportConfigCategoryMapper());
		return category;
	}

	/**
	 * Inserts a category tagged with the report-configuration category object type and returns the
	 * same bean with its generated key set; a duplicate name becomes a StressException naming it.
	 */
	public ReportConfigCategory createReportConfigCategory(ReportConfigCategory category) {
		String sql = "INSERT INTO category_definition (category_definition_nm, project_definition_sk, object_cd) " +
					 "VALUES (:name, :projectKey, '" + ObjectType.ReportConfigCategory + "')";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		
		try {
			namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] {"category_definition_sk"});
		} catch (DuplicateKeyException e) {
			throw new StressException("rest.category.duplicate.fmt.txt", new Object[] {category.getName()});
		}
		int key = ((Number)keyHolder.getKeys().get("category_definition_sk")).intValue();
		category.setKey(key);
		
		return category;
	}
	
	/**
	 * Finds a category key by name, case-insensitively, comparing against the owning package's
	 * name for package-owned categories and against the category name otherwise. As with the
	 * report lookup, no match or several matches give 0.
	 */
	public int getReportConfigCategoryKeyByNameCaseInsensitive(int projectKey, String name) {
		String sql = new StringBuilder()
		.append("select cd.category_definition_sk from category_definition cd ") 
		.append("left join owner_x_object oxo on oxo.owner_cd = '").append(ObjectType.Package.getCode())
		.append("' and oxo.object_cd = '").append(ObjectType.ReportConfigCategory.getCode()) 
		.append("' and oxo.object_sk = cd.category_definition_sk")
		.append(" left join owner_x_object oxo2 on oxo2.owner_cd = '").append(ObjectType.Project.getCode())
		.append("' and oxo2.owner_sk=? and oxo2.object_cd = '").append(ObjectType.Package.getCode()) 
		.append("' and oxo2.object_sk = oxo.owner_sk")
		.append(" left join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk")
		.append(" where upper(?)=upper(coalesce(tpd.taxonomy_package_nm,cd.category_definition_nm))")
		.toString();
		int key;
		try {
			key = jdbcTemplate.queryForObject(sql, new Object[] { projectKey, name }, Integer.class);
		} catch (DataAccessException e) {
			key = 0;
		}
		return key;
	}

	/**
	 * Only the name is updated. Package-owned categories are refused, and a name clash becomes a
	 * StressException.
	 */
	public void updateReportConfigCategory(ReportConfigCategory category) {
		int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object " + 
		"where object_cd = '" + ObjectType.ReportConfigCategory.getCode() + "' and object_sk = " + category.getKey(),
		java.lang.Integer.class);
		
		if (ownedCount > 0) {
			throw new StressException("services.delete.owned.by.package.txt");
		}
		
		String sql = "UPDATE category_definition set category_definition_nm=:name where category_definition_sk=:key";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
		
		try {
			namedParameterJdbcTemplate.update(sql, fileParameters);
		} catch (DuplicateKeyException e) {
			throw new StressException("rest.category.duplicate.fmt.txt", new Object[] {category.getName()});
		}
	}

	@Override
	public void deleteReportConfigCategories(List<Integer> projectKeys) throws Exception {
		// Passes a subquery that selects the report-configuration categories of the given
		// projects, so the shared delete works on them without loading their keys first.
		deleteReportConfigCategories("select category_definition_sk from category_definition " + 
									 "where " + Utils.toLists("project_definition_sk", projectKeys) +
								     " and object_cd = '" + ObjectType.ReportConfigCategory.getCode() + "'"
									 );

	}
	
	public void deleteReportConfigCategory(int categoryKey) throws Exception {
		deleteReportConfigCategories(Integer.toString(categoryKey));
	}

	/**
	 * keys is SQL text for in (...), a key list or a subquery. Ownership is checked first; then
	 * the configurations in those categories are deleted, which also validates them and removes
	 * dependents and histories; only then are the category rows deleted.
	 */
	private void deleteReportConfigCategories(String keys) throws Exception {
		int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object " + 
                                                     "where object_cd = '" + ObjectType.ReportConfigCategory.getCode() + "' and object_sk in (" + keys + ")",
                                                     java.lang.Integer.class
        );
		
		if (ownedCount > 0) {
			throw new StressException("services.delete.owned.by.package.txt");
		}
		
		deleteReportConfig("select out_gen_cfg_sk from out_gen_config " +
					 	   "where category_definition_sk in (" + keys + ")");

		String sql = "delete from category_definition where category_definition_sk in (" + keys + ")";
		
		jdbcTemplate.update(sql);
	}
	
	/**
	 * Rejects the change when any listed configuration is owned by a package (taxMsgKey), or when
	 * the project is locked and any configuration was created before the last lock history entry
	 * (lockedMsgKey). Example: a lock recorded at 10:00 rejects a configuration created at 09:00
	 * but allows one created at 11:00. An empty list passes.
	 */
	private void validateReportConfigUpdate(List<ReportConfig> reportConfigs, String taxMsgKey, String lockedMsgKey) {
		if (!reportConfigs.isEmpty()) {
			int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object " + 
                                                         "where object_cd = '" + ObjectType.ReportConfig.getCode() + "' and " + Utils.toLists("object_sk", reportConfigs, "Key"),
                                                         java.lang.Integer.class
            );        
			if (ownedCount > 0) {
				throw new StressException(taxMsgKey);
			}
			
			IConfigService configService = (IConfigService)getBean("configService");
			// Only the first configuration's project is checked for a lock.
			Project project = configService.getProject(reportConfigs.get(0).getProjectKey());
			if (project.isLocked()) {
				Timestamp lockedTime = ((LockHistory) project.getLockHistory().get(project.getLockHistory().size() - 1)).getCreatedDTTM();
				for (ReportConfig reportConfig : reportConfigs) {
					if (lockedTime.after(reportConfig.getCreatedTime())) { // reports created before the lock cannot be changed
						throw new StressException(lockedMsgKey);
					}
				}
			}
		}
	}

	/**
	 * All maps, with empty child lists.
	 */
	@Override
	public List<ReportMap> getReportMaps(int projectKey) {
		// Child tables are not read here; getReportMap loads them for a single map.
		List<ReportMap> maps = jdbcTemplate.query("select * from out_gen_map", new ReportMapMapper());
		for (ReportMap map : maps) {
			map.setCellValues(new ArrayList<ReportMapCellValue>());
			map.setColumnMaps(new ArrayList<ReportMapRecord>());
			map.setRowMaps(new ArrayList<ReportMapRecord>());
			map.setScenarioMaps(new ArrayList<ReportMapScenario>());
		}
		return maps;
	}

	@Override
	public ReportMap getReportMap(int reportMapKey) {
		// Throws EmptyResultDataAccessException when no map has that key; the four child tables
		// are then read by the same map key.
		ReportMap map = jdbcTemplate.queryForObject("select * from out_gen_map where out_gen_map_sk=?", new ReportMapMapper(), reportMapKey);
		map.setScenarioMaps(jdbcTemplate.query("select * from out_gen_scenario where out_gen_map_sk=?", new ReportScenarioMapMapper(), reportMapKey));
		map.setRowMaps(jdbcTemplate.query("select * from out_gen_row where out_gen_map_sk=?", new ReportMapRowMapper(), reportMapKey));
		map.setColumnMaps(jdbcTemplate.query("select * from out_gen_column where out_gen_map_sk=?", new ReportMapColumnMapper(), reportMapKey));
		map.setCellValues(jdbcTemplate.query("select * from out_gen_cell where out_gen_map_sk=?", new ReportMapCellValueMapper(), reportMapKey));
		return map;
	}

	/**
	 * Replaces the map and all its child rows; a map with key 0 is new and gets its key from the
	 * sequence.
	 */
	@Override
	@Transactional
	public ReportMap updateReportMap(ReportMap reportMap) {
		// Deleting before reinserting under the same key means child rows absent from the bean are
		// dropped; for key 0 deleteReportMap returns at once.
		deleteReportMap(reportMap.getKey());

		int reportMapSk = reportMap.getKey();
		if (reportMapSk == 0) {
			reportMapSk = jdbcTemplate.queryForObject("select nextval('out_gen_map_out_gen_map_sk_seq')", Integer.class);
		}

		String sql = "INSERT INTO out_gen_map (out_gen_map_sk, template_nm) VALUES (:key,:templateName)";
		// The key is set on the bean before binding, and each child is stamped with it before its
		// insert, so the returned map carries the final keys.
		reportMap.setKey(reportMapSk);
		namedParameterJdbcTemplate.update(sql, new BeanPropertySqlParameterSource(reportMap));

		sql = "INSERT INTO out_gen_scenario (out_gen_map_sk, source_id, target_id) VALUES (:reportMapKey, :sourceId, :targetId)";
		for (ReportMapScenario reportMapScenario : reportMap.getScenarioMaps()) {
			reportMapScenario.setReportMapKey(reportMapSk);
			namedParameterJdbcTemplate.update(sql, new BeanPropertySqlParameterSource(reportMapScenario));
		}

		sql = "INSERT INTO out_gen_cell (out_gen_map_sk, target_id, row_id, column_id, cell_value) VALUES (:reportMapKey, :targetId, :targetRowId, :targetColumnId, :cellValue)";
		for (ReportMapCellValue cellValue : reportMap.getCellValues()) {
			cellValue.setReportMapKey(reportMapSk);
			namedParameterJdbcTemplate.update(sql, new BeanPropertySqlParameterSource(cellValue));
		}

		sql = "INSERT INTO out_gen_column (out_gen_map_sk, source_id, source_column_id, target_column_id) VALUES (:reportMapKey, :sourceId, :sourceRecordId, :targetRecordId)";
		for (ReportMapRecord col : reportMap.getColumnMaps()) {
			col.setReportMapKey(reportMapSk);
			namedParameterJdbcTemplate.update(sql, new BeanPropertySqlParameterSource(col));
		}

		sql = "INSERT INTO out_gen_row (out_gen_map_sk, source_id, source_row_id, target_row_id) VALUES (:reportMapKey, :sourceId, :sourceRecordId, :targetRecordId)";
		for (ReportMapRecord row : reportMap.getRowMaps()) {
			row.setReportMapKey(reportMapSk);
			namedParameterJdbcTemplate.update(sql, new BeanPropertySqlParameterSource(row));
		}

		return reportMap;
	}

	@Override
	@Transactional
	public void deleteReportMap(int reportMapKey) {
		if (reportMapKey == 0) {
			return;
		}
		// Removes the map row and the rows of its four child tables by map key; when called from
		// updateReportMap, these deletes share its transaction.
		for (String table : new String[] {"out_gen_map", "out_gen_cell", "out_gen_scenario", "out_gen_column", "out_gen_row"}) {
			jdbcTemplate.update("delete from " + table + " where out_gen_map_sk=?", reportMapKey);
		}
	}
}
