/*
 * Runs a SAS report template through a SAS code executor and copies the file it produces into the
 * caller's stream. generate gets a lazily created executor and submits every macro variable from
 * the JSON parameters as its own step. It then %includes the template, scans the SAS log from the
 * end for an "OUTPUT FILE:" line, splits that path into directory and file name, and copies the
 * file from the server tier into out. The executor lives in a field shared by these steps and is
 * cleaned up and cleared in finally, so the next generate call builds a new one.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.parm.bean.SasReport;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.ServerFileAccessor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;

public class SasGenerator  extends OutputGenerator {

    private static final Log logger = LogFactory.getLog(SasGenerator.class);
    /**
     * Executor for the current generate call; it is non-null only between its first use and the
     * finally block that cleans it up.
     */
    private SASCodeExecutorCapture sasCodeExecutorCapture;
    /**
     * Parameters parsed once from the config's JSON and reused by later calls on this instance.
     */
    private SasReport parm;
    /**
     * Public and static, so it is shared by every instance and can be set directly; while it stays
     * null, each new executor checks the system property again.
     */
    public static String TEST_STRING = null;

    public SasGenerator() {
        super();
    }

    @Override
    public void generate(IOutputGeneratorData data, OutputStream out) throws IOException {
        try {
            // Must run before applyMacroVariables and execute, which both use the field this
            // assigns.
            sasCodeExecutorCapture = getSASCodeExecutor();
            applyMacroVariables();
            // run the template; the macro variables are already set
            sasCodeExecutorCapture.execute(getCode(), true);

            // Null when no log line matches, in which case nothing is written and the output name
            // becomes null; SAS errors make processOutputFile throw instead.
            String[] filePath = parseFilePath(sasCodeExecutorCapture);

            String fileName = processOutputFile(sasCodeExecutorCapture, filePath, out);
            getConfig().setOutputName(fileName);

        } catch (Exception e) {
            // Every failure, including the SAS errors raised by processOutputFile, is logged and
            // then rethrown wrapped in a StressException.
            logger.error(e.getMessage());

            throw new StressException(e);
        } finally {
            // Cleanup runs on success and on failure; clearing the field makes the next call
            // create a new executor.
            if (sasCodeExecutorCapture != null) {
                sasCodeExecutorCapture.cleanup();
                sasCodeExecutorCapture = null;
            }
        }
    }

    /**
     * filePath[0] is the server directory and filePath[1] the file name, as built by
     * parseFilePath; with no errors and a null filePath it returns null without writing, and with
     * errors it throws a StressException carrying the error text.
     */
    public static String processOutputFile(SASCodeExecutorCapture sasCodeExecutorCapture, String[] filePath, OutputStream out) {
        String fileName = null;
        if (sasCodeExecutorCapture.getErrors().isEmpty()) {
            if (filePath != null) {
                ServerFileAccessor accessor = new ServerFileAccessor(filePath[0]);
                // The assignment inside the argument records the name that is returned.
                accessor.copyServerTierFileToMidTier(fileName = filePath[1], sasCodeExecutorCapture.getWorkspace(), out);
            }
        } else {
            StressException e = new StressException();
            e.setMessage(sasCodeExecutorCapture.getErrors());
            throw e;
        }
        return fileName;
    }

    /**
     * Searching bottom-up makes the last matching log line win; e.g. "OUTPUT
     * FILE:/srv/out/rep.xlsx" gives {"/srv/out", "rep.xlsx"}, and errors or no match give null.
     */
    public static String[] parseFilePath(SASCodeExecutorCapture sasCodeExecutorCapture) {
        if (sasCodeExecutorCapture.getErrors().isEmpty()) {
            Pattern fileLocPattern = Pattern.compile("OUTPUT FILE:(.*)$");
            String log = sasCodeExecutorCapture.getLog(false);
            String[] lines = log.split("\n");

            for (int i = lines.length - 1; i >= 0; --i) {

                Matcher m = fileLocPattern.matcher(lines[i]);
                if (m.matches()) {
                    String fullFilePath = m.group(1);
                    int idx;
                    // The loop has an empty body; it only moves idx back to the last '/' or '\' in
                    // the path.
                    for (idx = fullFilePath.length() - 1; idx >= 0 && fullFilePath.charAt(idx) != '\\' && fullFilePath.charAt(idx) != '/'; --idx) {
                        ;
                    }

                    // The separator itself goes into neither part.
                    String path = fullFilePath.substring(0, idx);
                    String fileName = fullFilePath.substring(idx + 1);

                    return new String[] {path, fileName};
                }

            }
        }

        return null;
    }

    /**
     * Uses the local File.separator; e.g. template "a.sas" under directory D gives %include
     * "D/a.sas"; on a slash-separated system.
     */
    protected String getCode() throws Exception {
        return ("%include \"" + AppSettings.getPublicReportTemplatesDir() + File.separator + getConfig().getTemplate() + "\";");
    }

    /**
     * One data _null_ step per variable; a name failing MACRO_NAME_PATTERN throws
     * IllegalArgumentException before any later variable is set.
     */
    protected void applyMacroVariables() throws Exception {
        // Populates the field, since the loop uses it directly.
        getSASCodeExecutor();
        for (String[] macroVar : getParm().getMacroVariables()) {
            String name = macroVar[0];
            if (name == null || !MACRO_NAME_PATTERN.matcher(name).matches()) {
                throw new IllegalArgumentException("Invalid macro variable name: " + name);
            }
            // String.valueOf turns a null value into the text "null".
            sasCodeExecutorCapture.execute("data _null_; call symputx('" + name + "', "
                    + toSasStringLiteral(String.valueOf(macroVar[1])) + "); run;");
        }
    }

    /**
     * A letter or underscore followed by up to 31 letters, digits or underscores, so names are 1
     * to 32 characters long.
     */
    private static final Pattern MACRO_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,31}");

    /**
     * Doubles embedded single quotes so the value stays one SAS quoted literal, e.g. it's becomes
     * 'it''s'.
     */
    private static String toSasStringLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Falls back to an empty SasReport when parms is empty; later calls return the cached object.
     */
    protected SasReport getParm() throws Exception {
        if (parm == null) {
            if (!getConfig().getParms().isEmpty()) {
                ObjectMapper objectMapper = new ObjectMapper();
                parm  = objectMapper.readValue(getConfig().getParms(), SasReport.class);
            } else {
                parm = new SasReport();
            }
        }
        return parm;
    }

    /**
     * Builds the executor on the session from RiskSessionHolder only when the field is null, and
     * submits TEST_STRING once per executor built.
     */
    protected SASCodeExecutorCapture getSASCodeExecutor() throws Exception {

        if (sasCodeExecutorCapture == null) {
            sasCodeExecutorCapture = new SASCodeExecutorCapture(RiskSessionHolder.getSession());

            if (TEST_STRING == null) {
                TEST_STRING = System.getProperty("sas.generator.submit");
            }

            // Optional code from the sas.generator.submit system property, submitted on each new connection
            if (TEST_STRING != null) {
                sasCodeExecutorCapture.execute(TEST_STRING);
            }
        }

        return sasCodeExecutorCapture;
    }
}
