package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Java bean of a set of cell comments for a report
 * 
 * 
 */
@JsonSerialize
public class ScenarioCellComments implements Serializable {

	/**
	 *  @see java.io.Serializable#serialVersionUID
	 */
	private static final long serialVersionUID = 1921422896384728287L;
	
	/**
	 * Keys that identify the report slice these comments belong to, mirroring ScenarioCellValues.
	 */
	private int sheetKey;
	private int scenarioKey;
	private int entityKey;
	private int iterationKey;
	/**
	 * May be null until set; the getter returns the stored list as it is, not a copy.
	 */
	private List<CellComment> comments;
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
	 * @return the comments
	 */
	public List<CellComment> getComments() {
		return comments;
	}
	/**
	 * @param comments the comments to set
	 */
	public void setComments(List<CellComment> comments) {
		this.comments = comments;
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
