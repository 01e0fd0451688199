package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

/**
 * State of a background job (report run, sheet validation, taxonomy package load, task script).
 * The stored code is the constant name itself, so a status written with getCode and one written
 * as text compare alike.
 */
public enum JobStatus implements EnumWithCode<JobStatus, String> {
	NotRun,
	Executing,
	Success,
	Error;

	@Override
	public String getCode() {
		// Renaming a constant changes its stored code, so rows written under the old name no
		// longer match any constant.
		return name();
	}

	/**
	 * An unknown or null code (a job that never ran) gives NotRun.
	 */
	public static JobStatus valueOfCode(String code) {
		return Utils.valueOfCode(code, values(), NotRun);
	}
}
