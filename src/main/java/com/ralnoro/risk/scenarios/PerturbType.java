package com.ralnoro.risk.scenarios;

/**
 * How the values of a {@link Stress} apply to its variable.
 */
public enum PerturbType {
	/**
	 * The value replaces the variable's value.
	 */
	VALUE,
	/**
	 * The value is added to the variable's value.
	 */
	CHANGE,
	/**
	 * The variable's value changes by the value, in percent.
	 */
	PERCENT
}
