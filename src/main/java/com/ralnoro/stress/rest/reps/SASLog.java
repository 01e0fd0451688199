package com.ralnoro.stress.rest.reps;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The text of the log a script run wrote; empty when the run left no log.
 */
@JsonSerialize
public class SASLog implements Serializable {

	private static final long serialVersionUID = 2990587716374591003L;

	private String log;

	/**
	 * Leaves the log null, not empty, until it is set.
	 */
	public SASLog() {
	}

	public SASLog(String log) {
		this.log = log;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}
}
