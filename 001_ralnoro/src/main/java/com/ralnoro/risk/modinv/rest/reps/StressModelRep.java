/*
 * Extends ModelRep with an array of output variable names, stored and returned as the same array
 * reference.
 */
package com.ralnoro.risk.modinv.rest.reps;

public class StressModelRep extends ModelRep {
	String[] outputVars;

	public String[] getOutputVars() {
		return outputVars;
	}

	public void setOutputVars(String[] outputVars) {
		this.outputVars = outputVars;
	}

}
