/*
 * Holds one measure value keyed by hierarchy, entity, line-item key and period, optionally tagged
 * with project, iteration and scenario keys for a future record. The short constructor makes a
 * non-future record with -1 in the three tag keys. The long constructor chains to it, then fills
 * the tags and sets isFuture. Equality comes in two strengths: equals compares every field, while
 * equalsOtherThanMeasureValue compares only the key fields, telling whether two records address
 * the same slot whatever their values.
 */
package com.ralnoro.stress.config.bean;

import java.math.BigDecimal;

public class HierarchyLineItemData {

	 private int hierarchy_definition_sk;
	 private int entity_definition_sk;
	 private String li_key;
	 private String period_id;
	 private BigDecimal measure_val;
	 private int iteration_sk;
	 private int scenario_definition_sk;
	 private boolean isFuture;
	 private int project_definition_sk;
	
	 public HierarchyLineItemData(int hierarchy_definition_sk, int entity_definition_sk, String li_key, 
			 String period_id, BigDecimal measure_val) {
		this.hierarchy_definition_sk = hierarchy_definition_sk;
		this.entity_definition_sk =  entity_definition_sk;
		this.li_key = li_key;
		this.period_id = period_id;
		this.measure_val = measure_val;
		// -1 marks the project, iteration and scenario keys as unset; the long constructor
		// overwrites all three.
		this.iteration_sk=-1;
		this.scenario_definition_sk=-1;
		this.project_definition_sk=-1;
		this.isFuture=false;		
	}
	 
	/**
	 * Parameters run project, iteration, scenario, which is not the field order, so positional
	 * arguments must follow this signature: (1, 2, "A", "P1", v, 7, 3, 9) yields project 7,
	 * iteration 3, scenario 9 and isFuture true.
	 */
	public HierarchyLineItemData(int hierarchy_definition_sk, int entity_definition_sk,
			String li_key, String period_id, BigDecimal measure_val, int project_definition_sk, 
			int iteration_sk, int scenario_definition_sk) {
		this(hierarchy_definition_sk, entity_definition_sk,li_key, 
				period_id,  measure_val);
		this.iteration_sk=iteration_sk;
		this.scenario_definition_sk=scenario_definition_sk;
		this.isFuture=true;		
		this.project_definition_sk=project_definition_sk;
	}
	
	
	public int gethierarchy_definition_sk() {
		return hierarchy_definition_sk;
	}
	public void sethierarchy_definition_sk(int hierarchy_definition_sk) {
		this.hierarchy_definition_sk = hierarchy_definition_sk;
	}
	public int getentity_definition_sk() {
		return entity_definition_sk;
	}
	public void setentity_definition_sk(int entity_definition_sk) {
		this.entity_definition_sk = entity_definition_sk;
	}
	public String getLi_key() {
		return li_key;
	}
	public void setLi_key(String li_key) {
		this.li_key = li_key;
	}
	public String getPeriod_id() {
		return period_id;
	}
	public void setPeriod_id(String period_id) {
		this.period_id = period_id;
	}
	public BigDecimal getMeasure_val() {
		return measure_val;
	}
	public void setMeasure_val(BigDecimal measure_val) {
		this.measure_val = measure_val;
	}
	public int getIteration_sk() {
		return iteration_sk;
	}
	public void setIteration_sk(int iteration_sk) {
		this.iteration_sk = iteration_sk;
	}
	public int getscenario_definition_sk() {
		return scenario_definition_sk;
	}
	public void setscenario_definition_sk(int scenario_definition_sk) {
		this.scenario_definition_sk = scenario_definition_sk;
	}

	public boolean isFuture() {
		return isFuture;
	}
	public void setFuture(boolean isFuture) {
		this.isFuture = isFuture;
	}
	
	
	public int getproject_definition_sk() {
		return project_definition_sk;
	}
	public void setproject_definition_sk(int project_definition_sk) {
		this.project_definition_sk = project_definition_sk;
	}
	
	

	
	
	/**
	 * Runs the key comparison first, which also rules out null and other classes, so the cast
	 * below cannot fail. It then compares measure_val with BigDecimal.equals, where scale counts,
	 * so 1.0 and 1.00 differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!equalsOtherThanMeasureValue(obj)) return false;
		HierarchyLineItemData other=(HierarchyLineItemData) obj;
		
		if (measure_val == null) {
			if (other.measure_val != null)
				return false;
		} else if (!measure_val.equals(other.measure_val))
			return false;
		return true;
	}
	
	/**
	 * Compares every field except measure_val, with null-safe checks for the two strings. Two
	 * records that differ only in value, say 5 versus 6 for the same keys and period, pass this
	 * test but fail equals.
	 */
	public boolean equalsOtherThanMeasureValue(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HierarchyLineItemData other = (HierarchyLineItemData) obj;
		if (entity_definition_sk != other.entity_definition_sk) return false;
		if (hierarchy_definition_sk != other.hierarchy_definition_sk) return false;
		if (isFuture != other.isFuture) return false;
		if (project_definition_sk != other.project_definition_sk) return false;
		if (iteration_sk != other.iteration_sk) return false;
		if (li_key == null) {
			if (other.li_key != null) return false;
		} else if (!li_key.equals(other.li_key))
			return false;
		if (period_id == null) {
			if (other.period_id != null) return false;
		} else if (!period_id.equals(other.period_id))
			return false;
		if (scenario_definition_sk != other.scenario_definition_sk) return false;
		return true;
	}
	/**
	 * Mixes in measure_val as well as the keys, matching equals. Every field has a public setter,
	 * so changing one while the object sits in a hash-based collection leaves it filed under its
	 * old hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + entity_definition_sk;
		result = prime * result + hierarchy_definition_sk;
		// Two fixed, distinct constants stand for true and false, so the flag shifts the hash.
		result = prime * result + (isFuture ? 1231 : 1237);
		result = prime * result + project_definition_sk;
		result = prime * result + iteration_sk;
		result = prime * result + ((li_key == null) ? 0 : li_key.hashCode());
		result = prime * result
				+ ((measure_val == null) ? 0 : measure_val.hashCode());
		result = prime * result
				+ ((period_id == null) ? 0 : period_id.hashCode());
		result = prime * result + scenario_definition_sk;
		return result;
	}
	
}
