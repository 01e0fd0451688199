/*
 * Walks one or more report maps as a nested loop of map, scenario, column and row, with rows
 * running fastest. For each cell it yields a pair of tuples: the source address (scenario source
 * id, column record, row record, then the map's filters) and the target address (scenario target
 * id, column, row). Only scenarios with both column and row maps are visited, and maps with no
 * such scenario are dropped when the iterator is built. The cursor fields are shared by the next*
 * helpers; each helper advances its parent level once its own iterator is spent. The iterator can
 * also translate source sheet, column and row names to target names, trying the current cell's map
 * first and then the others.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapCellValue;
import com.ralnoro.stress.config.bean.ReportMapRecord;
import com.ralnoro.stress.config.bean.ReportMapScenario;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReportMapIterator implements Iterator<Tuple[]> {
    /**
     * Keeps every map passed in, including those skipped for iteration, for getCellValues and the
     * conversion lookups.
     */
    private List<ReportMap> _reportMaps;

    private Iterator<ReportMap>         _reportMapIt;
    private ReportMap                   _reportMap;

    /**
     * Null until the first next(); each lower level's iterator is rebuilt whenever its parent
     * level advances.
     */
    private Iterator<ReportMapScenario> _reportMapScenarioIt;
    private ReportMapScenario           _currentReportMapScenario;

    private Iterator<ReportMapRecord>   _reportMapRowIt;
    private ReportMapRecord             _currentReportMapRow;

    private Iterator<ReportMapRecord>   _reportMapColumnIt;
    private ReportMapRecord             _currentReportMapColumn;

    public ReportMapIterator(List<ReportMap> reportMaps) {
        init(reportMaps);
    }

    public ReportMapIterator(ReportMap reportMap) {
        List<ReportMap> reportMaps = new ArrayList<ReportMap>();
        reportMaps.add(reportMap);
        init(reportMaps);
    }

    private void init(List<ReportMap> reportMaps) {
        this._reportMaps = reportMaps;

        // The scan stops at the first map with no usable scenario. Only then is a filtered copy
        // built; otherwise the caller's list is iterated directly.
        boolean hasMapsWithNoSheets = false;
        for (ReportMap reportMap : reportMaps) {
            if (scenarioMapsWithCells(reportMap).isEmpty()) {
                hasMapsWithNoSheets = true;
                break;
            }
        }

        // Maps with no scenario that has rows and columns are dropped up front. Otherwise next()
        // would be called on an empty iterator.
        if (hasMapsWithNoSheets) {
            /* Skip any reportMaps entries that have no scenario with row and column maps */
            List<ReportMap> reportMaps2 = new ArrayList<ReportMap>();
            for (ReportMap reportMap : reportMaps) {
                if (! scenarioMapsWithCells(reportMap).isEmpty()) {
                    reportMaps2.add(reportMap);
                }
            }
            _reportMapIt = reportMaps2.iterator();
        }
        else {
            _reportMapIt = this._reportMaps.iterator();
        }
    }

    @Override
    public boolean hasNext() {
        // Reports more only while some level still has items left. Only scenarios with column and
        // row maps of their own are walked, so every level left holds a cell.
        if (_reportMapRowIt != null && _reportMapRowIt.hasNext())
            return true;
        if (_reportMapColumnIt != null && _reportMapColumnIt.hasNext())
            return true;
        if (_reportMapScenarioIt != null && _reportMapScenarioIt.hasNext())
            return true;
        if (_reportMapIt.hasNext())
            return true;
        return false;
    }

    private
    void nextReportMap() {
        // Only reached once the scenarios are spent, by which point hasNext has found another map.
        _reportMap = _reportMapIt.next();
    }

    private
    void nextReportMapScenario() {
        // When the scenario iterator is unset or spent, this moves to the next map and rebuilds
        // the filtered scenario list for that map.
        if (_reportMapScenarioIt == null || !_reportMapScenarioIt.hasNext()) {
            nextReportMap();
            _reportMapScenarioIt = scenarioMapsWithCells(_reportMap).iterator();
        }
        _currentReportMapScenario = _reportMapScenarioIt.next();
    }

    /**
     * The scenario maps of a report map that have column and row maps of their own.
     */
    private static List<ReportMapScenario> scenarioMapsWithCells(ReportMap reportMap) {
        List<ReportMapScenario> scenarioMaps = new ArrayList<ReportMapScenario>();
        if (reportMap.getScenarioMaps() != null) {
            for (ReportMapScenario scenarioMap : reportMap.getScenarioMaps()) {
                // A scenario is kept only when both its column map and row map are non-empty, so
                // each scenario that is walked yields at least one cell.
                if (! reportMap.getColumnMap(scenarioMap.getScenarioId()).isEmpty() && ! reportMap.getRowMap(scenarioMap.getScenarioId()).isEmpty()) {
                    scenarioMaps.add(scenarioMap);
                }
            }
        }
        return scenarioMaps;
    }

    private
    void nextReportMapColumn() {
        // Once a scenario's columns run out, the next scenario is taken and the column iterator
        // restarts over that scenario's column map.
        if (_reportMapColumnIt == null || !_reportMapColumnIt.hasNext()) {
            nextReportMapScenario();
            _reportMapColumnIt = _reportMap.getColumnMap(_currentReportMapScenario.getScenarioId()).iterator();
        }
        _currentReportMapColumn = _reportMapColumnIt.next();
    }

    private
    void nextReportMapRow() {
        // Rows are the innermost level. Each new column restarts the row iterator over the current
        // scenario's row map, so a scenario with 2 columns and 3 rows yields 6 cells, column by
        // column.
        if (_reportMapRowIt == null || !_reportMapRowIt.hasNext()) {
            nextReportMapColumn();
            _reportMapRowIt = _reportMap.getRowMap(_currentReportMapScenario.getScenarioId()).iterator();
        }
        _currentReportMapRow = _reportMapRowIt.next();
    }

    @Override
    public Tuple[] next() {
        if (hasNext()) {
            nextReportMapRow();
            // the map's filters follow the sheet, column and row in the source tuple
            List<String> filters = _reportMap.getFilters();
            // The array has three fixed slots plus one per filter, so with two filters the source
            // tuple has 5 parts.
            String[] source = new String[3 + filters.size()];
            source[0] = _currentReportMapScenario.getSourceId();
            source[1] = _currentReportMapColumn.getSourceRecordId();
            source[2] = _currentReportMapRow.getSourceRecordId();
            for (int i = 0; i < filters.size(); i++) {
                source[3 + i] = filters.get(i);
            }
            return new Tuple[] { new Tuple(source),
                                 new Tuple(_currentReportMapScenario.getTargetId(),
                                           _currentReportMapColumn.getTargetRecordId(),
                                           _currentReportMapRow.getTargetRecordId()) };
        }
        // Returns null rather than throwing once every level is exhausted.
        return null;
    }

    /**
     * Removal does nothing.
     */
    @Override
    public void remove() {
    }
    
    /**
     * Gathers cell values from every map given, including those skipped during iteration, in list
     * order.
     */
    public List<ReportMapCellValue> getCellValues() {
        List<ReportMapCellValue> cellValues = new ArrayList<ReportMapCellValue>();
        for (ReportMap reportMap : _reportMaps) {
            cellValues.addAll(reportMap.getCellValues());
        }
        return cellValues;
    }
    
    /**
     * Returns {targetColumn, targetRow} from the first map that converts both. The current cell's
     * map is tried first and then skipped in the second pass; a map that converts only the column
     * is passed over. Gives null when no map converts both.
     */
    public String[] convertSourceToTargetColumnRow(String sheet, String scenario, String columnId, String rowId) {
        if (_reportMap != null) {
            String targetColumn = _reportMap.convertSourceToTargetColumn(sheet, scenario, columnId);
            if (targetColumn != null) {
                String targetRow = _reportMap.convertSourceToTargetRow(sheet, scenario, rowId);
                if (targetRow != null) {
                    return new String[] { targetColumn, targetRow };
                }
            }
        }

        for (ReportMap reportMap : _reportMaps) {
            if (reportMap != _reportMap) {
                String targetColumn = reportMap.convertSourceToTargetColumn(sheet, scenario, columnId);
                if (targetColumn != null) {
                    String targetRow = reportMap.convertSourceToTargetRow(sheet, scenario, rowId);
                    if (targetRow != null) {
                        return new String[] { targetColumn, targetRow };
                    }
                }
                
            }
        }

        return null;
    }

	/**
	 * Reads the current map, so next() must have run at least once. A scenario matches when its
	 * source id starts with the sheet name and ends with the scenario name, ignoring case; e.g.
	 * "Loss-Base" matches sheet "loss" and scenario "base". If the current map has no match, all
	 * maps are searched.
	 */
	public String convertSourceToTargetSheet(String sourceSheetName, String sourceScenarioName) {
		String target = null;
		
		for (ReportMapScenario rms : _reportMap.getScenarioMaps()) {
			if (rms.getSourceId().toUpperCase().startsWith(sourceSheetName.toUpperCase())) {
				if (rms.getSourceId().toUpperCase().endsWith(sourceScenarioName.toUpperCase())) {
					target = rms.getTargetId();
					break;
				}
			}
		}
		
		if (target == null) {
			for (ReportMap reportMap : _reportMaps) {
				for (ReportMapScenario rms : reportMap.getScenarioMaps()) {
					if (rms.getSourceId().toUpperCase().startsWith(sourceSheetName.toUpperCase())) {
						if (rms.getSourceId().toUpperCase().endsWith(sourceScenarioName.toUpperCase())) {
							target = rms.getTargetId();
							break;
						}
					}
				}
			}
		}
		
		return target;
	}
}
