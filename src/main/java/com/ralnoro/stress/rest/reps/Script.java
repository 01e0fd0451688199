package com.ralnoro.stress.rest.reps;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A script: code run against a project with named parameters, kept and run like a model group
 * but without models.
 */
@JsonSerialize
public class Script extends ModelGroup {

	/**
	 * Adds no fields or behaviour; only its type sets it apart from ModelGroup.
	 */
	private static final long serialVersionUID = -1526519981447617590L;
}
