package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.security.IStressSecurity;

import java.io.Serializable;

/**
 * Base of the beans whose access the security aspect checks: the object's key, the key of its
 * parent in the ACL tree (0 for none) and whether the user may edit it (as a project, by default).
 */
public abstract class SecurityBase implements IStressSecurity, Serializable
{
	private static final long serialVersionUID = 4870651374592237166L;

	private int key;
	private int parentKey;
	private boolean editable = true;

	@Override
	public int getKey()
	{
		return key;
	}

	public void setKey(int key)
	{
		this.key = key;
	}

	@Override
	public int getParentKey()
	{
		return parentKey;
	}

	public void setParentKey(int parentKey)
	{
		this.parentKey = parentKey;
	}

	@Override
	public boolean isEditable()
	{
		return editable;
	}

	@Override
	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}
}
