package com.ralnoro.stress.rest.services.model_group;

import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.util.SASCodeExecutorCapture;

import java.util.List;

/**
 * Everything one run of a model group or script needs: the run, the project it runs in, the
 * group, the business assumptions it runs with and, for a launched run, the executor to run its
 * code in and the base of the URLs its output links to.
 */
public class SingleRunContext {

	/** The key of the run row; 0 before the row exists. */
	public int runKey;
	/**
	 * These are plain public fields with no checks. Whoever builds the context fills them, and
	 * nothing here keeps effectiveBusinessAssumptions consistent with overriddenAssumptions.
	 */
	public Project project;
	public ModelGroup mg;
	/** The workgroup the run belongs to, or null for a public run. */
	public String workGroupName;
	public String name;
	public String description;
	/** The assumptions given for this run instead of the group's defaults. */
	public List<ModelGroup.BusinessAssumption> overriddenAssumptions;
	/** The group's default assumptions with the overridden ones put in. */
	public List<ModelGroup.BusinessAssumption> effectiveBusinessAssumptions;
	/** The executor of the caller, or null to run in an executor of the run's own. */
	public SASCodeExecutorCapture exec;
	/**
	 * Null unless it is set, as for a run that is not launched.
	 */
	public String urlBase;
}
