/*
 * Carries a login name and a display name as two independent strings, each null until its setter
 * runs; the class-level JsonSerialize annotation makes Jackson write both through their getters.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Properties of the signed-in user's session as reported to the client.
 */
@JsonSerialize
public class SessionProperties implements Serializable
{
	private static final long serialVersionUID = 8391126047753304152L;

	private String userName;
	private String userDisplayName;

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getUserDisplayName()
	{
		return userDisplayName;
	}

	public void setUserDisplayName(String userDisplayName)
	{
		this.userDisplayName = userDisplayName;
	}
}
