package com.ralnoro.risk.modinv.rest.reps;

import java.util.ArrayList;
import java.util.List;

/**
 * The code of a model with the names of the root input variables it reads. The name list starts
 * empty, so callers add to it directly.
 */
public class ModelCodeRep {

	private int id;
	private String name;
	private String interval;
	private String code;
	private List<String> rootVarNames = new ArrayList<String>();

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

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<String> getRootVarNames() {
		return rootVarNames;
	}

	public void setRootVarNames(List<String> rootVarNames) {
		this.rootVarNames = rootVarNames;
	}
}
