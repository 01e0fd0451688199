/*
 * Gives an abstract skeleton of java.sql.ResultSet in which every method declared here except
 * close throws SQLFeatureNotSupportedException. A subclass overrides only the calls its readers
 * make, usually next and a few getters, and any other call fails with an exception instead of
 * returning a default. The class declares no fields and no constructor, so it holds no state; a
 * subclass keeps its own row position and column values. Because no method here is abstract, a
 * subclass that forgets an override still compiles and fails only when that method is called. Each
 * exception message is the bare method name, so overloads of one method give identical text and
 * only the stack trace tells them apart.
 */
package com.ralnoro.stress.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Base of result sets that are not read from a database, such as rows read from a file: every
 * ResultSet method fails with SQLFeatureNotSupportedException, except close, which does nothing.
 * Subclasses override the methods they support.
 */
public abstract class BaseResultSet implements ResultSet {

	/**
	 * The cursor moves absolute, relative, first, last, beforeFirst, afterLast and previous all
	 * throw, so a subclass that overrides only next acts as a forward-only cursor, and any scroll
	 * attempt surfaces as this exception.
	 */
	public boolean absolute(int rows) throws SQLException {
		throw new SQLFeatureNotSupportedException("absolute");
	}

	public void afterLast() throws SQLException {
		throw new SQLFeatureNotSupportedException("afterLast");
	}

	/**
	 * Rewinding is unsupported too, so a subclass's rows can be read once unless it overrides this
	 * and resets its own position.
	 */
	public void beforeFirst() throws SQLException {
		throw new SQLFeatureNotSupportedException("beforeFirst");
	}

	/**
	 * Part of the update API; it throws like every other update call, so there is never pending
	 * update state here to cancel.
	 */
	public void cancelRowUpdates() throws SQLException {
		throw new SQLFeatureNotSupportedException("cancelRowUpdates");
	}

