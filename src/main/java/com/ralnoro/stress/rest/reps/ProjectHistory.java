package com.ralnoro.stress.rest.reps;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One change to a sheet cell in a project's history: where it happened (project, sheet,
 * scenario, column, row), who made it and when, the new and previous cell text, the comment, and
 * the row's number format so the values can be shown as the sheet shows them.
 * <p>
 * The natural order is newest change first; changes made at the same time are ordered by project,
 * sheet, scenario, row and column.
 */
@JsonSerialize
public class ProjectHistory implements Serializable, Comparable<ProjectHistory> {

	/**
	 * Changing this makes instances serialized before the change unreadable.
	 */
	private static final long serialVersionUID = -4880474733553226513L;

	private String projectName;
	private String sheetName;
	private String scenarioName;
	private String columnId;
	private String rowId;
	private String user;
	private Date timestamp;
	private String cell;
	private String previousCell;
	private String comment;
	private String formatType;
	private int formatPrecision;
	private int formatScale;

	public ProjectHistory() {
	}

	public ProjectHistory(String projectName, String sheetName, String scenarioName, String columnId, String rowId,
			String user, Date timestamp, String cell, String previousCell, String comment,
			String formatType, int formatPrecision, int formatScale) {
		this.projectName = projectName;
		this.sheetName = sheetName;
		this.scenarioName = scenarioName;
		this.columnId = columnId;
		this.rowId = rowId;
		this.user = user;
		this.timestamp = timestamp;
		this.cell = cell;
		this.previousCell = previousCell;
		this.comment = comment;
		this.formatType = formatType;
		this.formatPrecision = formatPrecision;
		this.formatScale = formatScale;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public String getScenarioName() {
		return scenarioName;
	}

	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	public String getColumnId() {
		return columnId;
	}

	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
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

	public String getCell() {
		return cell;
	}

	public void setCell(String cell) {
		this.cell = cell;
	}

	public String getPreviousCell() {
		return previousCell;
	}

	public void setPreviousCell(String previousCell) {
		this.previousCell = previousCell;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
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

	/**
	 * Newest first; an entry without a time sorts after all timed entries.
	 */
	@Override
	public int compareTo(ProjectHistory other) {
		int c;
		if (timestamp == null || other.timestamp == null) {
			// Both null count as equal. A null time on this side gives 1 and on the other side -1,
			// placing it last.
			c = timestamp == other.timestamp ? 0 : (timestamp == null ? 1 : -1);
		} else {
			// Arguments reversed for newest first: this at 10:00 and other at 9:00 gives a
			// negative result, so this sorts first.
			c = other.timestamp.compareTo(timestamp);
		}
		if (c == 0) c = compare(projectName, other.projectName);
		if (c == 0) c = compare(sheetName, other.sheetName);
		if (c == 0) c = compare(scenarioName, other.scenarioName);
		// Row before column, the reverse of the constructor order. Ids compare as text, so row
		// "10" sorts before row "9".
		if (c == 0) c = compare(rowId, other.rowId);
		if (c == 0) c = compare(columnId, other.columnId);
		// Zero only when the time and all five names match. User, cells, comment and format are
		// not compared, so a TreeSet or TreeMap keeps one of two entries that differ only there.
		return c;
	}

	private static int compare(String s1, String s2) {
		if (s1 == null || s2 == null) {
			// Null sorts after any string, matching the null rule for times.
			return s1 == s2 ? 0 : (s1 == null ? 1 : -1);
		}
		// Case-sensitive: "Z" sorts before "a".
		return s1.compareTo(s2);
	}
}
