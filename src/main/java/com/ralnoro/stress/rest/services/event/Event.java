package com.ralnoro.stress.rest.services.event;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One entry of the event log: what happened, to which object, by whom and when, with details
 * that depend on the kind of event.
 */
public class Event implements Serializable {

	/**
	 * Keep this unchanged while the serialized form stays compatible; a new value makes events
	 * serialized before unreadable.
	 */
	private static final long serialVersionUID = -6227526364932440516L;

	private int key;
	/**
	 * Stored by constant name, so it reads back only while that constant exists.
	 */
	private EventCode code;
	private Integer objectKey;
	private String description;
	/**
	 * Stored as JSON that names its class, so the class must still exist and have a no-argument
	 * constructor to be read back.
	 */
	private IEventDetail eventDetail;
	private String createdUser;
	private Timestamp createdTimestamp;

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public EventCode getCode() {
		return code;
	}

	public void setCode(EventCode code) {
		this.code = code;
	}

	/**
	 * @return the key of the object the event is about, such as a project, or null
	 */
	public Integer getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(Integer objectKey) {
		this.objectKey = objectKey;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the details, or null for an event without details
	 */
	public IEventDetail getEventDetail() {
		return eventDetail;
	}

	public void setEventDetail(IEventDetail eventDetail) {
		this.eventDetail = eventDetail;
	}

	/**
	 * @return the user who caused the event, or null for an event of the server itself
	 */
	public String getCreatedUser() {
		return createdUser;
	}

	public void setCreatedUser(String createdUser) {
		this.createdUser = createdUser;
	}

	public Timestamp getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(Timestamp createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}
}
