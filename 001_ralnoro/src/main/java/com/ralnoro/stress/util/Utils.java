package com.ralnoro.stress.util;

import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.stress.exception.StressException;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;
import org.springframework.http.HttpHeaders;

/**
 * Utility class dealing with a holding a collection of generic mid-tier helper methods.
 */
public class Utils
{
	/**
	 * Modifiers of the SQL lists that toLists builds from values.
	 */
	public enum VM
	{
		Quote,          // wrap each value in single quotes, doubling quotes inside it
		Upper,          // put each value in upper case
		Parens          // put the whole condition in parentheses
	}

	/**
	 * A weak ETag prefix.
	 */
	public static final String WEAK_ETAG_PREFIX = "W/";
	
	/**
	 * Last-Modified header field.
	 */
	public static final String LAST_MODIFIED = "Last-Modified";

	/**
	 * Converts an object's hash code to a weak entity tag.
	 * 
	 * @param hashCode The object's hash code.
	 * @return Returns the hash code as a hex-string weak entity tag.
	 * @see Object#hashCode()
	 */
	public static @NonNull String hashCodeToWeakETag(int hashCode)
	{
		return buildETag(hashCode, true);
	}

	/**
	 * Converts an object's hash code to an entity tag.
	 * 
	 * @param hashCode The object's hash code.
	 * @return Returns the hash code as a hex-string entity tag.
	 * @see Object#hashCode()
	 */
	public static @NonNull String hashCodeToETag(int hashCode)
	{
		return buildETag(hashCode, false);
	}
	
	/**
	 * Converts a number to a string version an entity tag.
	 * 
	 * @param value The number to convert.
	 * @return Returns the number as a quoted decimal entity tag.
	 */
	public static String toETag(long value)
	{
		return "\"" + value + "\"";
	}

	/**
	 * Helper method to build an entity tag.
	 */
	private static String buildETag(int hashCode, boolean weak)
	{
		// Initializing to size of: "405c478c" (two quotes and 8 char hashcode) plus W/ if weak
		StringBuilder builder =
			new StringBuilder(10 + (weak ? WEAK_ETAG_PREFIX.length() : 0));
		if (weak)
		{
			builder.append(WEAK_ETAG_PREFIX);
		}

		builder.append('"');
		// Hex of the int's two's-complement bits, so a negative hash also gives 8 digits, never a
		// minus sign.
		builder.append(Integer.toHexString(hashCode));
		builder.append('"');

		return builder.toString();
	}
	/**
	 * Sets common HTTP headers to response.
	 *
	 * @param headers      Headers to add to, or null to create new ones.
	 * @param lastModified Last modified date or -1 for default.
	 * @param etag         Etag string.
	 */
	public static @NonNull HttpHeaders addHeaders(
			 @Nullable HttpHeaders headers,
			long lastModified,
			 @Nullable String etag)
			{

		if (headers == null) headers = new HttpHeaders();

		// Zero as well as -1 leaves Last-Modified unset, so an epoch-zero date is never sent.
		if (lastModified > 0)
		{headers.add(LAST_MODIFIED, Timestamp.headerTimestamp(new DateTime(lastModified)));}

		if (etag != null){
			// setETag replaces any ETag already in the passed headers, whereas Last-Modified is
			// added to any existing values.
			headers.setETag(etag);
		}
		return headers;
	}

	public static String nonNullTrim(String s){
		return s == null ? "" : s.trim();
	}
	/**
	 * Substitute invalid characters for SAS DataSet/variable
	 * name. Currently we're limiting the characters to a-z,
	 * A-Z, 0-9, underscore. We're also forcing the first
	 * character to not be a digit. At times, regEx are not
	 * that much fun to read.
	 *
	 * @param name  Candidate name (can be column or data set name)
	 * @param len   Max length on output name
	 *
	 * @return name Valid name
	 *
	 */
	public static String validName(String name, int len) {
		// Every disallowed character becomes one underscore, so the length is kept until the cut
		// below. For example, "1 a-b" becomes "_1_a_b".
		name = name.replaceAll("[^a-zA-Z0-9_]", "_");
		// Throws StringIndexOutOfBoundsException for an empty name, and NullPointerException for a
		// null one at the line above.
		if (Character.isDigit(name.charAt(0)))
		{
			name = "_" + name;
		}
		// The cut happens after the underscore prefix, so the prefix uses up one of the len
		// characters.
		if (name.length() > len){
			name = name.substring(0, len);
		}
		return name;
	}

