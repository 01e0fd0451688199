package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.SASCodeExecutorCapture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A request to run an existing script run, with the parameter values for this run. A caller in
 * the server may also pass the executor to run the code in, so it can read the log and output
 * afterwards, and the base URL the script's output links start with.
 */
@JsonSerialize
public class RunScriptRequest implements Serializable {

	private static final long serialVersionUID = -2873432296104787186L;

	private int scriptRunId;
	/**
	 * Starts empty, but setOverriddenParameters stores null as given.
	 */
	private List<ModelGroup.BusinessAssumption> overriddenParameters = new ArrayList<ModelGroup.BusinessAssumption>();
	/**
	 * Transient and left out of JSON, so a request read back from either form always has a null
	 * executor and runs with one of its own.
	 */
	@JsonIgnore
	private transient SASCodeExecutorCapture exec;
	private String urlBase;

	public int getScriptRunId() {
		return scriptRunId;
	}

	public void setScriptRunId(int scriptRunId) {
		this.scriptRunId = scriptRunId;
	}

	public List<ModelGroup.BusinessAssumption> getOverriddenParameters() {
		return overriddenParameters;
	}

	public void setOverriddenParameters(List<ModelGroup.BusinessAssumption> overriddenParameters) {
		this.overriddenParameters = overriddenParameters;
	}

	/**
	 * Null when the run should get an executor of its own.
	 */
	@JsonIgnore
	public SASCodeExecutorCapture getExec() {
		return exec;
	}

	@JsonIgnore
	public void setExec(SASCodeExecutorCapture exec) {
		this.exec = exec;
	}

	public String getUrlBase() {
		return urlBase;
	}

	/**
	 * Stored as given, null included.
	 */
	public void setUrlBase(String urlBase) {
		this.urlBase = urlBase;
	}
}
