package com.ralnoro.stress.util;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.common.wip.WorkspaceServiceBasedSasCodeExecutor;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Runs code for the session's user on the code-execution server and keeps the logs. A log is
 * kept when the caller asks for it or when it reports an error, so getErrors sees every error.
 * The workspace and the JDBC connection to its libraries are opened on first use and released by
 * cleanup, which callers call when done.
 */
public class SASCodeExecutorCapture {

	private static final Log log = LogFactory.getLog(SASCodeExecutorCapture.class);

	/**
	 * Matches ERROR at a line start, with or without the colon, so such a log is kept.
	 * collectErrors only takes text that starts at ERROR: with the colon.
	 */
	private static final Pattern ERROR_PATTERN = Pattern.compile("(^|\n)ERROR:?");

	private final RiskSession session;
	private final String usedBy;
	private final SessionCachedMvaConnectionFactory connectionFactory;
	private WorkspaceServiceInterface workspace;
	private Connection connection;
	private JdbcTemplate jdbcTemplate;
	/**
	 * Appended to by each kept run and emptied nowhere in this class; cleanup leaves them, so
	 * getLog still works after it.
	 */
	private StringBuilder capturedLog = new StringBuilder();
	private StringBuilder capturedCode = new StringBuilder();

	/**
	 * Runs code for the current session's user.
	 */
	public SASCodeExecutorCapture() {
		// The session is taken when the object is built, not when code runs.
		this(RiskSessionHolder.getSession());
	}

	/**
	 * Runs code for the current session's user.
	 *
	 * @param usedBy what the code is run for, shown in the debug log
	 */
	public SASCodeExecutorCapture(String usedBy) {
		this(RiskSessionHolder.getSession(), usedBy);
	}

	public SASCodeExecutorCapture(RiskSession session) {
		this(session, null);
	}

	private SASCodeExecutorCapture(RiskSession session, String usedBy) {
		this.session = session;
		this.usedBy = usedBy;
		// Looked up when the object is built, so the application context must be available before
		// any instance is made.
		this.connectionFactory = (SessionCachedMvaConnectionFactory) BeanGetter.getBean("sessionCachedMvaConnectionFactory");
	}

	/**
	 * Runs the code.
	 *
	 * @param capture true to keep the log and the code, its passwords masked, even when the log
	 *            reports no error
	 * @return the log of the run
	 */
	public String execute(String code, boolean... capture) throws Exception {
		if (log.isDebugEnabled()) {
			// Only the length is logged; the code itself, which may hold passwords, stays out of
			// the debug log.
			log.debug((usedBy != null ? usedBy + ": " : "") + "submitting " + code.length() + " characters of code");
		}
		String runLog = new WorkspaceServiceBasedSasCodeExecutor(connectionFactory).execute(session, code);
		// capture is varargs so it can be left out; only its first element counts, and no element
		// means false.
		boolean keep = capture.length > 0 && capture[0];
		if (keep) {
			// Code is kept only when asked for, with its passwords masked; a run whose log is kept
			// only for its errors keeps no code.
			capturedCode.append("\n\n").append(BetterPasswordCleaner.clean(code));
		}
		if (keep || ERROR_PATTERN.matcher(runLog).find()) {
			// The blank line keeps the logs of separate runs apart in getLog.
			capturedLog.append("\n\n").append(runLog);
		}
		return runLog;
	}

	/**
	 * Runs the code and fails when its log reports errors.
	 *
	 * @param messageKey the key of the failure message, which takes the errors as its argument
	 * @throws StressException when the log reports errors
	 */
	public void executeReportingErrors(String code, String messageKey) throws Exception {
		// Errors come from this run's log only, not from the logs kept before.
		String errors = collectErrors(execute(code));
		if (!errors.isEmpty()) {
			throw new StressException(messageKey, new Object[] { errors });
		}
	}

