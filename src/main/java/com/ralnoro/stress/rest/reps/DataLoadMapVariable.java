package com.ralnoro.stress.rest.reps;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One variable (data column) of a data load map and what it binds to. A Classification variable
 * holds the members of a dimension; a Measure variable holds values of one measure member, named
 * by the mapping; a Date variable holds the dates, the mapping naming their period type.
 */
@JsonSerialize
public class DataLoadMapVariable implements Serializable {

	/**
	 * measureLiKey is transient, so Java serialization drops it, and a copy read back has it null
	 * until a load resolves it again.
	 */
	private static final long serialVersionUID = -5962244739453924317L;

	/**
	 * Jackson writes these constants by name, so renaming one changes the JSON values clients send
	 * and receive.
	 */
	public enum DataType {
		Classification,
		Measure,
		Date
	}

	private int dataLoadMapId;
	private int orderNum;
	private String sourceVariableName;
	private DataType dataType;
	private Integer dimId;
	private String dimName;
	private String mapping;
	private Integer measureMemberId;

	/**
	 * The line item key of the measure member, resolved when a load binds the map to a file.
	 */
	@JsonIgnore
	public transient String measureLiKey;

	public int getDataLoadMapId() {
		return dataLoadMapId;
	}

	public void setDataLoadMapId(int dataLoadMapId) {
		this.dataLoadMapId = dataLoadMapId;
	}

	/**
	 * Position of the variable in its map, from 0.
	 */
	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	/**
	 * The name of the data column the variable reads.
	 */
	public String getSourceVariableName() {
		return sourceVariableName;
	}

	public void setSourceVariableName(String sourceVariableName) {
		this.sourceVariableName = sourceVariableName;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	/**
	 * Key of the target dimension; null for a Date variable.
	 */
	public Integer getDimId() {
		return dimId;
	}

	public void setDimId(Integer dimId) {
		this.dimId = dimId;
	}

	/**
	 * Name of the target dimension; "" when there is none.
	 */
	public String getDimName() {
		// A null name is returned as "", so JSON written from this getter never carries null; the
		// field itself may still hold null.
		return dimName == null ? "" : dimName;
	}

	public void setDimName(String dimName) {
		this.dimName = dimName;
	}

	/**
	 * The measure member name or period type; "" when there is none.
	 */
	public String getMapping() {
		// Same rule as getDimName: the getter turns null into "", and the stored field keeps null.
		return mapping == null ? "" : mapping;
	}

	public void setMapping(String mapping) {
		this.mapping = mapping;
	}

	/**
	 * Key of the measure member of a Measure variable; null otherwise, or when the user may not
	 * see the member.
	 */
	public Integer getMeasureMemberId() {
		return measureMemberId;
	}

	public void setMeasureMemberId(Integer measureMemberId) {
		this.measureMemberId = measureMemberId;
	}
}
