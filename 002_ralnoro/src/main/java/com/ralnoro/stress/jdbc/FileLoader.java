/*
 * Presents an Excel workbook, a CSV file or the rows of an SQL query as a forward-only result set
 * whose first row is the header row. getResultSet tries to read the stream as a workbook and falls
 * back to CSV on any exception. Subclasses supply only size() and the raw values of the current
 * line. FileResultSet moves the 1-based cursor, loads currentColumns and resolves each column name
 * through a case-insensitive header index. The typed getters convert those strings and set the
 * wasNull and wasError flags, which callers read after each getter call.
 */
package com.ralnoro.stress.jdbc;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.BaseResultSet;
import com.ralnoro.stress.util.DateHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class FileLoader {
	
	private static final Log log = LogFactory.getLog(FileLoader.class);

	private FileLoader() {
		
	}
	
	/**
	 * Any exception from the workbook parser, not only a format error, sends the same buffered
	 * stream on to the CSV parser. CSV parse errors propagate as IOException.
	 */
	public static FileResultSet getResultSet(InputStream in) throws IOException {
		BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
		FileResultSet resultSet;
		try {
			resultSet = new ExcelFileResultSet(bufferedInputStream);
		} catch (Exception e) {
			log.debug("Got an " + e.getClass().getSimpleName() + " trying to parse the input as excel file, trying as CSV", e);
			resultSet = new CSVFileResultSet(bufferedInputStream);
		}
		return resultSet;
	}
	
	public static abstract class FileResultSet extends BaseResultSet implements IFileResultSet {
		/**
		 * 1-based number of the line loaded into currentColumns, and 0 before the first next().
		 * The row at list or sheet index currentLine - 1 is the current one.
		 */
		protected int currentLine = 0;
		protected String[] headers;
		/**
		 * Maps each trimmed, upper-cased header to its column indexes in left-to-right order.
		 * Duplicate headers therefore share one key, with several indexes.
		 */
		protected ListMultimap<String, Integer> headerMultiMap;
		protected String[] currentColumns;
		protected boolean wasNull;
		protected boolean wasError;
		
		/**
		 * Only moves the cursor onto the header line. It does not reload currentColumns.
		 */
		@Override
		public boolean first() throws SQLException {
			currentLine = 1;
			return true;
		}
		
		public int getCurrentLineNumber() {
			return currentLine;
		}
		
		public String[] getHeaders() {
			return headers;
		}
		
		/**
		 * Subtracts the header line. Both an empty source and a header-only source give 0.
		 */
		public int getNumDataRows() {
			return Math.max(0, size() - 1);
		}

		@Override
		public boolean next() {
			boolean hasNext = currentLine++ < size();
			if (hasNext) {
				currentColumns = getCurrentLineValues();
			} else {
				close();
			}
			return hasNext;
		}
		
		@Override
		public String getString(String colName) {
			return getString(colName, 0);
		}
		
		/**
		 * The index picks among columns that share the same header, where 0 is the first. An
		 * unknown name or an out-of-range index gives null and sets wasError.
		 */
		public String getString(String colName, int index) {
			String value = null;
			value = getValue(colName, index);
			wasNull = value == null;
			return value;
		}
		
		@Override
		public int getInt(String colName) {
			return getInt(colName, 0);
		}
		
		/**
		 * Returns 0 when the value is missing, blank or not a number. The (int) cast truncates, so
		 * "3.7" gives 3 and "1e3" gives 1000. Only a blank value sets wasNull to true here.
		 */
		public int getInt(String colName, int index) {
			int value = 0;
			String strValue = getValue(colName, index);
			if (strValue != null) {
				strValue = strValue.trim();
				if (strValue.length() > 0) {
					try {
						value = (int) Double.parseDouble(strValue);
					} catch (NumberFormatException nfe) {
						wasError = true;
					}
				} else {
					wasNull = true;
				}
			}
			return value;
		}
		
		@Override
		public BigDecimal getBigDecimal(String colName) {
			return getBigDecimal(colName, 0);
		}
		
		@Override
		public BigDecimal getBigDecimal(String colName, int index) {
			BigDecimal value = BigDecimal.valueOf(0);
			String strValue = getValue(colName, index);
			if (strValue != null) {
				strValue = strValue.trim();
				if (strValue.length() > 0) {
					try {
						value = new BigDecimal(strValue);
					} catch (NumberFormatException nfe) {
						wasError = true;
					}
				} else {
					wasNull = true;
				}
			}
			return value;
		}
		
		@Override
		public java.sql.Date getDate(String colName) {
			return getDate(colName, 0);
		}
		
		/**
		 * Shared across calls and reset at the start of every getDate call. It holds the last
		 * parsed date.
		 */
		java.util.Date value = null;
		public java.sql.Date getDate(String colName, int index) {
			value = null;
			String strValue = getValue(colName, index);
			if (strValue != null) {
				strValue = strValue.trim();
				if (strValue.length() > 0) {
					try {
						value = DateHelper.toDate(strValue);
					} catch (ParseException pe) {
						// Second attempt, used only when DateHelper rejects the text. It is a
						// lenient day-month name-two digit year pattern such as "05-Mar-21". If
						// this also fails, wasError is set and null is returned.
						DateFormat parser = new SimpleDateFormat("dd-MMM-yy");
						parser.setLenient(true);
						try {
							value = parser.parse(strValue);
						} catch (ParseException e) {
							wasError = true;
						}
					}
				} else {
					wasNull = true;
				}
			}
			return value != null ? new java.sql.Date(value.getTime()) : null;
		}

		/**
		 * True when no line is loaded, the line has no cells, or every cell is null or whitespace.
		 * This lets callers skip blank spreadsheet or CSV rows.
		 */
		public boolean isEmptyOrNull() {
			boolean emptyOrNull = true;
			if (currentColumns != null && currentColumns.length > 0) {
				for (String col : currentColumns) {
					if (col != null && !col.trim().isEmpty()) {
						emptyOrNull = false;
						break;
					}
				}
			}
			return emptyOrNull;
		}
		
		public int getColumnCount() {
			return headers.length;
		}
		
		@Override
		public boolean wasNull() {
			return wasNull;
		}
		
		public boolean wasError() {
			return wasError;
		}
		
		/**
		 * Fails with a StressException when the source has no lines at all. Null header cells get
		 * no entry, so those columns cannot be looked up by name.
		 */
		protected void initHeaders() throws IOException {
			if (!next()) {
				throw new StressException("services.general.import.validation.empty.file.txt");
			}
			headers = currentColumns;
			headerMultiMap = ArrayListMultimap.create();
			for (int i=0; i < headers.length; i++) {
				if (headers[i] != null) {
					headerMultiMap.put(headers[i].trim().toUpperCase(), i);
				}
			}
		}
		
		/**
		 * Example: headers "Amount" and " amount " both map to AMOUNT with indexes [0, 1], so
		 * getValue("amount", 1) reads column 1. A column beyond a short row's length gives null
		 * but not an error.
		 */
		private String getValue(String colName, int index) {
			String value = null;
			List<Integer> listOfColIdx = headerMultiMap.get(colName.trim().toUpperCase());
			Integer colIdx = null;
			if (listOfColIdx.size() > 0 && index >= 0 && index < listOfColIdx.size()) {
				colIdx = listOfColIdx.get(index);
			}
			
			if (colIdx != null) {
				value = colIdx < currentColumns.length ? currentColumns[colIdx] : null;
				wasError = false;
			} else {
				wasError = true;
			}
			wasNull = value == null;
			return value;
		}
		
		protected abstract int size();
		protected abstract String[] getCurrentLineValues();
		public void close() {
			
		}
	}

	/**
	 * Reads only the first sheet. Sheet row currentLine - 1 is read on demand as formatted
	 * strings.
	 */
	private static class ExcelFileResultSet extends FileResultSet {
		private  Sheet sheet;
		private  SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");
		public ExcelFileResultSet(BufferedInputStream bufferedInputStream) 
				throws InvalidFormatException, IOException {
			Workbook workbook = WorkbookFactory.create(bufferedInputStream);
			if (workbook == null) {
				throw new InvalidFormatException("couldn't open workbook");
			}
			sheet = workbook.getSheetAt(0);
			if (sheet == null) {
				throw new InvalidFormatException("No sheet defined!");
			}
			initHeaders();
		}

		@Override
		protected int size() {
			// Counts up to the last row index, so gaps in the sheet count as lines. A missing row
			// comes back as an empty array.
			return sheet.getPhysicalNumberOfRows() > 0 ? sheet.getLastRowNum() + 1 : 0;
		}

		@Override
		protected String[] getCurrentLineValues() {
			Row row = sheet.getRow(currentLine - 1);
	    	DataFormatter formatter = new DataFormatter(); 
			String[] cols;
			if (row == null) {
				cols = new String[0];
			} else {
				// getLastCellNum is one past the last cell index, so unfilled cells in between
				// stay null in the array.
				int numCols = row.getPhysicalNumberOfCells() == 0 ? 0 : (int) row.getLastCellNum();
				cols = new String[numCols];
				for (int j=0; j < numCols; j++) {
					Cell cell = row.getCell(j);
					if(cell != null) {
						String value = null;
						if(cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
							// Percent-formatted numbers keep their displayed text, for example
							// "12%". Date-formatted numbers become yyyy-MM-dd. Other numbers use
							// plain decimal notation, for example 1.0E10 becomes "10000000000" and
							// 42 becomes "42.0".
							if (cell.getCellStyle().getDataFormatString().endsWith("%")) {
								value = formatter.formatCellValue(cell);
							} else if(DateUtil.isCellDateFormatted(cell))  {
					        	java.util.Date cellDate = cell.getDateCellValue();
					            value = dtFormat.format(cellDate);
					        } else {
					            BigDecimal bd = BigDecimal.valueOf(cell.getNumericCellValue());
					            value = bd.toPlainString();		
					        }
						} else {
							// Converts the in-memory cell to string type first, so booleans and
							// formulas are read as text.
							cell.setCellType(Cell.CELL_TYPE_STRING);		
							value = cell.getStringCellValue();	
						}
						cols[j] = value;
					}
				}
			}
			return cols;
		}	
	}
	
	public static class CSVFileResultSet extends FileResultSet {
		private CSVReader reader;
		private List<String[]> csvContents;
		public CSVFileResultSet(BufferedInputStream bufferedInputStream) throws IOException {
			// Reads the input as UTF-8, with a comma separator and double-quote quoting. '\0' is
			// passed as the escape character.
			reader = new CSVReader(new BufferedReader(new InputStreamReader(bufferedInputStream, "UTF8")), ',', '"', '\0');
			// The whole file is loaded into memory here. The cursor then only indexes into
			// csvContents.
			csvContents = reader.readAll(); 
			initHeaders();
		}
		
		@Override
		public int size() {
			return csvContents.size();
		}

		@Override
		protected String[] getCurrentLineValues() {
			return csvContents.get(currentLine - 1);
		}
		
		/**
		 * Called from next() once the cursor passes the last line. Errors on close are only
		 * logged.
		 */
		@Override
		public void close() {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					log.debug("failed to close csv reader - should be ok", ioe);
				}
			}
		}
	}
	
	/**
	 * Holds the query rows as typed objects, with a header row of column names stored at index 0
	 * so the base cursor logic applies unchanged. A query that returns no rows leaves the list
	 * empty, so initHeaders throws.
	 */
	public static class DataSetFileResultSet extends FileResultSet {
		private JdbcTemplate sasJdbcTemplate;
		private List<Object[]> dsContents = new ArrayList<Object[]>();
		private Map<String,String> colNameOverrides;
		public DataSetFileResultSet(JdbcTemplate sasJdbcTemplate, String sql, Map<String,String> colnameOverrides) throws IOException, SQLException {
			this.sasJdbcTemplate = sasJdbcTemplate;
			this.colNameOverrides = colnameOverrides;
			resetData(sql);
			currentLine = 0;
			initHeaders();
		}
		
		public DataSetFileResultSet(JdbcTemplate sasJdbcTemplate, String sql) throws IOException, SQLException {
			this.sasJdbcTemplate = sasJdbcTemplate;
			resetData(sql);
			currentLine = 0;
			initHeaders();
		}
		
		/**
		 * A VARCHAR value of "." in a column listed in varsWithMissing drops the whole row. Names
		 * are compared case-insensitively against the database column name, not the override.
		 * Afterwards the cursor is left on the header line, so the next next() returns the first
		 * data row.
		 */
		public void resetData(String sql, String... varsWithMissing) throws SQLException {
			Set<String> varsWithMissingSet = new HashSet<String>(); 
			if (varsWithMissing != null) {
				for (String vwm : varsWithMissing) {
					varsWithMissingSet.add(vwm.toUpperCase());
				}
			}
			dsContents.clear();
			
			sasJdbcTemplate.query(sql, 
					new RowCallbackHandler() {
						ResultSetMetaData meta = null;
						int numColumns;
						public void processRow(ResultSet rs) throws SQLException {
							// The metadata is taken from the first row only. Override keys must
							// match the database column name exactly.
							if (meta == null) {
								meta = rs.getMetaData();
								numColumns = meta.getColumnCount();
								String[] headers = new String[numColumns];
								for (int i=0; i < numColumns; i++) {
									String colName = meta.getColumnName(i+1);
									if (colNameOverrides != null) {
										String override = colNameOverrides.get(colName);
										if (override != null) {
											colName = override;
										}
									}
									headers[i] = colName;
								}
								dsContents.add(headers);
							}
							Object[] row = new Object[numColumns];
							boolean foundMissing = false;
							for (int i=0; i < numColumns; i++) {
								// Only DOUBLE, DATE, TIMESTAMP and VARCHAR columns are filled; any
								// other column type stays null in the row.
								switch (meta.getColumnType(i+1)) {
								case java.sql.Types.DOUBLE:
									row[i] = rs.getBigDecimal(i+1);
									break;
			
								case java.sql.Types.DATE:
									row[i] = rs.getDate(i+1);
									break;

								case java.sql.Types.TIMESTAMP:
									row[i] = rs.getTimestamp(i+1);
									break;

								case java.sql.Types.VARCHAR:
									String val = rs.getString(i+1);
									if (val != null) {
										val = val.trim();
									}
									if (".".equals(val) && varsWithMissingSet.contains(meta.getColumnName(i+1).toUpperCase())) {
										foundMissing = true;
									} else {
										row[i] = val;
									}
									break;
									
								default:
									break;
								}
							}
							if (!foundMissing) {
								dsContents.add(row);
							}
						}
					});
			first();
		}

		@Override
		public int size() {
			return dsContents.size();
		}
	
		@Override	
		protected String[] getCurrentLineValues() {
			// Converts typed values with toString, so the header array and the string-based
			// getters such as getInt see text.
			Object[] currentRow = dsContents.get(currentLine-1);
			final int numCols = currentRow.length;
			String[] stringRow = new String[numCols];
			
			for (int i=0; i < numCols; i++) {
				stringRow[i] = currentRow[i] != null ? currentRow[i].toString() : null;
			}
			return stringRow;
		}
		
		/**
		 * The overridden getters read the typed object directly and always use the first column
		 * with a given name.
		 */
		@Override
		public String getString(String colName) {
			Object value = getValue(colName);
			if (value != null) {
				value = value.toString();
			}
			return (String) value;
		}

		/**
		 * Expects the column to hold a BigDecimal, as DOUBLE columns do, or to be null.
		 */
		@Override
		public BigDecimal getBigDecimal(String colName) {
			return (BigDecimal) getValue(colName);
		}

		@Override
		public java.sql.Date getDate(String colName) {
			// Returns null when the value is null.
			Object value = getValue(colName);
			return value != null ? new java.sql.Date(((java.util.Date) value).getTime()) : null;
		}

		/**
		 * DATE values are converted to a Timestamp with the same millisecond time. TIMESTAMP
		 * values are returned as stored.
		 */
		@Override
		public java.sql.Timestamp getTimestamp(String colName) {
			Object value = getValue(colName);
			if (value == null || value instanceof java.sql.Timestamp) {
				return (java.sql.Timestamp) value;
			}
			return new java.sql.Timestamp(((java.util.Date) value).getTime());
		}

		private Object getValue(String colName) {
			List<Integer> listOfColIdx = headerMultiMap.get(colName.trim().toUpperCase());
			Integer colIdx = listOfColIdx.size() > 0 ? listOfColIdx.get(0) : null;
			
			Object value = null;
			if (colIdx != null) {
				Object[] currentRow = dsContents.get(currentLine - 1);
				value = colIdx < currentRow.length ? currentRow[colIdx] : null; 
				wasError = false;
			} else {
				wasError = true;
			}
			wasNull = value == null;
			return value;
		}
	}

}
