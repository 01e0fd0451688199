package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelGroup;

import java.util.List;

/**
 * Keeps model groups and scripts, which share model_group_definition and are told apart by
 * their object type, with their default business assumptions.
 */
public interface IModelGroupMgmtService {

	/**
	 * @param type ModelGroup or Script
	 * @return the groups of that type with their default assumptions, by name and version
	 */
	public List<ModelGroup> listModelGroups(ObjectType type);

	/**
	 * @param version the version, or null for the latest version
	 * @return the key of the group of that type, name and version, or null when there is none
	 */
	public Integer getModelGroupKey(String name, String version, ObjectType type);

	/**
	 * Stores a new group of the given type with its default assumptions, created by the current
	 * user.
	 *
	 * @return the key of the new group
	 */
	public int createModelGroup(ModelGroup modelGroup, ObjectType type);

	/**
	 * Stores the name, description, version, period type, code and default assumptions of an
	 * existing group of the given type.
	 */
	public void updateModelGroup(ModelGroup modelGroup, ObjectType type);

	/**
	 * Deletes the groups of the given type with their runs.
	 */
	public void deleteModelGroups(List<Integer> keys, ObjectType type);
}
