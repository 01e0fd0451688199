package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The value of a line item in one period; null until a value is set.
 */
public class PeriodValue implements Serializable {
	private static final long serialVersionUID = 4302866916530171208L;
	private final String period;
	private BigDecimal value;

	public PeriodValue(String period, BigDecimal value) {
		this.period = period;
		this.value = value;
	}

	public String getPeriod() {
		return period;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return period + "=" + value;
	}
}
