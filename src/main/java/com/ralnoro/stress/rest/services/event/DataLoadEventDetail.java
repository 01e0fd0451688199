package com.ralnoro.stress.rest.services.event;

import java.util.Collection;

/**
 * Details of a DataLoadGlobal or DataLoadProject event: the file loaded and where it was, how
 * many records were loaded in how many batches and how, and for a project load the project, its
 * iteration and the project properties the data used.
 */
public class DataLoadEventDetail implements IEventDetail {

	/**
	 * Where a loaded file came from.
	 */
	public enum DataLoadFileLocationType {
		/** A file or data set on the code-execution server. */
		server,
		/** A data set of a taxonomy package's landing area. */
		landingArea
	}

	/**
	 * The details are written to the event's JSON and read back through the getter and setter
	 * pairs below. Renaming a pair renames the stored property, so details logged before would no
	 * longer read back into this class.
	 */
	private DataLoadFileLocationType fileLocationType;
	private String fileName;
	/**
	 * A long, so file sizes above 2^31 - 1 bytes fit.
	 */
	private long fileSize;
	private int numRecords;
	private int numLoadBatches;
	private String loadMethod;
	private String dataFormat;
	private String dataLoadMapName;
	private int projectId;
	private String projectName;
	/**
	 * A plain int, so a detail stored without an iteration reads back as 0.
	 */
	private int iterationNum;
	/**
	 * The JSON property takes its name from the getter, in this same lower-case form: propertyids.
	 */
	private Collection<Integer> propertyids;

	public DataLoadFileLocationType getFileLocationType() {
		return fileLocationType;
	}

	public void setFileLocationType(DataLoadFileLocationType fileLocationType) {
		this.fileLocationType = fileLocationType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getNumRecords() {
		return numRecords;
	}

	public void setNumRecords(int numRecords) {
		this.numRecords = numRecords;
	}

	public int getNumLoadBatches() {
		return numLoadBatches;
	}

	public void setNumLoadBatches(int numLoadBatches) {
		this.numLoadBatches = numLoadBatches;
	}

	public String getLoadMethod() {
		return loadMethod;
	}

	public void setLoadMethod(String loadMethod) {
		this.loadMethod = loadMethod;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getDataLoadMapName() {
		return dataLoadMapName;
	}

	public void setDataLoadMapName(String dataLoadMapName) {
		this.dataLoadMapName = dataLoadMapName;
	}

	/**
	 * @return the project loaded into, or 0 for a global load
	 */
	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public int getIterationNum() {
		return iterationNum;
	}

	public void setIterationNum(int iterationNum) {
		this.iterationNum = iterationNum;
	}

	/**
	 * @return the keys of the project properties the loaded data refers to
	 */
	public Collection<Integer> getPropertyids() {
		return propertyids;
	}

	public void setPropertyids(Collection<Integer> propertyids) {
		this.propertyids = propertyids;
	}
}
