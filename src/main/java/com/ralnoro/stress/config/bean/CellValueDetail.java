package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One piece of a cell - its value, comment or validation error - with the user who set it and
 * when. A formula is held as the value, starting with "=".
 */
@JsonSerialize
public class CellValueDetail implements Serializable
{
	private static final long serialVersionUID = -2651380794447207512L;

	private String value;
	private String user;
	private Timestamp timestamp;

	public CellValueDetail()
	{
	}

	public CellValueDetail(String value, String user, Timestamp timestamp)
	{
		this.value = value;
		this.user = user;
		this.timestamp = timestamp;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Makes the formula, such as "=SUM(A1:A3)", the value.
	 */
	@JsonIgnore
	public void setFormula(String formula)
	{
		this.value = formula;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public Timestamp getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}
}
