package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A line item of a hierarchy seen as the path of levels that leads to it: the first level is the
 * top of the hierarchy and the last one the line item itself.
 */
@JsonSerialize
public class Cell implements Serializable
{
	private static final long serialVersionUID = 4023873196428307725L;

	private int hierarchyKey;
	private List<Level> levels = new ArrayList<Level>();

	public Cell()
	{
	}

	public Cell(int hierarchyKey, List<Level> levels)
	{
		this.hierarchyKey = hierarchyKey;
		this.levels = levels;
	}

	public int getHierarchyKey()
	{
		return hierarchyKey;
	}

	public void setHierarchyKey(int hierarchyKey)
	{
		this.hierarchyKey = hierarchyKey;
	}

	public List<Level> getLevels()
	{
		return levels;
	}

	public void setLevels(List<Level> levels)
	{
		this.levels = levels;
	}
}