	/**
	 * Runs the code and writes its log to a new temporary file, which the caller deletes.
	 *
	 * @return the log file
	 */
	public File executeWithLogFile(String code) throws Exception {
		String runLog = execute(code);
		File logFile = File.createTempFile("sascode", ".log");
		// UTF-8 whatever the platform default is; the finally closes the writer even when writing
		// fails.
		Writer writer = new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8");
		try {
			writer.write(runLog);
		} finally {
			writer.close();
		}
		return logFile;
	}

	/**
	 * @param addCode true to add the kept code after the logs
	 * @return the kept logs, oldest first
	 */
	public String getLog(boolean addCode) {
		String kept = capturedLog.toString();
		if (addCode) {
			// The kept code begins with two line breaks of its own, so it starts below the
			// separator.
			kept += "===================\n" + capturedCode;
		}
		return kept;
	}

	/**
	 * @return the errors of all runs, one per line, or "" when there were none
	 */
	public String getErrors() {
		return collectErrors(capturedLog.toString());
	}

	/**
	 * Each error runs from "ERROR:" to the next NOTE:, WARNING: or ERROR: of the log, with its
	 * line breaks and repeated blanks turned into single blanks.
	 */
	private static String collectErrors(String text) {
		StringBuilder errors = new StringBuilder();
		// fromIndex moves one past each ERROR: found, so every occurrence is taken once and is not
		// the end of itself.
		for (int fromIndex = 0, foundIndex; (foundIndex = text.indexOf("ERROR:", fromIndex)) != -1; ) {
			fromIndex = foundIndex + 1;
			// With no later marker, the error runs to the end of the text.
			int endIndex = text.length();
			for (String next : new String[] { "NOTE:", "WARNING:", "ERROR:" }) {
				int idx = text.indexOf(next, fromIndex);
				if (idx != -1 && idx < endIndex) {
					endIndex = idx;
				}
			}
			if (errors.length() > 0) {
				errors.append("\n");
			}
			// "ERROR: File WORK.X\n  does not exist.\nNOTE: ..." gives "ERROR: File WORK.X does
			// not exist." Only \n and blanks are folded; a \r or tab stays.
			errors.append(text.substring(foundIndex, endIndex).trim().replaceAll("\n", " ").replaceAll(" +", " "));
		}
		return errors.toString();
	}

	/**
	 * @return the workspace the code runs in, connected on first use
	 */
	public WorkspaceServiceInterface getWorkspace() {
		if (workspace == null) {
			// Connected once and reused until cleanup; there is no locking.
			workspace = connectionFactory.connect(session);
		}
		return workspace;
	}

	/**
	 * @return a template over a JDBC connection to the libraries of the workspace, such as WORK
	 */
	public JdbcTemplate getJdbcTemplate() throws Exception {
		if (jdbcTemplate == null) {
			SessionCachedJdbcConnectionFactory jdbcFactory = (SessionCachedJdbcConnectionFactory) BeanGetter.getBean("sessionCachedJdbcConnectionFactory");
			// The connection goes through the workspace, so this call connects the workspace too.
			connection = jdbcFactory.connect(getWorkspace(), new Properties());
			// With suppressClose set to true, the template's calls never close the connection;
			// only cleanup closes it.
			jdbcTemplate = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
		}
		return jdbcTemplate;
	}

	/**
	 * Closes the JDBC connection and releases the workspace. Failures are only logged.
	 */
	public void cleanup() {
		// The connection is closed before the workspace it goes through is released.
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				log.debug("Failed to close the workspace JDBC connection", e);
			}
			// Fields are cleared even when closing fails, so a later call connects afresh and a
			// second cleanup does nothing.
			connection = null;
			jdbcTemplate = null;
		}
		if (workspace != null) {
			try {
				workspace.destroy();
			} catch (Exception e) {
				log.debug("Failed to release the workspace", e);
			}
			workspace = null;
		}
	}
}
