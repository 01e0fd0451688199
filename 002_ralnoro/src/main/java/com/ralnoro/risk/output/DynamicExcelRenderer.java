/*
 * Writes values into an XSSF workbook through the base Renderer, then formats every sheet once the
 * value iterator runs dry. render sets a 13-point Calibri font, and every cell style built later
 * takes that font back from getFont. hasNext starts the formatting pass whenever the base class
 * reports no more values. The pass evaluates formulas and reads each sheet's header extents from
 * the SheetIterator. It then sizes columns and styles row-header cells so that vertical groups
 * look merged, by dropping their inner borders. Last, it borders the value cells and merges runs
 * of blank column-header cells into the filled cell on their left.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.risk.output.generators.XlsxGenerator;

import java.awt.Color;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * This class is used to render values to the output excel workbook using the
 * <a href="http://poi.apache.org">Apache Poi</a> library.  It is to be used as
 * the entry point to rendering the values to the excel workbook and, acts as
 * the provider of the excel spreadsheet. This class expects a {@link SheetIterator}
 * to iterate over the cells to be rendered.
 *
 * @see SheetIterator
 */
public class DynamicExcelRenderer extends Renderer {
  /**
   * Logs under XlsxGenerator's category rather than this class's, so formula-evaluation errors
   * appear under that logger name.
   */
  private static final Log logger = LogFactory.getLog(XlsxGenerator.class);

  /**
   * Queried by sheet name in applyStyles for how many columns hold row headers and how many rows
   * hold column headers.
   */
  private SheetIterator _sheetIterator;
  
  /**
   * Constructor for the class
   * @param sheetIterator sheet iterator
   * @param excelWorkbook excel workbook 
   */
  public DynamicExcelRenderer(final SheetIterator sheetIterator, final XSSFWorkbook excelWorkbook) {
    // The workbook becomes the base Renderer's template; render and applyStyles read it back
    // through getTemplate.
    setTemplate(excelWorkbook);
      _sheetIterator = sheetIterator;
  }

  /*
   * (non-Javadoc)
   * @see com.ralnoro.risk.output.Renderer#render(java.util.Iterator)
   */
  @Override
  public void render(final Iterator<TupleValue<?>> it) {
    // The font is stored through setFont and every style created in applyStyles takes it from
    // getFont, so it must be set before the formatting pass runs.
    Font font = getTemplate().createFont();
    font.setFontHeightInPoints((short)13);
    font.setFontName("Calibri");
    setFont(font);

    super.render(it);
  }
  
  @Override
  public boolean hasNext(final Iterator<TupleValue<?>> it) {
    // The formatting pass hangs off the end of iteration: when the base class reports no more
    // values, applyStyles runs on the filled workbook before false is returned.
    boolean hasNext = super.hasNext(it);
    if (!hasNext)
      applyStyles();
    return hasNext;
  }
  
