/*
 * Serializable description of one line item in a hierarchy: its key and position, display format,
 * formula, allocation rule, level names, and int flags for contra, aggregation and leaf status.
 * Fields start from defaults (aggregation 1, leaf 1, contra and formula_cd 0) and are set through
 * the full constructor or the setters. equals and hashCode cover every instance field, using the
 * stored format rather than the defaulted one that getFormat returns.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HierarchyLineItem implements Serializable{
	/**
	 * serial Version ID
	 */
	private static final long serialVersionUID = 3074838437501534972L;
	/**
	 * getFormat returns this whenever format is null or empty.
	 */
	private static final String DEFAULT_FORMAT = "1.2";
	private String liKey; // the line item key
	private int hierarchyKey;
	private int liOrder;
	
	private int contra = 0;
	/**
	 * Starts at 1; the no-arg constructor keeps that value, and the full constructor overwrites
	 * it.
	 */
	private int aggregation = 1;
	private String format;
	private String formula; // The formula for the line item
	private int formula_cd = 0;
	private String allocationRule;
	
	private List<String> levelNames;
	
	/**
	 * Indicates if this is a leaf node or summary node.
	 */
	private int leaf = 1; // 1 indicates leaf, 0 indicates not leaf
	
	// default constructor
	public HierarchyLineItem(){}
	
	/**
	 * Never sets leaf, so it stays 1 until setLeaf runs. A null levelNames becomes an empty list
	 * here, while the no-arg constructor leaves levelNames null until getLevelNames or
	 * setLevelNames runs.
	 */
	public HierarchyLineItem(int hierarchyKey, String liKey, int liOrder, int contra, int aggregation, String format, String formula, int formula_cd, String allocationRule, List<String> levelNames){
		this.hierarchyKey = hierarchyKey;
		this.liKey = liKey;
		this.liOrder = liOrder;
		this.contra = contra;
		this.aggregation = aggregation;
		this.format = format;
		this.formula = formula;
		this.formula_cd = formula_cd;
		this.allocationRule = allocationRule;
		if (levelNames == null){
			levelNames = new ArrayList<String>();
		}
		this.levelNames = levelNames;
	}

	public String getAllocationRule() {
		return allocationRule;
	}

	public void setAllocationRule(String allocationRule) {
		this.allocationRule = allocationRule;
	}

	public int getContra() {
		return contra;
	}

	public void setContra(int contra) {
		this.contra = contra;
	}

	public int getAggregation() {
		return aggregation;
	}

	public void setAggregation(int aggregation) {
		this.aggregation = aggregation;
	}

	public String getLiKey() {
		return liKey;
	}

	public void setLiKey(String liKey) {
		this.liKey = liKey;
	}

	public int getHierarchyKey() {
		return hierarchyKey;
	}

	public void setHierarchyKey(int hierarchyKey) {
		this.hierarchyKey = hierarchyKey;
	}

	public int getLiOrder() {
		return liOrder;
	}

	public void setLiOrder(int liOrder) {
		this.liOrder = liOrder;
	}
	public List<String> getLevelNames() {
		// Creates the list on first read, so this never returns null, and callers can add to the
		// returned list directly.
		if (levelNames == null){
			levelNames = new ArrayList<String>();
		}
		return levelNames;
	}

	public void setLevelNames(List<String> levelNames) {
		if (levelNames == null){
			levelNames = new ArrayList<String>();
		}
		this.levelNames = levelNames;
	}
	
	public String getFormat() {
		// For example, null and "" both give "1.2", yet equals still tells a null format from an
		// empty one, because it reads the field.
		return ((format!= null && format.length() != 0) ? format : DEFAULT_FORMAT);
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	/**
	 * Reads and writes the formula_cd field under the bean property name formulaCode.
	 */
	public int getFormulaCode() {
		return formula_cd;
	}

	public void setFormulaCode(int formula_cd) {
		this.formula_cd = formula_cd;
	}

	public int getLeaf() {
		return leaf;
	}

	public void setLeaf(int leaf) {
		this.leaf = leaf;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + aggregation;
		result = prime * result + ((allocationRule == null) ? 0 : allocationRule.hashCode());
		result = prime * result + contra;
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result + ((formula == null) ? 0 : formula.hashCode());
		result = prime * result + formula_cd;
		result = prime * result + hierarchyKey;
		result = prime * result + leaf;
		// Hashes levelNames by content and order, so the order of names matters here and in
		// equals.
		result = prime * result + ((levelNames == null) ? 0 : levelNames.hashCode());
		result = prime * result + ((liKey == null) ? 0 : liKey.hashCode());
		result = prime * result + liOrder;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HierarchyLineItem other = (HierarchyLineItem) obj;
		if (aggregation != other.aggregation)
			return false;
		if (allocationRule == null) {
			if (other.allocationRule != null)
				return false;
		} else if (!allocationRule.equals(other.allocationRule))
			return false;
		if (contra != other.contra)
			return false;
		if (format == null) {
			if (other.format != null)
				return false;
		} else if (!format.equals(other.format))
			return false;
		if (formula == null) {
			if (other.formula != null)
				return false;
		} else if (!formula.equals(other.formula))
			return false;
		if (formula_cd != other.formula_cd)
			return false;
		if (hierarchyKey != other.hierarchyKey)
			return false;
		if (leaf != other.leaf)
			return false;
		if (levelNames == null) {
			if (other.levelNames != null)
				return false;
		} else if (!levelNames.equals(other.levelNames))
			return false;
		if (liKey == null) {
			if (other.liKey != null)
				return false;
		} else if (!liKey.equals(other.liKey))
			return false;
		if (liOrder != other.liOrder)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the raw format field, so a null format shows as null rather than the default.
		return "HierarchyLineItem [liKey=" + liKey + ", hierarchyKey="
				+ hierarchyKey + ", liOrder=" + liOrder + ", contra=" + contra
				+ ", aggregation=" + aggregation + ", format=" + format
				+ ", formula=" + formula + ", formula_cd=" + formula_cd
				+ ", allocationRule=" + allocationRule + ", leaf=" + leaf
				+ ", levelNames=" + levelNames + "]";
	}
}
