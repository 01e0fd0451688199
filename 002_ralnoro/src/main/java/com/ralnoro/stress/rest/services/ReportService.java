/*
 * Produces a project's reports: it renders sheets into Excel workbooks, runs configured output
 * generators that can record or replay history, starts background report jobs, publishes finished
 * reports and runs drilldown scripts. generateReports inserts an out_gen_history row for each
 * configuration and hands it to a ReportGenerationRunnable on its own thread. That runnable
 * renders the report through generateReport into a temporary file, attaches the file and writes
 * the final status back to the row. With RDM export, it also first copies every leaf cell into a
 * table on a second data source. The getExcel methods share the custProp field with
 * newSheetNameAdded, which SheetIterator calls back during rendering.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.MidtierLocker;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.DynamicExcelRenderer;
import com.ralnoro.risk.output.Renderer;
import com.ralnoro.risk.output.SheetIterator;
import com.ralnoro.risk.output.data.HistoryData;
import com.ralnoro.risk.output.data.HistoryDecorator;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.generators.OutputGenerator;
import com.ralnoro.risk.output.generators.SasGenerator;
import com.ralnoro.stress.config.bean.Attachment;
import com.ralnoro.stress.config.bean.Cell;
import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.Level;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.services.StressValidationException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.LandingAreaUtil;
import com.ralnoro.stress.jdbc.mapper.LikeyLevelMapper;
import com.ralnoro.stress.jdbc.mapper.ReportHistoryMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.CreateScriptRunRequest;
import com.ralnoro.stress.rest.reps.DrilldownRequest;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.RunScriptRequest;
import com.ralnoro.stress.rest.reps.ScriptRun;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHeaderNode;
import com.ralnoro.stress.rest.services.dataload.Data;
import com.ralnoro.stress.rest.services.dataload.DataLoader;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.ServerFileAccessor;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.svcs.identity.client.IdentityInformationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * Generates reports for a project.
 */
public class ReportService extends BaseService implements IReportService, SheetIterator.SheetNameListener {
	
	private static final Log log = LogFactory.getLog(ReportService.class);

	private JdbcTemplate jdbcTemplate;
	
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	private ISheetService sheetService;

	private IAttachmentService attachmentService;
	
	private IReportConfigService reportConfigService;

	private IAccessControlService accessControlService;
	
    /**
     * Set by each getExcel to the workbook being built, so newSheetNameAdded writes into that
     * workbook's properties; it holds no meaning between calls.
     */
    POIXMLProperties.CustomProperties custProp;
	
	private IdentityInformationService idInfoService;
	
	private MidtierLocker locker;

	/**
	 * Passed as a history key, SAVE_HISTORY asks generateOutput to record a new history entry;
	 * NO_HISTORY is the key used when no ReportHistory is given.
	 */
	public static final int SAVE_HISTORY = 0;
	public static final int NO_HISTORY = -1;

    /**
     * Both templates wrap the same data source: jdbcTemplate serves positional SQL, and
     * namedParameterJdbcTemplate serves the history insert with bean-property parameters and
     * generated keys.
     */
    @Autowired
    public ReportService(AtomikosNonXADataSourceBean dataSource, IAttachmentService attachmentService, 
    		IReportConfigService reportConfigService, IAccessControlService accessControlService, 
    		ISheetService sheetService, IdentityInformationService idInfoService, MidtierLocker locker) {

        jdbcTemplate = new JdbcTemplate(dataSource);
        namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        
        this.sheetService = sheetService;
        this.reportConfigService = reportConfigService;
        this.idInfoService = idInfoService;
        this.attachmentService = attachmentService;
        this.accessControlService = accessControlService;
        this.locker = locker;
    }

    @Override
    public synchronized XSSFWorkbook getExcel(SheetDataCache cache, OutputStream out) {
        // Builds the workbook from an already loaded cache; the custom properties record project,
        // iteration and one Filter_<hierarchy key> entry per filter, holding its line-item key.
        XSSFWorkbook excelWorkbook = new XSSFWorkbook();
        
        POIXMLProperties props = excelWorkbook.getProperties();
		// The custom properties are held in a field so newSheetNameAdded can record each
		// sheet-name mapping during rendering. The getExcel methods are synchronized because
		// calls on one instance share this field.
		custProp = props.getCustomProperties();
        SheetIterator sheetIterator = new SheetIterator(this, cache);

		custProp.addProperty("Project", cache.getProject().getProjectKey());
		custProp.addProperty("Iteration", cache.getProject().getCurrentIterationNum());
		for (SheetFilter filter : cache.getFilters()) {
			custProp.addProperty("Filter_" + filter.getHierarchyKey(), filter.getLiKey());
		}
		POIXMLProperties xmlProps = excelWorkbook.getProperties();
		POIXMLProperties.CoreProperties coreProps = xmlProps.getCoreProperties();
		// The creator comes from the session bound to the current thread, so this must run where
		// RiskSessionHolder has a session.
		coreProps.setCreator(RiskSessionHolder.getSession().getUser().getDisplayName());
		coreProps.setTitle(cache.getProject().getProjectName());

        Renderer renderer = new DynamicExcelRenderer(sheetIterator, excelWorkbook);
        // Rendering calls back newSheetNameAdded for each worksheet, which needs custProp set
        // above first.
        renderer.render(sheetIterator);

        // With a null stream the workbook is only built and returned, so callers can work with it
        // in memory.
        if (out != null) {
	        try {
	        	excelWorkbook.write(out);
	        	out.flush();
	        } catch(Exception e) {
	        	throw new StressException(e);
	        }
        }
        
        return excelWorkbook;
    }

	/**
	 * The workbook of an entity's sheets in an iteration, a worksheet for each scenario of a sheet;
	 * its custom properties record the project, iteration and entity.
	 */
	@Override
	public synchronized void getExcel(Project project, Integer iterationKeyOverride, int entityKey, OutputStream out) {
		XSSFWorkbook excelWorkbook = new XSSFWorkbook();
		custProp = excelWorkbook.getProperties().getCustomProperties();
		custProp.addProperty("Project", project.getProjectKey());
		custProp.addProperty("Iteration", project.getCurrentIterationNum());
		custProp.addProperty("Entity", entityKey);
		// Unlike the cache-based overload, the iterator loads sheets itself for one entity, and
		// this service is passed as the sheet-name listener.
		SheetIterator sheetIterator = new SheetIterator(sheetService, (IConfigService) getBean("configService"), project, iterationKeyOverride,
				entityKey, this, null);
		Renderer renderer = new DynamicExcelRenderer(sheetIterator, excelWorkbook);
		renderer.render(sheetIterator);
		try {
			excelWorkbook.write(out);
			out.flush();
		} catch (Exception e) {
			throw new StressException(e);
		}
	}

