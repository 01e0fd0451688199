/* Stand-in for the XBRL validation library's XQuery declarations of the xfi functions. Assertion
   variables are bound to atomic fact values, not fact nodes: an atomic value has no decimals
   attribute, so xfi:decimals gives INF for it, and for expressions using
   xfi:fact-typed-dimension-value the variable is already bound to the typed dimension value. */
package com.ralnoro.risk.common.regrpt.xbrlval.config;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;

public enum XpathQueryProperties
{
	XFI_DECIMALS("declare function xfi:decimals($fact as item()?) as xs:double {\n"
			+ "  if ($fact instance of node() and exists($fact/@decimals) and string($fact/@decimals) ne 'INF')\n"
			+ "  then xs:double($fact/@decimals) else xs:double('INF')\n"
			+ "};"),
	/**
	 * Ignores $dimension, whereas xfi's own function returns the named dimension's value.
	 */
	XFI_FACT_TYPED_DIM_VALUE("declare function xfi:fact-typed-dimension-value($fact as item()?, $dimension as item()?) as item()? {\n"
			+ "  $fact\n"
			+ "};\n");

	private final String query;

	private XpathQueryProperties(String query)
	{
		this.query = query;
	}

	public String get(RegulatoryContext context)
	{
		return query;
	}
}
