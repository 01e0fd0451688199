package com.ralnoro.stress.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * A sorted set of strings that compares its elements ignoring case: "Abc" and "ABC" are the same
 * element, and the first one added is the one kept. Null is an element too, before every string, as
 * callers add and look up values that may be missing.
 */
public class CaseInsensitiveSet extends TreeSet<String> {

	private static final long serialVersionUID = 1837312768419417651L;

	public CaseInsensitiveSet() {
		// nullsFirst lets null be added and looked up; CASE_INSENSITIVE_ORDER alone throws
		// NullPointerException on null.
		super(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
	}

	public CaseInsensitiveSet(Collection<String> c) {
		// this() runs first, so addAll already compares ignoring case. Of the strings in c that
		// differ only in case, the first one met is kept.
		this();
		addAll(c);
	}
}
