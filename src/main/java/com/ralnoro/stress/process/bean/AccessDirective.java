package com.ralnoro.stress.process.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One instruction to grant or revoke a permission on the objects of a project for some
 * workgroups, as applied by AccessControlService.applyAccessDirectives. The names select the
 * objects of the given type: data keys of line items and periods for HierarchyLineItem, sheet
 * template names for Sheet; a Project directive applies to the project itself.
 */
public class AccessDirective implements Serializable {

	private static final long serialVersionUID = -6385503310948846017L;

	public enum Action {
		/**
		 * Names are lower case, and lookup by name is case sensitive, so "GRANT" names no action.
		 */
		grant, revoke
	}

	public enum Permission {
		updateData
	}

	private Action action;
	private Permission permission;
	private ObjectType type;
	/**
	 * Both lists start empty rather than null, but their setters store whatever they are given,
	 * null included.
	 */
	private List<String> names = new ArrayList<String>();
	private List<String> groups = new ArrayList<String>();

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Permission getPermission() {
		return permission;
	}

	public void setPermission(Permission permission) {
		this.permission = permission;
	}

	public ObjectType getType() {
		return type;
	}

	public void setType(ObjectType type) {
		this.type = type;
	}

	public List<String> getNames() {
		return names;
	}

	public void setNames(List<String> names) {
		this.names = names;
	}

	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	@Override
	public String toString() {
		return action + " " + permission + " on " + type + " " + names + " to " + groups;
	}
}
