package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.util.ParameterSetDefinition;
import com.ralnoro.stress.util.ScriptRuntimeDetail;

import java.util.List;

/**
 * What the run dialog of a script prompts for: the script's parameters with their choices and
 * the values last used.
 */
public interface IPromptService {

	/**
	 * @return the script's name, version and parameters, without last used values of a project
	 */
	public ScriptRuntimeDetail getScriptRuntimeDetail(int scriptId);

	/**
	 * @return the script's name, version and parameters, the last used values being those of the
	 *         script's latest run in the project
	 */
	public ScriptRuntimeDetail getScriptRuntimeDetail(int scriptId, int projectId);

	/**
	 * @return all parameters of the script, in their order
	 */
	public List<ParameterSetDefinition> getScriptParameters(int scriptKey);

	/**
	 * @param paramKeys the order numbers of the parameters wanted, or null or empty for all
	 * @return the parameters of the script with the values last used in the project, in their
	 *         order
	 */
	public List<ParameterSetDefinition> getScriptParameters(int modelGroupKey, int projectKey, List<Integer> paramKeys);
}
