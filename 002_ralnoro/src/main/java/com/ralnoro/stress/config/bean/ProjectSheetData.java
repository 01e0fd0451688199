/*
 * Collects one project's sheet data, cell values and sheet filters, with lookup maps keyed by
 * sheet key, sheet name and data key. getSheetData(int) and getSheetData(String) set the returned
 * SheetData's back-reference to this container, so a sheet reached through them can get back to
 * the shared cell values. putCellValue merges per part by timestamp. putDataKeyToSheetRowColumn
 * chooses one sheet location per data key, and because it looks up the sheet held for the existing
 * reference, sheets should be loaded before references are registered.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.reps.SheetFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ProjectSheetData implements Serializable {
    
    private static final long serialVersionUID = -8571719485922693423L;
    
    private int projectKey;
    private List<SheetFilter> filters;
    /**
     * A LinkedHashMap keeps sheets in the order first put, so getSheetData() and the lookup by
     * name follow load order. Putting an existing key again replaces the value but keeps its
     * position.
     */
    private Map<Integer,SheetData> sheetDataMap = new LinkedHashMap<Integer,SheetData>();
    /**
     * One CellValue per data key; putCellValue merges into this entry instead of replacing it.
     */
    private Map<String,CellValue> cellValuesMap = new HashMap<String,CellValue>();
    
    /**
     * Lazily built index from sheet key to the filters that list it; setFilters clears it.
     */
    private Map<Integer,List<SheetFilter>> sheetKeyToFilters;
    /**
     * Holds exactly one chosen location per data key, picked by putDataKeyToSheetRowColumn.
     */
    private Map<String,SheetRowColumn> dataKeyToSheetRowCol = new HashMap<String,SheetRowColumn>();
    
    @JsonIgnore
    private List<String> periodIds;
    
    public ProjectSheetData() {
        
    }
    /**
     * Goes through setFilters so the sheet-to-filter index starts cleared.
     */
    public ProjectSheetData(int projectKey, List<SheetFilter> filters) {
        this.projectKey = projectKey;
        setFilters(filters);
    }
    
    public int getProjectKey() {
        return projectKey;
    }
    
    public void setProjectKey(int projectKey) {
        this.projectKey = projectKey;
    }
    
    public List<SheetFilter> getFilters() {
        return filters;
    }
    
    /**
     * Clearing the index makes the next getFilters(int) rebuild it from the new list.
     */
    public void setFilters(List<SheetFilter> filters) {
        this.filters = filters;
        this.sheetKeyToFilters = null;
    }
    
    /**
     * The sheet-to-filter index is rebuilt after setFilters and when its size differs from the filter count. That
     * is a rough staleness test: the index holds one entry per distinct sheet key, so it can go
     * stale, or be rebuilt on every call. filters must not be null. An unknown sheet key gets a
     * new empty list.
     */
    @JsonIgnore
    public List<SheetFilter> getFilters(int sheetKey) {
        if (this.sheetKeyToFilters == null || this.sheetKeyToFilters.size() != this.filters.size()) {
            sheetKeyToFilters = new HashMap<Integer,List<SheetFilter>>();
            // A filter that names several sheets goes into each of their lists. With F1 on sheets
            // {1,2} and F2 on {2}, the index is {1:[F1], 2:[F1,F2]}; its size 2 equals the filter
            // count 2, so later calls reuse it.
            for (SheetFilter filter : this.filters) {
                for (Integer sk : filter.getSheetKeys()) {
                    List<SheetFilter> sheetFilters = sheetKeyToFilters.get(sk);
                    if (sheetFilters == null) {
                        sheetFilters = new ArrayList<SheetFilter>();
                        sheetKeyToFilters.put(sk, sheetFilters);
                    }
                    sheetFilters.add(filter);
                }
            }
        }
        List<SheetFilter> filters = sheetKeyToFilters.get(sheetKey);
        // The empty list for an unknown key is new on each call and not stored, so adding to it
        // does not change the index.
        return (filters != null ? filters : new ArrayList<SheetFilter>());
    }
    
    /**
     * Adds or replaces by sheet key without clearing sheets already held, unlike setCellValues.
     */
    public void setSheetData(List<SheetData> sheetData) {
        for (SheetData sd : sheetData) {
            sheetDataMap.put(sd.getSheetKey(), sd);
        }
    }
    
    /**
     * Returns the map's live values view in insertion order, not a copy.
     */
    public Collection<SheetData> getSheetData() {
        return sheetDataMap.values();
    }
    
    @JsonIgnore
    public SheetData getSheetData(int sheetKey) {        
        // Sets the back-reference on every lookup, so a sheet only put into the map gets its
        // container when it is first read through this method.
        SheetData sheetData = sheetDataMap.get(sheetKey);        
        if(sheetData != null) {
            sheetData.setProjectSheetData(this);
        }       
        return sheetData;
    }
    
    /**
     * Returns the first sheet in load order whose name matches after trimming both sides; the
     * match is case-sensitive. A null name returns null.
     */
    @JsonIgnore
    public SheetData getSheetData(String sheetName) {
        SheetData sheetData = null;
        if(sheetName != null) {
            for (SheetData sd : sheetDataMap.values()) {
                if(sd.getSheetName().trim().equals(sheetName.trim())) {
                    sheetData = sd;
                    sheetData.setProjectSheetData(this);
                    break;
                }
            }
        }
        return sheetData;
    }
    
    @JsonIgnore
    public void putSheetData(SheetData sheetData) {
        sheetDataMap.put(sheetData.getSheetKey(), sheetData);
    }
    
    @JsonIgnore
    public Map<String, CellValue> getCellValuesMap() {
        return this.cellValuesMap;
    }
    
    /**
     * Replaces all cell values. When two entries share a data key, the later one in the list wins.
     */
    public void setCellValues(List<CellValue> cellValues) {
        this.cellValuesMap.clear();
        for (CellValue cv : cellValues) {
            this.cellValuesMap.put(cv.getDataKey(), cv);
        }
    }
    
    public Collection<CellValue> getCellValues() {
        return this.cellValuesMap.values();
    }
    
    // Merges into an existing cell value, keeping the newest comment, validation error and value.
    @JsonIgnore    
    public void putCellValue(CellValue cellValue) {
        String dataKey = cellValue.getDataKey();
        CellValue existingCellValue = getCellValue(dataKey);
        if (existingCellValue == null) {

            cellValuesMap.put(dataKey, cellValue);
        } else {
            
            // Comment, validation error and value are merged separately. An incoming part replaces
            // the existing one only when the existing part is absent or strictly older. For
            // example, an existing value stamped 100 is replaced by one stamped 150, but kept
            // against another stamped 100. Null incoming parts leave existing ones untouched, and
            // any part being compared must have a timestamp.
            if (cellValue.getComment() != null) {
                CellValueDetail existingComment = existingCellValue.getComment();
                if (existingComment != null) {
                    if (existingComment.getTimestamp().getTime() < cellValue.getComment().getTimestamp().getTime()) {
                        existingCellValue.setComment(cellValue.getComment());
                    }
                } else {
                    existingCellValue.setComment(cellValue.getComment());
                }
            }           
            if (cellValue.getValidationError() != null) {
                CellValueDetail existingValidationError = existingCellValue.getValidationError();
                if (existingValidationError != null) {                
                    if (existingValidationError.getTimestamp().getTime() < cellValue.getValidationError().getTimestamp().getTime()) {
                        existingCellValue.setValidationError(cellValue.getValidationError());
                    }
                } else {
                    existingCellValue.setValidationError(cellValue.getValidationError());
                }
            }
            if (cellValue.getValue() != null) {
                CellValueDetail existingValue = existingCellValue.getValue();
                if (existingValue != null) {
                    if (existingValue.getTimestamp().getTime() < cellValue.getValue().getTimestamp().getTime()) {
                        existingCellValue.setValue(cellValue.getValue());
                    }
                } else {
                    existingCellValue.setValue(cellValue.getValue());
                }
            }
            
            // existingCellValue was changed in place, so this stores the same reference back under
            // its key.
            cellValuesMap.put(dataKey, existingCellValue);
        }
    }
    
    @JsonIgnore
    public CellValue getCellValue(String dataKey) {
        
        return cellValuesMap.get(dataKey);
    }
    
    
    // Prefers the reference whose sheet has fewer filter hierarchies; ties go to the lower sheet key.
    public void putDataKeyToSheetRowColumn(String dataKey, SheetRowColumn reference, List<Integer> filters) {
        
        SheetRowColumn existingReference = dataKeyToSheetRowCol.get(dataKey);       
        boolean shouldReplace = false;
        if (existingReference == null) {           
            shouldReplace = true;
        } else {
                      
            // When the existing reference's sheet is not loaded, the new reference wins. This
            // lookup also sets that sheet's back-reference as a side effect.
            SheetData existingSheetData = this.getSheetData(existingReference.getSheetKey().intValue());
            if (existingSheetData == null) {              
                shouldReplace = true;
            } else {
                List<Integer> existingFilters = existingSheetData.getFilterHierarchies();
                // Note that filters describes the new reference while existingFilters comes from
                // the sheet held for the old one. With an existing sheet key 5 holding 2
                // hierarchies: a new one with 1 or none replaces it; a new one with 2 replaces it
                // only if its sheet key is below 5. If the existing sheet has none and the new one
                // has some, the existing one is kept.
                if (existingFilters == null || existingFilters.isEmpty()) {                 
                    if (filters == null || filters.isEmpty()) {                     
                        if (reference.getSheetKey() < existingReference.getSheetKey()) {                           
                            shouldReplace = true;
                        }
                    }
                } else if (filters == null || filters.isEmpty()) {                 
                    shouldReplace = true;
                } else if (existingFilters.size() == filters.size()) {                
                    if (reference.getSheetKey() < existingReference.getSheetKey()) {                 
                        shouldReplace = true;
                    }
                } else if (filters.size() < existingFilters.size()) {                                        
                    shouldReplace = true;
                }
            }
        }
       
        if (shouldReplace) {            
            dataKeyToSheetRowCol.put(dataKey, reference);
        }
    }
    
    @JsonIgnore
    public SheetRowColumn getSheetRowColumnForDataKey(String dataKey) {
        
        SheetRowColumn reference = dataKeyToSheetRowCol.get(dataKey);
        return reference;
    }

    @JsonIgnore
    public List<String> getPeriodIds() {
        return periodIds;
    }

    @JsonIgnore
    public void setPeriodIds(List<String> periodIds) {
        this.periodIds = periodIds;
    }
    
    
}