	/**
	 * Throws even though there is nothing to clear, so code that clears warnings as routine
	 * cleanup needs an override in the subclass.
	 */
	public void clearWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException("clearWarnings");
	}

	/**
	 * The only method declared here that succeeds: closing is a no-op, so try-with-resources and
	 * finally blocks can close any subclass without catching SQLFeatureNotSupportedException.
	 */
	public void close() throws SQLException {
	}

	public void deleteRow() throws SQLException {
		// Deleting a row fails, consistent with the rows being read-only unless a subclass builds
		// its own update path.
		throw new SQLFeatureNotSupportedException("deleteRow");
	}

	/**
	 * The label-based getters do not look up an index through this method; each throws on its own,
	 * so a subclass supporting labels overrides the label overloads, and this method as well if
	 * its callers resolve indexes first.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("findColumn");
	}

	public boolean first() throws SQLException {
		throw new SQLFeatureNotSupportedException("first");
	}

	/**
	 * Each column accessor comes as a label overload and an index overload that throw separately;
	 * overriding one leaves the other failing.
	 */
	public java.sql.Array getArray(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getArray");
	}

	public java.sql.Array getArray(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getArray");
	}

	/**
	 * The stream getters throw as well, so a subclass offering streamed column content must
	 * override the exact overload, by label or by index, that its caller uses.
	 */
	public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getAsciiStream");
	}

	public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getAsciiStream");
	}

	/**
	 * The deprecated scale overloads are separate methods from the one-argument getBigDecimal, so
	 * callers still using them need their own overrides.
	 */
	@Deprecated
	public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBigDecimal");
	}

	/**
	 * Produces the same message text as the three other getBigDecimal overloads, since only the
	 * method name is passed.
	 */
	public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBigDecimal");
	}

	@Deprecated
	public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBigDecimal");
	}

	public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBigDecimal");
	}

	/**
	 * Binary streams fail here even for a subclass that overrides getBytes, because neither getter
	 * delegates to the other.
	 */
	public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBinaryStream");
	}

	public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBinaryStream");
	}

	public java.sql.Blob getBlob(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBlob");
	}

	public java.sql.Blob getBlob(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBlob");
	}

	/**
	 * Primitive getters cannot return null, so the usual JDBC pattern follows them with wasNull; a
	 * subclass overriding getBoolean, getInt or a similar getter needs wasNull overridden
	 * alongside.
	 */
	public boolean getBoolean(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBoolean");
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBoolean");
	}

	public byte getByte(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getByte");
	}

	public byte getByte(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getByte");
	}

	/**
	 * Raw bytes are unsupported in both overloads unless overridden.
	 */
	public byte[] getBytes(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBytes");
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getBytes");
	}

	/**
	 * Character streams throw independently of getString; a subclass returning text through
	 * getString does not make this work.
	 */
	public java.io.Reader getCharacterStream(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getCharacterStream");
	}

	public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getCharacterStream");
	}

	public java.sql.Clob getClob(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getClob");
	}

	public java.sql.Clob getClob(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getClob");
	}

	/**
	 * Callers that check for CONCUR_READ_ONLY or CONCUR_UPDATABLE get this exception rather than a
	 * constant until a subclass answers.
	 */
	public int getConcurrency() throws SQLException {
		throw new SQLFeatureNotSupportedException("getConcurrency");
	}

	/**
	 * No database cursor stands behind these rows, so there is no cursor name for positioned
	 * updates to refer to.
	 */
	public String getCursorName() throws SQLException {
		throw new SQLFeatureNotSupportedException("getCursorName");
	}

	/**
	 * The Calendar overloads are separate from the plain date getters; neither delegates to the
	 * other here, so a subclass converting dates overrides whichever form its callers use.
	 */
	public java.sql.Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException("getDate");
	}

	public java.sql.Date getDate(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getDate");
	}

	public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException("getDate");
	}

	public java.sql.Date getDate(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getDate");
	}

	/**
	 * Floating-point getters throw by label and by index; a subclass storing numbers as BigDecimal
	 * must still override these if callers ask for doubles.
	 */
	public double getDouble(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getDouble");
	}

	public double getDouble(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getDouble");
	}

	/**
	 * Fetch hints are rejected on both get and set, so generic code that tunes fetch size or
	 * direction before reading fails unless the subclass overrides them.
	 */
	public int getFetchDirection() throws SQLException {
		throw new SQLFeatureNotSupportedException("getFetchDirection");
	}

	public int getFetchSize() throws SQLException {
		throw new SQLFeatureNotSupportedException("getFetchSize");
	}

	public float getFloat(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getFloat");
	}

	public float getFloat(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getFloat");
	}

	/**
	 * Holdability across commits has no meaning without a connection, and the call throws rather
	 * than naming a constant.
	 */
	public int getHoldability() throws SQLException {
		throw new SQLFeatureNotSupportedException("getHoldability");
	}

	/**
	 * Integer getters are among the usual first overrides for subclasses with numeric columns;
	 * until then both overloads throw.
	 */
	public int getInt(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getInt");
	}

	public int getInt(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getInt");
	}

	public long getLong(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getLong");
	}

	public long getLong(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getLong");
	}

	/**
	 * Code that discovers columns generically, such as mappers reading column labels and types
	 * from metadata, fails here unless a subclass supplies a ResultSetMetaData.
	 */
	public java.sql.ResultSetMetaData getMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException("getMetaData");
	}

	/**
	 * National-character variants are separate from the plain character getters and throw unless
	 * overridden themselves.
	 */
	public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNCharacterStream");
	}

	public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNCharacterStream");
	}

	public java.sql.NClob getNClob(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNClob");
	}

	public java.sql.NClob getNClob(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNClob");
	}

	public String getNString(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNString");
	}

	public String getNString(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNString");
	}

	/**
	 * The typed getObject overloads, one generic on Class and one taking a type map, throw
	 * independently of the plain getObject forms.
	 */
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException("getObject");
	}

	public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException("getObject");
	}

	public Object getObject(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getObject");
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException("getObject");
	}

	public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException {
		throw new SQLFeatureNotSupportedException("getObject");
	}

	/**
	 * Generic readers that copy every column through getObject need this index overload
	 * overridden, since no other getter here falls back to it.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getObject");
	}

	public java.sql.Ref getRef(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getRef");
	}

	public java.sql.Ref getRef(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getRef");
	}

	/**
	 * Throws instead of reporting a row number, so a subclass that wants row numbers tracks its
	 * own position alongside next.
	 */
	public int getRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("getRow");
	}

	public java.sql.RowId getRowId(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getRowId");
	}

	public java.sql.RowId getRowId(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getRowId");
	}

	public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getSQLXML");
	}

	public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getSQLXML");
	}

	public short getShort(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getShort");
	}

	public short getShort(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getShort");
	}

	/**
	 * No Statement owns these rows; callers that walk from the result set back to its statement or
	 * connection fail here.
	 */
	public java.sql.Statement getStatement() throws SQLException {
		throw new SQLFeatureNotSupportedException("getStatement");
	}

	/**
	 * Text readers usually need getString and next first; both getString overloads throw until a
	 * subclass overrides them.
	 */
	public String getString(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getString");
	}

	public String getString(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getString");
	}

	/**
	 * Time values follow the same split as dates: plain and Calendar forms, by label and by index,
	 * each throwing on its own.
	 */
	public java.sql.Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTime");
	}

	public java.sql.Time getTime(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTime");
	}

	public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTime");
	}

	public java.sql.Time getTime(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTime");
	}

	/**
	 * All four timestamp overloads throw; a subclass parsing timestamps from text must override
	 * the exact ones its callers reach.
	 */
	public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTimestamp");
	}

	public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTimestamp");
	}

	public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTimestamp");
	}

	public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTimestamp");
	}

	/**
	 * Reports no forward-only or scrollable type, so code that checks the type before calling
	 * first or previous meets this exception first.
	 */
	public int getType() throws SQLException {
		throw new SQLFeatureNotSupportedException("getType");
	}

	public java.net.URL getURL(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getURL");
	}

	public java.net.URL getURL(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getURL");
	}

	/**
	 * The deprecated unicode stream getters are kept only to satisfy the interface and throw like
	 * the rest.
	 */
	@Deprecated
	public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("getUnicodeStream");
	}

	@Deprecated
	public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getUnicodeStream");
	}

	/**
	 * Throws rather than returning no warnings, so code that logs getWarnings after reading needs
	 * an override.
	 */
	public java.sql.SQLWarning getWarnings() throws SQLException {
		throw new SQLFeatureNotSupportedException("getWarnings");
	}

	/**
	 * Inserting a row needs the insert row that moveToInsertRow would open, which also throws, so
	 * the whole insert path is closed.
	 */
	public void insertRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("insertRow");
	}

	/**
	 * Position queries throw as well, so a subclass that counts rows for next can expose its
	 * position only by overriding isAfterLast, isBeforeFirst, isFirst and isLast.
	 */
	public boolean isAfterLast() throws SQLException {
		throw new SQLFeatureNotSupportedException("isAfterLast");
	}

	public boolean isBeforeFirst() throws SQLException {
		throw new SQLFeatureNotSupportedException("isBeforeFirst");
	}

	/**
	 * Close records nothing here, so this method has no state to answer from; a subclass that must
	 * reject reads after close keeps its own flag and overrides both methods.
	 */
	public boolean isClosed() throws SQLException {
		throw new SQLFeatureNotSupportedException("isClosed");
	}

	public boolean isFirst() throws SQLException {
		throw new SQLFeatureNotSupportedException("isFirst");
	}

	public boolean isLast() throws SQLException {
		throw new SQLFeatureNotSupportedException("isLast");
	}

	/**
	 * From java.sql.Wrapper: probing with isWrapperFor raises this exception instead of answering
	 * false.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new SQLFeatureNotSupportedException("isWrapperFor");
	}

	/**
	 * Jumping to the last row is part of the scrolling API and throws like the other cursor moves.
	 */
	public boolean last() throws SQLException {
		throw new SQLFeatureNotSupportedException("last");
	}

	/**
	 * Insert-row navigation belongs to updatable result sets, which this base is not unless a
	 * subclass overrides the whole update path.
	 */
	public void moveToCurrentRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("moveToCurrentRow");
	}

	public void moveToInsertRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("moveToInsertRow");
	}

	/**
	 * Every subclass that yields rows must override this; left as it is, the first call of a
	 * reading loop throws, so such a subclass cannot be read even as empty.
	 */
	public boolean next() throws SQLException {
		throw new SQLFeatureNotSupportedException("next");
	}

	/**
	 * Moving backwards is unsupported, matching the forward-only behaviour of a subclass that
	 * overrides only next.
	 */
	public boolean previous() throws SQLException {
		throw new SQLFeatureNotSupportedException("previous");
	}

	/**
	 * There is no stored row to reload from, so refreshing throws.
	 */
	public void refreshRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("refreshRow");
	}

	public boolean relative(int rows) throws SQLException {
		throw new SQLFeatureNotSupportedException("relative");
	}

	/**
	 * Row-change detection throws, consistent with every update method below throwing; nothing
	 * here ever marks a row as changed.
	 */
	public boolean rowDeleted() throws SQLException {
		throw new SQLFeatureNotSupportedException("rowDeleted");
	}

	public boolean rowInserted() throws SQLException {
		throw new SQLFeatureNotSupportedException("rowInserted");
	}

	public boolean rowUpdated() throws SQLException {
		throw new SQLFeatureNotSupportedException("rowUpdated");
	}

	/**
	 * The setter side of the fetch hints throws too, so a caller cannot even pass FETCH_FORWARD as
	 * a harmless default.
	 */
	public void setFetchDirection(int direction) throws SQLException {
		throw new SQLFeatureNotSupportedException("setFetchDirection");
	}

	public void setFetchSize(int rows) throws SQLException {
		throw new SQLFeatureNotSupportedException("setFetchSize");
	}

	/**
	 * Throws for every interface, including ResultSet and this class itself.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLFeatureNotSupportedException("unwrap");
	}

	/**
	 * From here to updateTimestamp every update method throws, so callers cannot change rows
	 * unless a subclass overrides the updates it needs together with updateRow or insertRow.
	 */
	public void updateArray(String columnLabel, java.sql.Array x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateArray");
	}

	public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateArray");
	}

	/**
	 * The int-length, long-length and no-length stream overloads are three separate methods;
	 * overriding one does not cover the others.
	 */
	public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream");
	}

	public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream");
	}

	public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream");
	}

	public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream");
	}

	public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream");
	}

	public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateAsciiStream");
	}

	/**
	 * Decimal updates by label and by index each throw independently.
	 */
	public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBigDecimal");
	}

	public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBigDecimal");
	}

	/**
	 * Binary stream updates repeat the three-way length split of the ASCII ones, times label and
	 * index, for six methods in all.
	 */
	public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream");
	}

	public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream");
	}

	public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream");
	}

	public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream");
	}

	public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream");
	}

	public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBinaryStream");
	}

	/**
	 * Blob updates come in stream-with-length, stream and Blob forms, each by label and by index:
	 * six methods that each throw on their own.
	 */
	public void updateBlob(String columnLabel, java.io.InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob");
	}

	public void updateBlob(String columnLabel, java.io.InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob");
	}

	public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob");
	}

	public void updateBlob(int columnIndex, java.io.InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob");
	}

	public void updateBlob(int columnIndex, java.io.InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob");
	}

	public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBlob");
	}

	/**
	 * Primitive updates such as boolean, byte, double, float, int, long and short all throw, in
	 * both label and index forms.
	 */
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBoolean");
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBoolean");
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateByte");
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateByte");
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBytes");
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateBytes");
	}

	/**
	 * Character stream updates follow the same int, long and no-length pattern as the byte
	 * streams.
	 */
	public void updateCharacterStream(String columnLabel, java.io.Reader x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream");
	}

	public void updateCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream");
	}

	public void updateCharacterStream(String columnLabel, java.io.Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream");
	}

	public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream");
	}

	public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream");
	}

	public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateCharacterStream");
	}

	/**
	 * Clob updates mirror the Blob ones, with a Reader in place of an InputStream.
	 */
	public void updateClob(String columnLabel, java.io.Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob");
	}

	public void updateClob(String columnLabel, java.io.Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob");
	}

	public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob");
	}

	public void updateClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob");
	}

	public void updateClob(int columnIndex, java.io.Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob");
	}

	public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateClob");
	}

	/**
	 * Date updates take only java.sql.Date, and neither overload accepts it.
	 */
	public void updateDate(String columnLabel, java.sql.Date x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateDate");
	}

	public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateDate");
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateDouble");
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateDouble");
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateFloat");
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateFloat");
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateInt");
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateInt");
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateLong");
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateLong");
	}

	/**
	 * Unlike updateCharacterStream, the national-character stream updates have no int-length
	 * overload, so only four methods exist for them here.
	 */
	public void updateNCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNCharacterStream");
	}

	public void updateNCharacterStream(String columnLabel, java.io.Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNCharacterStream");
	}

	public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNCharacterStream");
	}

	public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNCharacterStream");
	}

	/**
	 * NClob updates mirror the Clob ones and throw the same way.
	 */
	public void updateNClob(String columnLabel, java.io.Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob");
	}

	public void updateNClob(String columnLabel, java.io.Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob");
	}

	public void updateNClob(String columnLabel, java.sql.NClob x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob");
	}

	public void updateNClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob");
	}

	public void updateNClob(int columnIndex, java.io.Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob");
	}

	public void updateNClob(int columnIndex, java.sql.NClob x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNClob");
	}

	/**
	 * Updates for national strings are separate from updateString and also throw.
	 */
	public void updateNString(String columnLabel, String x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNString");
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNString");
	}

	/**
	 * Setting a column to SQL NULL is an update too and fails the same way.
	 */
	public void updateNull(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNull");
	}

	public void updateNull(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateNull");
	}

	/**
	 * The scaleOrLength overloads and the plain ones are separate methods, by label and by index,
	 * so all four need overrides for a subclass to accept object updates.
	 */
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateObject");
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateObject");
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateObject");
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateObject");
	}

	public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateRef");
	}

	public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateRef");
	}

	/**
	 * Applying pending updates throws, so even a subclass that overrides individual update methods
	 * needs this override to apply them.
	 */
	public void updateRow() throws SQLException {
		throw new SQLFeatureNotSupportedException("updateRow");
	}

	/**
	 * Row id, SQLXML and Ref updates belong to database-backed rows and are unsupported here.
	 */
	public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateRowId");
	}

	public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateRowId");
	}

	public void updateSQLXML(String columnLabel, java.sql.SQLXML x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateSQLXML");
	}

	public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateSQLXML");
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateShort");
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateShort");
	}

	/**
	 * String updates throw by label and by index; a subclass overriding getString still has
	 * read-only text columns unless it overrides these.
	 */
	public void updateString(String columnLabel, String x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateString");
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateString");
	}

	public void updateTime(String columnLabel, java.sql.Time x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateTime");
	}

	public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateTime");
	}

	/**
	 * The last update pair; like the rest, it leaves the column unchanged and throws.
	 */
	public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateTimestamp");
	}

	public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
		throw new SQLFeatureNotSupportedException("updateTimestamp");
	}

	/**
	 * The null check for the most recent getter throws, so code that reads a primitive 0 and then
	 * asks whether it was NULL fails unless the subclass records whether its last value was null.
	 */
	public boolean wasNull() throws SQLException {
		throw new SQLFeatureNotSupportedException("wasNull");
	}
}
