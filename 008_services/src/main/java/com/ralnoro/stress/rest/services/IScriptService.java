/*
 * Declares operations on scripts and their runs: create, read, update, delete and list scripts,
 * and look one up by name and description. Runs can be created, deleted and executed, and a run's
 * SAS log can be fetched as an object or as a temporary file for a locale.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.reps.CreateScriptRunRequest;
import com.ralnoro.stress.rest.reps.RunScriptRequest;
import com.ralnoro.stress.rest.reps.SASLog;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.reps.ScriptRun;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public interface IScriptService {

    Script createScript(Script script);

    Script getRequiredScript(int key);

    Script updateScript(Script script);

    void deleteScripts(List<Integer> keys) throws Exception;

    int getScriptKey(String name, String description);

    Script getScript(String name, String desc);

    List<Script> listScripts();

    ScriptRun createScriptRun(CreateScriptRunRequest scriptRun);

    void deleteScriptRun(int key);

    ScriptRun runScriptRun(RunScriptRequest scriptRun);

    SASLog getSasLog(int key, Locale locale) throws IOException;

    File getTempSasLogFile(int key, Locale locale) throws IOException;

    ScriptRun getRequiredRun(int key) throws Exception;
}
