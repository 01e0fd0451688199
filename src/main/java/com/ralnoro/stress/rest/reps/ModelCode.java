package com.ralnoro.stress.rest.reps;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The code that runs a model: generated from the model's definition, or the script stored with
 * it; null when the model runs neither way.
 */
@JsonSerialize
public class ModelCode implements Serializable {

	private static final long serialVersionUID = 4461651018553016203L;

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
