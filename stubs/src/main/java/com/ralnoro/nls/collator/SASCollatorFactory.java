/* Stand-in for the collator factory: the ICU4J collator of a locale, as a string comparator. */
package com.ralnoro.nls.collator;

import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;

import java.util.Locale;

public class SASCollatorFactory
{
	public static SASStringComparator createCollator(Locale locale)
	{
		return new SASStringComparator(Collator.getInstance(ULocale.forLocale(locale)));
	}
}
