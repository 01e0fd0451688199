/* Stand-in for the risk-common utilities: the naming rule of variables and tables (1 to 32 letters, digits or underscores, not starting with a digit). */
package com.ralnoro.risk.common.util;

import java.util.regex.Pattern;

public class SasUtils
{
	private static final Pattern SAS_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,31}");

	public static boolean isValidVariableName(String name)
	{
		return name != null && SAS_NAME.matcher(name).matches();
	}

	public static boolean isValidTableName(String name)
	{
		return name != null && SAS_NAME.matcher(name).matches();
	}
}
