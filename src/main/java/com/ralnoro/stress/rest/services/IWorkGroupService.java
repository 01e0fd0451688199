package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.util.List;

/**
 * The risk work groups of the current user, as the risk work-group service knows them.
 */
public interface IWorkGroupService {

	/**
	 * @return the names of the current user's work groups; empty when there are none
	 */
	public CaseInsensitiveSet getUserWorkGroupNames();

	/**
	 * @return the current user's work groups, kept for the rest of the session
	 */
	public List<WorkGroupSummary> getUserWorkGroups();

	/**
	 * @param wgName the name of a work group of the current user
	 * @return the data folder of the work group, or null when the user has no such work group
	 */
	public String getWorkGroupDataDir(String wgName);
}
