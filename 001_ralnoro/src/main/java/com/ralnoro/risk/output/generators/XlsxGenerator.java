/*
 * Fills an Excel workbook loaded from a template with report values and writes it to a stream.
 * generate first writes the report map's fixed or %-looked-up strings to their target cells. It
 * then walks the iterator's source/target tuple pairs and writes each source value as a number,
 * string, formula or error. Formulas in the source notation ($col$row with an optional
 * 'sheet-scenario'! prefix) are parsed into text and cell references, and each reference becomes
 * the absolute target cell the report map gives it. References the report does not hold, and
 * ranges that do not land on a contiguous target block, are copied into a hidden sheet named
 * _HIDDEN_, and the formula points there; the hidden sheet, its next free row, the cache of placed
 * references and the set of references under resolution are instance state shared by these
 * recursive calls.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.ExcelData;
import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.risk.output.data.ScenarioExcelDataForPlusDelim;
import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapCellValue;
import com.ralnoro.stress.exception.StressException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxGenerator extends OutputGenerator{
	private static final Log logger = LogFactory.getLog(XlsxGenerator.class);
	/**
	 * Indexes into a tuple: position 0 is the sheet, 1 the column and 2 the row, matching the
	 * order in which generate builds its TupleValue.
	 */
	private final int SHEET_ID   = 0;
	private final int COLUMN_ID  = 1;
	private final int ROW_ID 	 = 2;
	/**
	 * Longest string or formula that validateLength accepts; anything longer raises a
	 * StressException.
	 */
	private final int MAX_EXCEL_CELL_LENGTH = 8192;

	/**
	 * Supplies both the fixed cell values and the source/target tuple pairs for generate, and maps
	 * source cells to target cells when formulas are rewritten; convertStressFormulaToExcel swaps
	 * it for an empty iterator for a while.
	 */
	private ReportMapIterator _reportMapIterator;
	
	public void setReportMapIterator(ReportMapIterator reportMapIterator) throws IOException {
		_reportMapIterator = reportMapIterator;
	}

	protected XSSFWorkbook _excelWorkbook;
	
	/**
	 * Loads the template on the first call and closes the template stream right after, so later
	 * calls, including those from resolveHiddenTargetColRow, reuse the same workbook.
	 */
	public XSSFWorkbook getWorkbook() throws IOException {
		if (_excelWorkbook == null) {
			_excelWorkbook = new XSSFWorkbook(getTemplateStream());
			closeTemplate();
		}
		return _excelWorkbook;
	}
	
	@Override
	public IOutputGeneratorData getData(String dataName) {
		if (dataName.equals(ExcelData.class.getName()))
			return new ExcelData(_excelWorkbook);
		else if (dataName.equals(ScenarioExcelDataForPlusDelim.class.getName()))
			return new ScenarioExcelDataForPlusDelim(_excelWorkbook);
		return null;
	}


	/**
	 * Writes the fixed values first, then the mapped source values, then evaluates all formulas;
	 * with a null out the workbook is filled and evaluated but not written.
	 */
	@Override
	public void generate(IOutputGeneratorData data, OutputStream out) throws IOException {
		XSSFWorkbook excelWorkbook = getWorkbook();
		
		for (ReportMapCellValue reportMapCellValue : _reportMapIterator.getCellValues()) {
			String value;
			// A value beginning with % after trimming is a lookup key into data, and a missing
			// entry writes an empty string; any other value is written as it stands.
			if (reportMapCellValue.getCellValue().trim().startsWith("%")) {
				TupleValue<?> tupleValue = data.get(new Tuple(reportMapCellValue.getCellValue()));
				value	= tupleValue != null ? (String)(String)tupleValue.getValue() : "";
			} else {
				value = reportMapCellValue.getCellValue();
			}
			TupleValue<String> tupleValue = new TupleValue<String>(value, 
														           reportMapCellValue.getTargetId(), 
														           reportMapCellValue.getTargetColumnId(),
														           reportMapCellValue.getTargetRowId());
			// Sheet, row and cell are created when absent, so targets need not exist in the
			// template.
			XSSFSheet excelSheet = getExcelSheet(excelWorkbook, tupleValue.getTuple(SHEET_ID));
			XSSFRow   excelRow   = getExcelRow(excelSheet, tupleValue.getTuple(ROW_ID));
			XSSFCell  excelCell  = getExcelCell(excelRow, tupleValue.getTuple(COLUMN_ID));
			// Fixed values are always written as strings, even when they look numeric.
			excelCell.setCellType(Cell.CELL_TYPE_STRING);
			excelCell.setCellValue(tupleValue.getValue());
		}
		
		// Reset resolving set
		_resolvingSet = null;
		
		// Each step yields a pair: tuples[0] is the source cell looked up in data, tuples[1] the
		// target cell it is written to. A null value leaves the target cell as the template has
		// it.
		while (_reportMapIterator.hasNext()) {
			Tuple[] tuples = _reportMapIterator.next();
			TupleValue<?> cellValue = data.get(tuples[0]);
			XSSFSheet excelSheet = getExcelSheet(excelWorkbook, tuples[1].getTuple(SHEET_ID));
			XSSFRow   excelRow   = getExcelRow(excelSheet, tuples[1].getTuple(ROW_ID));
			XSSFCell  excelCell  = getExcelCell(excelRow, tuples[1].getTuple(COLUMN_ID));

			initExcelCell( excelCell, cellValue,
					null, // No comments for this iteration.
					data ); 
		} 
	
		// Runs after every write so that formulas see final values, including the cells placed in
		// the hidden sheet.
		evaluateAllFormulaCells(excelWorkbook);

		if (out != null) {
			excelWorkbook.write(out);
			out.flush();
		}
		
	}
	
	// Sets the cell value and, if given, attaches a comment to the cell.
	private void initExcelCell(XSSFCell excelCell, TupleValue<?> cellValue, String commentStr, IOutputGeneratorData data) throws IOException {
		// The value type's simple class name picks the conversion; a type matching none of the
		// four names leaves the cell untouched.
		if (cellValue != null) {
			// Get the cell value and handle conversion if necessary
			if (cellValue.getValueType().equals(Double.class.getSimpleName())) {
				// NaN clears the cell to blank instead of writing a number.
				if ( ! Double.isNaN((Double)cellValue.getValue()) ) {
					excelCell.setCellType(Cell.CELL_TYPE_NUMERIC);
					excelCell.setCellValue(((Double)cellValue.getValue()));
				} else
					excelCell.setCellType(Cell.CELL_TYPE_BLANK);
			}	
			else if (cellValue.getValueType().equals(String.class.getSimpleName())) {
				excelCell.setCellType(Cell.CELL_TYPE_STRING);
				excelCell.setCellValue((String)cellValue.getValue());
			}
			else if (cellValue.getValueType().equals(FormulaTupleValue.class.getSimpleName()))
				convertStressFormulaToExcel(data, cellValue, excelCell);
			else if (cellValue.getValueType().equals(RecursiveError.class.getSimpleName())) {
				// RecursiveError marks a reference met again while it is still being resolved;
				// writing #REF! here ends that chain of lookups.
				excelCell.setCellType(Cell.CELL_TYPE_ERROR);
				excelCell.setCellErrorValue(FormulaError.REF);
			}
		}

		if(commentStr != null) {
			Drawing drawing = excelCell.getSheet().createDrawingPatriarch();
			CreationHelper factory = excelCell.getSheet().getWorkbook().getCreationHelper();

			// The comment box starts at the cell and spans ten columns to the right and one row
			// down, e.g. a cell at C5 gets a box from column C to M over rows 5 to 6.
			ClientAnchor anchor = factory.createClientAnchor();
			anchor.setCol1(excelCell.getColumnIndex());
			anchor.setCol2(excelCell.getColumnIndex()+10);
			anchor.setRow1(excelCell.getRow().getRowNum());
			anchor.setRow2(excelCell.getRow().getRowNum()+1);
			Comment comment = drawing.createCellComment(anchor);
			RichTextString richText = factory.createRichTextString(commentStr);
			comment.setString(richText);
			excelCell.setCellComment(comment);
		}

	}


	// Evaluate all the formulas in the workbook.
	private void evaluateAllFormulaCells(XSSFWorkbook wb) {
		// Any exception is logged and swallowed, so generate still goes on to write the workbook.
		try {
			XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
		} catch ( Exception e ) {
			logger.error( "ERROR: Evaluating Formula Cells threw an exception:" );
			logger.error(e);
		}
	}
	

	
	/**
	 * Returns value unchanged when it has at most 8192 characters; otherwise throws with column,
	 * row, sheet, the limit and the value as message arguments.
	 */
	private String validateLength(TupleValue<?> tupleValue, String value) {
		if  (value.length() > MAX_EXCEL_CELL_LENGTH) {
			throw new StressException("services.report.getExcel.value.too.long.fmt.txt", 
					new Object[] { tupleValue.getTuple(COLUMN_ID), // column_id
							       tupleValue.getTuple(ROW_ID),    // row_id
				                   tupleValue.getTuple(SHEET_ID),  // sheet_id
				                   MAX_EXCEL_CELL_LENGTH,  // max_excel_cell_length
				                   value });                       // original value
		}	
		return value;
	}
	
	
	private void convertStressFormulaToExcel(IOutputGeneratorData data, TupleValue<?> tv, XSSFCell excelCell) throws IOException {

		// A value without a leading = is not a formula: it becomes a number when
		// Double.parseDouble accepts it, e.g. "2.5", and otherwise a length-checked string, e.g.
		// "n/a".
		if (!((String)tv.getValue()).startsWith("=")) {
			try {
				excelCell.setCellType(Cell.CELL_TYPE_NUMERIC);
				excelCell.setCellValue(Double.parseDouble((String)tv.getValue())); 
			} catch (Exception ex) {
				excelCell.setCellType(Cell.CELL_TYPE_STRING);
				excelCell.setCellValue(validateLength(tv, (String)tv.getValue()));
			}
			return;
		}
		
		// The pieces come in formula order, text and cell references mixed; text is copied
		// verbatim and each reference is replaced by an absolute address.
		List<ParseResult> parseResults = parseFormula(tv);
		StringBuilder excelFormula = new StringBuilder();
		
		for (int idx = 0; idx < parseResults.size(); ) {
			ParseResult parseResult = parseResults.get(idx);
			if (parseResult.isText()) {
				excelFormula.append(parseResult.textValue);
				++idx;
				continue;
			}
			// The sheet name as written in the formula is kept before defaulting, because only an
			// explicit one gets a sheet prefix when the reference maps into the report.
			String cellRefSheetName = parseResult.cellRefSheetName;
			// A reference without a prefix takes the sheet and scenario of the cell holding the
			// formula, via getNames on that cell's sheet tuple.
			if (parseResult.cellRefSheetName == null || parseResult.cellRefScenarioName == null) {
				String [] names = getNames(tv.getTuple(SHEET_ID), tv); 
				if (parseResult.cellRefSheetName == null)
					parseResult.cellRefSheetName = names[0];
				parseResult.cellRefScenarioName = names[1];
			}
			// A reference, a text piece that is just ':' and a second reference form a range, e.g.
			// $a$r1:$c$r2.
			if (idx+2 < parseResults.size()) {
				ParseResult parseResultColon = parseResults.get(idx+1);
				ParseResult parseResultTo = parseResults.get(idx+2); 
				if (parseResultColon.isText() && parseResultColon.textValue.trim().equals(":") && ! parseResultTo.isText()) {
					// data expands the two endpoints into the ordered source row and column ids
					// between them.
					List<String> rowIds = data.getRowRange(parseResult.cellRefSheetName, parseResult.cellRefRowId, parseResultTo.cellRefRowId);
					List<String> colIds = data.getColumnRange(parseResult.cellRefSheetName, parseResult.cellRefColId, parseResultTo.cellRefColId);
					// The range maps straight into the report only if every cell has a target,
					// each source row lands on one target row directly below the previous one, and
					// every row starts at the same target column with consecutive columns. E.g.
					// targets B7,C7 then B8,C8 pass; B7,C7 then B9,C9 fail on the row gap.
					boolean allCellReferencesFound = true;
					int lastTargetRow = -1;
					int currentTargetRow = -1; 
					int firstTargetCol = -1;
					outerFor:
					for(String rowId : rowIds) {
						lastTargetRow = currentTargetRow;
						currentTargetRow = -1;
						int currentTargetCol = -1;
						int lastTargetCol = -1;
						for(String colId : colIds) {
							String [] targetColRow = _reportMapIterator.convertSourceToTargetColumnRow(parseResult.cellRefSheetName.toUpperCase(), parseResult.cellRefScenarioName, colId, rowId);
							if (targetColRow == null) {
								allCellReferencesFound = false;
								break outerFor;
							} else {
								if (currentTargetRow == -1) {
									currentTargetRow = Integer.parseInt(targetColRow[1]);
									if (lastTargetRow == -1)
										lastTargetRow = currentTargetRow;
									else
										if ((lastTargetRow + 1) != currentTargetRow) {
											allCellReferencesFound = false;
											break outerFor;
										}
								} else if (Integer.parseInt(targetColRow[1]) != currentTargetRow) {
									allCellReferencesFound = false;
									break outerFor;
								}
								currentTargetCol = CellReference.convertColStringToIndex(targetColRow[0]);
								if (lastTargetCol == -1) {
									if (firstTargetCol == -1)
										firstTargetCol = currentTargetCol;
									else if (firstTargetCol != currentTargetCol) {
										allCellReferencesFound = false;
										break outerFor;
									}
								} else if ((lastTargetCol+1) != currentTargetCol) {
									allCellReferencesFound = false;
									break outerFor;
								}
								lastTargetCol = currentTargetCol;
							}
							
						}
					}
					
					// Otherwise the whole range is copied into the hidden sheet as a block of
					// rows, and the formula points at that block.
					if (allCellReferencesFound == false) {
						// Save the report mapper and use an empty one to resolve the tv's since 
						// they should not be in the report.
						ReportMapIterator saveReportMapIterator = _reportMapIterator; 
						_reportMapIterator = _emptyReportMapIterator;
						try {
							// Reserves one hidden row per source row, e.g. with _hiddenNextRow 5
							// and two rows, indexes 5 and 6 (shown as rows 6 and 7) are used and
							// the next free index becomes 7; columns start at A.
							int startRowIdx = _hiddenNextRow;
							_hiddenNextRow += rowIds.size();

							// pr is reused for every cell of the range; only its row and column
							// ids change.
							ParseResult pr = new ParseResult(parseResult.cellRefSheetName, parseResult.cellRefScenarioName, "", "");
							int rowIdx;
							
							// First pass reserves the hidden targets, second pass fills them.
							for (int pass = 0; pass<2; pass++) {
								rowIdx = startRowIdx;
								for(String rowId : rowIds) {
									pr.cellRefRowId = rowId;
									int colIdx = 0;
									for(String colId : colIds) {
										pr.cellRefColId = colId;
										// Reserving first lets a formula inside the range that
										// refers to another cell of the same range find its
										// reserved place in _hiddenTargets instead of taking a
										// fresh row.
										if (pass == 0)
											_hiddenTargets.put(buildHiddenTargetKey(pr), buildHiddenTargetColRow(colIdx++,rowIdx));
										else
											resolveHiddenTargetColRow(pr, rowIdx, colIdx++, data);
									}
									++rowIdx;
								}
							}
							// When the endpoints are among the reserved cells, these calls only
							// return their cached addresses, which carry the _HIDDEN_ sheet name.
							String[] targetColRow = resolveHiddenTargetColRow(parseResult, -1, 0, data);
							appendTargetRowCol(targetColRow[2], targetColRow, excelFormula);
							excelFormula.append(":");
							// The end reference inherits the start's sheet and scenario when it
							// has no prefix of its own.
							if (parseResultTo.cellRefSheetName == null || parseResultTo.cellRefScenarioName == null) {
								if (parseResultTo.cellRefSheetName == null)
									parseResultTo.cellRefSheetName = parseResult.cellRefSheetName;
								parseResultTo.cellRefScenarioName = parseResult.cellRefScenarioName;
							}
							targetColRow = resolveHiddenTargetColRow(parseResultTo, -1, 0, data);
							appendTargetRowCol(targetColRow[2], targetColRow, excelFormula);
							// Start, colon and end are consumed together.
							idx += 3;

						} finally {
							_reportMapIterator = saveReportMapIterator; // restore report mapper...
						}
						continue;
							
					}
				}
			}
			// Handles a single reference, or the start of a range that maps cleanly; for such a
			// range the ':' and the end follow in the next two iterations.
			String[] targetColRow = _reportMapIterator.convertSourceToTargetColumnRow(parseResult.cellRefSheetName.toUpperCase(), 
					                                                                  parseResult.cellRefScenarioName.toUpperCase(), 
					                                                                  parseResult.cellRefColId, 
					                                                                  parseResult.cellRefRowId);
			String targetSheetId = null;
			// With no report target the value goes to the hidden sheet, and the reference carries
			// that sheet's name.
			if (targetColRow == null) {
				targetColRow = resolveHiddenTargetColRow(parseResult, -1, 0, data);
				targetSheetId = targetColRow[2];
			}
			else if (cellRefSheetName != null)
				targetSheetId = _reportMapIterator.convertSourceToTargetSheet(parseResult.cellRefSheetName, parseResult.cellRefScenarioName);

			appendTargetRowCol(targetSheetId, targetColRow, excelFormula);
			++idx;
		}
		
	    // The rebuilt formula is length-checked before it is stored.
	    excelCell.setCellType(Cell.CELL_TYPE_FORMULA);
	    excelCell.setCellFormula(validateLength(tv,excelFormula.toString()));
	
	}

	/**
	 * Appends an absolute address, e.g. sheet Out, column C, row 5 gives 'Out'!$C$5, or just $C$5
	 * with a null sheet.
	 */
	private void appendTargetRowCol(String targetSheetId, String[] targetColRow, StringBuilder excelFormula) {
		if (targetSheetId != null)
			excelFormula.append("'"+targetSheetId+"'!");
		excelFormula.append('$'+targetColRow[0]);
		excelFormula.append('$'+targetColRow[1]);
	}

	/**
	 * Marker type: only its simple class name is used, as the value type that initExcelCell turns
	 * into #REF!.
	 */
	private static class RecursiveError {
		RecursiveError() {}
	}
	
	/**
	 * Created on first use by resolveHiddenTargetColRow and set hidden.
	 */
	private XSSFSheet _hiddenSheet = null;
	/**
	 * Zero-based index of the next free row in the hidden sheet; ranges reserve blocks of rows and
	 * single references take one row each.
	 */
	private int _hiddenNextRow = 0;
	/**
	 * Maps a key from buildHiddenTargetKey to its hidden column, one-based row and sheet name,
	 * caching placed references and holding reserved range cells.
	 */
	private Map<String,String[]> _hiddenTargets = new HashMap<String,String[]>();
	/**
	 * Report map with no entries, swapped in while a range is copied to the hidden sheet.
	 */
	private ReportMapIterator _emptyReportMapIterator = new ReportMapIterator(new ReportMap());
	/**
	 * Keys of references whose values are being written, used to spot a reference that leads back
	 * to itself.
	 */
	private Set<String> _resolvingSet;
	
	
	/*
	 * Places the referenced value in a cell of the hidden sheet and returns its column, row and sheet.
	 * A reference met again while it is still being resolved becomes a #REF! error.
	 */
	private String[] resolveHiddenTargetColRow(ParseResult parseResult, int rowIdx, int colIdx, IOutputGeneratorData data)
			throws IOException {
		// The resolving set is created together with the hidden sheet.
		if (_hiddenSheet == null) {
			XSSFWorkbook workbook = getWorkbook();
			_hiddenSheet = workbook.createSheet("_HIDDEN_");
			workbook.setSheetHidden(workbook.getSheetIndex(_hiddenSheet), Workbook.SHEET_STATE_HIDDEN);
			_resolvingSet = new HashSet<String>();

		}
		
		String key = buildHiddenTargetKey(parseResult);
		// rowIdx -1 means a single reference, and a cached placement is returned as is; a given
		// rowIdx is a reserved range cell, always written at that row and colIdx.
		String[] targetColRow = rowIdx == -1 ? _hiddenTargets.get(key) : null; 
		if (targetColRow == null) {
			XSSFRow excelRow;
			
			if (rowIdx == -1) {
				// A single reference takes a new row of its own, in the column the callers pass,
				// which is 0 (column A).
				rowIdx = _hiddenNextRow++;
				excelRow = _hiddenSheet.createRow(rowIdx);
			}
			else {
				excelRow = _hiddenSheet.getRow(rowIdx);
				if (excelRow == null)
					excelRow = _hiddenSheet.createRow(rowIdx);
			}
			
			XSSFCell excelCell = excelRow.createCell(colIdx);
			targetColRow = buildHiddenTargetColRow(colIdx,rowIdx);
			
			TupleValue<?> cellValue;
			// If key is already being resolved, e.g. a formula outside the report whose value
			// refers back to itself, the nested call writes #REF! here instead of recursing again.
			if ( _resolvingSet.contains(key) )
				cellValue = new TupleValue<>(new RecursiveError(),"","","");
			else {
				cellValue = data.get(buildTuple(parseResult));
				_resolvingSet.add(key);
			}
			
			try {
				// initExcelCell may parse a formula and come back here for the cells it refers to;
				// the key doubles as the cell's comment.
				initExcelCell( excelCell, cellValue,
						    key, // The key is used as the cell comment.
						    data ); 
			} finally {
				// The key is removed even if writing fails, so a later reference is not taken for
				// a cycle.
				_resolvingSet.remove(key);
			}
			// Cached only after the value is written.
			_hiddenTargets.put(key,targetColRow);
		}
						
		return targetColRow;
	}

	/**
	 * Upper-cased key, e.g. sheet Bal, scenario base, column x, row r1 gives 'BAL-BASE'!$X$R1, so
	 * references differing only in case share one hidden cell.
	 */
	private String buildHiddenTargetKey(ParseResult parseResult) {
		return "'"+parseResult.cellRefSheetName.toUpperCase()+"-"+parseResult.cellRefScenarioName.toUpperCase()+"'!$"+parseResult.cellRefColId.toUpperCase()+"$"+parseResult.cellRefRowId.toUpperCase();
	}

	/**
	 * Turns the column index into letters and the row into one-based text, e.g. colIdx 2 and
	 * rowIdx 4 give C, 5, _HIDDEN_; a rowIdx of -1 uses the current _hiddenNextRow.
	 */
	private String[] buildHiddenTargetColRow(int colIdx, int rowIdx) {
		return new String[]{CellReference.convertNumToColString(colIdx), Integer.toString(rowIdx == -1 ? _hiddenNextRow : rowIdx+1), "_HIDDEN_"};
	}

	/**
	 * Either a text piece (textValue set) or a cell reference with sheet, scenario, row and column
	 * ids.
	 */
	private static class ParseResult {
		String textValue = null;
		String cellRefSheetName, cellRefScenarioName, cellRefRowId, cellRefColId;

		public ParseResult(String textValue) {
			this.textValue = textValue;
		}

		/**
		 * The argument order is sheet, scenario, row, column, with the row before the column.
		 */
		public ParseResult(String cellRefSheetName, String cellRefScenarioName, String cellRefRowId, String cellRefColId) {
			this.cellRefSheetName = cellRefSheetName;
			this.cellRefScenarioName = cellRefScenarioName;
			this.cellRefRowId = cellRefRowId;
			this.cellRefColId = cellRefColId;
		}

		public boolean isText() {
			return this.textValue != null;
		}
		
		@Override
		public String toString() {
			String description;
			if (this.isText())
				description = "Text => "+this.textValue;
			else
				description = "Cell => '"+this.cellRefSheetName+" - "+this.cellRefScenarioName + "'!$"+this.cellRefColId+"$"+this.cellRefRowId;
			// The leading newline puts each piece on its own line when a list of them is printed.
			return "\n"+description;
		}
		
	}

	/**
	 * Splits the formula after an optional leading = into pieces, e.g. =$a$b+'S1-Up'!$c$d gives a
	 * reference to row b, column a with no sheet, the text +, and a reference to sheet S1,
	 * scenario Up, row d, column c.
	 */
	private List<ParseResult> parseFormula(TupleValue<?> tv) {
		List<ParseResult> parseResults = new ArrayList<ParseResult>();
		
		String stressFormula = (String) tv.getValue();
		int idx = stressFormula.startsWith("=") ? 1 : 0;
		
		boolean parsingRowVar = false;
		String sheetName = null, scenarioName = null, colId = null, rowId;
		while (idx < stressFormula.length()) {
			int nextIdx;
			boolean foundSheet;

			// Whichever of $ or ' comes first decides the next token; with neither left, the rest
			// is text.
			int nextIdxVar = stressFormula.indexOf('$', idx);
			int nextIdxSheet = stressFormula.indexOf('\'', idx);
			
			if (nextIdxVar == -1) {
				nextIdx = nextIdxSheet;
				foundSheet = true;
			} else if (nextIdxSheet == -1) {
				nextIdx = nextIdxVar;
				foundSheet = false;
			} else {
				nextIdx = Math.min(nextIdxVar, nextIdxSheet);
				foundSheet = nextIdxSheet < nextIdxVar;
			}
			
			if (nextIdx == -1) {
				parseResults.add(new ParseResult(stressFormula.substring(idx)));
				break;
			}
			
			if (nextIdx > idx)
				parseResults.add(new ParseResult(stressFormula.substring(idx, nextIdx)));

			int varIdx = nextIdx;
			if (foundSheet) {
				varIdx = stressFormula.indexOf("!",nextIdx);
				int quoteIdx = stressFormula.indexOf('\'',nextIdx+1);
				// A quote counts as a sheet prefix only if the next quote sits right before the
				// first ! after it; the prefix sets sheet and scenario for the next reference and
				// emits no piece.
				if ( ( varIdx != -1 ) && (  quoteIdx != -1 ) && ( quoteIdx == ( varIdx - 1 ) ) ) {
					String name = stressFormula.substring(nextIdx+1, varIdx-1);
					String [] names = getNames(name, tv); 
					sheetName = names[0];
					scenarioName = names[1];
					idx = varIdx + 1;
					continue;
				}
				else {
					// Any other quote is copied as text.
					parseResults.add(new ParseResult("'"));
					idx = nextIdx + 1;
					continue;
				}
			}
			
			// An id runs over letters, digits and underscores after the $.
			for ( varIdx = nextIdx + 1; varIdx < stressFormula.length(); ++varIdx ) {
				char c = stressFormula.charAt(varIdx);
				if ( ( c < 'a' || c > 'z' ) && ( c < 'A' || c > 'Z' )  && (c < '0' || c > '9') && c != '_' )
					break;
			}
			
			String stressVar = stressFormula.substring(nextIdx+1,varIdx);
			// $ ids alternate: the first is the column, the second the row, and the pair closes a
			// reference, after which the sheet prefix is cleared; a trailing column id without a
			// row produces no reference.
			if (parsingRowVar) {
				rowId = stressVar;
				parseResults.add(new ParseResult(sheetName, scenarioName, rowId, colId));
	
				sheetName = null;
				scenarioName = null;
				colId = null;
			} else {
				colId = stressVar;
			}
			parsingRowVar = !parsingRowVar;

			idx = varIdx;
		}
		
		return parseResults;
	}

	/**
	 * Splits at the first - and trims both parts, e.g. "Balance - Stress" gives Balance and
	 * Stress. With no -, the scenario comes from the formula cell's own sheet tuple after its
	 * first -, or is empty; e.g. Loans in a cell of sheet "Income - Base" gives Loans and Base.
	 */
	private String[] getNames(String name, TupleValue<?> tv) {
		String sheetName;
		String scenarioName;
		int idx = name.indexOf('-');
		if (idx != -1) {
			sheetName = name.substring(0, idx).trim();
			scenarioName = name.substring(idx+1).trim();
		} else {
			sheetName = name.trim();
			idx = tv.getTuple(SHEET_ID).indexOf("-");
			scenarioName = idx != -1 ? tv.getTuple(SHEET_ID).substring(idx+1).trim() : "";
		}
		return new String[]{sheetName,scenarioName};
	}


	
	/**
	 * Returns the named sheet, creating it when the workbook lacks it.
	 */
	protected XSSFSheet getExcelSheet(XSSFWorkbook excelWorkbook, String name) {
		XSSFSheet excelSheet = excelWorkbook.getSheet(name);
		if (excelSheet == null)
			excelSheet = excelWorkbook.createSheet(name);
		return excelSheet;
	}

	/**
	 * The row id is one-based text, e.g. 5 reaches row index 4; the row is created when absent.
	 */
	protected XSSFRow getExcelRow(XSSFSheet excelSheet, String id) {
		int index = convertExcelRowIndex(id);
		XSSFRow excelRow = excelSheet.getRow(index);
		if (excelRow == null)
			excelRow = excelSheet.createRow(index);
		return excelRow;
	}

	/**
	 * Column letters become a zero-based index, e.g. C is 2; the cell is created when absent.
	 */
	protected XSSFCell getExcelCell(XSSFRow excelRow, String id) {
		int index = CellReference.convertColStringToIndex(id);
		XSSFCell excelCell = excelRow.getCell(index);
		if (excelCell == null)
			excelCell = excelRow.createCell(index);
		return excelCell;
	}
	
	/**
	 * A non-numeric id throws NumberFormatException.
	 */
	public static int convertExcelRowIndex(String id) {
		return Integer.parseInt(id)-1;
	}

	/**
	 * Builds the data lookup key for a reference: sheet and scenario joined with " - " and
	 * upper-cased, e.g. Bal and base give BAL - BASE, with the column and row ids as written.
	 */
	private Tuple buildTuple(ParseResult parseResult) {
		return new Tuple((parseResult.cellRefSheetName+" - "+parseResult.cellRefScenarioName).toUpperCase(), 
							 parseResult.cellRefColId, parseResult.cellRefRowId);
	}

}
