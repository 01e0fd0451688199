package com.ralnoro.stress.rest.reps;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A sheet category of a project with the project's sheets in that category. The sheet list is
 * null for a category that holds none of the project's sheets.
 */
@JsonSerialize
public class SheetCategoryRep implements Serializable {

	private static final long serialVersionUID = -2318496510297461845L;

	private int id;
	private String name;
	/**
	 * No list is made by default, so callers must handle null both before setSheets and for a
	 * category with no sheets.
	 */
	private List<SheetRep> sheets;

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

	public List<SheetRep> getSheets() {
		return sheets;
	}

	public void setSheets(List<SheetRep> sheets) {
		this.sheets = sheets;
	}
}
