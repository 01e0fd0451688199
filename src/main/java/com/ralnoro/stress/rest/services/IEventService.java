package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;

import java.util.List;

/**
 * Records events in the event log and lists them.
 */
public interface IEventService {

	/**
	 * Records an event as done now by the current user.
	 *
	 * @return the event with its key, user and time set
	 */
	public Event addEvent(Event event);

	/**
	 * Records an event without details as done now by the current user.
	 *
	 * @return the recorded event
	 */
	public Event addEvent(EventCode code, String description);

	/**
	 * @return the events of this kind, oldest first
	 */
	public List<Event> getEvents(EventCode code);

	/**
	 * @return the events of this kind with exactly this description, oldest first
	 */
	public List<Event> getEvents(EventCode code, String description);
}
