package com.ralnoro.stress.util;

import java.util.Collection;
import java.util.TreeSet;

/**
 * A sorted set of strings that compares its elements ignoring case: "Abc" and "ABC" are the same
 * element, and the first one added is the one kept. Null elements are not allowed.
 */
public class CaseInsensitiveSet extends TreeSet<String> {

	private static final long serialVersionUID = 1837312768419417651L;

	public CaseInsensitiveSet() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	public CaseInsensitiveSet(Collection<String> c) {
		this();
		addAll(c);
	}
}
