/*
 * Serializable bean for one sheet of a project: its key, name, category, action switches, last
 * validation status and time, and its column, row and scenario lists. When a list or map field is
 * null, its getter creates an empty collection, stores it and returns it, so callers can add to
 * the returned collection directly. The setters store whatever they are given, including null, and
 * the next getter call replaces a null with an empty collection.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.JobStatus;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The property order leaves out most properties, which Jackson writes after the ordered ones.
 * Column names, read-only column names, rows and scenarios are filled for a sheet read on its
 * own; the rows list the display order and rowsByLiKey holds the same rows, indexed by key.
 */
@JsonSerialize
@JsonPropertyOrder({
    "sheetKey",
    "sheetName",
    "scenarios"
})
public class Sheet implements Serializable
{
    private static final long serialVersionUID = -8323366679283522724L;
    private int sheetKey;
    private String sheetName;
    private SheetCategory category;
    private int projectKey;
    // Maps each action control to a Boolean flag. It stays null until setActionControls is called,
    // because its getter does not create a map.
    private Map<EActionControl, Boolean> actionControls;
    // Validation status and time are set separately, and nothing here keeps them in step.
    private JobStatus validationStatus;
    private Timestamp validationTime;
    private List<String> columnNames;
    private List<String> readOnlyColumnNames;
    private List<SheetRow> rows;
    private List<String> scenarios;
    // Kept apart from rows: adding to one does not update the other, so code that fills rows must
    // also fill this map for lookups by key.
    private Map<String, SheetRow> rowsByLiKey;

    public SheetCategory getCategory()
    {
        return category;
    }

    public void setCategory(SheetCategory category)
    {
        this.category = category;
    }

    public int getProjectKey()
    {
        return projectKey;
    }

    public void setProjectKey(int projectKey)
    {
        this.projectKey = projectKey;
    }

    public int getSheetKey()
    {
        return sheetKey;
    }

    public void setSheetKey(int sheetKey)
    {
        this.sheetKey = sheetKey;
    }

    public String getSheetName()
    {
        return sheetName;
    }

    public void setSheetName(String name)
    {
        this.sheetName = name;
    }

    @Override
    public String toString()
    {
        // Only the key and name go into the text, not the rows or any other field.
        return this.getClass().getSimpleName() + " : key = " + sheetKey + " name = " + sheetName;
    }

    public Map<EActionControl, Boolean> getActionControls()
    {
        return actionControls;
    }

    public void setActionControls(Map<EActionControl, Boolean> actionControls)
    {
        this.actionControls = actionControls;
    }

    /**
     * @param validationStatus the validationStatus to set
     */
    public void setValidationStatus(JobStatus validationStatus)
    {
        this.validationStatus = validationStatus;
    }

    /**
     * @return the validationStatus
     */
    public JobStatus getValidationStatus()
    {
        return validationStatus;
    }

    /**
     * @param validationTime the validationTime to set
     */
    public void setValidationTime(Timestamp validationTime)
    {
        this.validationTime = validationTime;
    }

    /**
     * @return the validationTime
     */
    public Timestamp getValidationTime()
    {
        return validationTime;
    }

    public List<SheetRow> getRows()
    {
        // The empty list is stored in the field, so a later call returns the same instance with
        // anything added to it.
        if (this.rows == null)
        {
            this.rows = new ArrayList<SheetRow>();
        }
        return this.rows;
    }

    public void setRows(List<SheetRow> rows)
    {
        this.rows = rows;
    }

    public Map<String, SheetRow> getRowsByLiKey()
    {
        // HashMap keeps no order, so the display order comes from getRows.
        if (this.rowsByLiKey == null)
        {
            this.rowsByLiKey = new HashMap<String, SheetRow>();
        }
        return this.rowsByLiKey;
    }

    public void setRowsByLiKey(Map<String, SheetRow> rowsByLiKey)
    {
        this.rowsByLiKey = rowsByLiKey;
    }

    public List<String> getColumnNames()
    {
        if (this.columnNames == null)
        {
            this.columnNames = new ArrayList<String>();
        }
        return this.columnNames;
    }

    public void setColumnNames(List<String> columnNames)
    {
        this.columnNames = columnNames;
    }

    // Read-only column names are a separate list, and nothing here checks that they also appear in
    // getColumnNames.
    public List<String> getReadOnlyColumnNames()
    {
        if (this.readOnlyColumnNames == null)
        {
            this.readOnlyColumnNames = new ArrayList<String>();
        }
        return this.readOnlyColumnNames;
    }

    public void setReadOnlyColumnNames(List<String> readOnlyColumnNames)
    {
        this.readOnlyColumnNames = readOnlyColumnNames;
    }

    // Scenario entries are plain strings here, not scenario objects.
    public List<String> getScenarios()
    {
        if (this.scenarios == null)
        {
            this.scenarios = new ArrayList<String>();
        }
        return this.scenarios;
    }

    public void setScenarios(List<String> scenarios)
    {
        this.scenarios = scenarios;
    }
}
