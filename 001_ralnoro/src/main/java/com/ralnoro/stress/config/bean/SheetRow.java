/*
 * Describes one line item of a sheet: its key, name, number format, formula, parent key and flags,
 * plus child rows that form a tree. The format string drives three derived values: a trailing '%'
 * makes the type Percent, the digits before the '.' give the scale, and the digits after it give
 * the precision. The setters for these three values do nothing, so the values always come from
 * format.
 */
package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The rows associated with a worksheet.
 */
@JsonSerialize
public class SheetRow implements Serializable
{
	private static final long serialVersionUID = -4193115151188884179L;

	// Identity fields
	private String liKey;

	// Data fields
	private String name;

	private String format;
	private String formula;
	private int formulaCode;

	private String parentLiKey;
	private int contra;
	private int aggregation;
	private boolean locked = false;

	/**
	 * Created empty on first get or on a null set, so callers never see null. toString walks the
	 * whole subtree through this list.
	 */
	private List<SheetRow> children;

	public boolean getLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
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

	public String getFormula()
	{
		return formula;
	}

	public void setFormula(String formula)
	{
		this.formula = formula;
	}

	public int getFormulaCode()
	{
		return formulaCode;
	}

	public void setFormulaCode(int formulaCode)
	{
		this.formulaCode = formulaCode;
	}

	public String getParentLiKey()
	{
		return parentLiKey;
	}

	public void setParentLiKey(String parentLiKey)
	{
		this.parentLiKey = parentLiKey;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLiKey()
	{
		return liKey;
	}

	public void setLiKey(String liKey)
	{
		this.liKey = liKey;
	}

	public List<SheetRow> getChildren() {
		if (children == null) {
			children = new ArrayList<SheetRow>();
		}		
		return children;
	}

	public void setChildren(List<SheetRow> children) {
		if (children == null) {
			children = new ArrayList<SheetRow>();
		}
		this.children = children;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	/**
	 * A null or empty format, or any format not ending in '%', is Numeric; "0.1%" is Percent.
	 */
	public String getFormatType() {
		return format != null && format.length() > 0 && format.charAt(format.length() - 1) == '%' ?
			"Percent" :
			"Numeric";
	}
	
	/**
	 * This is a no-op.
	 * @param formatType
	 */
	public void setFormatType( String formatType ) {
	}

	/**
	 * Takes the integer before the first '.': "1000.2" gives 1000. With no '.', or a '.' at
	 * position 0, the scale stays 1. Non-digit text before the '.' makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getFormatScale() {
		int scale = 1;
		if( format != null && format.length() > 0 ) {
			int idx = format.indexOf('.');
			if( idx > 0 ) {
				scale = Integer.parseInt(format.substring(0,idx));
			}
		}
		return scale;
	}
	
	/**
	 * This is a no-op.
	 * @param formatScale
	 */
	public void setFormatScale(int formatScale) {
	}
	
	public int getFormatPrecision() {
		int precision = 2;
		int length = format != null ? format.length() : 0;
		if( getFormatType().equals("Percent") ) {
			// Shortening the length keeps the trailing '%' out of the parsed digits: "1.2%" reads
			// substring(2,3), which is "2".
			length--;
		}
		if( length > 0 ) {
			int idx = format.indexOf('.');
			if( idx > 0 ) {
				// Parses the digits after the '.' up to length: "1000.0" gives 0. A format with no
				// '.' past position 0 keeps the default of 2.
				precision = Integer.parseInt(format.substring(idx+1,length));
			}
		}		
		return precision;
	}
	
	/**
	 * This is a no-op.
	 * @param formatPrecision
	 */
	public void setFormatPrecision(int formatPrecision) {
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "liKey=" + liKey + " name=" + name + " format=" + format + " parentLiKey=" + parentLiKey + " contra=" + contra + " aggregation=" + aggregation + " formula="
				+ formula + " formulaCode=" + formulaCode + " locked="+locked+ " children=" + getChildren().toString();
	}

}
