package com.ralnoro.stress.config.bean;

import java.io.Serializable;

/**
 * Where a data key sits in the project: the sheet, by name and key, and the row and column axis
 * data keys of its cell.
 */
public class SheetRowColumn implements Serializable
{
	private static final long serialVersionUID = -1726318066389051741L;

	private final String sheetName;
	private final Integer sheetKey;
	private final String row;
	private final String column;

	public SheetRowColumn(String sheetName, int sheetKey, String row, String column)
	{
		this.sheetName = sheetName;
		this.sheetKey = sheetKey;
		this.row = row;
		this.column = column;
	}

	public String getSheetName()
	{
		return sheetName;
	}

	public Integer getSheetKey()
	{
		return sheetKey;
	}

	public String getRow()
	{
		return row;
	}

	public String getColumn()
	{
		return column;
	}
}