	/**
	 * Generic helper for building a collection from primitives.
	 */
	public static Collection<Integer> getIntCollection(int ... ints)
	{
		// Backed by a HashSet, so duplicates are dropped and order is not kept.
		Set<Integer> col = new HashSet<Integer>();
		for (int i : ints)
		{
			col.add(i);
		}
		return col;
	}

	/**
	 * Get the custom property value (based upon
	 * property name).
	 * @return the property's string equivalent. Null if the
	 * property is not found.
	 * @param name property name
	 */
	public static String getCustomPropertyString(XSSFWorkbook workbook, String name){
		CTProperty pItem = findCustomProperty(workbook, name);
		// Only the LPWSTR value is returned; a property stored as another type yields whatever
		// getLpwstr returns for it.
		return (pItem != null) ? pItem.getLpwstr(): null;	

	}
	/**
	 * Get a custom property
	 * @return the custom property. Null if not found.
	 * @param name property name
	 */
	private static CTProperty findCustomProperty(XSSFWorkbook excelWorkbook, String name){
		POIXMLProperties props = excelWorkbook.getProperties();
		POIXMLProperties.CustomProperties custProps = props.getCustomProperties();
		List<CTProperty> properties =  custProps.getUnderlyingProperties().getPropertyList();
		for(int i = 0; i < properties.size(); i ++){
			CTProperty pItem = properties.get(i);
			// The name match is exact and case-sensitive, and the first match wins.
			if(pItem.getName().equals(name)){
				return pItem;
			}
		}
		return null;
	}
	/** At most this many values go into one SQL "in" list. */
	private static final int MAX_IN_LIST = 1000;

	/** The values as one comma separated list, such as 1,2,3. */
	public static String toLists(Collection<?> values, VM... mods)
	{
		return join(values, null, mods);
	}

	/** The values as one comma separated list, such as a,b,c. */
	public static String toLists(Object[] values, VM... mods)
	{
		return toLists(Arrays.asList(values), mods);
	}

	/** An SQL condition that the column is one of the values: column in (v1,v2,...). */
	public static String toLists(String column, Collection<?> values, VM... mods)
	{
		return toLists(column, values, null, mods);
	}

	public static String toLists(String column, Object[] values, VM... mods)
	{
		return toLists(column, Arrays.asList(values), null, mods);
	}

	public static String toLists(String column, Object[] values, String getter, VM... mods)
	{
		return toLists(column, Arrays.asList(values), getter, mods);
	}

	/**
	 * An SQL condition that the column is one of the values, each read through get+getter when a
	 * getter is given. Lists longer than the database takes are split and joined with "or"; no
	 * values gives a condition that never holds.
	 */
	public static String toLists(String column, Collection<?> values, String getter, VM... mods)
	{
		List<Object> all = new ArrayList<Object>(values);
		StringBuilder sb = new StringBuilder();
		for (int start = 0; start < all.size(); start += MAX_IN_LIST)
		{
			if (sb.length() > 0)
			{
				sb.append(" or ");
			}
			sb.append(column).append(" in (").append(join(all.subList(start, Math.min(all.size(), start + MAX_IN_LIST)), getter, mods)).append(")");
		}
		String condition = sb.length() == 0 ? "1=0" : sb.toString();
		return Arrays.asList(mods).contains(VM.Parens) || all.size() > MAX_IN_LIST ? "(" + condition + ")" : condition;
	}

