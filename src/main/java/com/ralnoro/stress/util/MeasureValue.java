package com.ralnoro.stress.util;

import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.exception.StressException;

import java.math.BigDecimal;

/**
 * A value entered into a sheet cell, sorted into what it holds: a text starting with "=" is a
 * formula and is kept as entered, any other text must be a number and is kept in plain decimal
 * form. An empty or blank text holds nothing, and then has no type.
 */
public class MeasureValue {

	private DataPointType type;
	private String value;

	/**
	 * @throws StressException when the text is neither empty, a formula nor a number
	 */
	public MeasureValue(String text) {
		// Null and blank text both leave the type and value null.
		String s = text == null ? "" : text.trim();
		if (s.isEmpty()) {
			return;
		}
		// A formula is kept trimmed and is not checked any further.
		if (s.startsWith("=")) {
			type = DataPointType.formula;
			value = s;
		} else {
			try {
				// toPlainString avoids exponent form: 1E+3 is kept as 1000, and 1.50 keeps its
				// trailing zero.
				value = new BigDecimal(s).toPlainString();
			} catch (NumberFormatException e) {
				// The message shows the text as it was given, before trimming.
				throw new StressException("services.sheet.value.not.numeric.fmt.txt", new Object[] { text });
			}
			type = DataPointType.numeric;
		}
	}

	/**
	 * @return numeric or formula, or null when the value is empty
	 */
	public DataPointType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
