/*
 * Wraps a pooled data source with a chosen schema name and offers static JDBC helpers: running a
 * SQL script as one batch, single updates, sequence values, column-name lookup, and building
 * comma-separated value lists for SQL. The constructor picks the schema, points the pool's test
 * query at it through search_path, derives the companion "_rdm" schema name, and publishes the
 * instance in the static jdbcUtil field. The toList overloads wrap a collection or array in a
 * small SET iterator and feed one private formatter, whose behaviour is chosen by VM flags.
 */
package com.ralnoro.stress.jdbc;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.rowset.SqlRowSetMetaData;

public class JdbcUtil
{
	private static Logger log = Logger.getLogger(JdbcUtil.class);
	private String schemaName;
	private String rdmSchemaName;
	/**
	 * Must be non-null before setSchemaName runs, because that method changes the pool's test
	 * query.
	 */
	private AtomikosNonXADataSourceBean dataSource;

	/**
	 * The JdbcUtil of the main data source, set when it is built, for the components that are not
	 * given one.
	 */
	public static JdbcUtil jdbcUtil;

	public JdbcUtil()
	{
	}

	public JdbcUtil(String schemaName, AtomikosNonXADataSourceBean dataSource)
	{
		// Assigned before the schema is set, since setSchemaName uses the data source.
		this.dataSource = dataSource;

		// The system property, when present, overrides the schema name passed in.
		String schemaFromProperty = System.getProperty("com.ralnoro.stress.rest.jdbc.schemaName");
		if (schemaFromProperty != null)
		{
			this.setSchemaName(schemaFromProperty);
		}
		else
		{
			this.setSchemaName(schemaName);
		}

		// Derived once from the chosen schema, e.g. "stress" gives "stress_rdm" and a table prefix
		// of "stress_rdm."; a later setSchemaName call does not update it.
		rdmSchemaName = getSchemaName() + "_rdm";
		// Each construction overwrites the static field, so it holds the most recently built
		// instance.
		jdbcUtil = this;
	}

	public AtomikosNonXADataSourceBean getDataSource()
	{
		return dataSource;
	}

	public String getSchemaName()
	{
		return schemaName;
	}

	public String getRDMTablePrefix()
	{
		return rdmSchemaName + ".";
	}

	/**
	 * Whether the data source is an Oracle database, judged by its JDBC driver.
	 */
	public boolean isOracle()
	{
		// A substring match on the lower-cased driver class name, so any driver whose class name
		// contains "oracle" counts.
		return dataSource.getDriverClassName().toLowerCase().contains("oracle");
	}

	/**
	 * Whether a data source is an Oracle database, judged by its database product name.
	 */
	public static boolean isOracle(DataSource dataSource) throws SQLException
	{
		// Spring's DataSourceUtils hands out the transaction-bound connection when one exists, so
		// the finally block releases it rather than closing it outright.
		Connection connection = DataSourceUtils.getConnection(dataSource);
		try {
			return connection.getMetaData().getDatabaseProductName().toLowerCase().contains("oracle");
		} finally {
			DataSourceUtils.releaseConnection(connection, dataSource);
		}
	}

	/**
	 * The next value of a sequence of the data source's schema.
	 */
	public static int getNextVal(DataSource dataSource, String sequenceName) throws SQLException
	{
		Connection connection = DataSourceUtils.getConnection(dataSource);
		try {
			Statement stmt = connection.createStatement();
			try {
				// Uses the nextval function with the sequence name embedded in a quoted literal;
				// the query returns exactly one row, so a single next() is enough.
				ResultSet rs = stmt.executeQuery("select nextval('" + sequenceName + "')");
				rs.next();
				return rs.getInt(1);
			} finally {
				stmt.close();
			}
		} finally {
			DataSourceUtils.releaseConnection(connection, dataSource);
		}
	}

	public Connection getConnection() throws SQLException
	{
		return DataSourceUtils.getConnection(dataSource);
	}

	public void setSchemaName(String schemaName)
	{
		log.debug("Setting schema name to " + schemaName);
		this.schemaName = schemaName;

	    // The pool runs this test query on its connections, so connections it checks also get this
	    // schema on their search path.
	    dataSource.setTestQuery("set search_path to " + schemaName);
	}

	/**
	 * A regex-escaped semicolon for String.split, which also drops trailing empty pieces, so a
	 * ";;" at the very end of a script yields no literal semicolon.
	 */
	private static final String SQL_DELIMITER = "\\;";

