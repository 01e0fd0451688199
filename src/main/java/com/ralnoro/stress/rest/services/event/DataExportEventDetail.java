package com.ralnoro.stress.rest.services.event;

import java.util.List;

/**
 * Details of a DataExport event: which sheet of which project iteration was exported, with which
 * line item keys, to which server file, and how many data points it held.
 */
public class DataExportEventDetail implements IEventDetail {

	public int projectId;
	public String projectName;
	/**
	 * Boxed, unlike projectId, so the stored JSON detail can hold null here.
	 */
	public Integer iterationNum;
	public String fromSheetName;
	public List<String> liKeys;
	public String outputFileDirectory;
	public String outputFilename;
	public int dataPointCount;
}
