package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.services.model_group.SingleRunContext;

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

	/**
	 * @return the project, as the configuration service shows it to the current user
	 */
	public Project getRequiredProject(int projectKey);

	/**
	 * Runs the group's code for the run of the context, with the effective assumptions as macro
	 * variables, and records the run's state, errors and log.
	 *
	 * @param wait true to return when the run has ended, false to run it in the background
	 */
	public void launch(SingleRunContext context, boolean wait);

	/**
	 * Deletes a run of the given type with its overrides and output file records.
	 */
	public void deleteRun(int runKey, ObjectType type);

	/**
	 * @return the defaults in their order, each replaced by the override of the same name if
	 *         there is one
	 */
	public List<ModelGroup.BusinessAssumption> combineForRuntime(List<ModelGroup.BusinessAssumption> overrides,
			List<ModelGroup.BusinessAssumption> defaults);
}
