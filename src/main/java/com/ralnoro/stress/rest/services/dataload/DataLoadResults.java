package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.nls.I18NMessage;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The outcome of a data load: how many rows were loaded, the first data point loaded, and the
 * warnings about the rows that were skipped.
 */
@JsonSerialize
public class DataLoadResults {

	private final int numValidRows;
	private final DataPointValue sampleDataPoint;
	private final List<String> warnings = new ArrayList<String>();

	public DataLoadResults(int numValidRows, DataPointValue sampleDataPoint, List<I18NMessage> warnings) {
		this.numValidRows = numValidRows;
		this.sampleDataPoint = sampleDataPoint;
		// Each message becomes text here, once, when the result is built. A null list throws.
		for (I18NMessage warning : warnings) {
			this.warnings.add(warning.getMessage());
		}
	}

	public int getNumValidRows() {
		return numValidRows;
	}

	/**
	 * @return the first data point loaded, or null when none was
	 */
	public DataPointValue getSampleDataPoint() {
		return sampleDataPoint;
	}

	/**
	 * @return the warnings, in the language of the current session
	 */
	public List<String> getWarnings() {
		// This is the list itself, so a caller's changes show in this result.
		return warnings;
	}
}
