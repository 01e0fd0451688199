package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.SheetHeaderNode;

import java.io.Serializable;

/**
 * A formula cell worked out for a sheet, with the column and row header nodes it sits at; either
 * node is null when its key is not on the sheet.
 */
public class FormulaValue implements Serializable
{
	private static final long serialVersionUID = -8069443927163509816L;

	private final CellValue cellValue;
	private final SheetHeaderNode column;
	private final SheetHeaderNode row;

	public FormulaValue(CellValue cellValue, SheetHeaderNode column, SheetHeaderNode row)
	{
		this.cellValue = cellValue;
		this.column = column;
		this.row = row;
	}

	public CellValue getCellValue()
	{
		return cellValue;
	}

	public SheetHeaderNode getColumn()
	{
		return column;
	}

	public SheetHeaderNode getRow()
	{
		return row;
	}

	@Override
	public String toString()
	{
		CellValueDetail value = cellValue.getValue();
		return cellValue.getDataKey() + " " + (value != null ? value.getValue() : null);
	}
}