	public static void executeFile(InputStream is, DataSource dataSource, String schemaName)
	{
		log.debug("Executing SQL script from stream ...");

		String script = readTextFile(is);
        String[] snippets = script.split(SQL_DELIMITER);

        Connection connection = null;
        Statement stmt = null;
        try {
            try {
            	log.debug("Getting connection and creating statement ...");
                connection = DataSourceUtils.getConnection(dataSource);
                stmt = connection.createStatement();
                log.debug("Done getting connection and creating statement.");

                List<String> sqls = new ArrayList<String>();

                String sqlStmt = "";

                // Worked example: "a;;b;c" splits into ["a","","b","c"]; at i=0 the empty next
                // piece gives "a;" and skips to i=2, "b" completes the statement "a;b;", and "c"
                // becomes "c;".
                for (int i = 0x0000; i < snippets.length; i++)
                {
                	/*
                	 * An empty following snippet means the script had ";;", which stands for a literal ";"
                	 * inside the statement.
                	 */
                	if (i < (snippets.length - 1) && snippets[i + 1].length() == 0)
                	{
                		sqlStmt += (snippets[i] + ";");
                		i++;
                		continue;
                	}
                	sqlStmt += snippets[i];
                    // Trimming makes whitespace-only pieces, such as the newline after the last
                    // semicolon, empty, so they are skipped instead of being sent as blank
                    // statements.
                    sqlStmt = sqlStmt.trim();
                    if (sqlStmt.length() != 0)
                    {
                        // The terminating semicolon removed by split is added back to each
                        // statement.
                        sqls.add(sqlStmt + ";");
                        sqlStmt = "";
                    }
                }

                for (String sql : sqls)
                {
                    stmt.addBatch(sql);
                }

                log.debug("Executing script sql as a batch of statements ...");
                // All statements go to the database as one batch in script order; on failure the
                // SQLException is wrapped in a RuntimeException.
                stmt.executeBatch();
                log.debug("Done executing script sql as a batch of statements.");
            }
            finally {
                if (stmt != null) {
                    stmt.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        }
        catch (SQLException e) {
        	// Batch failures carry their detail in the chained next exception, so that exception
        	// is printed before rethrowing.
        	System.err.println("e.getNextException() = " + e.getNextException());
            throw new RuntimeException(e);
        }

        log.debug("Done executing script from stream ...");
	}

	/**
	 * Reads the whole stream as UTF-8 in 4096-character chunks and closes both the reader and the
	 * stream once the end is reached; an IOException is rethrown unchecked.
	 */
	private static String readTextFile(InputStream is) 
	{
        log.debug("Reading text file from stream ...");

		try 
		{
            BufferedReader bufferedReader 
            	= new BufferedReader(new InputStreamReader(is, "utf-8"));
            char[] inbuf = new char[0x1000];
            int charCount = bufferedReader.read(inbuf);
            StringBuffer buf = new StringBuffer();
            while (charCount != -1) {
                String chunk = new String(inbuf, 0, charCount);
                buf.append(chunk);
                charCount = bufferedReader.read(inbuf);
            }
            bufferedReader.close();
            is.close();
            
            log.debug("Done reading text file from stream.");

            return buf.toString();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Runs one statement once for each set of parameters, as one batch.
	 *
	 * @param tableName the table the statement changes, for the log
	 * @return the number of rows each run changed
	 */
	public int[] executeBatchUpdate(NamedParameterJdbcTemplate template, String tableName, String sql,
			List<SqlParameterSource> paramsList)
	{
		log.debug("Batch of " + paramsList.size() + " updates of " + tableName);
		// The list becomes an array in the same order, so the returned counts line up with
		// paramsList entries.
		return template.batchUpdate(sql, paramsList.toArray(new SqlParameterSource[paramsList.size()]));
	}

	public static int executeUpdate(DataSource ds, String sql) throws SQLException
	{
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DataSourceUtils.getConnection(ds);
            stmt = connection.createStatement();
            // Returns the affected row count; the finally block closes the statement and releases
            // the connection whether or not the update succeeds.
            return stmt.executeUpdate(sql);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                DataSourceUtils.releaseConnection(connection, ds);
            }
        }
	}

    public enum VM    // JdbcUtil Variants and Modifiers
    {
        Quote,          // wrap values/keys with '
        QuoteIfStr,     // wrap String values/keys with ', else value doesn't change
        Upper,          // put values/keys in UPPER
        Parens,         // put the list in parens for use in sql "IN" clause
        CSV,            // comma separated values - encode with escapeCsv rules
        KeepNull,       // keep nulls - don't ignore them
        Trim            // trim the values
    }

    /**
     * A minimal iterator so that collections and arrays can share one formatter.
     */
    private static abstract class SET
    {
        public abstract boolean hasNext();
        public abstract Object  next();
    }

    private static class CollectionSET extends SET
    {
        private final Iterator<?> _it;

        public CollectionSET(final Collection<?> objs)
        {
            super();
            // A null collection behaves as empty: hasNext is false and next returns null.
            _it = objs != null ? objs.iterator() : null;
        }

        @Override
        public boolean hasNext()
        {
            return (_it != null) ? _it.hasNext() : false;
        }

        @Override
        public Object next()
        {
            return (_it != null) ? _it.next() : null;
        }
    }


	private static class ArraySET<T> extends SET
	{
		private final T[] _objs;
		private int       _idx;

		public ArraySET(final T[] objs)
		{
			super();
			_objs = objs;
			_idx  = 0;
		}

        @Override
		public boolean hasNext()
		{
			// A null array, or an index past its end, reads as exhausted.
			return ((_objs != null) && (_objs.length > _idx));
		}

        @Override
		public Object next()
		{
	        return ((_objs != null) && (_objs.length > _idx)) ? _objs[_idx++] : null;
		}
	}

    /**
     * For each element the value comes from the getter or toString; a null is dropped unless
     * KeepNull turns it into ""; then Upper, Trim, quoting that doubles embedded single quotes,
     * and CSV escaping apply in that order. Example: ["a'b", null, 3] with Parens and QuoteIfStr
     * gives "('a''b',3)", because 3 is not a String and stays unquoted.
     */
    private static String toList(final SET objs, final Method method, final VM ... mods)
    {
        boolean upper   = false;
        boolean quote   = false;
        boolean quoteIfStr = false;
        boolean paren   = false;
        boolean csv     = false;
        boolean keepNull = false;
        boolean trim    = false;

        if (mods != null)
        {
            for (VM mod : mods)
            {
                if      (mod == VM.Quote) quote = true;
                else if (mod == VM.Upper) upper = true;
                else if (mod == VM.Parens) paren = true;
                else if (mod == VM.CSV) csv = true;
                else if (mod == VM.KeepNull) keepNull = true;
                else if (mod == VM.QuoteIfStr) quoteIfStr = true;
                else if (mod == VM.Trim) trim = true;
            }
        }

        StringBuffer buf = new StringBuffer();

        // With no elements the result is "", even when Parens is set, rather than "()".
        if (objs.hasNext())
        {
            if (paren) buf.append("(");

            while (objs.hasNext())
            {
                Object obj = objs.next();
                String value = null;
                if (obj != null)
                {
                    try
                    {
                        // With a getter, a null return value makes toString fail, and that failure
                        // is rethrown as a RuntimeException instead of the element being skipped.
                        value = (method == null) ? obj.toString() : method.invoke(obj).toString();
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }

                if ((value == null) && keepNull)
                {
                    value = "";
                }

                if (value != null)
                {
                    if (upper) value = value.toUpperCase();

                    if (trim) value = value.trim();

                    if (quote || (quoteIfStr && (obj instanceof String)))
                    {
                        value = "'" + value.replaceAll("'", "''") + "'";
                    }

                    if (csv) value = StringEscapeUtils.escapeCsv(value);

                    // A comma is needed only once something follows the opening "(" or, without
                    // Parens, once the buffer is non-empty.
                    if (buf.length() > (paren ? 1 : 0))
                    {
                        buf.append(",");
                    }

                    buf.append(value);
                }
            }

            if (paren) buf.append(")");
        }

        return buf.toString();
    }

    public static String toList(final Collection<?> objs)
    {
        return toList(new CollectionSET(objs), (Method)null);
    }

	public static String toList(final Collection<?> objs, final VM ... mods)
	{
		return toList(new CollectionSET(objs), (Method)null, mods);
	}

    public static String toList(final Collection<?> objs, final String getter, final VM ... mods)
    {
        Method method = null;

        // The getter is resolved from the first element's class only, as "get" plus the given name
        // with no parameters; every element is then invoked through that same Method.
        if (objs.size() > 0)
        {
            Class<?> clazz = objs.iterator().next().getClass();
            // look up the getter in the class hierarchy
            while (method == null)
            {
                try
                {
                    method = clazz.getDeclaredMethod("get" + getter);
                }
                catch (Exception e)
                {
                    // The lookup climbs superclasses until one declares the method; reaching a
                    // class with no superclass without a match throws.
                    if (clazz.getSuperclass() == null)
                    {
                        throw new RuntimeException(e);
                    }
                    clazz = clazz.getSuperclass();
                }
            }
        }

        return toList(new CollectionSET(objs), method, mods);
    }

    public static String toList(final Object[] objs, final VM ... mods)
    {
        // Array elements go through the same formatter, with no getter.
        return toList(new ArraySET(objs), null, mods);
    }

    public static String dupeQuote(final String s)
    {
        // Doubles single quotes for use inside SQL literals, e.g. "O'Neil" becomes "O''Neil"; a
        // string without quotes is returned unchanged.
        return (s.indexOf('\'') == -1) ? s : s.replaceAll("'", "''");
    }

    /**
     * The names of the columns of a table (or data set) of the data source.
     */
    public static CaseInsensitiveSet getColumnNames(DataSource dataSource, String tableName)
    {
        // The "where 1=0" condition returns no rows, but the row set metadata still describes
        // every column of the table.
        SqlRowSetMetaData metaData = new JdbcTemplate(dataSource).queryForRowSet("select * from " + tableName + " where 1=0").getMetaData();
        CaseInsensitiveSet names = new CaseInsensitiveSet();
        for (int i = 1; i <= metaData.getColumnCount(); i++)
        {
            // Column indexes in JDBC metadata start at 1, hence the loop bounds.
            names.add(metaData.getColumnName(i));
        }
        return names;
    }
}
