package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The formula of one line item (row) of a hierarchy, such as "=SUM($A:$C)", with who set it and
 * when. On a sheet the row is also known by its axis data key.
 */
@JsonSerialize
public class HierarchyFormula implements Serializable
{
	private static final long serialVersionUID = 5591306126930713448L;

	private int hierarchyKey;
	private String rowId;
	private String formula;
	private int formulaCode;
	private String user;
	private Timestamp timestamp;
	@JsonIgnore
	private String axisDataKey;

	public int getHierarchyKey()
	{
		return hierarchyKey;
	}

	public void setHierarchyKey(int hierarchyKey)
	{
		this.hierarchyKey = hierarchyKey;
	}

	/**
	 * The li key of the line item that holds the formula.
	 */
	public String getRowId()
	{
		return rowId;
	}

	public void setRowId(String rowId)
	{
		this.rowId = rowId;
	}

	/**
	 * The same as the row id.
	 */
	@JsonIgnore
	public String getLiKey()
	{
		return rowId;
	}

	public String getFormula()
	{
		return formula;
	}

	public void setFormula(String formula)
	{
		this.formula = formula;
	}

	public int getFormulaCode()
	{
		return formulaCode;
	}

	public void setFormulaCode(int formulaCode)
	{
		this.formulaCode = formulaCode;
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

	/**
	 * The axis data key of the sheet row the formula belongs to.
	 */
	@JsonIgnore
	public String getAxisDataKey()
	{
		return axisDataKey;
	}

	@JsonIgnore
	public void setAxisDataKey(String axisDataKey)
	{
		this.axisDataKey = axisDataKey;
	}
}
