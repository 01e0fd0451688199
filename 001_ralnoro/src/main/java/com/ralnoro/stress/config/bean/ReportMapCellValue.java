package com.ralnoro.stress.config.bean;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * this Java bean represents a report mapping template cell value.
 *
 */
@JsonSerialize
public class ReportMapCellValue implements Serializable {

	/**
	 * @see java.io.Serializable#serialVersionUID
	 */
	private static final long serialVersionUID = 8737973302896064994L;
	
	/**
	 * report map key for which this cell value represents
	 */
	private int reportMapKey;
	/**
	 * target id for the specified cell value
	 */
    private String targetId;
	/**
	 * target id for the row
	 */
   private String targetRowId;
	/**
	 * target id for the column
	 */
   private String targetColumnId;

   /**
	 * cell value to be set on the target template for the specified mapping.
	 */
    private String cellValue;

	/**
	 * Leaves every field at its default (0 or null), so all values must come from setters or
	 * deserialization.
	 */
	public ReportMapCellValue() {
		super();
	}
	
	/**
	 * A cell value of no stored report map.
	 */
	public ReportMapCellValue(String reportSheetName, String targetRowId, String targetColumnId, String cellValue) {
		this(0, reportSheetName, targetRowId, targetColumnId, cellValue);
	}

	/**
	 * The second argument is stored as the target id, not as a separate sheet name.
	 */
	public ReportMapCellValue(int reportMapKey, String reportSheetName, String targetRowId, String targetColumnId, String cellValue) {
		super();
		this.setReportMapKey(reportMapKey);
		this.setTargetId ( reportSheetName );
		this.setTargetRowId(targetRowId);
		this.setTargetColumnId(targetColumnId);
		// Each field is set through its setter, so any logic later added to a setter also applies
		// to objects built with this constructor.
		this.setCellValue(cellValue);
	}

	/**
	 * @return the reportMapKey
	 */
	public int getReportMapKey() {
		return reportMapKey;
	}
	/**
	 * @param reportMapKey the reportMapKey to set
	 */
	public void setReportMapKey(int reportMapKey) {
		this.reportMapKey = reportMapKey;
	}
	/**
	 * @return the targetId representing the cell value
	 */
	public String getTargetId() {
		return targetId;
	}
	/**
	 * @param reportSheetName the targetId to set representing the cell value
	 */
	public void setTargetId(String reportSheetName) {
		// The parameter name differs from the field, but the value is kept unchanged as targetId;
		// getTargetId returns exactly what was set here.
		this.targetId = reportSheetName;
	}
	/**
	 * @return the targetRowId representing the cell value
	 */
	public String getTargetRowId() {
		return targetRowId;
	}
	/**
	 * @param targetRowId the targetRowId to set representing the cell value
	 */
	public void setTargetRowId(String targetRowId) {
		this.targetRowId = targetRowId;
	}
	/**
	 * @return the targetColumnId representing the cell value
	 */
	public String getTargetColumnId() {
		return targetColumnId;
	}
	/**
	 * @param targetColumnId the targetColumnId to set representing the cell value
	 */
	public void setTargetColumnId(String targetColumnId) {
		this.targetColumnId = targetColumnId;
	}
	/**
	 * @return the cellValue
	 */
	public String getCellValue() {
		return cellValue;
	}
	/**
	 * @param cellValue the cellValue to set
	 */
	public void setCellValue(String cellValue) {
		this.cellValue = cellValue;
	}



}
