/* Stand-in for the XBRL validation library's message texts. Only English texts exist here, so every
   locale gets them; each is a MessageFormat pattern. */
package com.ralnoro.risk.common.regrpt.xbrlval;

import java.util.Locale;

public enum ResourceBundleEnum
{
	INVALID_OUTPUT("The assertion expression returned {0} values instead of one."),
	INVALID_EXPRESSION_VARIABLE("The assertion variable {0} has no fact and no parameter value.");

	private final String text;

	private ResourceBundleEnum(String text)
	{
		this.text = text;
	}

	public String getResource(Locale locale)
	{
		return text;
	}
}
