package com.ralnoro.stress.process.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A change to the access control lists of some objects of one kind, applied by
 * SecurityService.applySettings: the action ("set", "add" or "remove") of the permissions ("R",
 * "W") for the principal and the roles on the objects with the given keys. The name is the simple
 * class name of the secured bean, such as "Scenario". An empty principal means roles only.
 */
public class SecuritySettings implements Serializable {

	private static final long serialVersionUID = 5106297370741298035L;

	private String name;
	/**
	 * Defaults to no keys rather than null. setKeys() with no arguments also gives an empty array,
	 * but setKeys((int[]) null) stores null.
	 */
	private int[] keys = new int[0];
	private String action;
	/**
	 * Empty by default, which means roles only.
	 */
	private String principal = "";
	/**
	 * roles and permissions have no default and stay null until set.
	 */
	private List<String> roles;
	private List<String> permissions;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int[] getKeys() {
		return keys;
	}

	public void setKeys(int... keys) {
		this.keys = keys;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(List<String> roles) {
		this.roles = roles;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}
}
