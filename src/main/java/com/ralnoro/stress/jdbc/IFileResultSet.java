package com.ralnoro.stress.jdbc;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Rows of a data file (CSV, workbook or exported data set) read one at a time, as data loads
 * read them. The first line of the file holds the column names; line numbers count it, so the
 * first data row is line 2. Columns are read by their 1-based position among the headers;
 * wasNull and wasError tell about the value read last.
 */
public interface IFileResultSet {

	/**
	 * Moves to the next row.
	 *
	 * @return false when there are no more rows
	 */
	boolean next() throws SQLException;

	/**
	 * @return the column names, in file order
	 */
	String[] getHeaders();

	/**
	 * This is the number of header columns. Data rows may hold fewer or more cells.
	 */
	int getColumnCount();

	/**
	 * @return the number of the line the current row was read from
	 */
	int getCurrentLineNumber();

	/**
	 * @return true when no cell of the current row holds more than blanks
	 */
	boolean isEmptyOrNull();

	/**
	 * @return true when the value read last was missing
	 */
	boolean wasNull();

	/**
	 * @return true when the value read last could not be converted, or its column is unknown
	 */
	boolean wasError();

	/**
	 * @return whether getString(Integer) and getDate(Integer) can be used
	 */
	default boolean supportsReadingColumnsByIndex() {
		return true;
	}

	/**
	 * @return the 1-based position of the first column of this name, ignoring case and
	 *         surrounding blanks, or null when there is none
	 */
	default Integer getColumnIndex(String colName) {
		String[] headers = getHeaders();
		for (int i = 0; i < headers.length; i++) {
			// colName must not be null. Headers are trimmed and compared without case, the same
			// way as in sameNameColumnsBefore.
			if (headers[i] != null && headers[i].trim().equalsIgnoreCase(colName.trim())) {
				return i + 1;
			}
		}
		return null;
	}

	/**
	 * Reads a value of the current row by column position. By default this reads the column by
	 * its name through getString(String, int), counting earlier columns of the same name.
	 */
	default String getString(Integer colIndex) {
		String[] headers = getHeaders();
		String name = headers[colIndex - 1];
		// With headers [Amount, Date, amount] and colIndex 3, this reads getString("amount", 1),
		// the second column of that name.
		return name != null ? getString(name, sameNameColumnsBefore(headers, colIndex)) : null;
	}

	/**
	 * Reads a date of the current row by column position; a value that is no date gives null and
	 * sets wasError. By default this reads the column by its name through getDate(String, int).
	 */
	default Date getDate(Integer colIndex) {
		String[] headers = getHeaders();
		String name = headers[colIndex - 1];
		return name != null ? getDate(name, sameNameColumnsBefore(headers, colIndex)) : null;
	}

	/**
	 * Reads the index-th column of this name (0 for the first) of the current row. Result sets
	 * that read columns by position themselves need not support it.
	 */
	default String getString(String colName, int index) {
		// An implementation whose supportsReadingColumnsByIndex depends on the defaults must
		// override this and the date version.
		throw new UnsupportedOperationException("Columns are read by position");
	}

	/**
	 * The date counterpart of getString(String, int).
	 */
	default Date getDate(String colName, int index) {
		throw new UnsupportedOperationException("Columns are read by position");
	}

	/**
	 * @return the java.sql.Types type of the values of a column; file values are text
	 */
	default int getColumnType(int colIndex) throws SQLException {
		return Types.VARCHAR;
	}

	/**
	 * Counts the columns before the given 1-based position that have the same name.
	 */
	static int sameNameColumnsBefore(String[] headers, int colIndex) {
		// The header at colIndex must be non-null. Both default callers check this first.
		String name = headers[colIndex - 1].trim();
		int count = 0;
		// Only columns to the left of colIndex are counted, so the first column of a name gets 0.
		for (int i = 0; i < colIndex - 1; i++) {
			if (headers[i] != null && headers[i].trim().equalsIgnoreCase(name)) {
				count++;
			}
		}
		return count;
	}
}
