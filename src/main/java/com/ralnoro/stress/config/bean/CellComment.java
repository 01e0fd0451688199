/*
 * Carries a comment on one scenario sheet cell, located by row id and column id, together with the
 * user who wrote it and its time, as a bean that Jackson and Java serialization can both write.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A comment on one cell of a scenario sheet, keyed by line item (row) and column name.
 */
@JsonSerialize
public class CellComment implements Serializable
{
	private static final long serialVersionUID = 6150873927362508394L;

	/**
	 * The line item of the cell; with columnId it locates the commented cell.
	 */
	private String rowId;
	private String columnId;
	private String comment;
	private String user;
	/**
	 * Time stamp of the comment; java.sql.Timestamp keeps nanoseconds beside the date.
	 */
	private Timestamp timestamp;

	public String getRowId()
	{
		return rowId;
	}

	public void setRowId(String rowId)
	{
		this.rowId = rowId;
	}

	public String getColumnId()
	{
		return columnId;
	}

	public void setColumnId(String columnId)
	{
		this.columnId = columnId;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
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
