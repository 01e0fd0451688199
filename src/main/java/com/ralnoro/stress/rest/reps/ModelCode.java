package com.ralnoro.stress.rest.reps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The code that runs a model: generated from the model's definition, or the script stored with
 * it; null when the model runs neither way. The names of the root input variables the code reads
 * start as an empty list, so callers add to it directly.
 */
@JsonSerialize
public class ModelCode implements Serializable {

	private static final long serialVersionUID = 4461651018553016203L;

	private String code;
	private List<String> rootVarNames = new ArrayList<String>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<String> getRootVarNames() {
		return rootVarNames;
	}

	/**
	 * Replaces the list; passing null undoes the empty default, and callers that add to
	 * getRootVarNames would then fail.
	 */
	public void setRootVarNames(List<String> rootVarNames) {
		this.rootVarNames = rootVarNames;
	}
}
