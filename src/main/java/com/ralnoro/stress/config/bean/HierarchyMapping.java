package com.ralnoro.stress.config.bean;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A named mapping from one hierarchy (from) to another (to); its line item pairs are held
 * separately as {@link HierarchyItemMapDetail}s under the mapping's id.
 */
@JsonSerialize
public class HierarchyMapping implements Serializable
{
	private static final long serialVersionUID = -1140245932874116273L;

	private int id;
	private String name;
	private int fromHierKey;
	private int toHierKey;

	public HierarchyMapping()
	{
	}

	public HierarchyMapping(int fromHierKey, int toHierKey, String name)
	{
		this.fromHierKey = fromHierKey;
		this.toHierKey = toHierKey;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getFromHierKey()
	{
		return fromHierKey;
	}

	public void setFromHierKey(int fromHierKey)
	{
		this.fromHierKey = fromHierKey;
	}

	public int getToHierKey()
	{
		return toHierKey;
	}

	public void setToHierKey(int toHierKey)
	{
		this.toHierKey = toHierKey;
	}
}
