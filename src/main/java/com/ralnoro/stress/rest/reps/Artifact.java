package com.ralnoro.stress.rest.reps;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A named object that belongs to, or owns, another one: for example a hierarchy created by a
 * taxonomy package, or a project that owns a sheet template. It carries only the object's name
 * and key.
 */
@JsonSerialize
public class Artifact implements Serializable {

	private static final long serialVersionUID = 4786270937312447017L;

	private String name;
	private int key;

	/**
	 * Needed for reading from JSON. The name is null and the key 0 until set.
	 */
	public Artifact() {
	}

	public Artifact(String name, int key) {
		this.name = name;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}
}
