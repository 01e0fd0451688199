/* Stand-in for the framework's object utilities: equality that allows nulls. */
package com.ralnoro.framework.commons.util;

public class ObjectUtil
{
	public static boolean equals(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