  private void applyStyles() {
    XSSFWorkbook workbook = getTemplate();
    
    try {
      // Formulas are evaluated first so their cached results are stored in the file. If evaluation
      // throws, the error is logged and the method returns, leaving the sheets without widths,
      // borders, fills or merges.
      XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
    } catch (Exception e) {
      // Not throwing an exception here. OK to write out workbook
      // without any cached values
      logger.error("ERROR: Evaluating Formula Cells threw an exception:");
      logger.error(e);
      return;
    }

    // iterate over sheets
    for (int sheetIdx=0; sheetIdx<workbook.getNumberOfSheets(); ++sheetIdx) {
      
      XSSFSheet sheet = workbook.getSheetAt(sheetIdx);
      // Adding one turns the maximum zero-based column index into a count, which is also the index
      // of the first value column; a maximum index of 2 gives header columns 0 to 2 and values
      // from column 3.
      int numRowHeaderColumns = _sheetIterator.getRowHeaderMaxColumnIndex(sheet.getSheetName()) + 1;
      // Used as an exclusive bound: rows 0 up to this value minus one are column-header rows, and
      // data rows start at this index.
      int numColumnHeaderRows = _sheetIterator.getColumnHeaderMaxRowIndex(sheet.getSheetName());
      
      // set all row header column widths and value column1 width (the first value column)
      for (int i=0; i<numRowHeaderColumns; ++i) {
        // POI widths are in 1/256 of a character, so 1280 is five characters and 4608 is eighteen;
        // these row-header widths are replaced with 4608 once each row-header column has been
        // styled below.
        sheet.setColumnWidth(i, 1280);
      }
      sheet.setColumnWidth(numRowHeaderColumns, 4608);
      
      int numCols = 0;
      // getLastCellNum is one past the last cell index, so numCols is an exclusive bound over the
      // widest header row; a header ending at index 9 gives 10.
      for (int idx=0; idx<numColumnHeaderRows; ++idx)
           numCols = Math.max(numCols, sheet.getRow(idx).getLastCellNum());
      
      // set all remaining value column widths to equal that of value column1
      for (int col=numRowHeaderColumns; col<numCols; ++col)
        sheet.setColumnWidth(col, 4608);
    
      // create row header cell styles
      XSSFCellStyle singleCellCS = workbook.createCellStyle();
      // Every row-header style shares this light grey fill, wrapping, the rendered font and top
      // alignment; they differ only in which borders are drawn, and dropping inner borders lets a
      // vertical run of cells read as one block.
      singleCellCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
      singleCellCS.setFillPattern(CellStyle.SOLID_FOREGROUND);
      singleCellCS.setWrapText(true);
      singleCellCS.setFont(getFont());
      singleCellCS.setBorderBottom(CellStyle.BORDER_THIN);
      singleCellCS.setBorderTop(CellStyle.BORDER_THIN);
      singleCellCS.setBorderRight(CellStyle.BORDER_THIN);
      singleCellCS.setBorderLeft(CellStyle.BORDER_THIN);
      singleCellCS.setVerticalAlignment(CellStyle.VERTICAL_TOP);
      
      // Top of a multi-row group: no bottom border, so it joins the cells below it.
      XSSFCellStyle firstMergedCS = workbook.createCellStyle();
      firstMergedCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
      firstMergedCS.setFillPattern(CellStyle.SOLID_FOREGROUND);
      firstMergedCS.setWrapText(true);
      firstMergedCS.setFont(getFont());
      firstMergedCS.setBorderBottom(CellStyle.BORDER_NONE);
      firstMergedCS.setBorderTop(CellStyle.BORDER_THIN);
      firstMergedCS.setBorderRight(CellStyle.BORDER_THIN);
      firstMergedCS.setBorderLeft(CellStyle.BORDER_THIN);
      firstMergedCS.setVerticalAlignment(CellStyle.VERTICAL_TOP);

      // Top of a group whose right neighbour counts as a subtotal under hasSubtotal: the right
      // border is dropped too, so it joins that neighbour.
      XSSFCellStyle firstMergedSubtotalCS = workbook.createCellStyle();
      firstMergedSubtotalCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
      firstMergedSubtotalCS.setFillPattern(CellStyle.SOLID_FOREGROUND);
      firstMergedSubtotalCS.setWrapText(true);
      firstMergedSubtotalCS.setFont(getFont());
      firstMergedSubtotalCS.setBorderBottom(CellStyle.BORDER_NONE);
      firstMergedSubtotalCS.setBorderTop(CellStyle.BORDER_THIN);
      firstMergedSubtotalCS.setBorderRight(CellStyle.BORDER_NONE);
      firstMergedSubtotalCS.setBorderLeft(CellStyle.BORDER_THIN);
      firstMergedSubtotalCS.setVerticalAlignment(CellStyle.VERTICAL_TOP);

      // Inside a group: only the side borders are drawn.
      XSSFCellStyle middleMergedCS = workbook.createCellStyle();
      middleMergedCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
      middleMergedCS.setFillPattern(CellStyle.SOLID_FOREGROUND);
      middleMergedCS.setWrapText(true);
      middleMergedCS.setFont(getFont());
      middleMergedCS.setBorderBottom(CellStyle.BORDER_NONE);
      middleMergedCS.setBorderTop(CellStyle.BORDER_NONE);
      middleMergedCS.setBorderRight(CellStyle.BORDER_THIN);
      middleMergedCS.setBorderLeft(CellStyle.BORDER_THIN);
      middleMergedCS.setVerticalAlignment(CellStyle.VERTICAL_TOP);

      // Bottom of a group: it closes the group with a bottom border and has no top border.
      XSSFCellStyle lastMergedCS = workbook.createCellStyle();
      lastMergedCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
      lastMergedCS.setFillPattern(CellStyle.SOLID_FOREGROUND);
      lastMergedCS.setWrapText(true);
      lastMergedCS.setFont(getFont());
      lastMergedCS.setBorderBottom(CellStyle.BORDER_THIN);
      lastMergedCS.setBorderTop(CellStyle.BORDER_NONE);
      lastMergedCS.setBorderRight(CellStyle.BORDER_THIN);
      lastMergedCS.setBorderLeft(CellStyle.BORDER_THIN);
      lastMergedCS.setVerticalAlignment(CellStyle.VERTICAL_TOP);
      
      // Empty cells right of a filled cell in the same row get top and bottom borders only,
      // forming a horizontal band.
      XSSFCellStyle subtotalCS = workbook.createCellStyle();
      subtotalCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
      subtotalCS.setFillPattern(CellStyle.SOLID_FOREGROUND);
      subtotalCS.setWrapText(true);
      subtotalCS.setFont(getFont());
      subtotalCS.setBorderBottom(CellStyle.BORDER_THIN);
      subtotalCS.setBorderTop(CellStyle.BORDER_THIN);
      subtotalCS.setBorderRight(CellStyle.BORDER_NONE);
      subtotalCS.setBorderLeft(CellStyle.BORDER_NONE);
      subtotalCS.setVerticalAlignment(CellStyle.VERTICAL_TOP);

      // The same band, closed on the right; used in the last row-header column.
      XSSFCellStyle lastSubtotalCS = workbook.createCellStyle();
      lastSubtotalCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
      lastSubtotalCS.setFillPattern(CellStyle.SOLID_FOREGROUND);
      lastSubtotalCS.setWrapText(true);
      lastSubtotalCS.setFont(getFont());
      lastSubtotalCS.setBorderBottom(CellStyle.BORDER_THIN);
      lastSubtotalCS.setBorderTop(CellStyle.BORDER_THIN);
      lastSubtotalCS.setBorderRight(CellStyle.BORDER_THIN);
      lastSubtotalCS.setBorderLeft(CellStyle.BORDER_NONE);
      lastSubtotalCS.setVerticalAlignment(CellStyle.VERTICAL_TOP);

      
      // iterate over row headers in sheet
      int numColHeaderRows = _sheetIterator.getColumnHeaderMaxRowIndex(sheet.getSheetName());
      int lastRowNum = sheet.getLastRowNum();
      // Each row-header cell is classed by content: an empty cell after a filled cell in its row
      // is a subtotal, any other empty cell continues the group above, and a filled cell starts a
      // group. For example, column 1 holding "Loans", "", "" gives first, middle and last styles.
      // The third is last because the row after it has a filled cell in column 0, or is the
      // sheet's last row.
      for (int colIdx=0; colIdx<numRowHeaderColumns; ++colIdx) {
        int maxLen = 0;
        for (int rowIdx=numColumnHeaderRows; rowIdx<=lastRowNum; ++rowIdx) {
          XSSFRow row = sheet.getRow(rowIdx);
          XSSFCell cell = row.getCell(colIdx, Row.CREATE_NULL_AS_BLANK);
          
          // Checked before the plain empty case because subtotal cells are empty too.
          if (isSubtotalCell(cell)) {
            cell.setCellStyle(((colIdx+1)==numRowHeaderColumns) ? lastSubtotalCS : subtotalCS);
          }
          else if (cell.getStringCellValue().isEmpty()) {
            cell.setCellStyle((isLastMergedCell(cell)) ? lastMergedCS : middleMergedCS);
          }
          else {
            maxLen = Math.max(maxLen, cell.getStringCellValue().length());
            // A filled cell that already ends its group stands alone and gets all four borders.
            if (isLastMergedCell(cell))
              cell.setCellStyle(singleCellCS);
            else {
              cell.setCellStyle((hasSubtotal(cell)) ? firstMergedSubtotalCS : firstMergedCS);
            }
          }
        }
        // Replaces the narrow width set earlier, so every row-header column ends eighteen
        // characters wide.
        sheet.setColumnWidth(colIdx, 4608);
      }
      
      // iterate over cells after column headers in sheet
      // value cells of rows without any data values get the row header style,
      // the others get thin borders on their existing style
      for (int rowIdx=numColumnHeaderRows; rowIdx<=sheet.getLastRowNum(); ++rowIdx) {
        XSSFRow row = sheet.getRow(rowIdx);
        if (row == null)
          continue;
        
        // Missing value cells are created as blank by CREATE_NULL_AS_BLANK, so both the scan and
        // the styling pass cover every column up to numCols.
        boolean wholeRowBlank = true;
        for (int cellIdx=numRowHeaderColumns; cellIdx<numCols; ++cellIdx) {
            XSSFCell cell = row.getCell(cellIdx,  Row.CREATE_NULL_AS_BLANK);
            if (cell.getCellType() != Cell.CELL_TYPE_BLANK) {
              // still some data value cell in row
              wholeRowBlank = false;
              break;
            }
        }
        
        for (int cellIdx=numRowHeaderColumns; cellIdx<numCols; ++cellIdx) {
          XSSFCell cell = row.getCell(cellIdx,  Row.CREATE_NULL_AS_BLANK);
          if (wholeRowBlank)
            cell.setCellStyle(singleCellCS);
          else {
            // The borders are set on the cell's current style object, which POI shares between
            // cells, so every cell using that style gets thin borders as well.
            XSSFCellStyle style = cell.getCellStyle();
            style.setBorderBottom(CellStyle.BORDER_THIN);
            style.setBorderTop(CellStyle.BORDER_THIN);
            style.setBorderRight(CellStyle.BORDER_THIN);
            style.setBorderLeft(CellStyle.BORDER_THIN);
          }
        }
      }
      
      // set up column header cell styles
      XSSFCellStyle colHeaderCS = workbook.createCellStyle();
      colHeaderCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
      colHeaderCS.setFillPattern(CellStyle.SOLID_FOREGROUND);
      colHeaderCS.setWrapText(false);
      colHeaderCS.setFont(getFont());
      colHeaderCS.setAlignment(CellStyle.ALIGN_CENTER);
      colHeaderCS.setBorderBottom(CellStyle.BORDER_THIN);
      colHeaderCS.setBorderTop(CellStyle.BORDER_THIN);
      colHeaderCS.setBorderRight(CellStyle.BORDER_THIN);
      colHeaderCS.setBorderLeft(CellStyle.BORDER_THIN);
      
      // Applied to the second cell of each merged header span.
      XSSFCellStyle endCapCS = workbook.createCellStyle();
      endCapCS.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
      endCapCS.setFillPattern(CellStyle.SOLID_FOREGROUND);
      endCapCS.setWrapText(false);
      endCapCS.setFont(getFont());
      endCapCS.setAlignment(CellStyle.ALIGN_CENTER);
      endCapCS.setBorderBottom(CellStyle.BORDER_NONE);
      endCapCS.setBorderTop(CellStyle.BORDER_NONE);
      endCapCS.setBorderRight(CellStyle.BORDER_NONE);
      endCapCS.setBorderLeft(CellStyle.BORDER_THIN);
      
      // iterate over column header cells and apply cell styles
      for (int rowIdx=0; rowIdx<numColHeaderRows; ++rowIdx) {
        XSSFRow row = sheet.getRow(rowIdx);
        if (row == null)
          continue;
        
        // cellIdx is advanced inside the body, past each merged span, rather than in the loop
        // header.
        for (int cellIdx=numRowHeaderColumns; cellIdx < numCols; ) {
          int blankCells = 0;
          // Counts the missing or blank cells straight after cellIdx, stopping at the first filled
          // cell or at numCols.
          for (int idx=cellIdx+1; idx < numCols; ++idx) {
            XSSFCell nextCell = row.getCell(idx, Row.RETURN_BLANK_AS_NULL);
            if (nextCell == null)
              ++blankCells;
            else
              break;  
          }

          // With "Q1" at column 3, blanks at 4 and 5 and "Q2" at 6, blankCells is 2, so columns 3
          // to 5 are merged and the next pass starts at 6.
          if (blankCells > 0) {
            // merge adjacent blank cells until next filled cell
            sheet.addMergedRegion(new CellRangeAddress(rowIdx, rowIdx, cellIdx, cellIdx+blankCells));
            
            XSSFCell nextCell = row.getCell(cellIdx+1,  Row.CREATE_NULL_AS_BLANK);
            nextCell.setCellStyle(endCapCS);
            XSSFCellStyle style = nextCell.getCellStyle();
            style.setBorderBottom(CellStyle.BORDER_THIN);
            style.setBorderTop(CellStyle.BORDER_THIN);
            style.setBorderRight(CellStyle.BORDER_THIN);
            style.setBorderLeft(CellStyle.BORDER_THIN);
          }
          
          XSSFCell cell = row.getCell(cellIdx,  Row.CREATE_NULL_AS_BLANK);
          cell.setCellStyle(colHeaderCS);
          
          // Skips the cells just merged; with no blanks it moves on by one.
          cellIdx += blankCells + 1;
        }
      }
    }
  }
  
