/*
 * Writes a stream of tuple values into an Apache POI workbook, one cell per value. Each value
 * carries sheet, column and row ids; render finds or creates that cell and writes the value
 * according to its type name. Formatted values also get a number style, cached per format, scale
 * and precision. setTemplate must supply the workbook before render, and setFont must run before
 * the first formatted value. hasNext and getNext are hooks that subclasses override to observe the
 * iteration.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.FormulaTupleValue;
import com.ralnoro.risk.output.data.TupleValue;
import com.ralnoro.stress.exception.StressException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Renderer
{
	// Tuple indices of the sheet, column and row ids.
	protected final int SHEET_ID = 0;
	protected final int COLUMN_ID = 1;
	protected final int ROW_ID = 2;
	
	// Maximum length accepted for string and formula cell values.
	private final int MAX_EXCEL_CELL_LENGTH = 8192;

	private XSSFWorkbook _excelWorkbook;
	private Map<String, XSSFCellStyle> _cellStyles;
	private Font _font;
	
	/**
	 * Reads the named file from the directory in the report.templates.dir system property and
	 * closes the stream once the workbook is parsed.
	 */
	public void setTemplate(String templateName) throws IOException
	{
		InputStream excelWorkbookStream = getFileFromDav(templateName);
		_excelWorkbook = new XSSFWorkbook(excelWorkbookStream);
		excelWorkbookStream.close();
	}
	
	public void setTemplate(XSSFWorkbook excelWorkbook)
	{
		_excelWorkbook = excelWorkbook;
	}
	
	public XSSFWorkbook getTemplate()
	{
		return _excelWorkbook;
	}
	
	protected void setFont(Font font)
	{
		_font = font;
	}
	
	protected Font getFont()
	{
		return _font;
	}
	
	public void render(Iterator<TupleValue<?>> it)
	{
		// Goes through the hooks rather than the iterator directly, so subclasses can react to
		// each step and to exhaustion.
		while(hasNext(it))
		{
			TupleValue<?> value = getNext(it);
			if(value == null)
				continue;

			XSSFSheet excelSheet = getExcelSheet(_excelWorkbook, value.getTuple(SHEET_ID));

		
			// Ids arrive as strings, so row and column ids must parse as zero-based integers or
			// Integer.parseInt throws NumberFormatException.
			XSSFRow excelRow = getExcelRow(excelSheet, value.getTuple(ROW_ID));
			XSSFCell excelCell = getExcelCell(excelRow, value.getTuple(COLUMN_ID));

			
			// The branch is chosen by the simple class name the value reports, such as "Double",
			// "String" or "FormulaTupleValue". Any other name aborts the whole render with
			// IllegalArgumentException.
			if (value.getValueType().equals(Double.class.getSimpleName()))
			{
				excelCell.setCellType(XSSFCell.CELL_TYPE_NUMERIC);
				if(!Double.isNaN((Double)value.getValue()))					// NaN values are left unset
					excelCell.setCellValue((Double)value.getValue());
			}
			else if (value.getValueType().equals(String.class.getSimpleName()))
			{
				excelCell.setCellType(XSSFCell.CELL_TYPE_STRING);
				excelCell.setCellValue(validateLength(value));
			}
			else if (value.getValueType().equals(FormulaTupleValue.class.getSimpleName()))
			{
				excelCell.setCellType(XSSFCell.CELL_TYPE_FORMULA);
				excelCell.setCellFormula(validateLength(value));
			}
			else
			{
				throw new IllegalArgumentException("Unsupported TupleValue type!");
			}
			
			// Styling runs after the value is written, and the cached style replaces whatever
			// style the cell already had.
			if(value instanceof FormattedTupleValue)
			{
	        	XSSFCellStyle cs = getCellStyle((FormattedTupleValue<?>)value);
	        	excelCell.setCellStyle(cs);
			}
		}
	}
	
	/**
	 * Returns the string unchanged when it has at most 8192 characters. A longer one, say 8193
	 * characters, raises StressException with column, row, sheet, the limit and the value as
	 * message arguments.
	 */
	private String validateLength(TupleValue<?> tupleValue)
	{
		String value = (String)tupleValue.getValue();
		if(value.length() > MAX_EXCEL_CELL_LENGTH)
		{
			throw new StressException("services.report.getExcel.value.too.long.fmt.txt", 
								new Object[]{tupleValue.getTuple(COLUMN_ID), tupleValue.getTuple(ROW_ID), tupleValue.getTuple(SHEET_ID), MAX_EXCEL_CELL_LENGTH, value});
		}
		return value;
	}

	/**
	 * Finds the sheet by name or creates it on first use, so new sheets appear in the order their
	 * first value arrives.
	 */
	protected XSSFSheet getExcelSheet(XSSFWorkbook excelWorkbook, String name)
	{
		XSSFSheet sheet = excelWorkbook.getSheet(name);
		if(sheet == null)
		{
			sheet = excelWorkbook.createSheet(name);
		}
		return sheet;
	}
	
	protected XSSFRow getExcelRow(XSSFSheet excelSheet, String id)
	{
		int index = Integer.parseInt(id);
		XSSFRow row = excelSheet.getRow(index);
		if(row == null)
		{
			row = excelSheet.createRow(index);
		}
		return row;
	}
	
	protected XSSFCell getExcelCell(XSSFRow excelRow, String id)
	{
		int index = Integer.parseInt(id);
		XSSFCell cell = excelRow.getCell(index);
		if(cell == null)
		{
			cell = excelRow.createCell(index);
		}
		return cell;
	}
	
	protected boolean hasNext(Iterator<TupleValue<?>> it) {
		return it.hasNext();
	}
    
    protected TupleValue<?> getNext(Iterator<TupleValue<?>> it) {
        return it.next();
    }
    
    private InputStream getFileFromDav(String fileName ) throws FileNotFoundException
    {
        // Stays null when no templates directory is configured.
        InputStream stream = null;

        // With no property set, no stream is opened and null is returned.
        String report_templates = System.getProperty("report.templates.dir");

        if( report_templates != null )
        {
        	File templateFile = new File(report_templates + File.separator + "", fileName);
        	stream = new FileInputStream(templateFile);
        }
        
        return stream;
    }
    
    /**
     * Styles are cached by fv.getFormat() together with the scale and precision, so values that
     * differ in any of these get their own style.
     */
    private XSSFCellStyle getCellStyle(FormattedTupleValue<?> fv)
    {
    	// The cache is created lazily and kept for the renderer's lifetime, so each distinct key
    	// builds one workbook style.
    	if(_cellStyles == null)
    		_cellStyles = new HashMap<>();
    	
    	String styleKey = fv.getFormat() + "|" + fv.getScale() + "|" + fv.getPrecision();
    	XSSFCellStyle cs = _cellStyles.get(styleKey);
    	if(cs == null)
    	{
    		// Build an excel number format; each comma after the 0
    		// scales the displayed value down by a thousand.
    		
    		// create a default excel style
    		cs = _excelWorkbook.createCellStyle();
    		
    		cs.setAlignment(CellStyle.ALIGN_RIGHT);
    		
    		String format = "";
    		
    		// Compute the scaling factor
    		if(fv.getScale() > 1)
    		{
	    		format = format + "0";
	    		int scale = 1;
				// For scale 1000, the first step makes scale 1000, which is not above 1000, so one
				// comma is added; the next step gives 1000000 and stops. That yields "0,", and
				// then "###,###,###,0,".
				while((scale *= 1000) <= fv.getScale())
				{
					format = format + ",";
				}
				
				for(int count = 0; count < 3; count++)
					format = "###," + format;
    		}
    		else
    		{
    			// A scale of 1 or less gets plain thousands grouping with no scaling.
    			format="#,#";
    		}

    		// Compute the precision factor
			if(fv.getPrecision() > 0)
			{
				// Precision 2 appends ".00", so scale 1000 with precision 2 gives
				// "###,###,###,0,.00".
				format = format + ".";
				for(int i = 0; i < fv.getPrecision(); i++)
					format = format + "0";
			}
			
    		// Compute it as a percent
    		String formatStr = fv.getFormat();
			if(formatStr != null && formatStr.length() > 0 && formatStr.charAt(formatStr.length()-1) == '%')
				format += "%";
    		
    		cs.setDataFormat(_excelWorkbook.createDataFormat().getFormat(format));
    		
    		// The font in effect now is captured, so a later setFont does not change styles
    		// already cached.
    		cs.setFont(_font);
    		
    		_cellStyles.put(styleKey, cs);
    	}
    	
    	return cs;
    }
}
