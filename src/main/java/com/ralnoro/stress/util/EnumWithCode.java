package com.ralnoro.stress.util;

/**
 * An enum whose constants are stored and exchanged by a code of their own rather than by name.
 *
 * @param <E> the enum type
 * @param <C> the type of the code
 */
public interface EnumWithCode<E extends Enum<E>, C> {

	/**
	 * @return the code that stands for this constant
	 */
	C getCode();
}
