package com.ralnoro.stress.config.bean;

import java.io.Serializable;

/**
 * One member (li key) that a sheet template axis is refined to.
 */
public class SheetTemplateAxisMember implements Serializable
{
	private static final long serialVersionUID = 3296712052604781563L;

	private final int sheetTemplateAxisKey;
	private final String member;

	public SheetTemplateAxisMember(int sheetTemplateAxisKey, String member)
	{
		this.sheetTemplateAxisKey = sheetTemplateAxisKey;
		this.member = member;
	}

	public int getSheetTemplateAxisKey()
	{
		return sheetTemplateAxisKey;
	}

	public String getMember()
	{
		return member;
	}
}
