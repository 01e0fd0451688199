package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A hierarchy definition: name, description and audit fields come from {@link NameItem}, whose
 * key is the hierarchy key. Two hierarchies are equal when their keys are equal.
 */
@JsonSerialize
public class Hierarchy extends NameItem implements Serializable
{
	private static final long serialVersionUID = -3386201751203349513L;

	private int categoryKey;
	private String categoryName;
	private HierarchyCategoryCode code;
	private String version = "";

	public Hierarchy()
	{
		super(ObjectType.Hierarchy);
	}

	public int getHierarchyKey()
	{
		return getKey();
	}

	public void setHierarchyKey(int hierarchyKey)
	{
		setKey(hierarchyKey);
	}

	public int getCategoryKey()
	{
		return categoryKey;
	}

	public void setCategoryKey(int categoryKey)
	{
		this.categoryKey = categoryKey;
	}

	public String getCategoryName()
	{
		return categoryName;
	}

	public void setCategoryName(String categoryName)
	{
		this.categoryName = categoryName;
	}

	/**
	 * The code of the hierarchy's category, or null when it is not known.
	 */
	@JsonIgnore
	public HierarchyCategoryCode getCode()
	{
		return code;
	}

	/**
	 * Takes the stored category code number, as {@link HierarchyCategory#getCategoryCode()} gives it.
	 */
	public void setCode(int categoryCode)
	{
		this.code = HierarchyCategoryCode.valueOfCode(categoryCode);
	}

	/**
	 * Empty when the hierarchy has no version.
	 */
	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	@Override
	public int hashCode()
	{
		return getKey();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return getKey() == ((Hierarchy) obj).getKey();
	}
}
