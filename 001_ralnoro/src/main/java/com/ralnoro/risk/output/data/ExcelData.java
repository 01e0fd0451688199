/*
 * Reads single cell values from an Apache POI XSSF workbook handed to the constructor. get turns a
 * tuple of a sheet name plus either one combined cell reference or separate column and row ids
 * into a cell and wraps its value, evaluating formulas through an evaluator kept for the life of
 * the object. initialize does nothing, and the listing and range methods return empty results.
 */
package com.ralnoro.risk.output.data;

import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.jdbc.JdbcUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Model representation of an Excel spreadsheet data source
 */
public class ExcelData implements IOutputGeneratorData {
	private XSSFWorkbook _workbook;

	/** cell evaluator when formulas present */
	private FormulaEvaluator _evaluator;
	
	public ExcelData() {
	}
	
	public ExcelData(XSSFWorkbook workbook) {
		_workbook = workbook;
	}
	
	@Override
	public void initialize(ReportConfig config) {
		
	}

	@Override
	public TupleValue<?> get(Tuple tuple) {
		String id = tuple.getTuple(0);
		String columnId;
		String rowId;
		// With two parts the second is a reference such as "B12"; otherwise parts 1 and 2 are the
		// column letters and the row number.
		if (tuple.getNumTuples() == 2) {
			// a combined cell reference such as "B12": split into column letters and row digits
			String rowOrColId = tuple.getTuple(1);
			StringBuilder col = new StringBuilder();
			StringBuilder row = new StringBuilder();
			// Digits go to the row and every other character to the column, wherever they appear,
			// so "B12" gives column "B" and row "12".
			for (int i=0;i<rowOrColId.length(); i++) {
				char c = rowOrColId.charAt(i);
				if (Character.isDigit(c)) {
					row.append(c);
				} else {
					col.append(c);
				}
			}
			columnId = col.toString();
			rowId = row.toString();
		} else {
            columnId = tuple.getTuple(1);
            rowId = tuple.getTuple(2);
        }
		
		TupleValue<?> cellValue = null;
		
		XSSFSheet sheet = _workbook.getSheet(id);
		if (sheet != null) {
			// POI rows are zero-based while row ids count from one, so row "12" reads index 11; a
			// row id that is not an integer makes parseInt throw.
			XSSFRow row = sheet.getRow(Integer.parseInt(rowId)-1);
			if (row != null) {
				// The column letters become a zero-based index ("B" is 1, "AA" is 26);
				// CREATE_NULL_AS_BLANK returns a blank cell for a missing one, which the blank
				// case reports as an empty string.
				XSSFCell cell = row.getCell(CellReference.convertColStringToIndex(columnId), Row.CREATE_NULL_AS_BLANK);
				
				if (cell != null) {
					switch(cell.getCellType()) {
						case Cell.CELL_TYPE_NUMERIC: {
							cellValue = new TupleValue<Double>(cell.getNumericCellValue(), tuple);
							break;
						}
						case Cell.CELL_TYPE_STRING: {
							cellValue = new TupleValue<String>(cell.getStringCellValue(), tuple);
							break;
						}
						case Cell.CELL_TYPE_FORMULA: {
							// Created on the first formula cell and reused for every later one.
							if (_evaluator == null) {
								_evaluator = _workbook.getCreationHelper().createFormulaEvaluator();
							}
							
							CellValue excelCellValue = _evaluator.evaluate(cell);
							switch(excelCellValue.getCellType()) {
								case Cell.CELL_TYPE_NUMERIC: {
									cellValue = new TupleValue<Double>(excelCellValue.getNumberValue(), tuple);
									break;
								}
								case Cell.CELL_TYPE_STRING: {
									cellValue = new TupleValue<String>(excelCellValue.getStringValue(), tuple);
									break;
								}
								// Formula results that are neither numeric nor text give null, as
								// do cell types the outer switch does not list.
								default: {
									cellValue = null;
									break;
								}
							}
							break;
						}
						case Cell.CELL_TYPE_BLANK: {
							cellValue = new TupleValue<String>("", tuple);
							break;
						}
					}
				}
			}
		}
		
		return cellValue;
	}

	@Override
	public String[] listUniqueTuple3s(String scenarioId) {
		return new String[0];
	}

	@Override
	public void setJdbcUtil(JdbcUtil jdbcUtil) {
		// DO NOTHING
		
	}

	@Override
	public List<String> getRowRange(String sheetName, String fromRowId,
			String toRowId) {
		List<String> rowRange = new ArrayList<String>();
		
		
		return rowRange;
	}

	@Override
	public List<String> getColumnRange(String sheetName, String fromColId,
			String toColId) {
		List<String> colRange = new ArrayList<String>();
		
		
		return colRange;
	}

	

}
