package com.ralnoro.stress.rest.services;

import java.util.List;

/**
 * Runs of model groups: their records in model_group_run and the rows that belong to each run.
 */
public interface IModelGroupExecService {

	/**
	 * Deletes every run of the given projects, with their parameter overrides and output file
	 * records.
	 *
	 * @param projectKeys
	 */
	public void deleteRunsForProjects(List<Integer> projectKeys);
}
