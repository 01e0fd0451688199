/*
 * Holds one data point: its value, the line-item keys it belongs to, the key built from them, its
 * time period, and its source, scope and kind. Each of the three nested enums carries a one-letter
 * code and resolves codes back to constants through Utils.valueOfCode. The short constructor fills
 * the common fields and defaults to global scope with no project. The long constructor chains to
 * it and then sets the project fields and the scope.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents the value of a data point together with its source, scope and
 * type.
 * 
 */
public class DataPointValue {

    /**
     * Each constant's code is the single letter in its declaration; for example, rollup has "R".
     */
    public enum DataPointSource implements EnumWithCode<DataPointSource, String> {

        dataLoad("D"),
        modelExecution("M"),
        sheetOverride("S"),

        rollup("R"),
        calculatedField("C"),
        excelImport("E"),
        allocationOverride("A"),
        archiveImport("I");

        private String code;

        DataPointSource(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }

        /**
         * Searches all constants of this enum through Utils.valueOfCode, passing null as its third
         * argument.
         */
        public static DataPointSource valueOfCode(String code) {
            return Utils.valueOfCode(code, values(), null);
        }
    }

    /**
     * The short constructor sets global; only the long constructor or setScopeCode gives another
     * scope.
     */
    public enum DataPointScope implements EnumWithCode<DataPointScope, String> {
        project("P"),
        global("G");

        private DataPointScope(String code) {
            this.code = code;
        }

        private String code;

        @Override
        public String getCode() {
            return code;
        }

        public static DataPointScope valueOfCode(String code) {
            return Utils.valueOfCode(code, values(), null);
        }
    }

    public enum DataPointType implements EnumWithCode<DataPointType, String> {
        comment("C"),
        numeric("N"),
        formula("F"),
        validationError("V");

        private DataPointType(String code) {
            this.code = code;
        }

        private String code;

        @Override
        public String getCode() {
            return code;
        }

        public static DataPointType valueOfCode(String code) {
            return Utils.valueOfCode(code, values(), null);
        }

        
    }

    /**
     * Copied on construction. getLiKeys hands out this list itself, so changes made through the
     * getter reach this object.
     */
    private List<String> liKeys;
    private String dataValue;
    /**
     * Built once, from the line-item keys, in the constructor. Neither setLiKeys nor changes to
     * the list rebuild it, so whoever changes the keys has to keep the key in step through
     * setDataKey.
     */
    private String dataKey;
    private String timePeriodId;
    /**
     * Read and written through getProjectPropertySk and setProjectPropertySk.
     */
    private Integer projectPropertyId = null;
    private Integer projectIterationSk;
    private DataPointScope scopeCode;
    private DataPointType typeCode;
    private Integer projectDefinitionSk;
    private DataPointSource sourceCode; // (D)ata load, (M)odel, (S)heet,
                                        // (R)ollup, (C)alculated Field, (E)xcel,
                                        // (A)llocation override.
    private int sourceKey; // key of the data point's source

    private String createdUser;

    private Timestamp createdDateTime;

    /**
     * Passing a null liKeys makes the ArrayList copy throw NullPointerException. The project
     * fields start null and the scope starts global until the long constructor or the setters
     * change them.
     */
    public DataPointValue(DataPointSource sourceCode, int sourceKey,
            DataPointType typeCode, Collection<String> liKeys,
            String timePeriodId, String dataValue, String createdUser,
            Timestamp createdTimestamp) {
        this.sourceCode = sourceCode;
        this.sourceKey = sourceKey;
        this.liKeys = new ArrayList<String>(liKeys);
        this.timePeriodId = timePeriodId;
        this.dataValue = dataValue;
        this.createdUser = createdUser;
        this.createdDateTime = createdTimestamp;
        this.projectIterationSk = null;
        this.projectDefinitionSk = null;
        this.scopeCode = DataPointScope.global;
        this.typeCode = typeCode;
        // The key comes from the caller's collection, in its iteration order, through
        // Utils.buildKey; timePeriodId takes no part in it.
        this.dataKey = Utils.buildKey(liKeys.toArray());
    }

    /**
     * The chained call sets global scope first and the assignment below then overwrites it, so a
     * null scopeCode argument leaves the scope null rather than global.
     */
    public DataPointValue(DataPointSource sourceCode, int sourceKey,
            DataPointType typeCode, Collection<String> liKeys,
            String timePeriodId, String dataValue, Integer projDefinitionSk,
            Integer projIterationSk, DataPointScope scopeCode,
            String createdUser, Timestamp createdTimestamp,
            Integer projectPropertyId) {
        this(sourceCode, sourceKey, typeCode, liKeys, timePeriodId, dataValue,
                createdUser, createdTimestamp);
        this.scopeCode = scopeCode;
        this.projectDefinitionSk = projDefinitionSk;
        this.projectIterationSk = projIterationSk;
        this.projectPropertyId = projectPropertyId;
    }

    public String getDataValue() {
        return dataValue;
    }

    public void setDataValue(String dataValue) {
        this.dataValue = dataValue;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getTimePeriodId() {
        return timePeriodId;
    }

    public void setTimePeriodId(String timePeriodId) {
        this.timePeriodId = timePeriodId;
    }

    /**
     * Returns the internal list, which is not the collection passed to the constructor.
     */
    public List<String> getLiKeys() {
        return liKeys;
    }

    public void setLiKeys(List<String> liKeys) {
        this.liKeys = liKeys;
    }

    public Integer getProjectIterationSk() {
        return projectIterationSk;
    }

    public void setProjectIterationSk(Integer projectIterationSk) {
        this.projectIterationSk = projectIterationSk;
    }

    /**
     * Backed by projectPropertyId, the last argument of the long constructor.
     */
    public Integer getProjectPropertySk() {
        return projectPropertyId;
    }

    public void setProjectPropertySk(Integer projectPropertySk) {
        this.projectPropertyId = projectPropertySk;
    }

    public Integer getProjectDefinitionSk() {
        return projectDefinitionSk;
    }

    public void setProjectDefinitionSk(Integer projectDefinitionSk) {
        this.projectDefinitionSk = projectDefinitionSk;
    }

    public DataPointSource getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(DataPointSource sourceCode) {
        this.sourceCode = sourceCode;
    }

    public int getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(int sourceKey) {
        this.sourceKey = sourceKey;
    }

    public DataPointScope getScopeCode() {
        return scopeCode;
    }

    public void setScopeCode(DataPointScope scopeCode) {
        this.scopeCode = scopeCode;
    }

    public DataPointType getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(DataPointType typeCode) {
        this.typeCode = typeCode;
    }

    public String getCreatedUser() {
        return createdUser;
    }

    public void setCreatedUser(String createdUser) {
        this.createdUser = createdUser;
    }

    public Timestamp getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(Timestamp createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
