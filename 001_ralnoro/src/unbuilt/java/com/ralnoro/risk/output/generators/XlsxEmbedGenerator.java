/*
 * Turns command cells in the template workbook into ReportMap entries before the parent XLSX
 * generator runs. A command is a string cell whose trimmed text starts with "_OG(". generate
 * builds the whole list first, hands it to the parent through a ReportMapIterator, and only then
 * calls the parent's generate. A command with three quoted arguments yields a scenario plus row
 * and column records laid out from the command cell. A command with one quoted argument yields a
 * single cell value. A "*" row list is expanded from the data source, inserting and styling extra
 * sheet rows in place.
 */
package com.ralnoro.risk.output.generators;

import com.ralnoro.risk.output.data.IOutputGeneratorData;
import com.ralnoro.stress.config.bean.ReportMap;
import com.ralnoro.stress.config.bean.ReportMapCellValue;
import com.ralnoro.stress.config.bean.ReportMapRecord;
import com.ralnoro.stress.config.bean.ReportMapScenario;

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

    @Override
    public void generate(IOutputGeneratorData data, OutputStream out) throws IOException {
        // Scanning can shift and create rows in the workbook, so it must finish before
        // super.generate reads the sheets and the iterator.
        List<ReportMap> reportMaps = generateReportMap(data);

        setReportMapIterator(new ReportMapIterator(reportMaps));

        super.generate(data, out);
    }

    private List<ReportMap> generateReportMap(IOutputGeneratorData data) throws IOException {
        List<ReportMap> reportMaps = new ArrayList<>();

        XSSFWorkbook excelWorkbook = getWorkbook();

        // Counts only three-argument commands, in scan order, giving scenario ids "1", "2", and so
        // on across all sheets.
        int scenarioId = 1;
        // Iterate through all sheets and rows within each sheet to search for any
        // pattern that matches with the one required to dynamically generate reports.
        for (int sheetIdx = 0, sheetNums = excelWorkbook.getNumberOfSheets(); sheetIdx < sheetNums; sheetIdx++) {
            XSSFSheet excelSheet = excelWorkbook.getSheetAt(sheetIdx);

            // getLastRowNum is inclusive, hence <=; rowNums is reassigned after row insertion so
            // rows pushed down are still scanned.
            for (int rowIdx = excelSheet.getFirstRowNum(), rowNums = excelSheet.getLastRowNum(); rowIdx <= rowNums; rowIdx++) {
                XSSFRow excelRow = excelSheet.getRow(rowIdx);

                if (excelRow == null) {
                    continue; //No content
                }

                // getLastCellNum is one past the last cell, hence <; colNums is also the right
                // bound when styling inserted rows.
                for (int colIdx = excelRow.getFirstCellNum(), colNums = excelRow.getLastCellNum(); colIdx < colNums; colIdx++) {
                    XSSFCell excelCell = excelRow.getCell(colIdx, Row.RETURN_BLANK_AS_NULL);

                    if (excelCell == null || excelCell.getCellType() != XSSFCell.CELL_TYPE_STRING) {
                        continue; //No content or invalid type
                    }

                    String strValue = excelCell.getStringCellValue();

                    if (!strValue.trim().startsWith("_OG(")) {
                        continue; //Not a command function
                    }

                    //Create
                    List<ReportMapScenario> scenarios = new ArrayList<>();
                    List<ReportMapRecord>    colMap    = new ArrayList<>();
                    List<ReportMapRecord>    rowMap    = new ArrayList<>();
                    List<ReportMapCellValue> cellValues = new ArrayList<>();

                    // Splitting on double quotes puts the arguments at odd indexes:
                    // _OG("src","r1,r2","A,B") gives 7 parts with source "src" at 1, rows at 3 and
                    // columns at 5, while _OG("v") gives 3 parts with the value at 1.
                    String[] subStrings = strValue.split("\"");

                    if (subStrings.length == 7) {
                        //Row and column lists
                        String scenarioIdStr = Integer.toString(scenarioId++);

                        String sourceId = subStrings[1].trim();

                        ReportMapScenario reportScenario = new ReportMapScenario(0, sourceId, excelSheet.getSheetName());
                        reportScenario.setScenarioId(scenarioIdStr);
                        scenarios.add(reportScenario);

                        String[] rowIds = subStrings[3].split(",");
                        int targetRowId = excelRow.getRowNum();
                        // A lone "*" replaces the listed row ids with the unique ids the data
                        // returns for this source.
                        if (rowIds.length == 1 && "*".equals(rowIds[0].trim())) {
                            //The records are dynamic
                            rowIds = data.listUniqueTuple3s(sourceId);
                            // With 5 ids and the command at 0-based row 4, 2 extra rows are
                            // needed.
                            int newRowCount = rowIds.length - 3; //Subtract the default three rows from the template
                            if (newRowCount > 0) {
                                // Continuing the example, rows 6 through the last move down by 2,
                                // which frees rows 6 and 7 for the loop below.
                                int startShift = targetRowId + 2;
                                int endShift = rowNums;
                                if (startShift <= endShift) {
                                    excelSheet.shiftRows(startShift, endShift, newRowCount);
                                }

                                // The row right under the command supplies the cell styles; if it
                                // is missing, rows are shifted but none are created or styled.
                                XSSFRow mimicRow = excelSheet.getRow(rowIdx + 1);
                                if (mimicRow != null) {
                                    for (int i = 1; i <= newRowCount; i++) {
                                        XSSFRow newRow = excelSheet.createRow(targetRowId + 1 + i);
                                        //Mimic the row below the shifted out row
                                        for (int newColIdx = mimicRow.getFirstCellNum(); newColIdx < colNums; newColIdx++) {
                                            XSSFCell newCell = newRow.createCell(newColIdx);
                                            XSSFCell mimicCell = mimicRow.getCell(newColIdx, Row.RETURN_NULL_AND_BLANK);
                                            if (mimicCell != null) {
                                                newCell.setCellStyle(mimicCell.getCellStyle());
                                            }
                                        }
                                    }
                                    rowNums = excelSheet.getLastRowNum(); //Shift row count
                                }
                            }
                        }

                        for (String sourceRowId : rowIds) {
                            // Pre-increment starts at the command's 0-based index plus one, so
                            // with the command at 0-based row 4 the ids get 1-based rows "5", "6",
                            // "7" and so on in order.
                            ReportMapRecord rowRecord = new ReportMapRecord(0, sourceId, sourceRowId.trim(), Integer.toString(++targetRowId)); //+1 as 0-based
                            rowRecord.setScenarioId(scenarioIdStr);
                            rowMap.add(rowRecord);
                        }

                        String[] colIds = subStrings[5].split(",");
                        int targetColId = excelCell.getColumnIndex();
                        for (String sourceColId : colIds) {
                            // Columns run rightward from the command cell as letters, so a command
                            // in index 2 maps ids to "C", "D" and so on.
                            ReportMapRecord colRecord = new ReportMapRecord(0, sourceId, sourceColId.trim(), CellReference.convertNumToColString(targetColId++));
                            colRecord.setScenarioId(scenarioIdStr);
                            colMap.add(colRecord);
                        }
                    } else if(subStrings.length == 3) {
                        //Single cell value
                        String value = subStrings[1].trim();
                        // The value targets the command cell itself, as a 1-based row and a column
                        // letter.
                        String targetRowId = Integer.toString(excelRow.getRowNum() + 1); //+1 as 0-based
                        String targetColumnId = CellReference.convertNumToColString(excelCell.getColumnIndex());
                        ReportMapCellValue cellValue = new ReportMapCellValue(0, excelSheet.getSheetName(), targetRowId, targetColumnId, value);
                        cellValues.add(cellValue);
                    }

                    // Every command cell yields a ReportMap; one whose quote count is neither 7
                    // nor 3 parts gets all-empty lists.
                    ReportMap reportMap = new ReportMap();

                    reportMap.setScenarioMaps(scenarios);
                    reportMap.setColumnMaps(colMap);
                    reportMap.setRowMaps(rowMap);
                    reportMap.setCellValues(cellValues);

                    reportMaps.add(reportMap);
                }
            }
        }

        return reportMaps;
    }
}