	private static String join(Collection<?> values, String getter, VM... mods)
	{
		List<VM> modList = Arrays.asList(mods);
		StringBuilder sb = new StringBuilder();
		for (Object o : values)
		{
			Object v = o;
			if (getter != null)
			{
				try
				{
					Method method = o.getClass().getMethod("get" + getter);
					v = method.invoke(o);
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException("get" + getter, e);
				}
			}
			String s = String.valueOf(v);
			if (modList.contains(VM.Upper))
			{
				s = s.toUpperCase();
			}
			if (modList.contains(VM.Quote))
			{
				s = "'" + s.replace("'", "''") + "'";
			}
			if (sb.length() > 0)
			{
				sb.append(",");
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/** An SQL condition that the column is one of count "?" parameters. */
	public static String toParameterizedList(String column, int count)
	{
		StringBuilder sb = new StringBuilder(column).append(" in (");
		for (int i = 0; i < count; i++)
		{
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(")").toString();
	}

	@SafeVarargs
	public static <T> List<T> toList(T... values)
	{
		return new ArrayList<T>(Arrays.asList(values));
	}

	public static <T> List<T> getList(T[] values)
	{
		return new ArrayList<T>(Arrays.asList(values));
	}

	/** True when every one of the strings is null or empty. */
	public static boolean isNullOrEmpty(String... values)
	{
		for (String value : values)
		{
			if (value != null && !value.isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	/** The path's first element and the rest: "a/b/c" gives {"a", "b/c"}; a leading slash is ignored. */
	public static String[] splitFirstPathElement(String path)
	{
		String p = path.replace('\\', '/');
		while (p.startsWith("/"))
		{
			p = p.substring(1);
		}
		int slash = p.indexOf('/');
		return slash < 0 ? new String[] { p, "" } : new String[] { p.substring(0, slash), p.substring(slash + 1) };
	}

	/** The path without its trailing slashes. */
	public static String noEndSlash(String path)
	{
		String p = path;
		while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\")))
		{
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/** A version as stored, so that stored versions sort in version order: each number is padded to five digits. */
	public static String toPersistedVersion(String version)
	{
		if (version == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String part : version.trim().split("\\."))
		{
			if (sb.length() > 0)
			{
				sb.append('.');
			}
			sb.append(part.matches("\\d+") ? String.format("%05d", Integer.parseInt(part)) : part);
		}
		return sb.toString();
	}

	/** A stored version as it is shown: the padding of toPersistedVersion taken off. */
	public static String fromPersistedVersion(String version)
	{
		if (version == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String part : version.split("\\."))
		{
			if (sb.length() > 0)
			{
				sb.append('.');
			}
			sb.append(part.matches("\\d+") ? String.valueOf(Integer.parseInt(part)) : part);
		}
		return sb.toString();
	}

	/** The constant whose code is the given one, or the default. */
	public static <E extends EnumWithCode<?, C>, C> E valueOfCode(C code, E[] values, E defaultValue)
	{
		for (E value : values)
		{
			if (value.getCode().equals(code))
			{
				return value;
			}
		}
		return defaultValue;
	}

	/** The constant whose code is the given one, ignoring case, or the default. */
	public static <E extends EnumWithCode<?, String>> E valueOfCodeIgnoreCase(String code, E[] values, E defaultValue)
	{
		for (E value : values)
		{
			if (value.getCode().equalsIgnoreCase(code))
			{
				return value;
			}
		}
		return defaultValue;
	}
	/** The object's fields, for the log. */
	public static String toLogString(Object o)
	{
		return ReflectionToStringBuilder.toString(o, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	/** A data key: the keys in the given order, joined with the data key separator. */
	public static String buildKey(Object[] keys)
	{
		StringBuilder sb = new StringBuilder();
		for (Object key : keys)
		{
			if (sb.length() > 0)
			{
				sb.append(DataKeyBuilder.DATA_KEY_SEPARATOR);
			}
			sb.append(key);
		}
		return sb.toString();
	}

	/** The whole text of the stream, read as UTF-8; the stream is closed. */
	public static String readTextFile(InputStream is) throws IOException
	{
		return readTextFile(is, "utf-8");
	}

	/** The whole text of the stream in the given encoding; the stream is closed. */
	public static String readTextFile(InputStream is, String encoding) throws IOException
	{
		try
		{
			return IOUtils.toString(is, encoding);
		}
		finally
		{
			is.close();
		}
	}

	/** The whole text of the file, read as UTF-8; a failure to read it is thrown as a StressException. */
	public static String readTextFile(File file)
	{
		try
		{
			return readTextFile(new FileInputStream(file));
		}
		catch (IOException e)
		{
			throw new StressException(e);
		}
	}

	/** A file name as it may stand in a download's Content-disposition header. */
	public static String encodeUrlDownloadFileName(String fileName) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
	}
}
