package com.ralnoro.risk.modinv.rest.reps;

import com.ralnoro.stress.rest.reps.ModelCode;

/**
 * The code of a model of the model inventory, with the names of the root input variables it reads,
 * and the model's id, name, description and interval.
 */
public class ModelCodeRep extends ModelCode {

	/**
	 * Fixed value keeps the serialized form stable across edits of this class.
	 */
	private static final long serialVersionUID = -8164472283215379160L;

	/**
	 * An int, so a model whose id was never set reports 0 rather than null.
	 */
	private int id;
	private String name;
	private String description;
	private String interval;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}
}
