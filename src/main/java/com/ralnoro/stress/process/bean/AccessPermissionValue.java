package com.ralnoro.stress.process.bean;

/**
 * The resolved permission of a user on one object: granted when one of the user's workgroups is
 * among the workgroups holding the permission, denied when only other workgroups hold it.
 */
public enum AccessPermissionValue {
	Granted,
	Denied;
}
