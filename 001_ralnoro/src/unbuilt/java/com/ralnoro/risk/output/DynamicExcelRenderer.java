/*
 * Extends the base renderer to lay out and shade a report workbook after all values are written.
 * render builds the shared 13-point font first. getNext records, per scenario name, the largest
 * row-header column index reported by the sheet iterator. When hasNext reports exhaustion,
 * applyStyles evaluates formulas, sets column widths and styles the headers and blank rows of
 * every sheet.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.risk.output.generators.XlsxGenerator;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/*
 * Renders tuple values into a workbook and styles the row and
 * column headers once the iterator is exhausted.
 */
public class DynamicExcelRenderer extends Renderer
{
	private static final Log logger = LogFactory.getLog(XlsxGenerator.class);
	private SheetIterator _sheetIterator;
	
	public DynamicExcelRenderer(SheetIterator sheetIterator, XSSFWorkbook excelWorkbook)
	{
		// Uses the given workbook directly instead of loading a template file.
		setTemplate(excelWorkbook);
		_sheetIterator = sheetIterator;
	}

	@Override
	public void render(Iterator<TupleValue<?>> it)
	{
		// The font is made before super.render, so cached number styles and the header styles
		// share it.
		Font font = getTemplate().createFont();
		font.setFontHeightInPoints((short)13);
		font.setFontName("Calibri");
		setFont(font);
		
		super.render(it);
	}
	
	@Override
	/* 
	 * Extend 'hasNext' so that we can do any post-processing
	 * Must be "done" with the iterator at this point though.
	 */
	public boolean hasNext(Iterator<TupleValue<?>> it)
	{
		// Each call that returns false runs applyStyles, so the base loop triggers it once, at its
		// end.
		boolean hasNext = super.hasNext(it);
		if(!hasNext)
		{
			applyStyles();
		}
		return hasNext;
	}
	
	private Map<String, Integer> _maxRowHeaders = new HashMap<String, Integer>();
	@Override
	public TupleValue<?> getNext(Iterator<TupleValue<?>> it)
	{
		TupleValue<?> next = super.getNext(it);
		// The map is keyed by scenario name, but applyStyles looks it up by sheet name, so each
		// sheet needs an entry under its own name.
		Integer maxRowHeader = _maxRowHeaders.get(_sheetIterator.getCurrentScenarioName());
		if(maxRowHeader == null || maxRowHeader < _sheetIterator.getMaxRowHeaderColumnIndex())
			_maxRowHeaders.put(_sheetIterator.getCurrentScenarioName(), _sheetIterator.getMaxRowHeaderColumnIndex());
		
		return next;
	}

	private void applyStyles()
	{
		// Styles
		XSSFWorkbook workbook = getTemplate();

		// Evaluate all formula cells before styling; stop if that fails.
		try 
		{
			// On failure the error is logged and no widths or styles are applied.
			XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
		}
		catch(Exception e)
		{
			logger.error("ERROR: Evaluating Formula Cells threw an exception:");
			logger.error(e);
			return;
		}
		
		for(int sheetIdx = 0; sheetIdx < workbook.getNumberOfSheets(); sheetIdx++)
		{
			XSSFSheet sheet = workbook.getSheetAt(sheetIdx);
			int maxRowHeader = _maxRowHeaders.get(sheet.getSheetName());
			
			// Widths are in 1/256 of a character. With maxRowHeader 3, columns 0 and 1 get 5
			// characters, column 2 gets 40, and column 3, the li_key column, gets 18.
			for(int i = 0; i < maxRowHeader-1; i++ )
				sheet.setColumnWidth(i, 20*64);
			sheet.setColumnWidth(maxRowHeader-1, 160*64);
			sheet.setColumnWidth(maxRowHeader, 72*64);
			// numCols is one past the last data column: 5 sheet columns with maxRowHeader 3 give
			// 9, so data columns run from 4 to 8.
			int numCols = _sheetIterator.getCurrentSheetNumColumns() + maxRowHeader + 1;
			for( int i = maxRowHeader + 1; i < numCols; i++ )
				sheet.setColumnWidth(i, 72*64);
			
			XSSFCellStyle cs = workbook.createCellStyle();
			cs.setFillForegroundColor(new XSSFColor(new Color(244, 244, 244)));
			cs.setFillPattern(CellStyle.SOLID_FOREGROUND); // 1 = SOLID_FOREGROUND
			cs.setWrapText(false);
			cs.setFont(getFont());
			
			// This darker fill is used for the li_key column and for fully blank data rows.
			XSSFCellStyle likeyCS = workbook.createCellStyle();
			likeyCS.setFillForegroundColor(new XSSFColor(new Color(232, 232, 232)));
			likeyCS.setFillPattern(CellStyle.SOLID_FOREGROUND); // 1 = SOLID_FOREGROUND
			likeyCS.setWrapText(false);
			likeyCS.setAlignment(CellStyle.ALIGN_RIGHT);
			likeyCS.setFont(getFont());
			
			// Setup the row headers
			for( int i = 0; i <= sheet.getLastRowNum(); i++)
			{
				XSSFRow row = sheet.getRow(i);
				if(row == null)
					continue;
				
				for(int j = 0; j < maxRowHeader; j++)
				{
					// CREATE_NULL_AS_BLANK creates missing cells, so every header cell gets the
					// style.
					XSSFCell cell = row.getCell(j, Row.CREATE_NULL_AS_BLANK);
					cell.setCellStyle(cs);
				}
				
				
				XSSFCell cell = row.getCell(maxRowHeader, Row.CREATE_NULL_AS_BLANK);
				// Row 0 gets the "li_key" label, and lower rows get the darker right-aligned
				// style.
				if(i > 0)
					cell.setCellStyle(likeyCS);
				else
					cell.setCellValue("li_key");
			}
			
			// Shade data rows that are entirely blank
			for( int i = 1; i <= sheet.getLastRowNum(); i++)
			{
				XSSFRow row = sheet.getRow(i);
				if(row == null)
					continue;
				
				boolean wholeRowBlank = true;
				for( int j = maxRowHeader + 1; j < numCols; j++)
				{
					// Missing cells are created blank here, so they count as blank.
					XSSFCell cell = row.getCell(j, Row.CREATE_NULL_AS_BLANK);
					if(cell.getCellType() != XSSFCell.CELL_TYPE_BLANK)
					{
						wholeRowBlank = false;
						break;
					}
				}
				
				for( int j = maxRowHeader + 1; j < numCols; j++)
				{
					XSSFCell cell = row.getCell(j, Row.CREATE_NULL_AS_BLANK);
					if(wholeRowBlank)
						cell.setCellStyle(likeyCS);
				}
			}
			
			// Centering replaces any style the header cells already had.
			CellStyle colHeaderCS = workbook.createCellStyle();
			colHeaderCS.setAlignment(CellStyle.ALIGN_CENTER);
			
			// Setup the column headers
			XSSFRow row = sheet.getRow(0);
			if( row != null )
			{
				for( int j = maxRowHeader + 1; j < numCols; j++)
				{
					XSSFCell cell = row.getCell(j, Row.CREATE_NULL_AS_BLANK);
					cell.setCellStyle(colHeaderCS);
				}
			}
		}
	}
}
