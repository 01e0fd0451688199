/*
 * Holds one flat access-control entry for a process node: which definition and node, which object
 * type and object id, which role, and the capabilities as one string. Unlike the nested capability
 * map in ProcessDefnNode, object type and capabilities are plain strings here.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

public class ProcessDefnNodeControl implements Serializable {
	private static final long serialVersionUID = 1L;
	private int processDefnKey;
	private String processNodeId;
	private String objectType;
	private String objectId;
	private String role;
	private String capabilities;
	
	/**
	 * No no-arg constructor exists, so all six values must be given when the entry is created;
	 * setters can change them afterwards.
	 */
	public ProcessDefnNodeControl(int processDefnKey, String processNodeId, String objectType, String objectId, String role, String capabilities) 
	{
		this.processDefnKey = processDefnKey;
		this.processNodeId = processNodeId;
		this.objectType = objectType;
		this.objectId = objectId;
		this.role = role;
		this.capabilities = capabilities;
	}
	
	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
	
	public int getProcessDefnKey() {
		return processDefnKey;
	}
	public void setProcessDefnKey(int processDefnKey) {
		this.processDefnKey = processDefnKey;
	}
	public String getProcessNodeId() {
		return processNodeId;
	}
	public void setProcessNodeId(String processNodeId) {
		this.processNodeId = processNodeId;
	}
	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getCapabilities() {
		return capabilities;
	}
	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
}
