package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One period of the time_period table, such as a quarter or a month, identified by its period id.
 * Two periods are equal when their ids are equal, so periods read by separate queries can be
 * used as the same map key.
 */
@JsonSerialize
public class TimePeriod implements Serializable
{
	private static final long serialVersionUID = 1871502938245170236L;

	/**
	 * The period types the system keeps periods for.
	 */
	public static final String[] TYPES = { "YEAR", "QUARTER", "MONTH", "WEEK" };

	private String id;
	private String type;
	private int year;
	private int quarter;
	private int month;
	private Date startDate;
	private Date endDate;

	public TimePeriod(String id, String type, int year, int quarter, int month, Date startDate, Date endDate)
	{
		this.id = id;
		this.type = type;
		this.year = year;
		this.quarter = quarter;
		this.month = month;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	/**
	 * Matches one of {@link #TYPES} exactly, so "quarter" is not supported while "QUARTER" is.
	 */
	public static boolean isSupportedPeriodType(String periodType)
	{
		for (String type : TYPES) {
			if (type.equals(periodType)) {
				return true;
			}
		}
		return false;
	}

	public String getId()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	public int getYear()
	{
		return year;
	}

	public int getQuarter()
	{
		return quarter;
	}

	public int getMonth()
	{
		return month;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	@Override
	public int hashCode()
	{
		return (id == null) ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TimePeriod other = (TimePeriod) obj;
		return (id == null) ? other.id == null : id.equals(other.id);
	}

	@Override
	public String toString()
	{
		return id;
	}
}
