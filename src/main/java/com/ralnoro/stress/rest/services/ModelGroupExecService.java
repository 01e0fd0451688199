/*
 * Records and executes runs of model groups and scripts. The model_group_run row must already
 * exist, since run only updates it. Callers combine overrides with a group's defaults through
 * combineForRuntime and pass the result in a SingleRunContext to launch, which runs the code on
 * the calling thread or on a new one. A run marks its row Running, stores its overrides, turns the
 * effective assumptions into %let statements ahead of the group's glue code, executes that code,
 * writes the captured log to the run folder and sets Completed or Error from the log's ERROR
 * lines. The delete methods remove assumption and output-file rows before the run rows they hang
 * on.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.services.model_group.SingleRunContext;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.SASCodeExecutorCapture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the runs of model groups and scripts in model_group_run; a run's parameter overrides are
 * in model_group_business_assumptn and its output files in model_group_run_output_file.
 */
public class ModelGroupExecService extends BaseService implements IModelGroupExecService {
	private static final Log log = LogFactory.getLog(ModelGroupExecService.class);

	private static final String LOG_FILE = "run.log";
	/**
	 * Each log line is tested on its own with find(), so ^ anchors at the line's start: "ERROR:
	 * file not found" counts, while "  ERROR:" with leading blanks does not.
	 */
	private static final Pattern ERROR_LINE = Pattern.compile("^ERROR:?");

	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Autowired
	public ModelGroupExecService(AtomikosNonXADataSourceBean dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	@Override
	@Transactional
	public void deleteRunsForProjects(List<Integer> projectKeys) {
		// An empty list returns here, as it would otherwise expand to an empty IN list in the
		// statements below.
		if (projectKeys.isEmpty()) {
			return;
		}
		MapSqlParameterSource keys = new MapSqlParameterSource("keys", projectKeys);
		String runKeys = "select model_group_run_sk from model_group_run where project_definition_sk in (:keys)";
		// Assumption and output-file rows go first, because their subquery finds run keys through
		// model_group_run; deleting the runs first would leave those rows behind.
		namedParameterJdbcTemplate.update("delete from model_group_business_assumptn where model_group_run_sk in (" + runKeys + ")", keys);
		namedParameterJdbcTemplate.update("delete from model_group_run_output_file where model_group_run_sk in (" + runKeys + ")", keys);
		int count = namedParameterJdbcTemplate.update("delete from model_group_run where project_definition_sk in (:keys)", keys);
		log.debug("Deleted " + count + " runs of projects " + projectKeys);
	}

	/**
	 * Maps a model_group_run_output_file row to an output file in the given output folder.
	 */
	public static class OutputFileMapper implements RowMapper<ModelGroupRun.OutputFile> {
		private final String outputDir;

		public OutputFileMapper(String outputDir) {
			this.outputDir = outputDir;
		}

		@Override
		public ModelGroupRun.OutputFile mapRow(ResultSet rs, int rowNum) throws SQLException {
			String filename = rs.getString("file_nm");
			// file_type_cd must hold the name of an OutputFileType constant, or valueOf throws
			// IllegalArgumentException; the path joins the folder and file name, so folder
			// /runs/17 with run.log gives /runs/17/run.log on a Unix-style system.
			return new ModelGroupRun.OutputFile(ModelGroupRun.OutputFileType.valueOf(rs.getString("file_type_cd")), filename,
					new File(outputDir, filename).getPath());
		}
	}

	@Override
	public Project getRequiredProject(int projectKey) {
		// The project comes from the configService bean, looked up by name at each call.
		return ((IConfigService) getBean("configService")).getProject(projectKey);
	}

	@Override
	public List<ModelGroup.BusinessAssumption> combineForRuntime(List<ModelGroup.BusinessAssumption> overrides,
			List<ModelGroup.BusinessAssumption> defaults) {
		// The result has one entry per default, in the defaults' order; names match ignoring case,
		// an override naming no default is dropped, and when several overrides match the last one
		// wins because the loop does not stop. Defaults [RATE=1, TERM=5] with overrides [rate=2]
		// give [RATE=2 marked overridden, TERM=5], keeping the default's spelling of the name.
		List<ModelGroup.BusinessAssumption> effective = new ArrayList<ModelGroup.BusinessAssumption>();
		for (ModelGroup.BusinessAssumption ba : defaults) {
			ModelGroup.BusinessAssumption override = null;
			// Null overrides leave every default unchanged.
			if (overrides != null) {
				for (ModelGroup.BusinessAssumption o : overrides) {
					if (o.getName().equalsIgnoreCase(ba.getName())) {
						override = o;
					}
				}
			}
			effective.add(override == null ? ba : new ModelGroup.BusinessAssumption(ba.getName(), override.getValue(), true));
		}
		return effective;
	}

	@Override
	public void launch(final SingleRunContext context, boolean wait) {
		// With wait the run happens on this thread and its exceptions, such as the StressException
		// from writing the log, reach the caller; otherwise launch returns at once and the run
		// goes on in a new thread whose failures stay there.
		if (wait) {
			run(context);
		} else {
			new Thread(new Runnable() {
				public void run() {
					ModelGroupExecService.this.run(context);
				}
			}).start();
		}
	}

	/**
	 * The log goes to run.log in the run's folder of the model group runs folder; its ERROR lines
	 * are the run's errors.
	 */
	private void run(SingleRunContext context) {
		// Each run gets its own folder named by the run key under the public runs folder, so key
		// 17 gives a folder named 17; mkdirs leaves an existing folder in place, so running the
		// same key again writes into the same one.
		File outputDir = new File(AppSettings.getPublicModelGroupRunsDir(), String.valueOf(context.runKey));
		outputDir.mkdirs();
		RiskSession session = RiskSessionHolder.getSession();
		// The row is marked Running with start time, user, as-of date and folder before any code
		// runs, so the status is visible while the code executes.
		jdbcTemplate.update("update model_group_run set run_status_cd=?, started_dttm=?, updated_dttm=?, run_by_user_id=?, run_by_user_nm=?," +
				" as_of_dt=?, output_dir_val=? where model_group_run_sk=?",
				ModelGroupRun.Status.Running.name(), now(), now(), session.getUser().getName(), session.getUser().getDisplayName(),
				context.project.getAsOfDate(), outputDir.getPath(), context.runKey);
		saveOverrides(context);

		StringBuilder code = new StringBuilder();
		for (ModelGroup.BusinessAssumption ba : context.effectiveBusinessAssumptions) {
			// Null values produce an empty assignment such as "%let RATE=;". Overridden values are
			// masked by quoteMacroValue so they are taken as text, while defaults go in as stored
			// and may contain macro code.
			String value = ba.getValue() == null ? "" : ba.isOverridden() ? quoteMacroValue(ba.getValue()) : ba.getValue();
			code.append("%let ").append(ba.getName()).append("=").append(value).append(";\n");
		}
		// The glue code follows the %let lines so it can use those macro variables.
		code.append(context.mg.getUdlGlueCode() == null ? "" : context.mg.getUdlGlueCode());

		// An executor supplied in the context is used and left to its owner; otherwise one is made
		// here and cleaned up in the finally block.
		SASCodeExecutorCapture exec = (context.exec != null ? context.exec : new SASCodeExecutorCapture("Run " + context.runKey + " of " + context.mg.getName()));
		String runLog;
		try {
			runLog = exec.execute(code.toString(), true);
		} catch (Exception e) {
			log.error("Run " + context.runKey + " failed", e);
			// A failure becomes a one-line log starting with "ERROR: ", so the scan below marks
			// the run Error.
			runLog = "ERROR: " + e.getMessage();
		} finally {
			if (context.exec == null) {
				exec.cleanup();
			}
		}
		try {
			// If the log cannot be written, the StressException leaves this method before the
			// final update, so the row keeps its Running status.
			Files.write(new File(outputDir, LOG_FILE).toPath(), runLog.getBytes("utf-8"));
		} catch (IOException e) {
			throw new StressException(e);
		}
		// Deleting first keeps a single SasLog row per run when the same run key is run again.
		jdbcTemplate.update("delete from model_group_run_output_file where model_group_run_sk=?", context.runKey);
		jdbcTemplate.update("insert into model_group_run_output_file (model_group_run_sk, file_type_cd, file_nm) values (?,?,?)",
				context.runKey, ModelGroupRun.OutputFileType.SasLog.name(), LOG_FILE);

		List<String> errors = new ArrayList<String>();
		// Splitting on \r?\n handles both Windows and Unix line ends.
		for (String line : runLog.split("\r?\n")) {
			if (ERROR_LINE.matcher(line).find()) {
				errors.add(line);
			}
		}
		// No ERROR lines means Completed; run_error_txt holds the error lines joined by newlines,
		// or an empty string when there are none.
		jdbcTemplate.update("update model_group_run set run_status_cd=?, ended_dttm=?, updated_dttm=?, run_error_txt=? where model_group_run_sk=?",
				(errors.isEmpty() ? ModelGroupRun.Status.Completed : ModelGroupRun.Status.Error).name(), now(), now(),
				StringUtils.join(errors, "\n"), context.runKey);
	}

	/**
	 * The run's overrides are the ones given for this launch.
	 */
	private void saveOverrides(SingleRunContext context) {
		// Earlier overrides of the run are removed first; the new ones are stored with order_no 0,
		// 1, ... in list order and with the group key as well as the run key. Null overrides leave
		// the run with none.
		jdbcTemplate.update("delete from model_group_business_assumptn where model_group_run_sk=?", context.runKey);
		List<ModelGroup.BusinessAssumption> overrides = context.overriddenAssumptions;
		for (int i = 0; overrides != null && i < overrides.size(); i++) {
			jdbcTemplate.update("insert into model_group_business_assumptn (model_group_definition_sk, model_group_run_sk, order_no, assumption_nm, value_txt)" +
					" values (?,?,?,?,?)", context.mg.getId(), context.runKey, i, overrides.get(i).getName(), overrides.get(i).getValue());
		}
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	private static String quoteMacroValue(String value) {
		// Wraps the value in %nrstr(...) and puts % before each %, parenthesis and quote; for
		// example 50% (a) becomes %nrstr(50%% %(a%)).
		StringBuilder sb = new StringBuilder("%nrstr(");
		for (char c : value.toCharArray()) {
			if (c == '%' || c == '(' || c == ')' || c == '\'' || c == '"') {
				sb.append('%');
			}
			sb.append(c);
		}
		return sb.append(')').toString();
	}

	@Override
	@Transactional
	public void deleteRun(int runKey, ObjectType type) {
		// The run subquery also checks object_type, so a key that belongs to another type matches
		// nothing and all three deletes do nothing; child rows go first as in
		// deleteRunsForProjects.
		String run = "select model_group_run_sk from model_group_run where model_group_run_sk=? and object_type=?";
		jdbcTemplate.update("delete from model_group_business_assumptn where model_group_run_sk in (" + run + ")", runKey, type.getCode());
		jdbcTemplate.update("delete from model_group_run_output_file where model_group_run_sk in (" + run + ")", runKey, type.getCode());
		jdbcTemplate.update("delete from model_group_run where model_group_run_sk=? and object_type=?", runKey, type.getCode());
	}
}
