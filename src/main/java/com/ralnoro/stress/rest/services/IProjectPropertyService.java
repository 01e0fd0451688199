package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.reps.ProjectProperty;

import java.util.List;

/**
 * Keeps the properties of a project: named sets of key and value pairs, grouped by namespace,
 * that loaded data can refer to.
 */
public interface IProjectPropertyService {

	/**
	 * @return the properties of the project with this name in this namespace
	 */
	public List<ProjectProperty> listProjectProperties(int projectKey, String name, String namespace);

	/**
	 * @return the property with its key set
	 */
	public ProjectProperty createProjectProperty(ProjectProperty property);

	/**
	 * Stores the changes of an existing property, identified by the key that createProjectProperty
	 * set.
	 */
	public ProjectProperty updateProjectProperty(ProjectProperty property);
}
