/*
 * Holds formula text as a formatted tuple value located by a tuple.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.risk.output.FormattedTupleValue;

/**
 * A cell formula, held as its text.
 */
public class FormulaTupleValue extends FormattedTupleValue<String> {

	public FormulaTupleValue(String formula, String ... tuples) {
		super(formula, tuples);
	}

	public FormulaTupleValue(String formula, Tuple tuple) {
		super(formula, tuple);
	}

	/**
	 * Returns its own name, not "String", so formulas stand apart from text values.
	 */
	@Override
	public String getValueType() {
		return FormulaTupleValue.class.getSimpleName();
	}
}
