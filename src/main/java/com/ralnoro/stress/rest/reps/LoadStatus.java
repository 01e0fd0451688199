package com.ralnoro.stress.rest.reps;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The outcome of importing one model folder: for a model that loaded, its key, model id, name and
 * version; for one that failed, the folder name and the error message.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class LoadStatus implements Serializable {

	private static final long serialVersionUID = -6197386426917802217L;

	/**
	 * With NON_NULL inclusion, null fields are left out of JSON. A loaded model carries no
	 * location or message, and a failed one no key, model id, name or version.
	 */
	private Integer key;
	private String modelId;
	private String name;
	private String version;
	private String location;
	private String message;

	/**
	 * Every field null, so it writes as an empty object.
	 */
	public LoadStatus() {
	}

	/**
	 * The int key is boxed, so a success entry always carries a key, even when it is 0.
	 */
	public LoadStatus(int key, String modelId, String name, String version) {
		this.key = key;
		this.modelId = modelId;
		this.name = name;
		this.version = version;
	}

	public LoadStatus(String location, String message) {
		this.location = location;
		this.message = message;
	}

	public Integer getKey() {
		return key;
	}

	public void setKey(Integer key) {
		this.key = key;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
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

	/**
	 * The model folder that failed to load.
	 */
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
