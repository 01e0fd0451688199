/* Stand-in for the risk work-group service's details of a solution: its work groups. */
package com.ralnoro.risk.workgroups.api;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SolutionDetails
{
	private List<SolutionDetailsGroup> groups;

	public List<SolutionDetailsGroup> getGroups() { return groups; }
	public void setGroups(List<SolutionDetailsGroup> groups) { this.groups = groups; }
}