	/**
	 * A history key above 0 renders the values stored for that history entry; SAVE_HISTORY
	 * generates the report and stores the values it reads under a new history entry, whose key is
	 * set on reportHistory; any other key generates the report as it is now.
	 */
	@Override
	@Transactional
	public OutputGenerator generateOutput(String appName, ReportConfig outgenConfig, OutputStream out, ReportHistory reportHistory) {
		// A missing reportHistory maps to NO_HISTORY (-1), which takes the plain generateReport
		// path below.
		int historyId = (reportHistory != null) ? reportHistory.getKey() : NO_HISTORY;
		Project project = outgenConfig.getProject();
		// The cache is built for the project's current iteration, with filters that sheetService
		// completes from an empty list.
		outgenConfig.setDataCache(new SheetDataCache((ISheetDataService) sheetService, project, project.getCurrentIterationKey(),
				sheetService.completeFilters(project.getProjectKey(), new ArrayList<SheetFilter>())));
		// Only negative keys reach here: for example, -1 generates directly, 0 records, and 7
		// replays history entry 7.
		if (historyId != SAVE_HISTORY && historyId <= 0) {
			return generateReport(outgenConfig, out);
		}
		try {
			JdbcUtil jdbcUtil = (JdbcUtil) BeanGetter.getBean("jdbcUtil");
			outgenConfig.setIIS(idInfoService);
			// Generator and data classes are named in the configuration and created by reflection,
			// so each needs a public no-argument constructor.
			OutputGenerator outgen = (OutputGenerator) Class.forName(outgenConfig.getGeneratorName()).newInstance();
			outgen.initialize(outgenConfig);
			Connection historyConnection = jdbcUtil.getConnection();
			IOutputGeneratorData outgenData;
			if (historyId > 0) {
				// Replay: the data is read back from the history tables for this key rather than
				// recomputed.
				outgenData = new HistoryData(historyConnection, historyId);
			} else if (outgenConfig.getDependentConfigKey() == 0) {
				outgenData = new HistoryDecorator(jdbcUtil.getSchemaName(), historyConnection, reportHistory,
						(IOutputGeneratorData) Class.forName(outgenConfig.getDataName()).newInstance());
			} else {
				// A dependent configuration is generated first without an output stream, and the
				// data named by this configuration is taken from it, then wrapped so it is
				// recorded under the new history entry.
				ReportConfig dependentConfig = reportConfigService.getReportConfig(outgenConfig.getProjectKey(), outgenConfig.getDependentConfigKey());
				dependentConfig.setProject(project);
				dependentConfig.setDataCache(outgenConfig.getDataCache());
				outgenData = new HistoryDecorator(jdbcUtil.getSchemaName(), historyConnection, reportHistory,
						generateReport(dependentConfig, null).getData(outgenConfig.getDataName()));
			}
			outgenData.initialize(outgenConfig);
			outgenData.setJdbcUtil(jdbcUtil);
			outgen.generate(outgenData, out);
			return outgen;
		} catch (Exception e) {
			// Any failure, including a missing class, is wrapped in a StressException, which rolls
			// back the transaction.
			throw new StressException(e);
		}
	}

	@Override
	public void newSheetNameAdded(String sheetName, String excelSheetName) {
		// Records which configured sheet each Excel worksheet name stands for, as a custom
		// property named after the worksheet.
		custProp.addProperty("Sheet:" + excelSheetName, sheetName);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.stress.rest.services.IReportService#generateReport(com.ralnoro.stress.config.bean.ReportConfig, java.io.OutputStream)
	 */
	@Transactional
	@Override
	public OutputGenerator generateReport(ReportConfig outgenConfig, OutputStream out) {
		OutputGenerator outgen = null;
		try {
			// Filters are completed only for a top-level call; recursive calls for dependent
			// configurations pass null and reuse the cache already completed by their caller.
			if (out != null) {
				List<SheetFilter> filters = sheetService.completeFilters(
						outgenConfig.getProjectKey(), outgenConfig.getDataCache().getFilters());
				outgenConfig.getDataCache().setFilters(filters);
			}

			outgenConfig.setIIS(idInfoService);
	        String generatorName = outgenConfig.getGeneratorName();
			Class<?> clazz = Class.forName(generatorName);
			outgen = (OutputGenerator) clazz.newInstance();
			outgen.initialize(outgenConfig);
			IOutputGeneratorData outgenData;
			// A dependent key of 0 means the data object is created directly from the configured
			// class; otherwise the dependent configuration is resolved in the same project and
			// generated recursively, sharing this cache.
			if (outgenConfig.getDependentConfigKey() == 0) {
				String dataName = outgenConfig.getDataName();
				clazz = Class.forName(dataName);
				outgenData = (IOutputGeneratorData) clazz.newInstance();
			} else {
				ReportConfig dependentConfig = reportConfigService.getReportConfig(
						outgenConfig.getProjectKey(), outgenConfig.getDependentConfigKey());
				dependentConfig.setProject(outgenConfig.getProject());
				dependentConfig.setDataCache(outgenConfig.getDataCache());
				OutputGenerator dependentOutgen = generateReport(dependentConfig, null);
				outgenData = dependentOutgen.getData(outgenConfig.getDataName());
			}
			outgenData.initialize(outgenConfig);
	        outgen.generate(outgenData, out);
			
		} catch(Exception e) {
			throw new StressException(e);
		}
		return outgen;
	}
    
    @Override
	public List<ReportConfig> generateReports(Project project, List<ReportConfig> reportConfigs, 
			List<SheetFilter> filters, String comment, boolean exportToRDM) {
    	// RDM export writes one table per run, so it is refused for more than one configuration
    	// before any history row is created.
    	if (reportConfigs.size() > 1 && exportToRDM) {
    		throw new StressException("services.report.export.rdm.one.only.txt"); 
    	}
    	// For each configuration, export rules are checked, a history row is inserted with status
    	// Executing, and a worker thread is started; a later configuration that fails the checks
    	// leaves earlier threads already running.
    	for (ReportConfig rc : reportConfigs) {
    		if (exportToRDM) {
    			if (!rc.isExportable()) {
    				throw new StressException("services.report.not.exportable.fmt.txt", rc.getReportName());
    			}
    			if (! accessControlService.hasCapability("StressTestingAdmin")) {
    				throw new StressException("services.must.be.admin.txt");    				
    			}
    		}
    		ReportHistory reportHistory = new ReportHistory();
    		reportHistory.setReportConfigKey(rc.getKey());
    		reportHistory.setUserName(RiskSessionHolder.getSession().getUser().getName());
    		reportHistory.setIterationNum(project.getCurrentIterationNum());
    		reportHistory.setReportStatus(JobStatus.Executing);
    		reportHistory.setCreatedDTTM(new Date());
    		reportHistory.setComment(comment);
    		reportHistory.setExportedToRDMFlag(exportToRDM);
    		String sql = "insert into out_gen_history (out_gen_cfg_sk, user_id, comment_txt, " +
    				"created_dttm, iteration_num, report_status_cd) values " +
    				"(:reportConfigKey, :userName, :comment, :createdDTTM, :iterationNum, :reportStatusCode)";
    		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(reportHistory);
    		KeyHolder keyHolder = new GeneratedKeyHolder();
    		// The database generates history_sk; reading it back lets the runnable and the caller
    		// refer to this row.
    		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "history_sk" });
    		reportHistory.setKey(((Number) keyHolder.getKeys().get("history_sk")).intValue());
    		// The returned configurations carry their new history entries, so callers see the keys
    		// while the reports are still running.
    		rc.addHistory(reportHistory);
    		
			ReportGenerationRunnable run = new ReportGenerationRunnable(project, rc,
					filters, exportToRDM, jdbcTemplate, this, attachmentService, sheetService, accessControlService);	
			
			// The thread is not joined; completion is reported only through report_status_cd on
			// the history row.
			Thread t = new Thread(run);
			t.start();
    		
    	}
    	
