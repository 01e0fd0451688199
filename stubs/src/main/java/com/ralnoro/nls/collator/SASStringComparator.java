/* Stand-in for the locale-aware string comparator: compares strings by the rules of a language, through ICU4J. */
package com.ralnoro.nls.collator;

import com.ibm.icu.text.Collator;

import java.util.Comparator;

public class SASStringComparator implements Comparator<String>
{
	private final Collator collator;

	public SASStringComparator(Collator collator)
	{
		this.collator = collator;
	}

	public int compare(String a, String b)
	{
		return collator.compare(a, b);
	}
}
