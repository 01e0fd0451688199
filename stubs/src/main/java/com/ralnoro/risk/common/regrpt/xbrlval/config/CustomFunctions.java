/* Stand-in for the XBRL validation library's custom XQuery functions: the iaf numeric functions of
   assertion expressions, here on exact decimal values (the library compares within the facts'
   precision). A missing value counts as 0. */
package com.ralnoro.risk.common.regrpt.xbrlval.config;

import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;

public class CustomFunctions
{
	private static final String[][] BINARY = {
		{ "numeric-equal", "eq" },
		{ "numeric-not-equal", "ne" },
		{ "numeric-less-than", "lt" },
		{ "numeric-less-equal-than", "le" },
		{ "numeric-greater-than", "gt" },
		{ "numeric-greater-equal-than", "ge" },
		{ "numeric-add", "+" },
		{ "numeric-subtract", "-" },
		{ "numeric-multiply", "*" },
		{ "numeric-divide", "div" },
	};

	public CustomFunctions(RegulatoryContext context)
	{
	}

	public String getFunctionString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("declare function iaf:dec($a as item()*) as xs:decimal { xs:decimal(($a, 0)[1]) };\n");
		for (String[] f : BINARY)
		{
			sb.append("declare function iaf:").append(f[0])
				.append("($a as item()*, $b as item()*) { iaf:dec($a) ").append(f[1]).append(" iaf:dec($b) };\n");
		}
		sb.append("declare function iaf:numeric-unary-minus($a as item()*) { - iaf:dec($a) };\n");
		sb.append("declare function iaf:abs($a as item()*) { abs(iaf:dec($a)) };\n");
		sb.append("declare function iaf:sum($s as item()*) { sum(for $x in $s return xs:decimal($x), 0) };\n");
		sb.append("declare function iaf:max($s as item()*) { max(for $x in $s return xs:decimal($x)) };\n");
		sb.append("declare function iaf:min($s as item()*) { min(for $x in $s return xs:decimal($x)) };\n");
		return sb.toString();
	}
}
