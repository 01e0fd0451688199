package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.TupleValue;

/**
 * The row ids of a row range, joined with commas, under the tuple (sheet, from row, to row).
 */
public class RowRangeTupleValue extends TupleValue<String> {

	public RowRangeTupleValue(String rowIds, String ... tuples) {
		super(rowIds, tuples);
	}

	@Override
	public String getValueType() {
		return RowRangeTupleValue.class.getSimpleName();
	}
}
