/*
 * Holds a grid of stress values keyed by variable and by period. Periods stay sorted by
 * Period.compareTo so that binary search finds a period's position, and each Stress stores its
 * values at that same position. setValue keeps the two aligned when it inserts a new period.
 */
package com.ralnoro.risk.scenarios;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.util.LinkedCaseInsensitiveMap;

public class StressMatrix {
	private List<Period> periods = new ArrayList<Period>();

	public List<Period> getPeriods() {
		return Collections.unmodifiableList(periods);
	}
	
	/**
	 * Keys match case-insensitively, so "Rate" and "rate" name the same Stress, and iteration
	 * follows insertion order.
	 */
	private Map<String, Stress> stresses = new LinkedCaseInsensitiveMap<Stress>();

	public Stress getStress(String var) {
		return stresses.get(var);
	}

	@Transient
	@JsonIgnore
	public List<String> getVariables() {
		List<String> keys = new ArrayList<String>(stresses.keySet());
		return Collections.unmodifiableList(keys);
	}

	public boolean hasValue(String var, Period period) {
		int idx = Collections.binarySearch(periods, period);
        if (idx < 0) {
            return false;
        }
        Stress stress = this.getStress(var);
        if (stress == null) {
            return false;
        }
        List<Double> perts = stress.getPerturbations();

        return perts.size() > idx && perts.get(idx) != null;
	}

	public double getValue(String var, Period period) {
		int idx = Collections.binarySearch(periods, period);
		if (idx < 0) {
			throw new IllegalArgumentException();
		}
		Stress stress = getStress(var);
		if (stress == null) {
			throw new IllegalArgumentException();
		}
		// Call hasValue first: a position past the list's end, or one holding null, makes this
		// throw instead of returning a value.
		return stress.getPerturbations().get(idx);
	}

	public void setValue(String var, Period period, double value) {
		// First, set the period...
		int idx = Collections.binarySearch(periods, period);
		if (idx < 0) {
			// binarySearch returns -(insertion point) - 1, so a result of -3 gives insertion index
			// 2.
			idx = -idx - 1;
			// Inserting here shifts later periods, so existing Stress lists are shifted too, to
			// keep their positions lined up.
			periods.add(idx, period);
			for (Stress s : stresses.values()) {
				List<Double> perts = s.getPerturbations();
				// Lists that end at or before idx need no shift. For example, values [1.0, 2.0]
				// with a new period at index 1 become [1.0, null, 2.0].
				if (perts.size() > idx) {
					perts.add(idx, null);
				}
			}
		}
		else {
			period = periods.get(idx);
		}
		
		
		
		
		// ... then the value
		Stress stress = this.getStress(var);
		if (stress == null) {
			stress = new Stress();
			stress.setVariable(var);
			stresses.put(var, stress);
		}
		
		stress.setPerturbation(idx, value);
	}
	
}
