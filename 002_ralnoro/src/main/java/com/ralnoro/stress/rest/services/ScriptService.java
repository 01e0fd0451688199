/*
 * Serves scripts and script runs, which live in the shared model group tables and are kept apart
 * from other model group kinds by an object_type filter on every query. Reads map one table row
 * through ScriptBasicsMapper or ScriptRunMapper, then fill in business assumptions and output
 * files with follow-up queries. Creating a run inserts the run row and then batch-inserts its
 * overridden assumptions under the generated run key. Running a run builds a SingleRunContext from
 * the stored run plus the request and hands it to modelGroupExecService. Script create, update and
 * delete go through modelGroupMgmtService with ObjectType.Script.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.MidtierLocker;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.CreateScriptRunRequest;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.reps.RunScriptRequest;
import com.ralnoro.stress.rest.reps.SASLog;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.reps.ScriptRun;
import com.ralnoro.stress.rest.services.model_group.SingleRunContext;
import com.ralnoro.stress.util.ServerFileAccessor;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Transactional;

public class ScriptService extends BaseService implements IScriptService {
	/**
	 * Both templates are built over the same data source: this one serves positional queries and
	 * batch inserts, the named one the bean-bound run insert.
	 */
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	/**
	 * Validation regular expression for matching lines starting with "ERROR:" 
	 * in the SAS log.
	 */
	public static final Pattern errorPattern = Pattern.compile("^ERROR:?", Pattern.MULTILINE);
	
	private IConfigService configService;
	private IModelGroupMgmtService modelGroupMgmtService;
	private IModelGroupExecService modelGroupExecService;
	
	IAccessControlService accessControlService;
	
	/**
	 * Builds both JDBC templates from the given data source and keeps the config, management and
	 * execution services that the methods below call.
	 */
	@Autowired
	public ScriptService(AtomikosNonXADataSourceBean dataSource,
			IModelGroupMgmtService modelGroupMgmtService, IModelGroupExecService modelGroupExecService,
			JdbcUtil jdbcUtil, IConfigService configService, IEventService eventService, MidtierLocker locker,
			SessionCachedMvaConnectionFactory cachedWorkspaceFactory) {
		super();
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		
		this.configService = configService;
		this.modelGroupMgmtService = modelGroupMgmtService;
		this.modelGroupExecService = modelGroupExecService;
	}
	
	@Override
	public List<Script> listScripts() {
		String sql = 
			"SELECT *  FROM model_group_definition WHERE object_type=? " +
			"ORDER BY updated_dttm";
		// Oldest update first; addSubtableParts then issues one assumptions query per script
		// returned.
		List<Script> scrs = jdbcTemplate.query(sql, new ScriptBasicsMapper(), ObjectType.Script.getCode());
		addSubtableParts(scrs);
		return scrs;
	}
	
	@Override
	public Script getRequiredScript(int scriptId) {
		Script scr = getOptionalScript(scriptId);
		if (scr == null) {
			throw new StressObjectNotFoundException("services.script.not.found.fmt.txt", scriptId, getUserName());
		}
		return scr;
	}
	
	/**
	 * Maps only the model_group_definition row; the version text goes through
	 * Utils.fromPersistedVersion, and default business assumptions are attached afterwards by
	 * addSubtableParts.
	 */
	private static class ScriptBasicsMapper implements RowMapper<Script> {
		@Override
		public Script mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			Script scr = new Script();
			scr.setCreated(rs.getTimestamp("created_dttm"));
			scr.setCreatedByUserId(rs.getString("created_user_id"));
			scr.setDescription(rs.getString("model_group_desc"));
			scr.setKey(rs.getInt("model_group_definition_sk"));
			scr.setName(rs.getString("model_group_nm"));
			scr.setPeriodType(rs.getString("period_type_cd"));
			scr.setUdlGlueCode(rs.getString("udl_glue_code_txt"));
			scr.setUpdated(rs.getTimestamp("updated_dttm"));
			scr.setUpdatedByUserId(rs.getString("updated_user_id"));
			scr.setVersion(Utils.fromPersistedVersion(rs.getString("model_group_version_txt")));
			return scr;
		}
	}
	
	/**
	 * Returns null unless exactly one row matches both the key and the Script object type, so a
	 * key belonging to another model group kind also yields null; the assumptions query runs only
	 * on a match.
	 */
	public Script getOptionalScript(int scriptKey) {
		List<Script> scrs = jdbcTemplate.query(
				"select * from model_group_definition \n" +
				" where model_group_definition_sk=? AND object_type=?\n",
				new ScriptBasicsMapper(), scriptKey, ObjectType.Script.getCode());
		Script scr = null;
		if (scrs.size() == 1) {
			addSubtableParts(scrs);
			scr = scrs.get(0);
		}
		return scr;
	}
	
	/**
	 * Default assumptions are the rows whose model_group_run_sk is null; run-specific overrides
	 * share the table but carry a run key, so the null test keeps them out.
	 */
	private void addSubtableParts(List<Script> scrs) {
		ModelGroupMgmtService.BusAssumpsMapper mapper = new ModelGroupMgmtService.BusAssumpsMapper();
		for (Script scr : scrs) {
			scr.setDefaultRuntimeBusinessAssumptions(jdbcTemplate.query(
					"select assumption_nm, value_txt, value_desc " +
					" from model_group_business_assumptn " +
					"where model_group_definition_sk=? and model_group_run_sk is null " +
					" order by order_no",
					mapper, scr.getKey()));
		}
	}
	
	@Override
	@Transactional
	public ScriptRun createScriptRun(CreateScriptRunRequest request) {
		// Project and script must both exist; either lookup throws before anything is inserted,
		// and the run row and its assumption rows are written inside the same transaction.
		Project proj = modelGroupExecService.getRequiredProject(request.getProjectId());
		Script scr = getRequiredScript(request.getScriptId());
		SingleRunContext context = newRunContext(request, proj, scr);
		return createNewRun(context);
	}
	
	private ScriptRun createNewRun(SingleRunContext context) {
		ScriptRun run = new ScriptRun();
		run.setScriptId(context.mg.getId());
		run.setProjectId(context.project.getKey());
		run.setCreated(new Timestamp(System.currentTimeMillis()));
		run.setUpdated(run.getCreated());
		// A new run starts as ReadyToRun, with created and updated set to the same timestamp.
		run.setStatus(ModelGroupRun.Status.ReadyToRun);
		run.setName(context.name);
		run.setDescription(context.description);
		
		// use Spring helpers to insert run row into db and then get generated run key
		KeyHolder keyHolder = new GeneratedKeyHolder();
		// Named parameters are read from the run's getters, so :scriptId, :projectId, :created and
		// so on take the values set just above.
		BeanPropertySqlParameterSource parms = new BeanPropertySqlParameterSource(run);
		// enum-valued properties are bound as strings
		parms.registerSqlType("status", Types.VARCHAR);
		parms.registerSqlType("objectType", Types.VARCHAR);
		namedParameterJdbcTemplate.update(
				"insert into model_group_run (model_group_definition_sk, project_definition_sk, created_dttm, updated_dttm, run_status_cd, run_nm, run_desc, object_type) " +
				" values(:scriptId, :projectId, :created, :updated, :status, :name, :description, :objectType)", 
				parms, keyHolder, new String[]{"model_group_run_sk"});
		// The generated key is read from the key map by column name, and it must be set on the run
		// before the batch below, which writes it into every assumption row.
		int key = ((Number) keyHolder.getKeys().get("model_group_run_sk")).intValue();
		run.setId(key);
		
		final List<ModelGroup.BusinessAssumption> overriddenBAs = context.overriddenAssumptions;
		// A null or empty override list skips the batch, leaving the run with only the script's
		// defaults.
		if (overriddenBAs != null && overriddenBAs.size() > 0) {
			// Final aliases captured by the anonymous setter below.
			final SingleRunContext context0 = context;
			final ScriptRun run0 = run;
			
	        String sql = "insert into model_group_business_assumptn (model_group_definition_sk, model_group_run_sk, order_no, assumption_nm, value_txt) " +
	                     "values (?,?,?,?,?)";

	        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
	            public void setValues(PreparedStatement ps, int index) throws SQLException {
	            	ModelGroup.BusinessAssumption ba = overriddenBAs.get(index);
	            	int i = 1;
	                ps.setInt(i++, context0.mg.getId());
	                ps.setInt(i++, run0.getId());
	                // order_no is the zero-based list index; for three overrides it is 0, 1, 2, so
	                // reading back with "order by order_no" keeps the request's order.
	                ps.setInt(i++, index);
	                ps.setString(i++, ba.getName());
	                ps.setString(i++, ba.getValue());
	            }

	            public int getBatchSize() {
	                return overriddenBAs.size();
	            }
	        });
		}
        
		return run;
	}
	
	@Override
	@Transactional
	public ScriptRun runScriptRun(RunScriptRequest request) {
		// A null request returns null instead of throwing.
		if (request == null) {
			return null;
		}

		int runKey = request.getScriptRunId();
		ScriptRun run = getRequiredRun(runKey);
		// Any non-empty locked-projects text for this run's project blocks the launch before a
		// context is built.
		String lockedProjects = configService.getLockedProjects(String.valueOf(run.getProjectId()));
		if (!lockedProjects.isEmpty()) {
			throw new StressException("services.modelgroup.cannot.run.on.locked.project.txt");
		}
		
		SingleRunContext runContext = newRunContext(request, run);
		modelGroupExecService.launch(runContext, true);

		// Re-reads the run from the database instead of returning the copy loaded before the
		// launch, so changes made during the launch are included.
		return getRequiredRun(runKey);
	}
	
	@Override
	public void deleteScriptRun(int scriptRunKey) {
		modelGroupExecService.deleteRun(scriptRunKey, ObjectType.ScriptRun);
	}
	
	@Override
	public ScriptRun getRequiredRun(int runKey) {
		ScriptRun run = getOptionalRun(runKey);
		if (run == null) {
			throw new StressObjectNotFoundException("services.modelgroup.run.not.found.fmt.txt", runKey, getUserName());
		}
		return run;
	}
	
	/**
	 * Matches both key and the ScriptRun type; zero rows give null, and only the first row is
	 * used.
	 */
	private ScriptRun getOptionalRun(int runKey) {
		List<ScriptRun> runs = jdbcTemplate.query(
				"select runs.* from model_group_run runs where model_group_run_sk=? and object_type=?", 
				new ScriptRunMapper(), runKey, ObjectType.ScriptRun.getCode());
		if (runs.size() == 0) {
			return null;
		}
		ScriptRun run = runs.get(0);
		addSubtableParts(run);
		return run;
	}
	
	/**
	 * Overrides are found by the run key alone, and output files are mapped relative to the run's
	 * output directory taken from the run row.
	 */
	private void addSubtableParts(ScriptRun run) {
		int runKey = run.getRunKey();
		
		ModelGroupMgmtService.BusAssumpsMapper baMapper = new ModelGroupMgmtService.BusAssumpsMapper();
		run.setOverriddenParameters(jdbcTemplate.query(
				"select assumption_nm, value_txt, value_desc " +
				" from model_group_business_assumptn " +
				"where model_group_run_sk=?" +
				" order by order_no", 
				baMapper, runKey));
		
		ModelGroupExecService.OutputFileMapper ofMapper = new ModelGroupExecService.OutputFileMapper(run.getOutputDir());
		run.setOutputFiles(jdbcTemplate.query(
				"select * " +
				"from model_group_run_output_file where model_group_run_sk=?",
				ofMapper, run.getId()));
	}

	private static class ScriptRunMapper implements RowMapper<ScriptRun> {
		@Override
		public ScriptRun mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			ScriptRun out = new ScriptRun();
			out.setRunKey(rs.getInt("model_group_run_sk"));
			out.setProjectId(rs.getInt("project_definition_sk"));
			out.setCreated(rs.getTimestamp("created_dttm"));
			out.setUpdated(rs.getTimestamp("updated_dttm"));
			// valueOf throws IllegalArgumentException when run_status_cd is not exactly the name
			// of a Status constant.
			out.setStatus(ModelGroupRun.Status.valueOf(rs.getString("run_status_cd")));
			out.setStarted(rs.getTimestamp("started_dttm"));
			out.setEnded(rs.getTimestamp("ended_dttm"));
			out.setRunByUserId(rs.getString("run_by_user_id"));
			out.setRunByUserName(rs.getString("run_by_user_nm"));
			
			final String errors = rs.getString("run_error_txt");
			String[] errs;
			// Null or blank error text gives an empty list; otherwise each line is one error, so
			// "a\nb" becomes ["a", "b"].
			if (errors == null || errors.trim().length() == 0) {
				errs = new String[0];
			}
			else {
				errs = errors.split("\n");
			}
			out.setErrors(Arrays.asList(errs));
			
			out.setScriptId(rs.getInt("model_group_definition_sk"));
			out.setName(rs.getString("run_nm"));
			out.setDescription(rs.getString("run_desc"));
			out.setAsOfDate(rs.getDate("as_of_dt"));
			
			out.setOutputDir(rs.getString("output_dir_val"));
			
			return out;
		}
	}
	
	/**
	 * Context for creating a run: no run key, exec or urlBase is set here, and the effective
	 * assumptions combine the request overrides with the script's defaults through
	 * combineForRuntime.
	 */
	private SingleRunContext newRunContext(CreateScriptRunRequest request, Project proj, ModelGroup mg) {
		SingleRunContext context = new SingleRunContext();
		context.project = proj;
		context.mg = mg;
		context.workGroupName = null;
		context.name = request.getName();
		context.description = request.getDescription();
		context.overriddenAssumptions = request.getOverriddenParameters();
		context.effectiveBusinessAssumptions = modelGroupExecService.combineForRuntime(
				request.getOverriddenParameters(), mg.getDefaultRuntimeBusinessAssumptions());
		
		return context;
	}

	/**
	 * Context for launching a stored run: project and script are reloaded and must still exist,
	 * name and description come from the run row, but the overrides come from this request rather
	 * than from those saved at creation.
	 */
	private SingleRunContext newRunContext(RunScriptRequest request, ScriptRun run) {
		Project proj = modelGroupExecService.getRequiredProject(run.getProjectId());
		Script scr = getRequiredScript(run.getScriptId());
		SingleRunContext context = new SingleRunContext();
		context.runKey = run.getId();
		context.project = proj;
		context.mg = scr;
		context.workGroupName = null;
		context.name = run.getName();
		context.description = run.getDescription();
		context.overriddenAssumptions = request.getOverriddenParameters();
		context.effectiveBusinessAssumptions = modelGroupExecService.combineForRuntime(
				request.getOverriddenParameters(), scr.getDefaultRuntimeBusinessAssumptions());
		context.exec = request.getExec();
		context.urlBase = request.getUrlBase();
		
		return context;
	}
	
	@Override
	public SASLog getSasLog(int runKey, Locale locale) throws IOException {
		SASLog out = null;
		ScriptRun run = getRequiredRun(runKey);
		ModelGroupRun.OutputFile logFile = null;
		// The first output file of type SasLog is used; any later ones are ignored.
		for (ModelGroupRun.OutputFile of : run.getOutputFiles()) {
			if (of.getFileType() == ModelGroupRun.OutputFileType.SasLog) {
				logFile = of;
				break;
			}
		}
		
		if (logFile != null) {
			ServerFileAccessor accessor = new ServerFileAccessor(run.getOutputDir());
			// The log is copied to a local temporary file and read as UTF-8; the finally block
			// deletes the copy even when reading fails, and a failed delete is ignored.
			File tempFile = accessor.copyServerTierFileToMidTier(logFile.getFilename());
			try {
				String logText = Utils.readTextFile(new FileInputStream(tempFile), "utf-8");
				out = new SASLog(logText);
			}
			finally {
				try {
					tempFile.delete();
				}
				catch (Exception e) {
					// best-effort only
				}
			}
		}
		else {
			// A run without a log file gives an empty log instead of an error.
			out = new SASLog("");
		}
		
		return out;
	}
	
	
	@Override
	@Transactional
	public void deleteScripts(List<Integer> scriptKeys) throws Exception {
		// The orchestration service is looked up by bean name; if any key is in use the whole
		// delete is refused, the message lists those keys, and no script is deleted.
		IProcessOrchestrationService procOrchService = (IProcessOrchestrationService) getBean("processOrchestrationService");
		List<Integer> inUseScriptKeys = procOrchService.isInUse(scriptKeys);
		if (inUseScriptKeys != null && !inUseScriptKeys.isEmpty()) {
			throw new StressException("services.scripts.in.use.fmt.txt", inUseScriptKeys.toString());
		}
		modelGroupMgmtService.deleteModelGroups(scriptKeys, ObjectType.Script);
	}
	
	@Override
	public int getScriptKey(String scriptName, String scriptVersion) {
		// 0 stands for "not found"; getScript then passes 0 to getRequiredScript, which throws
		// not-found unless a script really has key 0.
		Integer key = modelGroupMgmtService.getModelGroupKey(scriptName, scriptVersion, ObjectType.Script);
		if (key == null)
			return 0;
		return key;
	}

	@Override
	public Script createScript(Script script) {
		// The created script is re-read by the key the management service returns, so the result
		// carries stored fields and default assumptions.
		return getRequiredScript(modelGroupMgmtService.createModelGroup(script, ObjectType.Script));
	}

	@Override
	public Script updateScript(Script script) {
		// Checks existence first so a missing script fails with not-found before any update, then
		// re-reads the stored result.
		getRequiredScript(script.getKey());
		modelGroupMgmtService.updateModelGroup(script, ObjectType.Script);
		return getRequiredScript(script.getKey());
	}

	@Override
	public Script getScript(String scriptName, String scriptVersion) {
		return getRequiredScript(getScriptKey(scriptName, scriptVersion));
	}

	/**
	 * The log of the run in a new temporary file, which the caller deletes.
	 */
	@Override
	public File getTempSasLogFile(int runKey, Locale locale) throws IOException {
		// The file holds the log as UTF-8 bytes and is empty when the run has no log file.
		File file = File.createTempFile("scriptrun", ".log");
		Files.write(file.toPath(), getSasLog(runKey, locale).getLog().getBytes("utf-8"));
		return file;
	}
}
