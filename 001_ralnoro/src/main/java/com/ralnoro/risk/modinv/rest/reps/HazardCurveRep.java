/*
 * Holds one stratum's hazard curve: a strata name and an ordered list of BigDecimal hazard values,
 * with the list reference stored and returned as given.
 */
package com.ralnoro.risk.modinv.rest.reps;

import java.math.BigDecimal;
import java.util.List;

public class HazardCurveRep {

	private String strataName;
	
	private List<BigDecimal> hazardValues;
	
	public String getStrataName() {
		return strataName;
	}
	
	public void setStrataName(String strataName) {
		this.strataName = strataName;
	}
	
	public List<BigDecimal> getHazardValues() {
		return hazardValues;
	}
	
	public void setHazardValues(List<BigDecimal> hazardValue) {
		this.hazardValues = hazardValue;
	}	
}
