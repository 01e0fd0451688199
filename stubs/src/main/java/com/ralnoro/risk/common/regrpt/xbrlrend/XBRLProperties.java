/* Stand-in for the XBRL renderer's settings source: values such as XBRL_SCHEMA_REF, ENTITY_VALUE,
   REPORT_DATE, UNIT_ID and UNIT_MEASURE by name. */
package com.ralnoro.risk.common.regrpt.xbrlrend;

public interface XBRLProperties
{
	/**
	 * @return the value, or null when the property is not set
	 */
	String getPropertyValue(String propertyName);
}
