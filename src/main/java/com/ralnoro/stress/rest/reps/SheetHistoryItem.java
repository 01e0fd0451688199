/*
 * Carries one history row as a mutable bean whose getters and setters pass values through without
 * checks. Because of the NON_NULL inclusion, null reference fields are dropped from the JSON while
 * the int fields always appear, as 0 when unset.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One value a sheet cell had: the cell (row and column keys and grid positions, data key), the
 * value with its kind, source and scope, who stored it and when, the project iteration it belongs
 * to, and the row's number format.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SheetHistoryItem implements Serializable {

	private static final long serialVersionUID = 6049325957961264718L;

	private String rowId;
	private String columnId;
	/**
	 * Grid positions of the cell; unlike the string ids they are always serialized, so an unset
	 * index shows as 0.
	 */
	private int rowIndex;
	private int columnIndex;
	private String dataKey;
	/**
	 * The value is kept as text; the format fields below describe how to show it.
	 */
	private String cellValue;
	private DataPointType type;
	private DataPointSource source;
	private DataPointScope scope;
	private String user;
	private Date timestamp;
	/**
	 * An Integer rather than int so a missing iteration is null and, under the NON_NULL rule, left
	 * out of the JSON instead of showing 0.
	 */
	private Integer iterationNum;
	/**
	 * Same parts SheetHeaderNode derives from a format string: the type name ("Percent" or
	 * "Numeric"), digits after the point and digits before it; an unset precision or scale is 0
	 * here, not the 2 and 1 the header returns by default.
	 */
	private String formatType;
	private int formatPrecision;
	private int formatScale;

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	public String getCellValue() {
		return cellValue;
	}

	public void setCellValue(String cellValue) {
		this.cellValue = cellValue;
	}

	public DataPointType getType() {
		return type;
	}

	public void setType(DataPointType type) {
		this.type = type;
	}

	public DataPointSource getSource() {
		return source;
	}

	public void setSource(DataPointSource source) {
		this.source = source;
	}

	public DataPointScope getScope() {
		return scope;
	}

	public void setScope(DataPointScope scope) {
		this.scope = scope;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The number of the project iteration the value was stored in; null for global values and
	 * calculated cells.
	 */
	public Integer getIterationNum() {
		return iterationNum;
	}

	public void setIterationNum(Integer iterationNum) {
		this.iterationNum = iterationNum;
	}

	public String getFormatType() {
		return formatType;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}

	public int getFormatPrecision() {
		return formatPrecision;
	}

	public void setFormatPrecision(int formatPrecision) {
		this.formatPrecision = formatPrecision;
	}

	public int getFormatScale() {
		return formatScale;
	}

	public void setFormatScale(int formatScale) {
		this.formatScale = formatScale;
	}
}
