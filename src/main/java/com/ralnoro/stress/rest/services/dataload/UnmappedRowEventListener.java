package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.nls.I18NMessage;

/**
 * Told about each input row that a data load map could not turn into data, and why.
 */
public interface UnmappedRowEventListener {

	/**
	 * @param rowNum the line number of the row in the input
	 * @param msg what was wrong with the row
	 */
	void unmappedRowFound(int rowNum, I18NMessage msg);
}
