/*
 * Pairs a project event code with the timestamp it was created at, as a serializable bean that
 * Jackson writes through its getters; both fields start null and are filled by the constructor or
 * the setters.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.services.event.EventCode;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One lock or unlock of a project, taken from the event log.
 */
@JsonSerialize
public class LockHistory implements Serializable
{
	private static final long serialVersionUID = -5384469214728317102L;

	private EventCode eventCode;
	private Timestamp createdDTTM;

	public LockHistory()
	{
	}

	/**
	 * Stores both arguments as given, including nulls.
	 */
	public LockHistory(EventCode eventCode, Timestamp createdDTTM)
	{
		this.eventCode = eventCode;
		this.createdDTTM = createdDTTM;
	}

	/**
	 * {@link EventCode#ProjectLocked} or {@link EventCode#ProjectUnlocked}.
	 */
	public EventCode getEventCode()
	{
		return eventCode;
	}

	public void setEventCode(EventCode eventCode)
	{
		this.eventCode = eventCode;
	}

	public Timestamp getCreatedDTTM()
	{
		return createdDTTM;
	}

	public void setCreatedDTTM(Timestamp createdDTTM)
	{
		this.createdDTTM = createdDTTM;
	}
}