    	return reportConfigs;
	}
    
	/**
	 * A background job that generates one report configuration, optionally exporting it to RDM,
	 * and updates its out_gen_history row with status, attachment, workgroups and error messages.
	 */
	private static class ReportGenerationRunnable implements Runnable {
		/**
		 * Session and authentication are captured in the constructor, which runs on the request
		 * thread, because both holders are per thread and would be empty on the worker thread.
		 */
		private final RiskSession session = RiskSessionHolder.getSession();
		private final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		private final Project project;
		private final ReportConfig reportConfig;
		private final List<SheetFilter> filters;
		private final JdbcTemplate jdbcTemplate;
		private final IReportService reportService;
		private final IAttachmentService attachmentService;
		private final ISheetService sheetService;
		private final IAccessControlService accessControlService;
		private boolean exportToRDM;
		/**
		 * Maps scenario line-item keys to "name - version" (or just the name) and time line-item
		 * keys to their period ids; filled only for RDM export and used when writing dimension
		 * columns.
		 */
		private Map<String, String> liKeyToName;
		/**
		 * Counts rows added to the current JDBC batch so executeColUpdate can flush every 1000.
		 */
		private int batchCount;
		
		public ReportGenerationRunnable(Project project, ReportConfig reportConfig,
				List<SheetFilter> filters, boolean exportToRDM,
				JdbcTemplate jdbcTemplate, IReportService reportService,
				IAttachmentService attachmentService, ISheetService sheetService,
				IAccessControlService accessControlService) {
			this.project = project;
			this.reportConfig = reportConfig;
			this.filters = filters;
			this.jdbcTemplate = jdbcTemplate;
			this.reportService = reportService;
			this.attachmentService = attachmentService;
			this.accessControlService = accessControlService;
			this.sheetService = sheetService;
			this.exportToRDM = exportToRDM;
		}

		@Override
		public void run() {
			log.debug("BEGIN run() for ReportGenerationRunnable()");
			// Store session and authorization info for execution in separate thread
			SheetDataCache cache = null;
			try {
	    		// The captured session and authentication are bound to this thread before any
	    		// service call that reads them.
	    		RiskSessionHolder.setSession(session);
	    		SecurityContextHolder.getContext().setAuthentication(auth);
				cache = new SheetDataCache((ISheetDataService) sheetService, 
						project, project.getCurrentIterationKey(), filters);

				if (exportToRDM) {
					liKeyToName = new HashMap<String, String>();
					// Scenarios supply their names and versions, and time-hierarchy line items
					// that fall within a sheet axis's level range supply their period ids.
					String sql = "select li_key, scenario_nm, scenario_version_txt from scenario_definition where project_definition_sk = " + project.getProjectKey() + 
							" union all" +
							" select distinct hli.li_key, hli.period_id, null as scenario_version_txt" +
							" from sheet_definition sd" +
							" join sheet_template_axis sta on sta.sheet_template_sk = sd.sheet_template_sk" +
							" join hierarchy_line_item hli on hli.hierarchy_definition_sk = sta.hierarchy_definition_sk and hli.level_no >= sta.start_level_no and hli.level_no <= sta.end_level_no" +
							" join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk" +
							" join category_definition hc on hc.category_definition_sk = hd.category_definition_sk" +
							" and hc.category_cd = " + HierarchyCategory.HierarchyCategoryCode.TIME.getCode() +
							" where sd.project_definition_sk = " + project.getProjectKey();
					jdbcTemplate.query(sql, new RowCallbackHandler() {
          public void processRow(ResultSet rs) throws SQLException {
							String liKey = rs.getString(1);
							String scenName = rs.getString(2);
							String scenVersion = rs.getString(3);
							// wasNull refers to the last column read, the version, so the suffix
							// is added only when a version exists, for example "Base - v2".
							if (!rs.wasNull()) {
								scenName += " - " + scenVersion;
							}
							liKeyToName.put(liKey, scenName);
						}
					});
					// The RDM copy is made before the report file is generated; a failure here
					// ends the job with Error status and no attachment.
					exportToRDM(reportConfig.getReportName(), project, reportConfig.getHistory().get(0).getComment(), cache);
					Set<Integer> historyKeys = new HashSet<Integer>();
					ReportHistory reportHistory = reportConfig.getHistory().get(0);
					historyKeys.add(reportHistory.getKey());
					jdbcTemplate.update("update out_gen_history set rdm_exported_flg = 1 where " + 
							Utils.toLists("history_sk", historyKeys));

				}
			} catch (Exception e) {
	    		// Failures in the first phase mark the row as Error and record the messages, then
	    		// stop; the later status update never runs.
	    		ReportHistory reportHistory = reportConfig.getHistory().get(reportConfig.getHistory().size() - 1);
				jdbcTemplate.update("UPDATE out_gen_history SET report_status_cd = ? where history_sk = ?", JobStatus.Error.getCode(), reportHistory.getKey());
	    		addErrorMessages(e, reportHistory.getKey());
				return;
			}
			JobStatus reportStatus = JobStatus.Success;
    		ReportHistory reportHistory = reportConfig.getHistory().get(0);
			try {
				reportConfig.setProject(project);
				reportConfig.setDataCache(cache);
				String[] filenameParts = getReportNameParts(reportConfig);
				// File.createTempFile rejects prefixes shorter than three characters, so they are
				// padded: "ab" becomes "abx".
				while (filenameParts[0].length() < 3) {
					filenameParts[0] += "x";
				}
				File tempFile = File.createTempFile(filenameParts[0], filenameParts[1]);
				try {
					// The report is written to a local temporary file first, because the
					// attachment service takes a file.
					OutputStream os = new FileOutputStream(tempFile);
					reportService.generateReport(reportConfig, os);
					os.close();
					// The attachment name is the configured output name when it is not empty,
					// otherwise the report name plus the template's extension, for example "Risk"
					// and "xlsx" give "Risk.xlsx".
					String reportName = (!reportConfig.getOutputName().isEmpty()) ? 
							reportConfig.getOutputName() : (reportConfig.getReportName() + "." + filenameParts[1]);
					Attachment att = attachmentService.createAttachment(project, 
							ObjectType.ReportHistory, reportHistory.getKey(), reportName,
							I18NResolver.getText("services.report.config.attach.desc.fmt.txt", reportConfig.getName()), tempFile);
					reportHistory.setAttachmentKey(att.getId());
				} finally {
					// The temporary file is removed whether or not attaching succeeded, and a
					// failed delete is ignored.
					try { tempFile.delete(); } catch (Exception e) {};
				}
				
				// Access to the history entry follows the workgroups of the line items the report
				// used, narrowed to those the running user belongs to.
				if (!reportConfig.getUsedLiKeys().isEmpty()) {
					String sql = "select distinct workgroup_nm from workgroup_membership wm join hierarchy_line_item hli on hli.hierarchy_line_item_sk = wm.object_sk " +
		        			" and wm.object_type = '" + ObjectType.HierarchyLineItem.getCode() + "' and " +
		        			Utils.toLists("hli.li_key", reportConfig.getUsedLiKeys(), Utils.VM.Quote) +
		        			" join sheet_template_axis sta on sta.hierarchy_definition_sk = hli.hierarchy_definition_sk" +
		        			" join sheet_definition sd on sd.project_definition_sk = " + project.getProjectKey() +
		        			" and sd.sheet_template_sk = sta.sheet_template_sk";
		        			
					List<String> workgroups = jdbcTemplate.queryForList(sql, String.class);
		        	if (!workgroups.isEmpty()) {
		        		Collection<String> userWorkgroups = accessControlService.getUserWorkgroups();
		        		for (Iterator<String> it = workgroups.iterator(); it.hasNext(); ) {
		        			String wg = it.next();
		        			if (! userWorkgroups.contains(wg)) {
		        				it.remove();
		        			}
		        		}
		        		accessControlService.setWorkgroupNames(ObjectType.ReportHistory, 
		        				reportHistory.getKey(), workgroups.toArray(new String[workgroups.size()]));
		        	}
				}
			} catch (Exception e) {
				// Errors after the first phase still reach the finally block, so the row gets
				// Error and any attachment key that was already set.
				reportStatus = JobStatus.Error;
	    		addErrorMessages(e, reportHistory.getKey());
			} finally {
				jdbcTemplate.update("UPDATE out_gen_history SET report_status_cd = ?, attachment_definition_sk = ? where history_sk = ?", 
						reportStatus.getCode(), reportHistory.getAttachmentKey(), reportHistory.getKey());
			}
			
			log.debug("END run() for ReportGenerationRunnable()");
		}
		
		/**
		 * Stores one object_message row per distinct non-empty message along the cause chain, each
		 * cut to its first 4000 characters; if no exception carries a message, a single row holds
		 * "Internal error rendering report" with the toString of each exception in the chain.
		 */
		private void addErrorMessages(Exception e, int historyKey) {
			boolean msgFound = false;
			Set<String> msgs = new HashSet<String>();
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t.getMessage() != null && !t.getMessage().isEmpty() && !msgs.contains(t.getMessage())) {
					String msg = t.getMessage();
					if (msg.length() > 4000) {
						msg = t.getMessage().substring(0, 4000);
					}
		    		jdbcTemplate.update("insert into object_message (object_sk, object_cd, message_txt, created_dttm) " +
		    				"values (? ,? , ?, CURRENT_TIMESTAMP)", 
		    				historyKey, ObjectType.ReportHistory.getCode(), msg);
		    		log.error(t.getMessage());
					msgFound = true;
					msgs.add(t.getMessage());
				}
			}
			if (!msgFound) {
				String msg = "Internal error rendering report : " + e.toString();
				for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
					msg += "\nCaused by: " + t.toString();				
				}
	    		jdbcTemplate.update("insert into object_message (object_sk, object_cd, message_txt, created_dttm) " +
	    				"values (? ,? , ?, CURRENT_TIMESTAMP)", 
	    				historyKey, ObjectType.ReportHistory.getCode(), msg);
	    		log.error(msg);
			}
		}
		
		/**
		 * Walks a single path down a header tree, collecting each node's hierarchy key: from the
		 * first node it goes to the first child, or to the second child when the first is a
		 * subtotal, and stops when neither applies. For example, a node with children [subtotal,
		 * B] continues at B, and a node whose only child is a subtotal ends the walk.
		 */
		private void collectHierarchyKeys(List<SheetHeaderNode> nodes, Set<Integer> hierKeys) {
			SheetHeaderNode node = (!nodes.isEmpty()) ? nodes.get(0) : null;
			while (node != null) {
				hierKeys.add(node.getHierarchyKey());
				node = (node.getChildren().size() > 0 && !node.getChildren().get(0).isSubtotal()) ? 
						node.getChildren().get(0) :
						((node.getChildren().size() > 1) ?
						node.getChildren().get(1) : 
						null);
			}

		}

		/**
		 * Copies every leaf cell of the cached sheets into a table named after the report on the
		 * RDM data source, with one column per hierarchy holding the line-item name or key for
		 * that cell.
		 */
		private void exportToRDM(String reportName, Project project, String comment, final SheetDataCache cache) 
				throws Exception
		{
			final AtomikosNonXADataSourceBean rdmDS = (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressRDMDataSource");
			// Writes go through this RDM connection, while hierarchy names are read through
			// jdbcTemplate on the main data source.
			Connection connection = DataSourceUtils.getConnection(rdmDS);
			PreparedStatement pstmt = null;
			Statement stmt = null;
			try {

			// The table's dimension columns are the filter hierarchies plus the hierarchies met
			// along the first path of each sheet's row and column trees.
			final Set<Integer> hierKeys = new HashSet<Integer>();
			for (SheetFilter filter : cache.getFilters()) {
				hierKeys.add(filter.getHierarchyKey());
			}
			for (Sheet sheet : cache.getSheetMap().values()) {
				SheetData sheetData = cache.getSheetData(sheet);
				if (sheetData != null) {
					collectHierarchyKeys(sheetData.getColumnHierarchy(), hierKeys);
					collectHierarchyKeys(sheetData.getRowHierarchy(), hierKeys);
				}
			}
			final Map<Integer, String> hierKeysToHierNames = new HashMap<Integer, String>(); 
			String sql = "select hierarchy_definition_sk, hierarchy_nm from hierarchy_definition where " + 
					Utils.toLists("hierarchy_definition_sk", hierKeys);
			jdbcTemplate.query(sql, new RowCallbackHandler() {
				@Override
  public void processRow(ResultSet rs) throws SQLException {
					int hierKey = rs.getInt(1);
					// Hierarchy names become column names: spaces turn into underscores, and a
					// name not starting with a letter gets an "x" prefix, for example "2024 Scen"
					// becomes "x2024_Scen".
					String hierName = rs.getString(2).replace(" ", "_");
					if (!StringUtils.isAlpha(hierName.substring(0, 1))) {
						hierName = "x" + hierName;
					}
					hierKeysToHierNames.put(hierKey, hierName);
				}
				
			});
			stmt = connection.createStatement();
			
			// The report name becomes the table name: "Q1 plan" becomes "Q1_plan", a name keeping
			// other characters such as "A-B" is double-quoted with inner quotes doubled, and one
			// starting with a digit gets an "x" prefix, as in "2020_run" becoming "x2020_run".
			reportName = reportName.trim().replace(" ", "_");
			Pattern r = Pattern.compile("[^a-zA-Z0-9_]");
			Matcher m = r.matcher(reportName);
			if (m.find()) {
				reportName = "\"" + reportName.replace("\"", "\"\"") + "\"";
			}
			if (NumberUtils.isNumber(reportName.substring(0,1))) {
				reportName = "x" + reportName;
			}
			

			// Each export gets a new report_definition key from the sequence, and every data row
			// written below carries it.
			int reportSk = JdbcUtil.getNextVal(rdmDS, "report_definition_sk_seq");
			pstmt = connection.prepareStatement("insert into report_definition " +
					"(report_definition_sk, app_nm, table_nm, created_dttm, user_id, comment_txt, iteration_num, project_nm, as_of_dt) " +
					"values (?,?,?,?,?,?,?,?,?)");
			pstmt.setInt(1, reportSk);
			pstmt.setString(2, "Risk and Finance Workbench");
			pstmt.setString(3, reportName);
			pstmt.setTimestamp(4, new Timestamp(new Date().getTime()));
			pstmt.setString(5, RiskSessionHolder.getSession().getUser().getName());
			pstmt.setString(6, comment);
			pstmt.setInt(7, project.getCurrentIterationNum());
			pstmt.setString(8, project.getProjectName());
			pstmt.setDate(9, new java.sql.Date(project.getAsOfDate().getTime()));
			pstmt.executeUpdate();
			
			StringBuilder sb = new StringBuilder();

			// The table is rebuilt on every export; a failed drop, such as on the first export
			// when the table does not yet exist, is ignored.
			try {
				stmt.executeUpdate("drop table " + reportName);
			} catch (Exception e) {
			}
			sb.append("create table " + reportName + " (");
			sb.append(" report_definition_sk integer,");
			sb.append(" sheet_nm varchar(64),");
			sb.append(" value " + (JdbcUtil.isOracle(rdmDS) ? "clob" : "text") + ",");
			sb.append(" contra_flg integer,");
			// rdmColNames fixes the column order; the create statement, the insert column list and
			// the per-row parameters in executeColUpdate all follow this same array, so they line
			// up.
			String[] rdmColNames = hierKeysToHierNames.values().toArray(new String[hierKeysToHierNames.size()]);
			String colNames = Utils.toLists(rdmColNames).replace(".", "_");
			// Each comma in the joined list becomes a type declaration, and the last column gets
			// its type appended.
			sb.append(colNames.replace(",", " varchar(128),") + " varchar(128)");
			sb.append(")");
			stmt.executeUpdate(sb.toString());
			sb = new StringBuilder();
			sb.append("insert into ");
			sb.append(reportName);
			sb.append(" (report_definition_sk, sheet_nm, value, contra_flg, ");
			sb.append(colNames);
			sb.append(") values (");
			// Four fixed columns plus one per dimension: with two dimension columns, i runs from
			// -4 to 1, giving six comma-separated placeholders.
			for (int i = -4; i < rdmColNames.length; ++i) {
				sb.append("?");
				if (i < rdmColNames.length - 1) {
					sb.append(",");
				}
			}
			sb.append(")");
			pstmt.close();
			pstmt = connection.prepareStatement(sb.toString());
			
			// Filter values seed the dimension columns; row and column traversal then add and
			// remove their own keys around each subtree.
			Map<String, String> colNameToLiKey = new HashMap<String, String>();
			for (SheetFilter filter : cache.getFilters()) {
				colNameToLiKey.put(hierKeysToHierNames.get(filter.getHierarchyKey()), filter.getLiKey());
			}
			this.batchCount = 0;
			for (Sheet sheet : cache.listSheets()) {
				SheetData sheetData = cache.getSheetData(sheet);
				executeRowUpdate(sheetData.getRowHierarchy(), reportSk, sheetData, colNameToLiKey, rdmColNames, hierKeysToHierNames, pstmt);
			}
			// Sends whatever the last partial batch holds below 1000 rows.
			pstmt.executeBatch();
			} finally {
				JdbcUtils.closeStatement(pstmt);
				JdbcUtils.closeStatement(stmt);
				DataSourceUtils.releaseConnection(connection, rdmDS);
			}
			
		}
		
		/**
		 * Recurses through non-subtotal rows. A dimension leaf sets its hierarchy's column to its
		 * line-item key for the whole subtree, and a row without children is written against every
		 * leaf column; after its subtree the key is removed again.
		 */
		private void executeRowUpdate(List<SheetHeaderNode> rows, final int reportSk, final SheetData sheetData,
				Map<String, String> colNameToLiKey, String[] rdmColNames,
				Map<Integer, String> hierKeysToHierNames, PreparedStatement pstmt) throws SQLException {
			for (SheetHeaderNode row : rows) {
				if (!row.isSubtotal()) {
					String rdmColName = null;
					if (row.isDimLeaf()) {
						rdmColName = hierKeysToHierNames.get(row.getHierarchyKey());
						colNameToLiKey.put(rdmColName,	row.getLiKey());
					}
					if (row.getChildren().size() == 0) {
						executeColUpdate(row, sheetData.getColumnHierarchy(), reportSk, sheetData, colNameToLiKey, rdmColNames, hierKeysToHierNames, pstmt);
					} else {
						executeRowUpdate(row.getChildren(), reportSk, sheetData, colNameToLiKey, rdmColNames, hierKeysToHierNames, pstmt);
					}
					if (rdmColName != null) {
						colNameToLiKey.remove(hierKeysToHierNames.get(row.getHierarchyKey()));
					}
				}
			}
			
		}
		
		/**
		 * Recurses through the columns for one leaf row and adds one batch row per leaf column. A
		 * subtotal column contributes its subtotal key instead of its line-item key, and the batch
		 * is executed each time it reaches 1000 rows.
		 */
		private void executeColUpdate(SheetHeaderNode row, List<SheetHeaderNode> cols, final int reportSk, final SheetData sheetData, 
														Map<String, String> colNameToLiKey, String[] rdmColNames, Map<Integer, String> hierKeysToHierNames, 
														PreparedStatement pstmt) throws SQLException {
			for (SheetHeaderNode col : cols) {
				String rdmColName = null;
				if (col.isDimLeaf()) {
					rdmColName = hierKeysToHierNames.get(col.getHierarchyKey());
					colNameToLiKey.put(rdmColName, col.isSubtotal()
							? col.getSubtotalLiKey()
							: col.getLiKey());
				}
				if (col.getChildren().size() == 0) {
					int idx = 1;
					pstmt.setInt(idx++, reportSk);
					pstmt.setString(idx++, sheetData.getSheetName());
					// The row and column cell indexes pick an entry of the sheet's data grid,
					// which is then resolved to its cell value.
					CellValue value = sheetData.getProjectSheetData().getCellValue(
							sheetData.getData()[row.getCellValueIndex()][col.getCellValueIndex()]);
					String valueStr = (value != null) ? value.getValue().getValue().trim() : null;
					if (valueStr != null) {
						// Empty values are stored as NULL; a value starting with "=" is kept only
						// when it ends with a quote, stripped of its first two and last
						// characters, for example "='abc'" becomes "abc".
						if (valueStr.isEmpty()) {
							valueStr = null;
						} else if (valueStr.startsWith("=")) {
							if (!valueStr.startsWith("=") || !valueStr.endsWith("'")) {
								valueStr = null;
							} else {
								valueStr = valueStr.substring(2, valueStr.length() - 1);
							}
						}
					}
					if (valueStr != null) {
						pstmt.setString(idx++, valueStr);
					} else {
						pstmt.setNull(idx++, Types.CLOB);
					}
					pstmt.setInt(idx++, row.getContra());
					for (String colName : rdmColNames) {
						String liKey = colNameToLiKey.get(colName);
						if (liKey != null) {
							// Scenario and time keys are replaced by their readable names, and
							// other keys are written as they are.
							if (liKeyToName.containsKey(liKey)) {
								liKey = liKeyToName.get(liKey);
							}
							pstmt.setString(idx++, liKey);
						} else {
							pstmt.setNull(idx++, Types.VARCHAR);
						}
					}
					pstmt.addBatch();
					if (++batchCount >= 1000) {
						pstmt.executeBatch();
						batchCount = 0;
					}
				} else {
					executeColUpdate(row, col.getChildren(), reportSk, sheetData, colNameToLiKey, rdmColNames, hierKeysToHierNames, pstmt);
				}
				if (rdmColName != null) {
					colNameToLiKey.remove(rdmColName);
				}
			}
		}

	}
	
	/**
	 * Takes a report configuration and returns the name and extension
	 * @param reportConfig report configuration
	 * @return String [] consisting of the report name and its extension.
	 */
    public static String [] getReportNameParts(final ReportConfig reportConfig) {
    	// A non-empty output name wins over the template name, and the split is at the last dot:
    	// "a.b.xlsx" gives {"a.b", "xlsx"}, and "Summary" gives {"Summary", ""}.
    	String templateName = (reportConfig.getOutputName() != null && reportConfig.getOutputName().length() > 0) 
    			? reportConfig.getOutputName() : reportConfig.getTemplate(); 
    	int suffixIdx = templateName.lastIndexOf('.');
    	String name = suffixIdx != -1 ? templateName.substring(0, suffixIdx) : templateName;
    	String suffix = suffixIdx != -1 ? templateName.substring(suffixIdx + 1) : "";
    	return new String [] { name, suffix };
    }
	
	@Override
	public ReportHistory publish(int reportHistoryKey) {
		IConfigService configService = (IConfigService) getBean("configService");
		// Publishing is refused while the project owning this history entry's configuration is
		// locked.
		String lockedProjects = configService.getLockedProjects(
				"select project_definition_sk from out_gen_config where out_gen_cfg_sk in " +
				"(select out_gen_cfg_sk from out_gen_history where history_sk = " + reportHistoryKey + ")");
		if (!lockedProjects.isEmpty()) {
			throw new StressException("services.report.cannot.publish.locked.project.txt");
		}
		ReportHistory history = jdbcTemplate.queryForObject("select * from out_gen_history where history_sk = " + reportHistoryKey, 
				new ReportHistoryMapper());
		// The first attachment of the history entry is the one published.
		Attachment att = attachmentService.listAttachments(ObjectType.ReportHistory, history.getKey()).get(0);
		String publishDir = LandingAreaUtil.getPublishDir();
		ServerFileAccessor accessor = new ServerFileAccessor();
		
		// The copy into the publish directory runs under this named midtier lock, and the finally
		// block releases it even if the copy fails.
		locker.lock("stress.new.attachment.filename");
		try {
			accessor.copyServerTierFileToServer(AppSettings.getPublicAttachmentsDir() 
					+ File.separator + att.getPath(), publishDir + File.separator + att.getName());
		} finally {
			locker.unlock("stress.new.attachment.filename");
		}
		
		// The flag is set only after the copy succeeded, since a copy failure leaves this method
		// before the update.
		jdbcTemplate.update("update out_gen_history set published_flg = 1 where history_sk = " + reportHistoryKey);
		history.setPublishedFlag(true);
		return history;
	}

	/**
	 * One row of a model group's output-variable mapping: the hierarchy name, the member name held
	 * as level, and the variable name.
	 */
	static class Mapping {
		private String hierarchy, level, variable;

		public Mapping(String hierarchy, String level, String variable) {
			this.hierarchy = hierarchy;
			this.level = level;
			this.variable = variable;
		}

		public String getHierarchy() {
			return hierarchy;
		}

		public void setHierarchy(String hierarchy) {
			this.hierarchy = hierarchy;
		}

		public String getLevel() {
			return level;
		}

		public void setLevel(String level) {
			this.level = level;
		}

		public String getVariable() {
			return variable;
		}

		public void setVariable(String variable) {
			this.variable = variable;
		}
		
	}
	
	/**
	 * Serialized to JSON by Jackson as the drilldown's selection parameter, so its getters decide
	 * the JSON properties. The period values are derived from timePeriod, with dates as
	 * yyyy-MM-dd, and their setters ignore their arguments.
	 */
	static class Selection {
		private Collection<Cell> cells;
		private List<Mapping> mappings;
		private String scenarioName;
		private TimePeriod timePeriod;
		private SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		public Selection(Collection<Cell> cells, List<Mapping> mappings, String scenarioName, TimePeriod timePeriod) {
			this.cells = cells;
			this.mappings = mappings;
			this.scenarioName = scenarioName;
			this.timePeriod = timePeriod;
		}

		public Collection<Cell> getCells() {
			return cells;
		}

		public void setCells(List<Cell> cells) {
			this.cells = cells;
		}

		public List<Mapping> getMappings() {
			return mappings;
		}
		
		public void setMappings(List<Mapping> mappings) {
			this.mappings = mappings;
		}
		
		public String getScenarioName() {
			return scenarioName;
		}
		
		public void setScenarioName(String scenarioName) {
			this.scenarioName = scenarioName;
		}
		
		public String getPeriodType() {
			return timePeriod.getType();
		}
		
		public void setPeriodType(String periodType) {
		}
		
		public String getPeriodId() {
			return timePeriod.getId();
		}
		
		public void setPeriodId(String periodId) {
		}
		
		public String getPeriodStartDate() {
			return dtFormat.format(timePeriod.getStartDate());
		}
		
		public void setPeriodStartDate(String startDate) {
		}
		
		public String getPeriodEndDate() {
			return dtFormat.format(timePeriod.getEndDate());
		}
		
		public void setPeriodEndDate(String periodEndDate) {
		}
	}
	
	@Override
	public String getDrilldownReport(int projectKey, int iterationNum, DrilldownRequest drilldown, OutputStream out, String urlBase, HttpServletResponse response) {
	    IScriptService scriptService = (IScriptService) getBean("scriptService");
		// A script named "drilldown" must exist; a key of 0 means none was found.
		int scriptKey = scriptService.getScriptKey("drilldown", null);
    	if (scriptKey == 0) {
    		throw new StressException("services.report.drilldown.not.defined.txt");
    	}
    	// Only the first data key of the request is drilled into; it is split into time, scenario
    	// and other line-item keys.
    	String dataKey = drilldown.getDataKeys().get(0);
		DataKeyBuilder dataKeyBuilder = new DataKeyBuilder();
		dataKeyBuilder.push(dataKey);
		
		String timePeriodId = dataKeyBuilder.getTimeKey();
		TimePeriod timePeriod = ((IConfigService) getBean("configService")).getTimePeriodById(timePeriodId);
		String scenLiKey = dataKeyBuilder.getScenarioKey();
		String scenName = "";
		if (scenLiKey != null) {
			IScenarioService scenarioService = (IScenarioService) getBean("scenarioService");
			scenName = scenarioService.getScenario(projectKey, scenLiKey).getName();
		}
		// The remaining keys are those that are neither the time period nor the scenario; they are
		// resolved to cells with their levels.
		Collection<String> otherLiKeys = dataKeyBuilder.getKeys();
		for (Iterator<String> it = otherLiKeys.iterator(); it.hasNext(); /*empty*/) {
			String liKey = it.next();
			if (liKey.equals(timePeriodId) || (scenLiKey != null && liKey.equals(scenLiKey))) {
				it.remove();
			}
		}
		LikeyLevelMapper mapper = new LikeyLevelMapper(otherLiKeys);
		jdbcTemplate.query(mapper.getSql(projectKey, accessControlService), mapper);
		Collection<String> liKeys = dataKeyBuilder.getKeys();
		Collection<Cell> cells = mapper.getCells();
		// A cell count that differs from the number of keys asked for fails with the data key in
		// the message.
		if (cells.size() != otherLiKeys.size()) {
			throw new StressException("services.report.cannot.access.datakey.fmt.txt", dataKey);
		}
		for (Cell cell : mapper.getCells()) {
			Level level = cell.getLevels().get(cell.getLevels().size() - 1);
			// Each cell's deepest level must be one of the data key's own keys, compared after
			// upper-casing.
			if (!liKeys.contains(level.liKey.toUpperCase())) {
				throw new StressException("services.report.cannot.access.likey.fmt.txt", level.liKey);
			}
		}
		
		// keys holds the source key and property definition key of the newest matching data point;
		// -1 means none was found.
		final int keys[] = new int [] { -1, -1};
		String sql = "select dpv.source_key, dpv.property_def_sk " +
						" from (select *, '" + DataPointValue.DataPointScope.project.getCode() + "' as scope_cd from " + Data.getDataTableName(projectKey) + ") dpv" +
						" join project_iteration pi" +
						" on pi.project_definition_sk = " + projectKey +
						" and pi.iteration_sk = dpv.iteration_sk" +
						" join project_definition pd on pd.project_definition_sk = pi.project_definition_sk" +
						" and pi.iteration_no <= " + iterationNum +
						" where dpv.data_point_key = ?" +
						" and dpv.source_cd in ('" + DataPointValue.DataPointSource.modelExecution.getCode() + "', '" +
						DataPointValue.DataPointSource.dataLoad.getCode() + "')" +
						" and dpv.data_point_value_cd = '" + DataPointValue.DataPointType.numeric.getCode() + "'" +
						" and dpv.scope_cd = '" + DataPointValue.DataPointScope.project.getCode() + "'" +
						" and dpv.period_id = ?" +
						" order by dpv.created_dttm desc";
						
		// the data points are kept in the project's data table, made by its first load
		if (DataLoader.dataTableExists(jdbcTemplate, projectKey))
		jdbcTemplate.query(sql, new Object[] {
				dataKeyBuilder.generate(HierarchyCategory.HierarchyCategoryCode.CUSTOM,
						HierarchyCategory.HierarchyCategoryCode.ENTITY, HierarchyCategory.HierarchyCategoryCode.SCENARIO),
				dataKeyBuilder.getTimeKey() }, new RowCallbackHandler() {
			@Override
  public void processRow(ResultSet rs) throws SQLException {
				// Rows arrive newest first, so only the first row is kept.
				if (keys[1] == -1) {
					keys[0] = rs.getInt("source_key");
					keys[1] = rs.getInt("property_def_sk");
				}
			}
		});
		
		List<Mapping> mappings;
		// A positive source key is used as the model group key to load its output-variable
		// mappings; otherwise the selection carries no mappings.
		if (keys[0] > 0) {
			ModelGroupVarMapper mgvMapper = new ModelGroupVarMapper();
			sql = mgvMapper.getSql(keys[0]);
			mappings = jdbcTemplate.query(sql, mgvMapper);
		} else {
			mappings = new ArrayList<Mapping>();
		} 

		sql = "select sheet_template_nm from sheet_template st join sheet_definition sd " +
				"on sd.sheet_template_sk = st.sheet_template_sk where sd.sheet_definition_sk = " + drilldown.getSheetKey();
		String sheetName = jdbcTemplate.queryForObject(sql, String.class);
		
		final String SST_SHEET = "sst_sheet";
		final String SST_PROPERTY_ID = "sst_property_id";
		final String SST_SELECTION = "sst_selection";
		
		// The script receives the sheet template name, the JSON selection and, when found, the
		// property id as overriding parameters.
		List<ModelGroup.BusinessAssumption> busAssumps = new ArrayList<ModelGroup.BusinessAssumption>();
		busAssumps.add(new ModelGroup.BusinessAssumption(SST_SHEET, sheetName, true));
		
		try {
			busAssumps.add(new ModelGroup.BusinessAssumption(SST_SELECTION, new ObjectMapper().writeValueAsString(new Selection(
					mapper.getCells(), mappings, scenName, timePeriod)), true));
		} catch (Exception e) {
			throw new StressException(e);
		}

		if (keys[1] > 0) {
			busAssumps.add(new ModelGroup.BusinessAssumption(SST_PROPERTY_ID, Integer.toString(keys[1]), true));	    				
		}
		
		SASCodeExecutorCapture exec = null;
		try {
			exec = new SASCodeExecutorCapture(RiskSessionHolder.getSession());
		} catch (Exception e) {
			throw new StressException(e);
		}
		ScriptRun scriptServiceRun = null;
		try {
			CreateScriptRunRequest createScriptRunRequest = new CreateScriptRunRequest();
			createScriptRunRequest.setName("drilldown");
			createScriptRunRequest.setOverriddenParameters(busAssumps);
			createScriptRunRequest.setProjectId(projectKey);
			createScriptRunRequest.setScriptId(scriptKey);
			// The script run is created and then executed with the same parameters; the finally
			// block deletes it once it has an id.
			scriptServiceRun = scriptService.createScriptRun(createScriptRunRequest);
			RunScriptRequest runScriptRequest = new RunScriptRequest();
			runScriptRequest.setOverriddenParameters(busAssumps);
			runScriptRequest.setScriptRunId(scriptServiceRun.getId());
			runScriptRequest.setExec(exec);
			runScriptRequest.setUrlBase(urlBase);
			scriptServiceRun = scriptService.runScriptRun(runScriptRequest);

			log.debug(exec.getLog(false));
			// Each line of the SAS error text becomes one message in the validation exception,
			// whose text gives the line count.
			if (!exec.getErrors().isEmpty()) {
				List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
				String[] errorStrs = exec.getErrors().split("\n");
				for (String error : errorStrs) {
					errors.add(new I18NMessage("services.system.text.fmt.txt", error));
				}
				throw new StressValidationException("services.report.drilldown.output.errors.fmt.txt",
						new Object[] {errorStrs.length}, errors);
			}
			response.setContentType("application/octet-stream");
			// A null path means the script produced no output file, which is reported as an error.
			String[] filePath = SasGenerator.parseFilePath(exec);
			if (filePath == null) {
				throw new StressException("services.report.drilldown.no.output.txt");
			}
			try {
				response.setHeader("Content-disposition", "inline;filename=\"" + Utils.encodeUrlDownloadFileName(filePath[1]) + "\"");
			} catch (UnsupportedEncodingException e) {
				throw new StressException(e);
			}
			// The output file is streamed to out, after the response headers above have been set.
			return SasGenerator.processOutputFile(exec, filePath, out);
			
		} finally {
			// Cleanup runs on success and on failure.
			exec.cleanup();
			if (scriptServiceRun != null && scriptServiceRun.getId() != 0) {
				scriptService.deleteScriptRun(scriptServiceRun.getId());
			}
		}
	}
	
	/**
	 * Loads a model group's output-variable mappings, joined to hierarchy names, and maps each row
	 * to a Mapping.
	 */
	private static class ModelGroupVarMapper implements RowMapper<Mapping> {
		public String getSql(int modelGroupKey) {
			return "select hierarchy_nm, member_nm, variable_nm from " +
					" model_group_load_output_var mglov join hierarchy_definition hd " + 
					" on hd.hierarchy_definition_sk = mglov.hierarchy_definition_sk " +
					" where model_group_definition_sk = " + modelGroupKey;
		}

		@Override
		public Mapping mapRow(ResultSet rs, int row) throws SQLException {
			return new Mapping(rs.getString("hierarchy_nm"),
					rs.getString("member_nm"), rs.getString("variable_nm"));
		}
	}
}