  //
  // return true if cell is subtotal cell
  // subtotal cell has empty string contents and some preceding
  // cell in row is not an empty string
  private boolean isSubtotalCell(final XSSFCell cell) {
    // Only an empty string value qualifies, and blank or missing earlier cells are skipped by
    // RETURN_BLANK_AS_NULL. So "Total", "", "" in columns 0 to 2 makes columns 1 and 2 subtotal
    // cells, while column 0 and an all-empty row never qualify.
    boolean rc = false;
    
    if (cell.getStringCellValue().isEmpty()) {
      XSSFRow row = cell.getRow();
      for (int i=0; i<cell.getColumnIndex(); ++i) {
        XSSFCell prevCell = row.getCell(i, Row.RETURN_BLANK_AS_NULL);
        if (prevCell != null && !prevCell.getStringCellValue().isEmpty()) {
          rc = true;
          break;
        }
      }
    }
    
    return (rc);
  }

  
  //
  // return true if cell is in the last row or the row below
  // has a non-empty string in a preceding column
  private boolean isLastMergedCell(final XSSFCell cell) {
    boolean rc = false;
    
    XSSFSheet sheet = cell.getSheet();
    // The sheet's last row always ends a group. Otherwise only columns left of this one in the
    // next row are checked, so for column 0 the result is false unless the cell is in the last
    // row.
    if (cell.getRowIndex() != sheet.getLastRowNum()) {
      XSSFRow nextRow = sheet.getRow(cell.getRowIndex()+1);
      for (int i=0; i<cell.getColumnIndex(); ++i) {
        XSSFCell nextCell = nextRow.getCell(i, Row.RETURN_BLANK_AS_NULL);
        if (nextCell != null && !nextCell.getStringCellValue().isEmpty()) {
          rc = true;
          break;
        }
      }
    }
    else
      rc = true;
    
    return (rc);
  }
  
  //
  // return true if the cell to the right is missing, numeric,
  // an empty string or an empty formula
  private boolean hasSubtotal(final XSSFCell cell) {
    boolean rc = false;
    
    XSSFRow row = cell.getRow();
    // A blank cell comes back as null and so counts; a cell holding a non-empty string or a
    // non-empty formula does not.
    XSSFCell nextCell = row.getCell(cell.getColumnIndex()+1, Row.RETURN_BLANK_AS_NULL);
    if (   nextCell == null
        || nextCell.getCellType() == Cell.CELL_TYPE_NUMERIC
        || (nextCell.getCellType() == Cell.CELL_TYPE_STRING
            && nextCell.getStringCellValue().isEmpty())
        || (nextCell.getCellType() == Cell.CELL_TYPE_FORMULA
            && nextCell.getCellFormula().isEmpty()) )
      rc = true;
    
    return (rc);
  }
}
