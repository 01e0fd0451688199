/* Stand-in for the regulatory report library's collection of report data: one data source per
   report part id, kept in the order added. */
package com.ralnoro.risk.common.regrpt.rptrend.content;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MultiReportDataUtil
{
	private final Map<String, ReportData> dataSources = new LinkedHashMap<String, ReportData>();

	/**
	 * A second source for the same part id replaces the first.
	 */
	public void addDataSource(String reportPartId, ReportData data)
	{
		dataSources.put(reportPartId, data);
	}

	public Map<String, ReportData> getDataSources()
	{
		return Collections.unmodifiableMap(dataSources);
	}
}
