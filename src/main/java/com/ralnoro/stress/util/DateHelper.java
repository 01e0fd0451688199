package com.ralnoro.stress.util;

import com.ralnoro.risk.scenarios.IntervalType;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;

/**
 * Date parsing and period arithmetic shared by loads, imports and sheet creation.
 */
public class DateHelper {

	/**
	 * The date forms accepted by toDate, tried in this order: ISO (as FileLoader writes Excel
	 * dates), US month/day/year, and the DATE9 form such as 31DEC2015.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd", "MM/dd/yyyy", "ddMMMyyyy" };

	private DateHelper() {
	}

	/**
	 * Parses a date in one of the accepted forms. The whole text must match a form and name a
	 * real day, so "2015-02-30" and "2015-01-01x" are rejected.
	 *
	 * @throws ParseException when the text matches none of the forms
	 */
	public static Date toDate(String text) throws ParseException {
		// Blanks around the date are allowed. Null text throws NullPointerException.
		String s = text.trim();
		for (String pattern : DATE_PATTERNS) {
			// A new format for each try, as SimpleDateFormat is not thread-safe. Locale.ENGLISH
			// makes DEC parse whatever the server's locale is.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
			// Not lenient, so 2015-02-30 fails instead of rolling over into March.
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(s, pos);
			// Checking that the position reached the end rejects trailing text; parse(String)
			// alone would accept 2015-01-01x.
			if (date != null && pos.getIndex() == s.length()) {
				return date;
			}
		}
		throw new ParseException("Unparseable date: \"" + text + "\"", 0);
	}

	/**
	 * Works out the first and last day a sheet covers. The period holding the as-of date is the
	 * last history period, so the range starts numHistoryPeriods - 1 periods before it and ends
	 * numFuturePeriods periods after it. For example, QUARTER with as-of date 2015-12-31, 4 history
	 * and 2 future periods gives 2015-01-01 to 2016-06-30.
	 *
	 * @param periodType a period type such as MONTH or QUARTER, or null for a sheet without time
	 * @return the start and end day, or null when periodType is null
	 */
	public static Date[] getSheetDateRange(String periodType, Date asOfDate, int numHistoryPeriods, int numFuturePeriods) {
		if (periodType == null) {
			return null;
		}
		IntervalType type = IntervalType.fromSASInterval(periodType);
		if (type == null) {
			throw new IllegalArgumentException("Unknown period type " + periodType);
		}
		LocalDate periodStart = startOfPeriod(type, new LocalDate(asOfDate));
		// QUARTER with as-of date 2015-12-31 and 4 history periods: periodStart is 2015-10-01, and
		// 3 quarters back is 2015-01-01. With 0 history periods the range starts at the period
		// after periodStart.
		LocalDate start = addPeriods(type, periodStart, 1 - numHistoryPeriods);
		// This is the day before the period that follows the last future one. 2015-10-01 plus 3
		// quarters is 2016-07-01, and a day less is 2016-06-30.
		LocalDate end = addPeriods(type, periodStart, numFuturePeriods + 1).minusDays(1);
		return new Date[] { start.toDate(), end.toDate() };
	}

	private static LocalDate startOfPeriod(IntervalType type, LocalDate date) {
		switch (type) {
			case YEAR:
				return date.withDayOfYear(1);
			case SEMIYEAR:
				return date.withMonthOfYear(date.getMonthOfYear() <= 6 ? 1 : 7).withDayOfMonth(1);
			case QUARTER:
				// (month - 1) / 3 * 3 + 1 is the first month of the quarter: November (11) gives
				// 10 / 3 = 3, then 3 * 3 + 1 = 10, October.
				return date.withMonthOfYear(((date.getMonthOfYear() - 1) / 3) * 3 + 1).withDayOfMonth(1);
			case MONTH:
				return date.withDayOfMonth(1);
			case WEEK:
				// weeks start on Monday, as in TimePeriodFinder
				return date.withDayOfWeek(1);
			// For any other interval type the date itself is the period start, and addPeriods
			// counts in days.
			default:
				return date;
		}
	}

	private static LocalDate addPeriods(IntervalType type, LocalDate date, int count) {
		switch (type) {
			case YEAR:
				return date.plusYears(count);
			case SEMIYEAR:
				return date.plusMonths(6 * count);
			case QUARTER:
				return date.plusMonths(3 * count);
			case MONTH:
				return date.plusMonths(count);
			case WEEK:
				return date.plusWeeks(count);
			default:
				return date.plusDays(count);
		}
	}
}
