package com.ralnoro.stress.util;

import java.util.TreeMap;

/**
 * A sorted map of strings whose keys compare ignoring case: putting "abc" after "ABC" replaces the
 * value and keeps the first key. Null keys are not allowed.
 */
public class CaseInsensitiveTreeMap extends TreeMap<String, String> {

	private static final long serialVersionUID = -5312209717352930428L;

	public CaseInsensitiveTreeMap() {
		// This comparator does not accept null, so a null key throws NullPointerException.
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
