/* Stand-in for the XBRL validation library's fact value: the facts an assertion variable is bound
   to, as their text values, with the decimals the facts were reported with and, for facts on a
   typed dimension, that dimension's value. */
package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

public class FactValue
{
	private final List<String> factList;
	private final Integer decimals;
	private String typedDimensionValue;

	/**
	 * @param facts the text values of the facts
	 * @param decimals the decimals of the facts, or null for INF (exact values)
	 */
	public FactValue(List<String> facts, Integer decimals)
	{
		this.factList = facts;
		this.decimals = decimals;
	}

	public List<String> getFactList()
	{
		return factList;
	}

	public String getTypedDimensionValue()
	{
		return typedDimensionValue;
	}

	public void setTypedDimensionValue(String typedDimensionValue)
	{
		this.typedDimensionValue = typedDimensionValue;
	}

	/**
	 * The facts as reported: numbers as xs:decimal, other text as xs:string; one fact gives a single
	 * item, several a sequence, none the empty sequence.
	 */
	public XdmValue getFactValue(String expression, String memberName)
	{
		return toXdm(null);
	}

	/**
	 * The facts with numbers normalised by the round-off strategy: "1" leaves them as reported, "2"
	 * rounds them half up to the facts' decimals and "3" cuts them off at the facts' decimals.
	 */
	public XdmValue getNormalValue(String roundOffStrategy, String expression, String memberName)
	{
		RoundingMode mode = null;
		if (decimals != null)
		{
			if ("2".equals(roundOffStrategy))
				mode = RoundingMode.HALF_UP;
			else if ("3".equals(roundOffStrategy))
				mode = RoundingMode.DOWN;
		}
		return toXdm(mode);
	}

	private XdmValue toXdm(RoundingMode mode)
	{
		List<XdmItem> items = new ArrayList<XdmItem>();
		for (String fact : factList)
		{
			BigDecimal number = toNumber(fact);
			if (number == null)
				items.add(new XdmAtomicValue(fact));
			else
				items.add(new XdmAtomicValue(mode == null ? number : number.setScale(decimals, mode)));
		}
		if (items.isEmpty())
			return XdmEmptySequence.getInstance();
		return items.size() == 1 ? items.get(0) : new XdmValue(items);
	}

	private static BigDecimal toNumber(String text)
	{
		if (text == null)
			return null;
		try
		{
			return new BigDecimal(text.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
