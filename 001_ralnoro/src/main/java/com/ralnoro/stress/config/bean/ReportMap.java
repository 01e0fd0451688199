package com.ralnoro.stress.config.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped on read, so extra fields in a payload do not fail
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportMap implements Serializable {

	/**
	 * @see java.io.Serializable#serialVersionUID
	 */
	private static final long serialVersionUID = 1161040028183755306L;
	
	/**
	 * unique id for the report mapping
	 */
	private int key;
	/**
	 * name of template that the map is associated with
	 */
	private String templateName;
	/**
	 * map of the scenarios that this report map is mapped with
	 */
	private List<ReportMapScenario> scenarioMaps;
	/**
	 * map of the generic column entries to the Excel column entries
	 */
	private List<ReportMapRecord> columnMaps;
    /**
     * Keyed by upper-cased sheet, then upper-cased scenario ("" when the source id has no hyphen),
     * then lower-cased source record id, giving the target record id. Filled only through
     * setColumnMaps.
     */
    private Map<String,Map<String,Map<String,String>>> sheetToScenarioToLikeyToExcelColumnMap;
	/**
	 * map of the generic row entries to the Excel row entries
	 */
	private List<ReportMapRecord> rowMaps;
    private Map<String,Map<String,Map<String,String>>> sheetToScenarioToLikeyToExcelRowMap;
	/**
	 * list of the generic template cell values for the report map
	 */
	private List<ReportMapCellValue> cellValues;

	/**
	 * filters of the sheet data, as line item keys; not stored
	 */
	private List<String> filters;

	public ReportMap() {
	}

	/**
	 * A map of one sheet onto one template sheet, as a template's embedded directive gives it: the
	 * sheet's rows and columns, read under the given filters, and fixed cell values. Without a
	 * sheet name the map holds cell values only.
	 */
	public ReportMap(String sheetName, String targetSheetName, List<ReportMapRecord> rows, List<ReportMapRecord> columns,
			List<String> filters, List<ReportMapCellValue> cellValues) {
		List<ReportMapScenario> scenarioMaps = new ArrayList<ReportMapScenario>();
		if (sheetName != null) {
			scenarioMaps.add(new ReportMapScenario(0, sheetName, targetSheetName));
			for (ReportMapRecord record : rows) {
				record.setSourceId(sheetName);
			}
			for (ReportMapRecord record : columns) {
				record.setSourceId(sheetName);
			}
		}
		setScenarioMaps(scenarioMaps);
		setRowMaps(rows);
		setColumnMaps(columns);
		this.filters = filters;
		setCellValues(cellValues);
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(int key) {
		this.key = key;
	}
	/**
	 * @return the key
	 */
	public int getKey() {
		return key;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	public String getTemplateName() {
		return templateName;
	}
	/**
	 * @return the scenarioMaps
	 */
	public List<ReportMapScenario> getScenarioMaps() {
		return scenarioMaps;
	}
	/**
	 * @param scenarioMaps the scenarioMaps to set
	 */
	public void setScenarioMaps(List<ReportMapScenario> scenarioMaps) {
		this.scenarioMaps = scenarioMaps;
	}
	/**
	 * @return the columnMaps
	 */
	public List<ReportMapRecord> getColumnMaps() {
		return columnMaps;
	}
	/**
	 * Lazy cache built on the first getColumnMap call and never rebuilt, so a later setColumnMaps
	 * does not refresh it.
	 */
	private Map<String,List<ReportMapRecord>> columnMapsBySheet;
	public List<ReportMapRecord> getColumnMap(String sourceId){
		// Throws NullPointerException on a null sourceId, and the first call also throws if
		// columnMaps was never set.
		sourceId = sourceId.toUpperCase();
		if ( columnMapsBySheet == null ) {
			columnMapsBySheet = new HashMap<String,List<ReportMapRecord>>();
			for ( ReportMapRecord rmc : columnMaps ) {
				String key = rmc.getScenarioId().toUpperCase();
				List<ReportMapRecord> rmrList = columnMapsBySheet.get(key);
				if ( rmrList == null ){
					rmrList = new ArrayList<ReportMapRecord>();
					columnMapsBySheet.put(key,rmrList);
				}
				rmrList.add(rmc);
			}
		}
		List<ReportMapRecord> rc = columnMapsBySheet.get(sourceId);
		if ( rc == null ) {
			// Fallback: "SHEET - SCEN" with no exact entry retries with just "SHEET", the part
			// before the first hyphen.
			int idx = sourceId.indexOf('-');
			if ( idx != -1 ) {
				sourceId = sourceId.substring(0,idx).trim();
				rc = columnMapsBySheet.get(sourceId);
			}
		}
		// Never returns null; a miss yields a new empty list, so adding to it changes nothing
		// stored.
		return ( rc != null ) ? rc : new ArrayList<ReportMapRecord>();
	}
	/**
	 * this method also initializes the cache for fast sourceId to targetId mapping for the columns
	 * @param columnMaps the columnMaps to set
	 */
	public void setColumnMaps(List<ReportMapRecord> columnMaps) {
		this.columnMaps = columnMaps;
		// The index is created once and only added to; calling the setter again merges into it,
		// and earlier entries are not cleared.
		if ( sheetToScenarioToLikeyToExcelColumnMap == null ) sheetToScenarioToLikeyToExcelColumnMap = new HashMap<String,Map<String,Map<String,String>>>();
		setMaps(columnMaps, sheetToScenarioToLikeyToExcelColumnMap);
	}
	public String convertSourceToTargetColumn(String sheet, String scenario, String columnId) {
		return convertSourceToTarget(sheetToScenarioToLikeyToExcelColumnMap,sheet, scenario, columnId);
	}
	/**
	 * @return the rowMaps
	 */
	public List<ReportMapRecord> getRowMaps() {
		return rowMaps;
	}
	/**
	 * @param rowMaps the rowMaps to set
	 */
	public void setRowMaps(List<ReportMapRecord> rowMaps) {
		this.rowMaps = rowMaps;
		if ( sheetToScenarioToLikeyToExcelRowMap == null ) sheetToScenarioToLikeyToExcelRowMap = new HashMap<String,Map<String,Map<String,String>>>();
		setMaps(rowMaps, sheetToScenarioToLikeyToExcelRowMap);
	}

	public String convertSourceToTargetRow(String sheet, String scenario, String rowId) {
		return convertSourceToTarget(sheetToScenarioToLikeyToExcelRowMap,sheet, scenario, rowId);
	}
	/**
	 * Splits each source id at the first hyphen, e.g. " Sheet1 - Base " gives sheet "SHEET1" and
	 * scenario "BASE"; "Sheet1" gives scenario "". A later record with the same keys overwrites an
	 * earlier one.
	 */
	private void setMaps(List<ReportMapRecord> maps, Map<String,Map<String,Map<String,String>>> sheetToScenarioToLikeyToExcelMap) {
		for ( ReportMapRecord rmc : maps ) {
			String id = rmc.getSourceId();
			int hyphenIdx = id.indexOf('-');
			String sheetName;
			String scenarioName;
			if ( hyphenIdx != -1 ) {
				sheetName = id.substring(0,hyphenIdx).trim().toUpperCase();
				scenarioName = id.substring(hyphenIdx+1).trim().toUpperCase();
			} else {
				sheetName = id.trim().toUpperCase();
				scenarioName = "";
			}
			Map<String, Map<String,String>> scenarioToLikeyToExcelMap = sheetToScenarioToLikeyToExcelMap.get(sheetName);
			if ( scenarioToLikeyToExcelMap == null ) {
				scenarioToLikeyToExcelMap = new HashMap<String,Map<String,String>>();
				sheetToScenarioToLikeyToExcelMap.put(sheetName, scenarioToLikeyToExcelMap);
			}
			Map<String,String> iDMap = scenarioToLikeyToExcelMap.get(scenarioName);
			if ( iDMap == null ) {
				iDMap = new HashMap<String,String>();
				scenarioToLikeyToExcelMap.put(scenarioName, iDMap);
			}
			iDMap.put(rmc.getSourceRecordId().toLowerCase(), rmc.getTargetRecordId());
		}		
	}
	/**
	 * The sheet and scenario are looked up exactly as passed, so callers must pass them
	 * upper-cased and trimmed to match setMaps; only the record id is lower-cased here. An unknown
	 * scenario falls back to the "" entry. Returns null when nothing matches.
	 */
	private String convertSourceToTarget(Map<String, Map<String, Map<String, String>>> sheetToScenarioToLikeyToExcelMap, String sheet, String scenario, String columnId) {
		String id = null;
		if ( sheetToScenarioToLikeyToExcelMap != null ) {
			Map<String, Map<String, String>> scenarioToLikeyToExcelMap = sheetToScenarioToLikeyToExcelMap.get(sheet);
			if ( scenarioToLikeyToExcelMap != null ) {
				Map<String, String> iDMap = scenarioToLikeyToExcelMap.get(scenario);
				if ( iDMap == null ) {
					iDMap = scenarioToLikeyToExcelMap.get("");
				}
				if ( iDMap != null ) {
					id = iDMap.get(columnId.toLowerCase());
				}
			}
		}
		return id;	
	}
	/**
	 * @return the filters; never null
	 */
	@JsonIgnore
	public List<String> getFilters() {
		return ( filters != null ) ? filters : new ArrayList<String>();
	}

	/**
	 * @return the cellValues
	 */
	public List<ReportMapCellValue> getCellValues() {
		// Never returns null, but the empty list returned for an unset field is a new one that is
		// not kept.
		return ( cellValues != null ) ? cellValues : new ArrayList<ReportMapCellValue>();
	}
	/**
	 * @param cellValues the cellValues to set
	 */
	public void setCellValues(List<ReportMapCellValue> cellValues) {
		this.cellValues = cellValues;
	}
	/**
	 * Same lazy, never-refreshed cache as columnMapsBySheet, but for rowMaps.
	 */
	private Map<String,List<ReportMapRecord>> rowMapsBySheet;
	public List<ReportMapRecord> getRowMap(String sourceId){
		sourceId = sourceId.toUpperCase();
		if ( rowMapsBySheet == null ) {
			rowMapsBySheet = new HashMap<String,List<ReportMapRecord>>();
			for ( ReportMapRecord rmc : rowMaps ) {
				String key = rmc.getScenarioId().toUpperCase();
				List<ReportMapRecord> rmrList = rowMapsBySheet.get(key);
				if ( rmrList == null ){
					rmrList = new ArrayList<ReportMapRecord>();
					rowMapsBySheet.put(key,rmrList);
				}
				rmrList.add(rmc);
			}
		}
		List<ReportMapRecord> rc = rowMapsBySheet.get(sourceId);
		if ( rc == null ) {
			int idx = sourceId.indexOf('-');
			if ( idx != -1 ) {
				sourceId = sourceId.substring(0,idx).trim();
				rc = rowMapsBySheet.get(sourceId);
			}
		}
		return ( rc != null ) ? rc : new ArrayList<ReportMapRecord>();
	}

}
