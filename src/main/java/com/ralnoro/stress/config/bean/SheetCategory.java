package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.NameItem;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A category that groups sheet templates; its key is the {@link NameItem} key.
 */
@JsonSerialize
public class SheetCategory extends NameItem implements Serializable
{
	private static final long serialVersionUID = 2283016094117455120L;

	public SheetCategory()
	{
		super(ObjectType.SheetTemplateCategory);
	}

	public int getCategoryKey()
	{
		return getKey();
	}

	public void setCategoryKey(int categoryKey)
	{
		setKey(categoryKey);
	}
}
