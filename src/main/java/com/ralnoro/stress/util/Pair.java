package com.ralnoro.stress.util;

import java.io.Serializable;

/**
 * Two values held together.
 *
 * @param <F> the type of the first value
 * @param <S> the type of the second value
 */
public class Pair<F, S> implements Serializable {

	private static final long serialVersionUID = -4451617287530939766L;

	private final F first;
	private final S second;

	/**
	 * Either value may be null. There is no equals or hashCode, so two pairs compare by identity.
	 */
	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}
}
