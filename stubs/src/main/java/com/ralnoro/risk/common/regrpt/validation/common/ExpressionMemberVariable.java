/* Stand-in for the regulatory validation library's assertion variable: its name as written in the
   expression ($name) and without the dollar sign. */
package com.ralnoro.risk.common.regrpt.validation.common;

public class ExpressionMemberVariable
{
	private final String pureName;

	/**
	 * @param name the variable name, with or without the leading '$'
	 */
	public ExpressionMemberVariable(String name)
	{
		this.pureName = name.startsWith("$") ? name.substring(1) : name;
	}

	public String getName()
	{
		return "$" + pureName;
	}

	public String getPureName()
	{
		return pureName;
	}
}
