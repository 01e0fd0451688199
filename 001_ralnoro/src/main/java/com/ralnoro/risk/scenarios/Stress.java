package com.ralnoro.risk.scenarios;

import java.util.ArrayList;
import java.util.List;

/**
 * One stressed variable with its perturbations, stored by the position of each period in the
 * owning StressMatrix.
 */
public class Stress {
	// In the scenario specification, designates the variable being stressed.
	String variable;

	/**
	 * @return the variable being stressed.
	 * @see #variable
	 */
	public String getVariable() {
		return variable;
	}

	/**
	 * @param var the variable being stressed.
	 * @see #variable
	 */
	public void setVariable(String var) {
		this.variable = var;
	}

	// defines the perturbation type, PerturbType.VALUE by default
	PerturbType pertType = PerturbType.VALUE;

	/**
	 * @return the perturbation type.
	 */
	public PerturbType getPertType() {
		return pertType;
	}

	/**
	 * @param type the perturbation type.
	 */
	public void setPertType(PerturbType type) {
		this.pertType = type;
	}

	// Contains the value (as defined by <pertType>) to be applied
    // to the variable across the different <Period>s (in the same
    // order) in the parent <StressMatrix> object.
	List<Double> perts = new ArrayList<Double>();
	
	/**
	 * @return the perturbation value (positional) for this perturbation.
	 */
	public List<Double> getPerturbations() {
		return perts;
	}

	/**
	 * @param perts the perturbation value (positional) for this perturbation.
	 */
	public void setPerturbarions(List<Double> perts) {
		// Copies into the existing list, so a caller's list is never shared; a null argument
		// throws before anything is added, and the old values are already cleared.
		this.perts.clear();
		this.perts.addAll(perts);
	}

	/**
	 * Gets the perturbation value at the specified period (positional)
	 * 
	 * @param idx the index.
	 * @return the value.
	 */
	public double getPerturbation(int idx) {
		return perts.get(idx);
	}

	/**
	 * Sets the perturbation value at the specified period (positional)
	 * 
	 * @param idx the index.
	 * @param d the value.
	 */
	public void setPerturbation(int idx, double d) {
		// An index one past the end appends; any larger index first fills the positions before it
		// with null, leaving them unset.
		while (perts.size() < idx) {
			perts.add(null);
		}
		if (idx == perts.size()) {
			perts.add(d);
		}
		else {
			perts.set(idx, d);
		}
	}

	
}
