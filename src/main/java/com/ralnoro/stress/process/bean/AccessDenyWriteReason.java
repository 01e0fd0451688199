package com.ralnoro.stress.process.bean;

/**
 * Why a sheet header node, and so its row or column of cells, is read-only.
 */
public enum AccessDenyWriteReason {
	/** The node is a period that starts before the project's as-of date. */
	HISTORY;
}
