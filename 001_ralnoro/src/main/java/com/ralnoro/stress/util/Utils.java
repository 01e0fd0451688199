package com.ralnoro.stress.util;

import com.ralnoro.commons.rest.util.Timestamp;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
}
