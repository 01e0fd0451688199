package com.ralnoro.stress.config.bean;

import java.io.Serializable;

/**
 * Request body for locking or unlocking a project, with the reason recorded in the lock event.
 */
public class ProjectLockRequest implements Serializable
{
	private static final long serialVersionUID = -6532245713260377498L;

	private boolean locked;
	private String reason;

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public String getReason()
	{
		return reason;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}
}
