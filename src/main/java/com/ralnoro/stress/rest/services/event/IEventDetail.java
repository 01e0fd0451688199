package com.ralnoro.stress.rest.services.event;

import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Details of an event that depend on its kind. Details are stored as JSON that names their class
 * in the "@class" property, so each reads back as the class it was written from; a detail class
 * therefore needs a no-argument constructor.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public interface IEventDetail {
}
