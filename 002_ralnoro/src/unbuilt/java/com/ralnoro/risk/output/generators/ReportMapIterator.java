/*
 * Walks a list of report maps and, for each cell, pairs its source position with its target
 * position. Maps with no rows or no columns are dropped up front. The rest are visited map by map,
 * column by column, row by row: next moves the row iterator, which on running out advances the
 * column iterator, which in turn advances the map. The full list is kept for getAllCellValues and
 * convertSourceToTarget, which search all maps whatever the iteration position.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapCellValue;
import com.ralnoro.stress.config.bean.ReportMapRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReportMapIterator implements Iterator<Tuple[]> {
        
        private List<ReportMap> _reportMaps;
        private Iterator<ReportMap> _reportMapsIt;
        
        private ReportMap _reportMap;
        private Iterator<ReportMapRecord> _rowIt;
        private ReportMapRecord _row;
        private Iterator<ReportMapRecord> _columnsIt;
        private ReportMapRecord _column;

        
        public ReportMapIterator(List<ReportMap> reportMaps) {
            init(reportMaps);
        }
        
        public ReportMapIterator(ReportMap reportMap) {
            List<ReportMap> reportMaps = new ArrayList<ReportMap>();
            reportMaps.add(reportMap);
            init(reportMaps);
        }
        
        private void init(List<ReportMap> reportMaps) {
            _reportMaps = reportMaps;
            
            // skip report maps without rows or columns
            boolean hasMapsWithNoSheets = false;
            for (ReportMap reportMap : reportMaps) {
                List<ReportMapRecord> rows = reportMap.getRows();
                if ((rows == null) || (rows.isEmpty())
                        || (reportMap.getColumns() == null) || (reportMap.getColumns().isEmpty())) {
                    hasMapsWithNoSheets = true;
                    break;
                }
            }
            // A filtered copy is made only when some map must be dropped; otherwise the given list
            // is iterated directly.
            if (hasMapsWithNoSheets) {
                List<ReportMap> reportMapsWithSheets = new ArrayList<ReportMap>();
                for (ReportMap reportMap : reportMaps) {
                    List<ReportMapRecord> rows = reportMap.getRows();
                    if ((rows != null) && (!rows.isEmpty())
                            && (reportMap.getColumns() != null) && (!reportMap.getColumns().isEmpty())) {
                        reportMapsWithSheets.add(reportMap);
                    }
                }
                _reportMapsIt = reportMapsWithSheets.iterator();
            } else {
                _reportMapsIt = _reportMaps.iterator();
            }        
        }
        
        @Override
        public boolean hasNext() {
            if (_rowIt != null && _rowIt.hasNext()) {
                return true;
            }
            if (_columnsIt != null && _columnsIt.hasNext()) {
                return true;
            }

            // Every remaining map has at least one row and one column, since init skips the others.
            if (_reportMapsIt.hasNext()) {
                return true;
            }
            return false;
        }

        private void nextReportMap() {
            _reportMap = _reportMapsIt.next();
        }
        
        private void nextReportMapColumn() {
        
            // A new map is taken only when the column iterator is missing or done. Every remaining
            // map has columns, so the next call here finds one.
            if (_columnsIt == null || !_columnsIt.hasNext()) {
                nextReportMap();
                _columnsIt = _reportMap.getColumns().iterator();
            }


            _column = _columnsIt.next();
        }
        
        private void nextReportMapRow() {
            
            // When a column's rows run out, the next column is chosen and the rows restart from
            // the first. A map with columns C1, C2 and rows R1, R2 gives C1R1, C1R2, C2R1, C2R2.
            if (_rowIt == null || !_rowIt.hasNext()) {
                nextReportMapColumn();
                _rowIt = _reportMap.getRows().iterator();
            }
            
            _row = _rowIt.next();
        }

        @Override
        public Tuple[] next() {
            Tuple[] next = null;
            // Once nothing is left, next returns null instead of throwing.
            if (this.hasNext()) {
                nextReportMapRow();
                
				// The source tuple holds sheet name, column key and row key, then the map's
				// filters in order. The target tuple holds the target sheet, column and row.
				String[] sourceTuple = new String[3 + _reportMap.getFilters().size()];	
				sourceTuple[0] = _reportMap.getSheetName(); // sheet name
				sourceTuple[1] = _column.getAxisDataKey(); // column
				sourceTuple[2] = _row.getAxisDataKey(); // row
				for (int i = 0; i < _reportMap.getFilters().size(); ++i) {
				    sourceTuple[3 + i] = _reportMap.getFilters().get(i);
				}
				
				next = new Tuple[2];
				next[0] = new Tuple(sourceTuple);
				next[1] = new Tuple(_reportMap.getTargetSheetName(), 
				        _column.getTargetKey(), _row.getTargetKey());
            }
			return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
            
        }

        /**
         * Returns the map of the last element given by next, or null before the first call.
         */
        public ReportMap getReportMap() {
            return _reportMap;
        }
        
        // collects all cell values from all report maps
        public List<ReportMapCellValue> getAllCellValues() {
            List<ReportMapCellValue> cellValues = new ArrayList<ReportMapCellValue>();
            // This includes maps skipped by init for having no rows or columns.
            for (ReportMap reportMap : _reportMaps) {
                cellValues.addAll(reportMap.getCells());
            }
            return cellValues;
        }
        
        /**
         * Returns the first map whose upper-cased sheet name equals sheetName, whose filter count
         * matches the tuple, and whose every filter appears, ignoring case, among the tuple's
         * entries after the first three. That map must also convert both column and row. The
         * result is its target sheet with the converted column and row, or null if no map
         * qualifies. A sheetName containing lower-case letters never matches.
         */
        public Tuple convertSourceToTarget(String sheetName, String columnId, 
                String rowId, Tuple sourceTuple) {
            // we are only interested in sheet, column, row and filters
            for (ReportMap reportMap : _reportMaps) {
                if (reportMap.getSheetName().toUpperCase().equals(sheetName)) {
                    // A map with 2 filters, for example, matches only tuples of 5 entries.
                    if (reportMap.getFilters().size() == (sourceTuple.getNumTuples() - 3)) {
                        
                        // check filters
                        boolean allFiltersMatch = true;
                        for (String reportMapFilter : reportMap.getFilters()) {
                            boolean found = false;
                            for (int i = 3; i < sourceTuple.getNumTuples(); ++i) {
                                if (sourceTuple.getTuple(i).equalsIgnoreCase(reportMapFilter)) {
                                    found = true;
                                    break;
                                }
                            }                
                            if (!found) {
                                allFiltersMatch = false;
                                break;
                            }
                        }

                        if (allFiltersMatch) {
                            String targetColumn = reportMap.convertToTargetColumn(columnId);
                            if (targetColumn != null) {
                                String targetRow = reportMap.convertToTargetRow(rowId);
                                if (targetRow != null) {
                                    return new Tuple(reportMap.getTargetSheetName(), targetColumn, targetRow);
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }
    }
