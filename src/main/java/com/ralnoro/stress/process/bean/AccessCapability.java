package com.ralnoro.stress.process.bean;

/**
 * A capability a user must hold for an operation, checked by
 * AccessControlService.assertCapability. Admin and SlamConfig are granted through the
 * administrator action, UpdateData through write permission on the object the data belongs to.
 */
public enum AccessCapability {
	Admin,
	SlamConfig,
	UpdateData;
}
