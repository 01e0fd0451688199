/* Stand-in for the XBRL validation library's regulatory context: the jurisdiction whose taxonomy is
   validated against, and the folder the taxonomies are kept in. */
package com.ralnoro.risk.common.regrpt.xbrlval;

public class RegulatoryContext
{
	private final String jurisdictionCode;
	private final String taxonomyRoot;

	public RegulatoryContext(String jurisdictionCode, String taxonomyRoot)
	{
		this.jurisdictionCode = jurisdictionCode;
		this.taxonomyRoot = taxonomyRoot;
	}

	public String getJurisdictionCode()
	{
		return jurisdictionCode;
	}

	public String getTaxonomyRoot()
	{
		return taxonomyRoot;
	}
}
