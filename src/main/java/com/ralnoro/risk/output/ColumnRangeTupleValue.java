package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.TupleValue;

/**
 * The column ids of a column range, joined with commas, under the tuple (sheet, from column, to
 * column).
 */
public class ColumnRangeTupleValue extends TupleValue<String> {

	public ColumnRangeTupleValue(String columnIds, String ... tuples) {
		super(columnIds, tuples);
	}

	@Override
	public String getValueType() {
		// Taken from the simple class name, so renaming this class changes the reported value
		// type.
		return ColumnRangeTupleValue.class.getSimpleName();
	}
}
