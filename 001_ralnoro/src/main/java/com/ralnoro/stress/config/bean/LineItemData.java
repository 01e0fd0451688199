/*
 * Holds a line item's values laid out over a fixed, ordered list of periods given at construction,
 * with each period starting out with no value.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class LineItemData implements Serializable {
	private static final long serialVersionUID = -1654083607416199993L;
	private String liKey = null;
	private int sourceType;
	private List<PeriodValue> periodValues = new ArrayList<PeriodValue>();
	
	public LineItemData(String liKey, List<String> periods) {
		this.liKey = liKey;
		// Makes one slot per period in the given order; getValues returns values in this same
		// order, with null where no update arrived.
		for (String period : periods) {
			periodValues.add(new PeriodValue(period, null));
		}
	}

	public String getLiKey() {
		return liKey;
	}
	
	public List<BigDecimal> getValues() {
		List<BigDecimal> values = new ArrayList<BigDecimal>();
		for (PeriodValue pv : periodValues) {
			values.add(pv.getValue());
		}
		return values;
	}
	
	/**
	 * Sets only the first slot whose period equals periodId, and silently ignores an unknown
	 * period. With periods P1 and P2, calling this with P2 and 5 makes getValues return [null, 5].
	 */
	public void updatePeriodValue(String periodId, BigDecimal value) {
		for (PeriodValue pv : periodValues) {
			if (pv.getPeriod().equals(periodId)) {
				pv.setValue(value);
				break;
			}
		}
	}
	
	public int getSourceType(){
		return this.sourceType;
	}
	
	public void setSourceType(int sourceType){
		this.sourceType=sourceType;
	}

	@Override
	public String toString() {
		return "LineItemData [liKey=" + liKey + ", periodValues="
				+ periodValues + "]";
	}

}
