/* Stand-in for the formats library: the DATEw. formats (DATE5. 01JAN, DATE7. 01JAN15, DATE9. 01JAN2015, DATE11. 01-JAN-2015). */
package com.ralnoro.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SASFormat
{
	private final String pattern;

	private SASFormat(String pattern)
	{
		this.pattern = pattern;
	}

	/** The format of this name, such as DATE9 or DATE9. (DATE alone is DATE7.). */
	public static SASFormat getInstance(String name)
	{
		String width = name.toUpperCase(Locale.ENGLISH).replaceFirst("\\.$", "");
		if (width.equals("DATE") || width.equals("DATE7"))
		{
			return new SASFormat("ddMMMyy");
		}
		if (width.equals("DATE5"))
		{
			return new SASFormat("ddMMM");
		}
		if (width.equals("DATE9"))
		{
			return new SASFormat("ddMMMyyyy");
		}
		if (width.equals("DATE11"))
		{
			return new SASFormat("dd-MMM-yyyy");
		}
		throw new IllegalArgumentException("Unknown format " + name);
	}

	public String format(Date date)
	{
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date).toUpperCase(Locale.ENGLISH);
	}
}
