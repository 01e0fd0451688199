package com.ralnoro.risk.output.data;

import java.text.Format;

/**
 * A value together with the tuple that locates it. The parts array of a given {@link Tuple} is
 * shared, not copied.
 */
public class TupleValue<T> extends Tuple {
	private final T _value;

	public TupleValue(T value, String ... tuples) {
		super(tuples);
		_value = value;
	}

	public TupleValue(T value, Tuple tuple) {
		super(tuple);
		_value = value;
	}

	public T getValue() {
		return _value;
	}

	/**
	 * The simple class name of the value, for example "Double" or "String". Callers dispatch on this
	 * name, and history rows store it, so subclasses whose value is text with a meaning of its own
	 * return their own class name instead.
	 */
	public String getValueType() {
		return _value.getClass().getSimpleName();
	}

	/**
	 * Formats the value with the given formatter, or with String.valueOf when the formatter is null.
	 */
	public String getStringValue(Format formatter) {
		return formatter != null ? formatter.format(_value) : String.valueOf(_value);
	}

	@Override
	public String toString() {
		return super.toString() + "=" + _value;
	}
}
