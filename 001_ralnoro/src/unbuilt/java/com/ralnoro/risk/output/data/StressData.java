/*
 * Answers tuple lookups for report generation from cached sheet data. A three-part tuple
 * (sheet-scenario id, column id, row id) resolves to the latest stored cell formula if there is
 * one, and otherwise to the numeric cell in the sheet's data. The one-part tuples %EntityName and
 * %EntityContactInfo resolve to the entity's details. initialize must run first, since it builds
 * the sheet-name index and takes the data cache from the configuration. Scenario and formula maps
 * are built lazily per sheet and kept for the object's lifetime, and the row and column ranges
 * walk the sheet's configured row tree and column list.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.stress.config.bean.CellValue;
import com.ralnoro.stress.config.bean.Entity;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.SheetColumn;
import com.ralnoro.stress.config.bean.SheetConfig;
import com.ralnoro.stress.config.bean.SheetData;
import com.ralnoro.stress.config.bean.SheetRow;
import com.ralnoro.stress.config.bean.SheetRowData;
import com.ralnoro.stress.config.bean.SheetScenarioData;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.util.AppSpringContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class StressData implements IOutputGeneratorData {
    private IConfigService _configService = null; 
    /**
     * Keyed by trimmed, lower-cased sheet name, so sheet lookups ignore case and surrounding
     * spaces.
     */
    private Map<String, SheetConfig> _sheetMap;
    private SheetDataCache _sheetDataCache;
    private int entityKey;
    /**
     * Loaded on first use by getEntity and then kept.
     */
    private Entity entity;
    
	@Override
	public void initialize(ReportConfig config) {
	    _configService = (IConfigService) AppSpringContext.getApplicationContext().getBean("configService");

	    entityKey = config.getEntityKey();

	    List<SheetConfig> sheets = config.getDataCache().listSheetConfigs();
		_sheetMap = new HashMap<String, SheetConfig>();
		for (SheetConfig sheet : sheets) {
			_sheetMap.put(getSheetID(sheet), sheet);
		}
	
		_sheetDataCache = config.getDataCache();
	}

	@Override
	public TupleValue<?> get(Tuple tuple) {
		String id = tuple.getTuple(0);
		String sourceColumnId = tuple.getTuple(1);
		String sourceRowId = tuple.getTuple(2);
		
		TupleValue<?> tupleValue = null;
		// The id must split on '-' into exactly two parts: "Loss-Base" gives sheet "loss" and
		// scenario "base". An id with another hyphen, such as "Loss-Base-2", matches nothing here.
		String[] idParts = id.split("-");
		if (idParts.length == 2) {
			String sheetName = idParts[0].trim().toLowerCase();
			SheetConfig sheet = _sheetMap.get(sheetName);
			if (sheet != null) {
				SheetData sheetData = _sheetDataCache.getSheetData(sheet);
				SheetScenarioData sheetScenarioData = getSheetScenarioData(sheetData, idParts[1].trim().toLowerCase());
				if (sheetScenarioData != null) {
                    // A stored formula or value for the cell takes precedence over the sheet's row
                    // data.
                    CellValue cellFormula = getFormula(sheetScenarioData, sourceColumnId, sourceRowId);
					if (cellFormula != null) {
						tupleValue = new FormulaTupleValue(cellFormula.getValue(), id, sourceColumnId, sourceRowId);
					}
					else {
						// An index of -1 means the column is not configured for this sheet, and
						// the result stays null.
						int index = sheet.getColumnNameIndex(sourceColumnId);
						if (index != -1) {
						    SheetRowData rowData = sheetScenarioData.getRow(sourceRowId);
							if (rowData != null) {
							    // A row shorter than the column index, such as index 5 in a 3-cell
							    // row, or a null cell, yields NaN.
							    BigDecimal value = (index < rowData.getCellValues().size()) ? rowData.getCellValues().get(index) : null;
								if (value != null) {
									tupleValue = new TupleValue<Double>(value.doubleValue(), id, sourceColumnId, sourceRowId);
								}
								else {
									tupleValue = new TupleValue<Double>(Double.NaN, id, sourceColumnId, sourceRowId);
								}
							}

							// Reached only when the scenario has no data for the row. A row
							// defined in the sheet's row tree gives an empty string, and an
							// unknown row gives null.
							if (tupleValue == null) {
								if (rowExists(sheet.getRows(), sourceRowId)) {
									tupleValue = new TupleValue<String>("", id, sourceColumnId, sourceRowId);
								}
							}
						}
					}
				}
			}
		}
		else if (tuple.getNumTuples() == 1) {
		        // One-part tuples name entity fields, compared ignoring case; any other name gives
		        // null.
		        if (id.equalsIgnoreCase("%EntityName")) {
	                tupleValue = new TupleValue<String>(getEntity().getName(), id, sourceColumnId, sourceRowId);
		        }
		        else if (id.equalsIgnoreCase("%EntityContactInfo")) {
                    tupleValue = new TupleValue<String>(getEntity().getContactInfo(), id, sourceColumnId, sourceRowId);
		        }
		}
		
        return tupleValue;
	}

    private Entity getEntity() {
        if (entity == null) {
            // Requests this single entity's key and takes the first result.
            List<Integer> keys = new ArrayList<>(1);
            keys.add(entityKey);
            entity = _configService.getEntities(keys).get(0);
        }

        return entity;
    }

    /**
     * Depth-first search for a row key, descending into the children of each row whose own key
     * does not match.
     */
    private boolean rowExists(List<SheetRow> rows, String rowId) {
		boolean found = false;
		
		for (SheetRow row : rows) {
			if (row.getLiKey() != null && row.getLiKey().equals(rowId)) {
				found = true;
				break;
			}
			else {
				List<SheetRow> children = row.getChildren();
				if (children != null) {
					found = rowExists(children, rowId);
					if (found)
						break;
				}
			}
		}
		return found;
	}
	
	private Map<String, Map<String, SheetScenarioData>> _sheetToScenarioDataMap = new HashMap<String, Map<String, SheetScenarioData>>();
	private SheetScenarioData getSheetScenarioData(SheetData sheetData, String scenarioName) {
		Map<String, SheetScenarioData> scenarioNameToData = _sheetToScenarioDataMap.get(sheetData.getSheetName());
		// On the first request for a sheet, builds a map from trimmed, lower-cased scenario name
		// to that scenario's data.
		if (scenarioNameToData == null) {
			scenarioNameToData = new HashMap<String, SheetScenarioData>();
			_sheetToScenarioDataMap.put(getSheetID(sheetData), scenarioNameToData);
			
			for (SheetScenarioData sheetScenarioData : sheetData.getScenarios()) {
				scenarioNameToData.put(getScenarioID(sheetScenarioData), sheetScenarioData);
			}
		}
		return scenarioNameToData.get(scenarioName.trim().toLowerCase());
	}
	
	private
	Map<String, Map<String, Map<String, CellValue>>> _sheetToScenarioToRowColToFormulaMap =
	                     new HashMap<String, Map<String, Map<String, CellValue>>>();

    /**
     * Uses a two-level lazy cache: sheet id, then scenario id, leads to a map keyed "row:column"
     * with both parts trimmed and lower-cased, so rowId "R1" and colId "C1" look up "r1:c1".
     */
    private CellValue getFormula(SheetScenarioData sheetScenarioData, String colId, String rowId) {
		String sheetID = getSheetID(sheetScenarioData);
        Map<String, Map<String, CellValue>> scenarioNameToRowColToFormula = _sheetToScenarioToRowColToFormulaMap.get(sheetID);
		if (scenarioNameToRowColToFormula == null) {
			scenarioNameToRowColToFormula = new HashMap<String, Map<String,CellValue>>();
			_sheetToScenarioToRowColToFormulaMap.put(sheetID, scenarioNameToRowColToFormula);
		}
		
		String scenarioID = getScenarioID(sheetScenarioData);
		Map<String, CellValue> rowColToFormula = scenarioNameToRowColToFormula.get(scenarioID);
		if (rowColToFormula == null) {
			rowColToFormula = new HashMap<String, CellValue>();
			scenarioNameToRowColToFormula.put(scenarioID, rowColToFormula);
			
			// keep the most recent value for each row:column
			for (CellValue cf : sheetScenarioData.getValues()) {
				String id = cf.getRowId().trim().toLowerCase() + ":" + cf.getColumnId().trim().toLowerCase();
				CellValue cf1 = rowColToFormula.get(id);
				// Because after() is strict, a tie on timestamp keeps the entry seen first.
				if (cf1 == null || cf.getTimestamp().after(cf1.getTimestamp()))
					rowColToFormula.put(id, cf);
			}
		}
		
		String key = rowId.trim().toLowerCase() + ":" + colId.trim().toLowerCase();
		return rowColToFormula.get(key);
	}

	private String getSheetID(SheetConfig sheet) {
		return sheet.getSheetName().trim().toLowerCase();
	}

	private String getSheetID(SheetData sheetData) {
		return sheetData.getSheetName().trim().toLowerCase();
	}

	private String getSheetID(SheetScenarioData sheetScenarioData) {
		return sheetScenarioData.getSheetName().trim().toLowerCase();
	}

	private String getScenarioID(SheetScenarioData sheetScenarioData) {
		return sheetScenarioData.getScenarioName().trim().toLowerCase();
	}

    @Override
    public String[] listUniqueTuple3s(String scenarioId) {
        // Returns no tuples for any scenario.
        return new String[0];
    }
    
    @Override
    public void setJdbcUtil(JdbcUtil jdbcUtil) {
    }

	/**
	 * Collects row keys in depth-first order from the first row equal to fromRowId through
	 * toRowId, inclusive. If toRowId is never reached, every key from the start to the end of the
	 * tree is returned; if fromRowId is not found, the list is empty.
	 */
	@Override
	public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
		List<String> rowRange = new ArrayList<String>();

		SheetConfig sheet = _sheetMap.get(sheetName.trim().toLowerCase());
		if (sheet != null) {
			boolean foundStart = false;

			// depth-first walk over the row tree
			Stack<Iterator<SheetRow>> stack = new Stack<Iterator<SheetRow>>();
			stack.push(sheet.getRows().iterator());
			while (stack.size() > 0) {
			    SheetRow sr = stack.peek().next();

				if (sr.getLiKey() != null) {
					if (! foundStart)
						foundStart = sr.getLiKey().equals(fromRowId);
		
					if (foundStart) {
						rowRange.add(sr.getLiKey());
						if (sr.getLiKey().equals(toRowId))
							return rowRange;
					}
				}
				
				// After a leaf, spent iterators are popped so that the next peek resumes at the
				// nearest ancestor level that still has rows.
				if (! sr.getChildren().isEmpty())
					stack.push(sr.getChildren().iterator());
				else while (stack.size() > 0 && ! stack.peek().hasNext())
					stack.pop();
			}
		}
		
		return rowRange;
	}
	
	/**
	 * Builds the same inclusive range over the sheet's column period ids, in configured order;
	 * e.g. columns P1 to P4 with from P2 and to P3 give [P2, P3].
	 */
	@Override
	public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
		List<String> colRange = new ArrayList<String>();
		
		SheetConfig sheet = _sheetMap.get(sheetName.trim().toLowerCase());
		if (sheet != null) {
			boolean foundStart = false;
			
			for (SheetColumn sc : sheet.getSheetColumns()) {
				if (! foundStart)
					foundStart = sc.getPeriodId().equals(fromColId);
				if (foundStart) {
					colRange.add(sc.getPeriodId());
					if (sc.getPeriodId().equals(toColId))
						return colRange;
				}
			}
		}
		
		return colRange;
	}
}
