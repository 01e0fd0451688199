package com.ralnoro.stress.rest.reps;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A sheet as listed under its category in a project representation: its key and name only.
 */
@JsonSerialize
public class SheetRep implements Serializable {

	private static final long serialVersionUID = 6420963457151276303L;

	/**
	 * Both stay at Java defaults until set: id 0, name null.
	 */
	private int id;
	private String name;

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
}
