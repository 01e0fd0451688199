/*
 * Serializable pair of a preference ID and its value, with an optional project key.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;

/**
 * Handles preference ID / value pairs, optionally tied to a project.
 */
public class UserPreference implements Serializable
{
	private static final long serialVersionUID = -3867235721342312551L;

	private String preferenceId;
	private String preferenceValue;
	/**
	 * Boxed so that null can mean the preference is not tied to a project; the two-argument
	 * constructor sets it to null.
	 */
	private Integer projectKey;
	
	/**
	 * Leaves every field null, to be filled through the setters.
	 */
	public UserPreference() {}
	
	public UserPreference(String preferenceId, String preferenceValue)
	{
		this(preferenceId, preferenceValue, null);
	}

	public UserPreference(String preferenceId, String preferenceValue, Integer projectKey)
	{
		this.preferenceId = preferenceId;
		this.preferenceValue = preferenceValue;
		this.projectKey = projectKey;
	}
	
	public String getPreferenceId()
	{
		return preferenceId;
	}
	public void setPreferenceId(String preferenceId)
	{
		this.preferenceId = preferenceId;
	}
	public String getPreferenceValue()
	{
		return preferenceValue;
	}
	public void setPreferenceValue(String preferenceValue)
	{
		this.preferenceValue = preferenceValue;
	}
	public Integer getProjectKey()
	{
		return projectKey;
	}
	public void setProjectKey(Integer projectKey)
	{
		this.projectKey = projectKey;
	}

}
