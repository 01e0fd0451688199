/*
 * Holds one sheet column as independent fields (the sheet key, name, period id and the period's
 * two dates), each set alone through its setter.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One period column of a sheet: its name (the period id) and the period's first and last day.
 */
@JsonSerialize
public class SheetColumn implements Serializable
{
	private static final long serialVersionUID = -4468204592960357036L;

	private int sheetKey;
	/**
	 * Each setter changes only its own field, so name and periodId stay equal only if the caller
	 * sets both.
	 */
	private String name;
	private String periodId;
	/**
	 * The Date objects are stored by reference, so changing a Date after setting it also changes
	 * this column's period.
	 */
	private Date periodStartDate;
	private Date periodEndDate;

	public int getSheetKey()
	{
		return sheetKey;
	}

	public void setSheetKey(int sheetKey)
	{
		this.sheetKey = sheetKey;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPeriodId()
	{
		return periodId;
	}

	public void setPeriodId(String periodId)
	{
		this.periodId = periodId;
	}

	public Date getPeriodStartDate()
	{
		return periodStartDate;
	}

	public void setPeriodStartDate(Date periodStartDate)
	{
		this.periodStartDate = periodStartDate;
	}

	public Date getPeriodEndDate()
	{
		return periodEndDate;
	}

	public void setPeriodEndDate(Date periodEndDate)
	{
		this.periodEndDate = periodEndDate;
	}
}
