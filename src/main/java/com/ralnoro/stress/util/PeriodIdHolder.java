package com.ralnoro.stress.util;

import com.ralnoro.stress.rest.services.IHierarchyService;

import java.util.List;

/**
 * Reads the ids of all time periods once, on first use, and keeps them for the rest of one
 * operation.
 */
public class PeriodIdHolder {

	private final IHierarchyService hierarchyService;
	private List<String> periodIds;

	public PeriodIdHolder(IHierarchyService hierarchyService) {
		this.hierarchyService = hierarchyService;
	}

	public List<String> getPeriodIds() {
		// Null means not read yet; a service that returns null is asked again on the next call.
		// There is no locking, so use one holder per thread.
		if (periodIds == null) {
			periodIds = hierarchyService.listPeriodIds();
		}
		return periodIds;
	}
}
