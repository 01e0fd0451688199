package com.ralnoro.stress.rest.reps.slam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The values a rule's level value can take in an event hierarchy: the line
 * item keys of the hierarchy for the EventType level, and the distinct
 * values of its event class member property, in sorted order, for the
 * EventClass level.
 */
@JsonSerialize
public class LevelValueCandidates implements Serializable {

	private static final long serialVersionUID = -8203170625813702236L;

	/**
	 * A list, so event types keep the order they were added in, duplicates included.
	 */
	private List<String> candidateEventTypes = new ArrayList<String>();
	/**
	 * A TreeSet sorts the classes and drops duplicates. Adding null throws NullPointerException,
	 * since natural ordering cannot compare it.
	 */
	private Collection<String> candidateEventClasses = new TreeSet<String>();

	public LevelValueCandidates() {
	}

	public List<String> getCandidateEventTypes() {
		return candidateEventTypes;
	}

	public Collection<String> getCandidateEventClasses() {
		return candidateEventClasses;
	}

	/**
	 * Adds an event class value; a value already present is not added again.
	 */
	public void addEventClassMemberPropertyValue(String eventClass) {
		this.candidateEventClasses.add(eventClass);
	}
}
