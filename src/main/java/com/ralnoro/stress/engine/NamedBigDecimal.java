package com.ralnoro.stress.engine;

import java.math.BigDecimal;

/**
 * A value with the liKey it belongs to.
 */
public class NamedBigDecimal {
	String name;
	BigDecimal value;

	public NamedBigDecimal() {
	}

	public NamedBigDecimal(String name, BigDecimal value) {
		this.name = name;
		this.value = value;
	}
}
