/*
 * Stand-in for the licence checker that asks the code-execution (workspace) server, which can't be had here.
 * No product is licensed: it always refuses, answering that none of the codes asked for is licensed.
 */
package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.config.SasLicenseChecker;

import java.util.ArrayList;
import java.util.List;

public class WorkspaceServiceBasedSasLicenseChecker implements SasLicenseChecker
{
	public List<String> validateProductCodes(RiskSession session, List<String> productCodes)
	{
		return new ArrayList<String>();
	}
}
