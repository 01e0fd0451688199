package com.ralnoro.stress.rest.reps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The workgroups of one object: those the object may be shared with (each selected or not), and
 * the names of the workgroups it inherits from the objects it is built on, which cannot be
 * changed here.
 */
@JsonSerialize
public class AccessControls implements Serializable {

	private static final long serialVersionUID = 1790391960577364458L;

	/**
	 * Unlike setInheritedWorkgroupNames, setWorkgroups stores null as given.
	 */
	private Collection<Workgroup> workgroups = new ArrayList<Workgroup>();
	private Collection<String> inheritedWorkgroupNames = new ArrayList<String>();

	public Collection<Workgroup> getWorkgroups() {
		return workgroups;
	}

	public void setWorkgroups(Collection<Workgroup> workgroups) {
		this.workgroups = workgroups;
	}

	public Collection<String> getInheritedWorkgroupNames() {
		return inheritedWorkgroupNames;
	}

	/**
	 * Null (nothing inherited) is kept as an empty list.
	 */
	public void setInheritedWorkgroupNames(Collection<String> inheritedWorkgroupNames) {
		this.inheritedWorkgroupNames = inheritedWorkgroupNames != null ? inheritedWorkgroupNames : new ArrayList<String>();
	}

	/**
	 * The names of all listed workgroups, selected or not.
	 */
	@JsonIgnore
	public List<String> getWorkgroupNames() {
		// @JsonIgnore keeps this derived list from being written next to workgroups.
		List<String> names = new ArrayList<String>();
		for (Workgroup w : workgroups) {
			names.add(w.getName());
		}
		return names;
	}
}
