package com.ralnoro.risk.modinv.rest.reps;

/**
 * Outcome of loading one model: the loaded model's key, id, name and version, or the location that
 * failed to load with the error message.
 */
public class LoadStatusRep {

	/**
	 * An int, so a status whose key was never set reports 0 rather than null.
	 */
	private int id;
	private String modelId;
	private String name;
	private String version;
	/**
	 * Location and message go with a failed load; unset string fields stay null.
	 */
	private String location;
	private String message;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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
