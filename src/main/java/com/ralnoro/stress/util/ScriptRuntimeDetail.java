/*
 * A serializable holder with plain getters and setters and no checks or defaults: the id starts at
 * 0, and the name, version and parameter list stay null until they are set.
 */
package com.ralnoro.stress.util;

import java.io.Serializable;
import java.util.List;

/**
 * What the run dialog of a script shows: the script's identity and its run-time parameters.
 */
public class ScriptRuntimeDetail implements Serializable {

	private static final long serialVersionUID = -1197398418009337460L;

	private int id;
	private String name;
	private String version;
	/**
	 * The setter stores the caller's list itself and the getter hands back that same list, so a
	 * change made to it afterwards shows through this holder.
	 */
	private List<ParameterSetDefinition> runtimeParameters;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<ParameterSetDefinition> getRuntimeParameters() {
		return runtimeParameters;
	}

	public void setRuntimeParameters(List<ParameterSetDefinition> runtimeParameters) {
		this.runtimeParameters = runtimeParameters;
	}
}
