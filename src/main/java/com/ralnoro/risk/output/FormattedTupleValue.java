package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.risk.output.data.TupleValue;

/**
 * A tuple value carrying the number format of its row: the format string, the number of
 * decimals shown and the scale the shown value is divided by (1, 1000, 1000000, ...).
 */
public class FormattedTupleValue<T> extends TupleValue<T> {
	private String _format;
	private int _precision;
	private int _scale = 1;

	public FormattedTupleValue(T value, String ... tuples) {
		super(value, tuples);
	}

	public FormattedTupleValue(T value, Tuple tuple) {
		super(value, tuple);
	}

	public String getFormat() {
		return _format;
	}

	public void setFormat(String format) {
		_format = format;
	}

	public int getPrecision() {
		return _precision;
	}

	public void setPrecision(int precision) {
		_precision = precision;
	}

	public int getScale() {
		return _scale;
	}

	public void setScale(int scale) {
		_scale = scale;
	}
}
