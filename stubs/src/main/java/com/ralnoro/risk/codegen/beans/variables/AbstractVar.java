/* Stand-in for the model code generation library's variable bean: one model input variable with its
   calculation type, coefficient and the line item keys it reads. */
package com.ralnoro.risk.codegen.beans.variables;

import com.ralnoro.risk.modinv.rest.reps.types.CalcType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AbstractVar implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private CalcType calcType;
	private BigDecimal coefficient;
	private List<String> liKeys = new ArrayList<String>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public CalcType getCalcType()
	{
		return calcType;
	}

	public void setCalcType(CalcType calcType)
	{
		this.calcType = calcType;
	}

	public BigDecimal getCoefficient()
	{
		return coefficient;
	}

	public void setCoefficient(BigDecimal coefficient)
	{
		this.coefficient = coefficient;
	}

	public List<String> getLiKeys()
	{
		return liKeys;
	}

	public void setLiKeys(List<String> liKeys)
	{
		this.liKeys = liKeys;
	}
}
