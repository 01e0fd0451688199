/* Stand-in for the regulatory report library's validation error: the report part and cell the
   error is found at, and its message. */
package com.ralnoro.risk.common.regrpt.rptrend;

public class ErrorDetail
{
	/**
	 * Column, row and sheet codes of the cell in error.
	 */
	public static class ErrorLocator
	{
		private final String col;
		private final String row;
		private final String sheet;

		public ErrorLocator(String col, String row, String sheet)
		{
			this.col = col;
			this.row = row;
			this.sheet = sheet;
		}

		public String getCol()
		{
			return col;
		}

		public String getRow()
		{
			return row;
		}

		public String getSheet()
		{
			return sheet;
		}
	}

	private final String reportPart;
	private final ErrorLocator errorLocator;
	private final String errorMessage;

	public ErrorDetail(String reportPart, ErrorLocator errorLocator, String errorMessage)
	{
		this.reportPart = reportPart;
		this.errorLocator = errorLocator;
		this.errorMessage = errorMessage;
	}

	public String getReportPart()
	{
		return reportPart;
	}

	public ErrorLocator getErrorLocator()
	{
		return errorLocator;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
