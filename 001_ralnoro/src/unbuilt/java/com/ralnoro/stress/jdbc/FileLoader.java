package com.ralnoro.stress.jdbc;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class FileLoader
{
	private static final Log log = LogFactory.getLog(FileLoader.class);

	private FileLoader()
	{
	}

	/**
	 * Parse the input stream as either excel or csv file
	 * @param  in         The file input stream
	 * @return            A <code>FileResultSet</code> that can be used to traverse the contents of the file
	 * @throws IOException
	 */
	public static FileResultSet getResultSet(InputStream in) throws IOException
	{
		// The same buffered stream is reused for the CSV attempt after the Excel attempt fails, so
		// whatever the Excel parser consumed is not rewound here.
		BufferedInputStream bufferedInputStream = new BufferedInputStream(in);

		FileResultSet resultSet;
		try
		{
			// Excel is tried first; any exception, not only format errors, falls through to CSV.
			resultSet = new ExcelFileResultSet(bufferedInputStream);
		}
		catch (Exception e)
		{
			log.debug("Got an " + e.getClass().getSimpleName() + " trying to parse the input as excel file, trying as CSV", e);

			resultSet = new CSVFileResultSet(bufferedInputStream);
		}

		return resultSet;
	}

	/**
	 * Row 1 is always consumed as headers by initHeaders, so data rows start at currentLine 2.
	 */
	public static abstract class FileResultSet
	{
		protected int currentLine = 0;
		protected String[] headers;
		protected Map<String, Integer> headerMap;
		protected String[] currentColumns;
		protected boolean wasNull;
		protected boolean wasError;

		public int getCurrentLineNumber()
		{
			return currentLine;
		}

		public String[] getHeaders()
		{
			return headers;
		}

		public int getNumDataRows()
		{
			// Excludes the header row and never goes negative; for example size 5 gives 4 data
			// rows, size 0 gives 0.
			return Math.max(0, size() - 1);
		}

		public boolean next()
		{
			// currentLine is 1-based after increment; it is incremented even when the end is
			// reached, so further calls keep returning false.
			boolean hasNext = currentLine++ < size();
			if (hasNext)
			{
				currentColumns = getCurrentLineValues();
			}
			else
			{
				// Reaching the end releases resources; next() after that will not reopen them.
				close();
			}

			return hasNext;
		}

		public String getString(String colName)
		{
			String value = null;
			value = getValue(colName);

			wasNull = value == null;

			return value;
		}

		/**
		 * Returns the value of the designated column in the current row of this ResultSet object
		 * as a 4 byte integer in the Java programming language
		 * @param colName the name of the column
		 * @return
		 */
		public int getInt(String colName)
		{
			// Missing, empty and unparsable values all return 0; check wasNull() and wasError() to
			// tell them apart.
			int value = 0;

			String strValue = getValue(colName);
			if (strValue != null)
			{
				strValue = strValue.trim();
				if (strValue.length() > 0)
				{
					try
					{
						value = Integer.valueOf(strValue);
					}
					catch (NumberFormatException nfe)
					{
						// wasNull stays false on a parse error because getValue set it before
						// parsing.
						wasError = true;
					}
				}
				else
				{
					wasNull = true;
				}
			}

			return value;
		}

		/**
		 * Returns the value of the designated column in the current row of this ResultSet object
		 * as a BigDecimal in the Java programming language
		 * @param colName the name of the column
		 * @return
		 */
		public BigDecimal getBigDecimal(String colName)
		{
			// Defaults to zero rather than null, so wasNull() and wasError() must be checked.
			BigDecimal value = BigDecimal.valueOf(0);

			String strValue = getValue(colName);
			if (strValue != null)
			{
				strValue = strValue.trim();
				if (strValue.length() > 0)
				{
					try
					{
						value = new BigDecimal(strValue);
					}
					catch (NumberFormatException nfe)
					{
						wasError = true;
					}
				}
				else
				{
					wasNull = true;
				}
			}

			return value;
		}

		/**
		 * Returns the value of the designated column in the current row of this ResultSet object
		 * as a <code>java.util.Date</code> object in the Java programming language
		 * @param colName the name of the column
		 * @return
		 */
		public Date getDate(String colName)
		{
			Date value = null;

			String strValue = getValue(colName);
			if (strValue != null)
			{
				strValue = strValue.trim();
				if (strValue.length() > 0)
				{
					try
					{
						// Numeric strings are treated as Excel serial dates, since Excel cells are
						// read as strings.
						value = DateUtil.getJavaDate(Double.parseDouble(strValue));
					}
					catch (NumberFormatException nfe)
					{
						DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
						// Strict parsing rejects out-of-range fields such as 13/40/2020 instead of
						// rolling them over.
						format.setLenient(false);

						try
						{
							value = format.parse(strValue);
						}
						catch (ParseException pe)
						{
							wasError = true;
						}
					}
				}
				else
				{
					wasNull = true;
				}
			}

			return value;
		}

		/**
		 * returns true if every column in the row is null or empty
		 * @return
		 */
		public boolean isEmptyOrNull()
		{
			boolean isEmpty = true;

			if (currentColumns != null && currentColumns.length > 0)
			{
				for (String col : currentColumns)
				{
					// A row of whitespace-only cells counts as empty.
					if (col != null && ! col.trim().isEmpty())
					{
						isEmpty = false;
						break;
					}
				}
			}

			return isEmpty;
		}

		public int getColumnCount()
		{
			// Throws if called before initHeaders has run.
			return headers.length;
		}

		/**
		 * Reports whether the last value read was null.
		 * @return
		 */
		public boolean wasNull()
		{
			return wasNull;
		}

		/**
		 * Reports whether the last value read had an error, such as conversion error
		 * @return
		 */
		public boolean wasError()
		{
			return wasError;
		}

		protected void initHeaders() throws IOException
		{
			if (!next())
				throw new IOException("Empty file.");

			// Header text is later matched case-insensitively and trimmed; on duplicate headers
			// the last column wins.
			headers = currentColumns;
			headerMap = new HashMap<>(headers.length);

			for (int i = 0; i < headers.length; i++)
			{
				if (headers[i] != null)
					headerMap.put(headers[i].trim().toUpperCase(), i);
			}
		}

		//
		// private helper methods
		//

		private String getValue(String colName)
		{
			String value = null;

			Integer colIdx = headerMap.get(colName.trim().toUpperCase());
			if (colIdx != null)
			{
				// Short rows (CSV lines or Excel rows with trailing blank cells) yield null for
				// missing columns.
				value = colIdx < currentColumns.length ? currentColumns[colIdx] : null;
				// wasError is reset on every successful lookup, so it reflects only the most
				// recent read.
				wasError = false;
			}
			else
			{
				wasError = true;
			}

			wasNull = value == null;
			return value;
		}

		protected void close()
		{
			// nothing by default
		}

		/**
		 * @return the number of rows in the file, including the header row
		 */
		protected abstract int size();

		/**
		 * Called with currentLine already advanced, so implementations read index currentLine - 1.
		 */
		protected abstract String[] getCurrentLineValues();

	}

	private static class ExcelFileResultSet extends FileResultSet
	{
		private Sheet sheet;

		public ExcelFileResultSet(BufferedInputStream bufferedInputStream) throws InvalidFormatException, IOException
		{
			Workbook workbook = WorkbookFactory.create(bufferedInputStream);
			if (workbook == null)
				throw new InvalidFormatException("couldn't open workbook");

			sheet = workbook.getSheetAt(0);
			if (sheet == null)
				throw new InvalidFormatException("No sheet defined!");

			initHeaders();
		}

		/**
		 * @return the number of rows up to the last one, including any blank rows in between.
		 */
		@Override
		protected int size()
		{
			// Uses the last row index so blank rows in between still count; physical count guards
			// the empty-sheet case where getLastRowNum is 0.
			return sheet.getPhysicalNumberOfRows() > 0 ? sheet.getLastRowNum() + 1 : 0;
		}

		@Override
		protected String[] getCurrentLineValues()
		{
			// Missing rows return an empty array, which isEmptyOrNull reports as empty.
			Row row = sheet.getRow(currentLine - 1);

			String cols[];
			if (row == null)
			{
				cols = new String[0];
			}
			else
			{
				// getLastCellNum is one past the last index; a row with no cells is forced to 0
				// columns.
				int numCols = row.getPhysicalNumberOfCells() == 0 ? 0 : row.getLastCellNum();
				cols = new String[numCols];

				for (int j = 0; j < numCols; j++)
				{
					Cell cell = row.getCell(j);
					if (cell != null)
					{
						// Forces every cell to text so numeric and date cells come back as
						// strings; this mutates the in-memory cell.
						cell.setCellType(Cell.CELL_TYPE_STRING);
						String value = cell.getStringCellValue();
						cols[j] = value;
					}
				}
			}

			return cols;
		}
	}

	private static class CSVFileResultSet extends FileResultSet
	{
		private CSVReader reader;
		private List<String[]> csvContents;

		public CSVFileResultSet(BufferedInputStream bufferedInputStream) throws IOException
		{
			reader = new CSVReader(new BufferedReader(new InputStreamReader(bufferedInputStream)));
			// The whole file is read into memory up front; size() depends on this list.
			csvContents = reader.readAll();

			initHeaders();
		}

		@Override
		public int size()
		{
			return csvContents.size();
		}

		@Override
		protected String[] getCurrentLineValues()
		{
			return csvContents.get(currentLine - 1);
		}

		@Override
		protected void close()
		{
			if (reader != null)
				try
				{
					reader.close();
				}
				catch (IOException ioe)
				{
					// A close failure is logged only, since all contents were already read.
					log.debug("failed to close csv reader - should be ok", ioe);
				}
		}
	}

}
