/*
 * Scans every sheet of the template workbook for string cells that begin with _OG(, turns each
 * into a ReportMap, and then lets the parent generator embed the data using those maps. generate
 * loads the period ids first, because normalizeDataAxisKey reads them while generateReportMap
 * builds the row and column keys. It then installs an iterator over the maps before calling the
 * parent. A marker whose row list is "*" expands to every unique row id the data reports for the
 * named sheet, and rows are inserted into the sheet to make room for them.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapCellValue;
import com.ralnoro.stress.config.bean.ReportMapRecord;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DataKeyBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxEmbedGenerator extends XlsxGenerator {

	/**
	 * Replaced on each call to generate and empty until then, so any key built before generate
	 * runs would get an empty period list.
	 */
	private List<String> periodIds = new ArrayList<String>();

	@Override
	public void generate(IOutputGeneratorData data, OutputStream out) throws IOException
	{
		// Get period Ids for generating normalized data keys
		IHierarchyService hierarchyService = (IHierarchyService) BeanGetter
		                .getBean("hierarchyService");
		// periodIds must be loaded before the report maps are generated, because
		// normalizeDataAxisKey reads this field when their keys are built.
		periodIds = hierarchyService.listPeriodIds();

		// Preprocess and generate report map for data embedding.
		List<ReportMap> reportMaps = generateReportMap(data);
		// Must happen before the parent's generate is called below.
		setReportMapIterator(new ReportMapIterator(reportMaps));

		// Invoke the parent class to embed data according to the generated
		// report map.
		super.generate(data, out);
	}

	/**
	 * Generate report maps from the Excel template file.
	 * 
	 * @param data
	 * @return
	 * @throws IOException
	 */
	private List<ReportMap> generateReportMap(IOutputGeneratorData data)
	        throws IOException
	{
		List<ReportMap> reportMaps = new ArrayList<ReportMap>();

		XSSFWorkbook excelWorkbook = (XSSFWorkbook) getWorkbook();

		int sheetNums = excelWorkbook.getNumberOfSheets();
		for (int sheetIdx = 0; sheetIdx < sheetNums; ++sheetIdx) {
			XSSFSheet excelSheet = (XSSFSheet) excelWorkbook.getSheetAt(sheetIdx);

			// rowNums is the last row index, inclusive. It is refreshed after rows are inserted,
			// so the loop also visits the rows that were pushed down.
			int rowNums = excelSheet.getLastRowNum();
			for (int rowIdx = excelSheet.getFirstRowNum(); rowIdx <= rowNums; ++rowIdx) {
				XSSFRow excelRow = excelSheet.getRow(rowIdx);
				if (excelRow == null) {
					continue;
				}

				// getLastCellNum is one past the last cell, hence the exclusive bound; the same
				// bound limits the cells created in inserted rows.
				int colNums = excelRow.getLastCellNum();
				for (int colIdx = excelRow.getFirstCellNum(); colIdx < colNums; ++colIdx) {
					XSSFCell excelCell = excelRow.getCell(colIdx,
					        Row.RETURN_BLANK_AS_NULL);
					if (excelCell == null
					        || excelCell.getCellType() != XSSFCell.CELL_TYPE_STRING) {
						continue;
					}

					String strValue = excelCell.getStringCellValue();
					if(strValue.trim().startsWith("_OG(")){
						String sheetName = null;
						List<ReportMapRecord> cols = new ArrayList<ReportMapRecord>();
						List<ReportMapRecord> rows = new ArrayList<ReportMapRecord>();
						List<String> filters = new ArrayList<String>();
						List<ReportMapCellValue> cellValues = new ArrayList<ReportMapCellValue>();
						
						// Splitting on double quotes puts each quoted argument at an odd index:
						// _OG("S","a,b","c,d","f") splits into _OG(, S, a comma, a,b, a comma,
						// c,d, a comma, f and ), so index 1 is the sheet, 3 the rows, 5 the
						// columns and 7 the filters. Three arguments give seven parts. A single
						// argument such as _OG("x") gives three parts and is handled as a fixed
						// cell value.
						String[] subStrings = strValue.split("\"");
						if(subStrings.length >= 7){
							
							sheetName = subStrings[1].trim();
							String[] rowIds = subStrings[3].split(",");

							// Expands the rows if "*" is specified as the only row id.
							int targetRowId = excelRow.getRowNum();
							boolean allRows = false;
							if(rowIds.length == 1 && "*".equals(rowIds[0].trim())){
								allRows = true;
								rowIds = data.listUniqueTuple3s(sheetName);
								
								// Three ids fit without change, on the marker row and the two rows
								// below it, so only ids beyond three need new rows. Example: a
								// marker at 0-based row 4 with 5 ids gives 2. Rows 6 to the end
								// move down by 2, rows 6 and 7 are created with row 5's cell
								// styles, and the ids map to the rows labelled 5 to 9.
								int newRowCount = rowIds.length - 3;
								if(newRowCount > 0){
									int startShift = targetRowId + 2;
									int endShift = rowNums;
									// Skipped when the sheet ends before startShift, so no empty
									// range is passed to shiftRows.
									if(startShift <= endShift){
										excelSheet.shiftRows(startShift, endShift, newRowCount);
									}
									
									XSSFRow mimicRow = excelSheet.getRow(rowIdx + 1);
									
									// No new rows are created when the row just below the marker
									// does not exist.
									if(mimicRow != null){
										for(int i = 1; i <= newRowCount; ++i){
											XSSFRow newRow = excelSheet.createRow(targetRowId + 1 + i);
											for(int newColIdx = mimicRow.getFirstCellNum(); newColIdx < colNums; ++newColIdx){
												XSSFCell newCell = newRow.createCell(newColIdx);
												// Only the style is copied and the new cells stay
												// blank. Blank cells in the row being copied are
												// returned as well, so their styles carry over too.
												XSSFCell mimicCell = 	mimicRow.getCell(newColIdx,
						        					Row.RETURN_NULL_AND_BLANK);
												
												if(mimicCell != null){
													newCell.setCellStyle(mimicCell.getCellStyle());
												}
											}
										}
										
										rowNums = excelSheet.getLastRowNum();
									}
								}
							}

							// The pre-increment turns the marker's 0-based index into its 1-based
							// label before first use. The ids therefore go to the marker row and
							// the rows after it, given as label strings.
							for(String sourceRowId : rowIds){
								ReportMapRecord row = new ReportMapRecord(
										normalizeDataAxisKey(sourceRowId), 
										Integer.toString(++targetRowId));
								rows.add(row);
							}
							
							// The column ids pass through migrate21TimePeriodsTo22Dates before
							// splitting only in the "*" case.
							if(allRows){
								subStrings[5] = data.migrate21TimePeriodsTo22Dates(subStrings[5]);
							}
							
							String[] colIds = subStrings[5].split(",");
							// Columns start at the marker cell's own column and advance one letter
							// per id; for example, column index 2 gives C, D, E.
							int targetColId = excelCell.getColumnIndex();
							for(String sourceColId : colIds){
								ReportMapRecord col = new ReportMapRecord(
										normalizeDataAxisKey(sourceColId), 
										CellReference.convertNumToColString(targetColId++));
								cols.add(col);
							}

							// A fourth quoted argument is optional. Its ids are trimmed, which the
							// row and column ids are not.
							if(subStrings.length >= 8){
								for(String filterId : subStrings[7].split(",")){
									filters.add(filterId.trim());
								}
							}
						}else if(subStrings.length == 3){
							String value = subStrings[1].trim();
							String targetRowId = Integer.toString(excelRow.getRowNum() + 1);
							String targetColumnId = CellReference.convertNumToColString(excelCell.getColumnIndex()); 
							ReportMapCellValue cellValue = new ReportMapCellValue(excelSheet.getSheetName(), targetRowId, targetColumnId, value);
							cellValues.add(cellValue);
						}
						
						// A ReportMap is added for every marker, even when neither form matched.
						// In that case its source sheet is null and all of its lists are empty.
						ReportMap reportMap = new ReportMap(
								sheetName,
								excelSheet.getSheetName(),
								rows,
								cols,
								filters,
								cellValues);
						reportMaps.add(reportMap);
					}
				}
			}
		}
		return reportMaps;
	}

	/**
	 * Build the normalized data key for a row or column id.
	 * 
	 * @param origKey
	 * @return normalized data key
	 */
	private  String normalizeDataAxisKey(String origKey){
		String normalizedDataKey = null;

		// Uses whatever periodIds holds at the time of the call, so it depends on generate having
		// loaded them first.
		normalizedDataKey = DataKeyBuilder.generate(origKey, periodIds, DataKeyBuilder.ALL_HIER_CODES);       
		
		return 	normalizedDataKey;
	}

}
