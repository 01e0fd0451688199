/*
 * Describes a legal entity in the entity tree with id, name, parent id and contact info; parent
 * links build the tree.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A legal entity of the entity tree; a parent id of 0 marks the root entity.
 */
@JsonSerialize
public class Entity implements Serializable
{
	private static final long serialVersionUID = -2403718813617250190L;

	/**
	 * Identifies the entity; other entities point at it through parentId.
	 */
	private int id;
	private String name;
	/**
	 * Id of the parent entity; 0, also the default, marks the root.
	 */
	private int parentId;
	private String contactInfo;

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

	public int getParentId()
	{
		return parentId;
	}

	public void setParentId(int parentId)
	{
		this.parentId = parentId;
	}

	public String getContactInfo()
	{
		return contactInfo;
	}

	public void setContactInfo(String contactInfo)
	{
		this.contactInfo = contactInfo;
	}
}
