package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Bean for storing cell values and comments for a scenario
 * 
 */
@JsonSerialize
public class ScenarioCellValuesAndComments implements Serializable {

    /**
     * Serial version id
     */
    private static final long serialVersionUID = -6295947799369646509L;
    private int sheetId = 0;
    private int scenarioId = 0;
    private int entityId = 0;
    private int iterationId = 0;
    private CellValue[] values;
    private List<CellValue> valueList;
    private CellComment[] comments;

    public ScenarioCellValuesAndComments() {
    }

    /**
     * The sheet, entity and iteration ids stay 0 unless they are set afterwards.
     */
    public ScenarioCellValuesAndComments(int scenarioId, CellValue[] values, CellComment[] comments) {
        this.scenarioId = scenarioId;
        this.values = values;
        this.comments = comments;
    }

    public int getSheetId() {
        return sheetId;
    }

    public void setSheetId(int sheetKey) {
        this.sheetId = sheetKey;
    }

    public int getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(int scenarioKey) {
        this.scenarioId = scenarioKey;
    }

    /**
     * @return the entityId
     */
    public int getEntityId() {
        return entityId;
    }

    /**
     * @param entityId
     *            the entityId to set
     */
    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    /**
     * @return the iterationId
     */
    public int getIterationId() {
        return iterationId;
    }

    /**
     * @param iterationId
     *            the iterationId to set
     */
    public void setIterationId(int iterationId) {
        this.iterationId = iterationId;
    }

    /**
     * @return the values
     */
    public CellValue[] getValues() {
        // Once addValue has been called, the built-up list wins over the array and a new array is
        // returned on each call; otherwise the array set here is returned as it is, possibly null.
        return (valueList == null) ? values : valueList.toArray(new CellValue[valueList.size()]);
    }

    /**
     * @param values
     *            the values to set
     */
    public void setValues(CellValue[] values) {
        // Has no effect on getValues once addValue has been called, because the accumulated list
        // takes precedence.
        this.values = values;
    }

    /**
     * Appends to a separate list and does not merge with any array passed to setValues.
     */
    public void addValue(CellValue value) {
        if (valueList == null) {
            valueList = new ArrayList<CellValue>();
        }
        valueList.add(value);
    }

    /**
     * @return the comments
     */
    public CellComment[] getComments() {
        return comments;
    }

    /**
     * @param comments
     *            the comments to set
     */
    public void setComments(CellComment[] comments) {
        this.comments = comments;
    }

}
