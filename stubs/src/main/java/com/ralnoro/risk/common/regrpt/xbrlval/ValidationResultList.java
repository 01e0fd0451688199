/* Stand-in for the XBRL validation library's result list: one entry per error found, located by
   report part, column, row and sheet. */
package com.ralnoro.risk.common.regrpt.xbrlval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class ValidationResultList
{
	public static class Result
	{
		public final String reportPart;
		public final String col;
		public final String row;
		public final String sheet;
		public final String message;

		public Result(String reportPart, String col, String row, String sheet, String message)
		{
			this.reportPart = reportPart;
			this.col = col;
			this.row = row;
			this.sheet = sheet;
			this.message = message;
		}
	}

	private final List<Result> results = new ArrayList<Result>();

	public void add(Result result)
	{
		results.add(result);
	}

	public List<Result> getResults()
	{
		return Collections.unmodifiableList(results);
	}

	/**
	 * A header line, then one line per error.
	 */
	public String getCsvString()
	{
		StringBuilder sb = new StringBuilder("report_part,column,row,sheet,message\n");
		for (Result r : results)
		{
			sb.append(csv(r.reportPart)).append(',').append(csv(r.col)).append(',').append(csv(r.row)).append(',')
				.append(csv(r.sheet)).append(',').append(csv(r.message)).append('\n');
		}
		return sb.toString();
	}

	private static String csv(String value)
	{
		return value == null ? "" : StringEscapeUtils.escapeCsv(value);
	}
}
