package com.ralnoro.stress.jdbc;

import au.com.bytecode.opencsv.CSVReader;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.DateHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;

/**
 * Reads a UTF-8 CSV stream one row at a time, so files of any size can be loaded; the first
 * line holds the column names. Values are read by column position.
 */
public class CSVResultSet extends BaseResultSet implements IFileResultSet {

	/** Milliseconds spent reading and parsing lines so far. */
	public long timeSpentReading;

	private final CSVReader reader;
	private final String[] headers;
	private String[] currentColumns;
	private int currentLine;
	private boolean wasNull;
	private boolean wasError;

	/**
	 * Reads the header line.
	 *
	 * @throws StressException when the stream holds no line at all
	 */
	public CSVResultSet(BufferedInputStream in) throws IOException {
		// A NUL escape character keeps backslashes in the data, as FileLoader reads CSV files.
		reader = new CSVReader(new BufferedReader(new InputStreamReader(in, "UTF8")), ',', '"', '\0');
		headers = readLine();
		if (headers == null) {
			throw new StressException("services.general.import.validation.empty.file.txt");
		}
	}

	private String[] readLine() throws IOException {
		long start = System.currentTimeMillis();
		String[] line = reader.readNext();
		// Time is added even for the read that finds the end of the stream.
		timeSpentReading += System.currentTimeMillis() - start;
		if (line != null) {
			currentLine++;
		}
		return line;
	}

	/**
	 * The line number stays at the last line read when the end is reached.
	 */
	@Override
	public boolean next() throws SQLException {
		try {
			currentColumns = readLine();
		} catch (IOException e) {
			// The failed line was never counted, so the reported number is one past the last line
			// read.
			throw new SQLException("Failed reading line " + (currentLine + 1), e);
		}
		return currentColumns != null;
	}

	@Override
	public String[] getHeaders() {
		return headers;
	}

	@Override
	public int getColumnCount() {
		return headers.length;
	}

	@Override
	public int getCurrentLineNumber() {
		return currentLine;
	}

	@Override
	public boolean isEmptyOrNull() {
		// Before the first next() and after the end, there is no current row, so it counts as
		// empty.
		if (currentColumns != null) {
			for (String col : currentColumns) {
				if (col != null && !col.trim().isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean wasNull() {
		return wasNull;
	}

	@Override
	public boolean wasError() {
		return wasError;
	}

	@Override
	public boolean supportsReadingColumnsByIndex() {
		return true;
	}

	/**
	 * A row shorter than the header line gives null for its missing columns.
	 */
	@Override
	public String getString(Integer colIndex) {
		// colIndex is 1-based. A column past the end of a short row gives null, and an index of 0
		// or less throws ArrayIndexOutOfBoundsException.
		String value = colIndex - 1 < currentColumns.length ? currentColumns[colIndex - 1] : null;
		wasNull = value == null;
		// This is cleared on every read, so it reports only on this value.
		wasError = false;
		return value;
	}

	/**
	 * A blank value gives null with wasNull set; a value that is no date gives null with wasError
	 * set.
	 */
	@Override
	public Date getDate(Integer colIndex) {
		String value = getString(colIndex);
		if (value == null || value.trim().isEmpty()) {
			// wasNull is set here too, because getString set it only for a missing value, not a
			// blank one.
			wasNull = true;
			return null;
		}
		try {
			// The parsed value is turned into a java.sql.Date with the same millisecond time.
			return new Date(DateHelper.toDate(value).getTime());
		} catch (ParseException e) {
			wasError = true;
			return null;
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			reader.close();
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}
}
