package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A category that hierarchies belong to; its key is the {@link NameItem} key. The category code
 * tells the system categories (time, entity, scenario, organization) from the custom ones users
 * create, which all have code 0.
 */
@JsonSerialize
public class HierarchyCategory extends NameItem implements Serializable
{
	private static final long serialVersionUID = -7125440328061941852L;

	/**
	 * The stored category codes; the code is the number kept in the category_cd column.
	 */
	public enum HierarchyCategoryCode
	{
		CUSTOM(0),
		ORG(1),
		ENTITY(2),
		SCENARIO(3),
		TIME(4);

		private final int code;

		HierarchyCategoryCode(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}

		/**
		 * Returns null for a number that is no category code.
		 */
		public static HierarchyCategoryCode valueOfCode(int code)
		{
			for (HierarchyCategoryCode value : values()) {
				if (value.code == code) {
					return value;
				}
			}
			return null;
		}
	}

	private int categoryCode;
	private boolean readOnly;

	public HierarchyCategory()
	{
		super(ObjectType.HierarchyCategory);
	}

	public HierarchyCategory(String name, HierarchyCategoryCode code)
	{
		this();
		setName(name);
		this.categoryCode = code.getCode();
	}

	public int getCategoryKey()
	{
		return getKey();
	}

	public void setCategoryKey(int categoryKey)
	{
		setKey(categoryKey);
	}

	public int getCategoryCode()
	{
		return categoryCode;
	}

	public void setCategoryCode(int categoryCode)
	{
		this.categoryCode = categoryCode;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}
}
