package com.ralnoro.stress.process.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user group to which process tasks can be assigned, with the names of its member users.
 */
public class UserGroupRep implements Serializable {

	private static final long serialVersionUID = -1698326447931570283L;

	private String name;
	/**
	 * Starts empty rather than null, but setMembers can still store null.
	 */
	private List<String> members = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getMembers() {
		return members;
	}

	public void setMembers(List<String> members) {
		this.members = members;
	}
}
