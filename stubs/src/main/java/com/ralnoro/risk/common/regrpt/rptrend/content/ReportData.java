/* Stand-in for the regulatory report library's report data: the column, row and sheet codes of one
   report part, each with its name, and the value at a column, row and sheet. */
package com.ralnoro.risk.common.regrpt.rptrend.content;

import java.util.List;
import java.util.Map.Entry;

public interface ReportData
{
	List<Entry<String, String>> getColumns();

	List<Entry<String, String>> getRows();

	List<Entry<String, String>> getSheets();

	/**
	 * @return the value as text, or null where the cell has none
	 */
	String getValue(String column, String row, String sheet);
}
