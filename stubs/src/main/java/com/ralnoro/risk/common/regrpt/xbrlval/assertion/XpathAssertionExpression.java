/* Stand-in for the XBRL validation library's assertion expression: the XPath text of a value
   assertion and the variables ($name) it refers to, in the order they first appear; variables the
   expression binds itself (for, let, some, every) are not among them. */
package com.ralnoro.risk.common.regrpt.xbrlval.assertion;

import com.ralnoro.risk.common.regrpt.validation.common.ExpressionMemberVariable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XpathAssertionExpression
{
	private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z_][\\w.\\-]*)");
	private static final Pattern BOUND = Pattern.compile("\\b(?:for|let|some|every)\\s+\\$([A-Za-z_][\\w.\\-]*)");

	private final String expression;
	private final List<ExpressionMemberVariable> memberList = new ArrayList<ExpressionMemberVariable>();

	public XpathAssertionExpression(String expression)
	{
		this.expression = expression;
		Set<String> bound = new LinkedHashSet<String>();
		for (Matcher m = BOUND.matcher(expression); m.find();)
			bound.add(m.group(1));
		Set<String> names = new LinkedHashSet<String>();
		for (Matcher m = VARIABLE.matcher(expression); m.find();)
		{
			if (!bound.contains(m.group(1)) && names.add(m.group(1)))
				memberList.add(new ExpressionMemberVariable(m.group(1)));
		}
	}

	public String getExpression()
	{
		return expression;
	}

	public List<ExpressionMemberVariable> getMemberList()
	{
		return memberList;
	}
}
