/* Stand-in for the REST support library's timestamps: ISO 8601 in bodies (UTC, milliseconds), RFC 1123 in headers. */
package com.ralnoro.commons.rest.util;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

public class Timestamp
{
	/** For example 2015-01-31T13:45:00.000Z. */
	public static String timestamp(Date date)
	{
		return ISODateTimeFormat.dateTime().withZoneUTC().print(date.getTime());
	}

	public static DateTime parseTimestampAsDateTime(String timestamp)
	{
		return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(timestamp);
	}

	/** For example Sat, 31 Jan 2015 13:45:00 GMT. */
	public static String headerTimestamp(long millis)
	{
		return DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withZoneUTC().withLocale(Locale.US).print(millis);
	}

	public static String headerTimestamp(DateTime dateTime)
	{
		return headerTimestamp(dateTime.getMillis());
	}
}
