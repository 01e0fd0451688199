/* Stand-in for the risk work-group service's details of one work group for a solution: its name and the solution's folder for it. */
package com.ralnoro.risk.workgroups.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SolutionDetailsGroup
{
	private String name;
	private String solutionLocation;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSolutionLocation() { return solutionLocation; }
	public void setSolutionLocation(String solutionLocation) { this.solutionLocation = solutionLocation; }
}
