/*
 * Serializable Jackson bean that carries a set of cell value overrides for one sheet, the sheet
 * filters that go with them, and an iteration id kept out of JSON. The values and filters getters
 * create and keep empty lists when the fields are null, so callers can add to them without calling
 * a setter.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class SheetCellValueOverride implements Serializable
{
    private static final long serialVersionUID = 3977662311165484904L;

    private Integer sheetId          = null;
    /**
     * Marked JsonIgnore here and on its setter, so set it in code through setIterationId.
     */
    @JsonIgnore
    private Integer iterationId      = null;
    private List<CellValue> values;
    private List<SheetFilter> filters;

    public SheetCellValueOverride()
    {
        super();
    }

    public SheetCellValueOverride(List<CellValue> values)
    {
        super();
        // Stores the given list itself, so later changes the caller makes to that list show up
        // here.
        this.values = values;
    }

    public int getSheetId()
    {
        return sheetId;
    }

    public void setSheetId(Integer sheetKey)
    {
        this.sheetId = sheetKey;
    }

    public int getIterationId()
    {
        return iterationId;
    }

    @JsonIgnore
    public void setIterationId(Integer iterationId)
    {
        this.iterationId = iterationId;
    }

    public List<CellValue> getValues()
    {
        if (values == null)
        {
            values = new ArrayList<CellValue>();
        }
        return values;
    }

    public void setValues(List<CellValue> values)
    {
        this.values = values;
    }

    public List<SheetFilter> getFilters()
    {
        if (filters == null)
        {
            filters = new ArrayList<SheetFilter>();
        }
        return filters;
    }

    public void setFilters(List<SheetFilter> filters)
    {
        this.filters = filters;
    }

    @Override
    public String toString()
    {
        return Utils.toLogString(this);
    }

}
