/*
 * Builds the text of a SAS program that runs two init macros, then one data sufficiency macro call
 * fed with six values taken from the run's macro variables, and finally logs the output path. The
 * call writes HTML named out into the SAS work folder. Values are passed inline in the call, so
 * applyMacroVariables has nothing to do.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.stress.jdbc.LandingAreaUtil;

import java.util.HashMap;
import java.util.Map;

public class DataSufficiencyGenerator extends SasGenerator {
	
	public static final String MODULE_ID = "MODULE_ID"; 
	public static final String REPORTING_DT = "REPORTING_DT";   
	public static final String CURRENCY_CD = "CURRENCY_CD";
	public static final String LEGAL_ENTITY_ID = "LEGAL_ENTITY_ID";
	public static final String CONTENT_TYPE = "CONTENT_TYPE";
	public static final String LA_DS_NM = "LA_DS_NM";
	
    @Override
    protected String getCode() throws Exception {
        // Each variable is a name/value pair. If a name repeats, the later pair wins. A name that
        // is absent yields null, which quoteMacroValue turns into the text null.
        Map<String, String> macroVars = new HashMap<String, String>();
        
        for (String[] variable : getParm().getMacroVariables()) {
        	macroVars.put(variable[0], variable[1]);
        }

        String code = "%ssrinit;\n";
        code += "%ssr_postinit;\n";
        code += "%ssr_gen_datasufficncy_frm_la(MODULE_ID=" + quoteMacroValue(macroVars.get(MODULE_ID)) + "," +
                "REPORTING_DT=" + quoteMacroValue(macroVars.get(REPORTING_DT)) + "," +
                "CURRENCY_CD=" + quoteMacroValue(macroVars.get(CURRENCY_CD)) + "," +
                "LEGAL_ENTITY_ID=" + quoteMacroValue(macroVars.get(LEGAL_ENTITY_ID)) + "," +
                "CONTENT_TYPE=" + quoteMacroValue(macroVars.get(CONTENT_TYPE)) + "," +
                "LA_DS_NM=" + quoteMacroValue(macroVars.get(LA_DS_NM)) + "," +

                "HTML_LOC_PATH=%sysfunc(getoption(work))" + "," +
                "HTML_FILE_NM=out" +
                (getParm().isUser()? ",USER_NM=" + LandingAreaUtil.getUserName() : "") +
                ");\n";
        code += "%put OUTPUT FILE: %sysfunc(getoption(work))/out.html;";
        return code;
    }

    @Override
    protected void applyMacroVariables() {
        return;
    }

    /**
     * Wraps the value in %nrstr(...) and puts % before each %, parenthesis and quote so the macro
     * processor reads it as text; for example a(b becomes %nrstr(a%(b).
     */
    private static String quoteMacroValue(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder("%nrstr(");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' || c == '(' || c == ')' || c == '\'' || c == '"') {
                sb.append('%');
            }
            sb.append(c);
        }
        return sb.append(')').toString();
    }
    
}
