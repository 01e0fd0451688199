/* Stand-in for the risk work-group service's summary of a work group, as its REST answers carry it. */
package com.ralnoro.risk.workgroups.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkGroupSummary
{
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
