package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Java bean representing a collection of {@link CellValue}'s for a specified report sheet.
 * 
 * 
 */
@JsonSerialize
public class ScenarioCellValues implements Serializable {

	/**
	 *  @see java.io.Serializable#serialVersionUID
	 */
	private static final long serialVersionUID = 1921422896384728287L;
	
	/**
	 * Sheet, scenario, entity and iteration keys together identify the report slice these values
	 * belong to.
	 */
	private int sheetKey;
	private int scenarioKey;
	private int entityKey;
	private int iterationKey;
	/**
	 * May be null until set; the getter returns the stored reference as it is.
	 */
	private List<CellValue> cellValues;
	/**
	 * @return the sheetKey
	 */
	public int getSheetKey() {
		return sheetKey;
	}
	/**
	 * @param sheetKey the sheetKey to set
	 */
	public void setSheetKey(int sheetKey) {
		this.sheetKey = sheetKey;
	}
	/**
	 * @return the scenarioKey
	 */
	public int getScenarioKey() {
		return scenarioKey;
	}
	/**
	 * @param scenarioKey the scenarioKey to set
	 */
	public void setScenarioKey(int scenarioKey) {
		this.scenarioKey = scenarioKey;
	}
    /**
     * @return the entityKey
     */
	public int getEntityKey() {
		return entityKey;
	}
	/**
	 * @param entityKey the entityKey to set
	 */
	public void setEntityKey(int entityKey) {
		this.entityKey = entityKey;
	}
	/**
	 * @return the cellValues
	 */
	public List<CellValue> getCellValues() {
		return cellValues;
	}
	/**
	 * @param cellValues the cellValues to set
	 */
	public void setCellValues(List<CellValue> cellValues) {
		this.cellValues = cellValues;
	}
	/**
	 * @return the iterationKey
	 */
	public int getIterationKey() {
		return iterationKey;
	}
	/**
	 * @param iterationKey the iterationKey to set
	 */
	public void setIterationKey(int iterationKey) {
		this.iterationKey = iterationKey;
	}
}
