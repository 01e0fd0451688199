package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The content of one sheet cell, identified by its data key: the value (a number or a formula),
 * the comment and the validation error, each with who set it and when. The data point source
 * says where a value sent by a client comes from. A cell of a sheet scenario has the data key
 * "COLUMN@LIKEY" (its column id, then its row's line item key) and carries the value it replaced.
 */
@JsonSerialize
public class CellValue implements Serializable
{
	private static final long serialVersionUID = 1480921063775541389L;

	private String dataKey;
	private CellValueDetail value;
	private CellValueDetail comment;
	private CellValueDetail validationError;
	private DataPointSource dataPointSource;
	private String previousValue;

	public String getDataKey()
	{
		return dataKey;
	}

	public void setDataKey(String dataKey)
	{
		this.dataKey = dataKey;
	}

	public CellValueDetail getValue()
	{
		return value;
	}

	public void setValue(CellValueDetail value)
	{
		this.value = value;
	}

	public CellValueDetail getComment()
	{
		return comment;
	}

	public void setComment(CellValueDetail comment)
	{
		this.comment = comment;
	}

	public CellValueDetail getValidationError()
	{
		return validationError;
	}

	public void setValidationError(CellValueDetail validationError)
	{
		this.validationError = validationError;
	}

	public DataPointSource getDataPointSource()
	{
		return dataPointSource;
	}

	public void setDataPointSource(DataPointSource dataPointSource)
	{
		this.dataPointSource = dataPointSource;
	}

	public String getPreviousValue()
	{
		return previousValue;
	}

	public void setPreviousValue(String previousValue)
	{
		this.previousValue = previousValue;
	}
}
