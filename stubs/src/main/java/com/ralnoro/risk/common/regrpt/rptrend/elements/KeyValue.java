/* Stand-in for the regulatory report library's code and name pair. */
package com.ralnoro.risk.common.regrpt.rptrend.elements;

import java.util.AbstractMap;

public class KeyValue extends AbstractMap.SimpleEntry<String, String>
{
	private static final long serialVersionUID = 1L;

	public KeyValue(String key, String value)
	{
		super(key, value);
	}
}
