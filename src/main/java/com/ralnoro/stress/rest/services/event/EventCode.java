package com.ralnoro.stress.rest.services.event;

/**
 * The kinds of events recorded in the event log; the constant name is stored in event_cd.
 */
public enum EventCode {
	/** House-keeping done by the server itself, such as a one-time data clean-up. */
	System,
	ProjectLocked,
	ProjectUnlocked,
	/** Data loaded for all projects. */
	DataLoadGlobal,
	/** Data loaded for one project. */
	DataLoadProject,
	DataExport,
	ImportModel,
	/**
	 * Stored rows hold the constant name, so renaming or removing a constant leaves those rows
	 * unreadable.
	 */
	DeleteModel;
}
