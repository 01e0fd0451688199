package com.ralnoro.stress.config.bean;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One sheet of a project, named by the sheet template it is made from.
 */
@JsonSerialize
public class SheetDefinition implements Serializable
{
	private static final long serialVersionUID = 7006135281725950912L;

	private int sheetTemplateKey;

	public SheetDefinition()
	{
	}

	public SheetDefinition(int sheetTemplateKey)
	{
		this.sheetTemplateKey = sheetTemplateKey;
	}

	public int getSheetTemplateKey()
	{
		return sheetTemplateKey;
	}

	public void setSheetTemplateKey(int sheetTemplateKey)
	{
		this.sheetTemplateKey = sheetTemplateKey;
	}
}
