/* Stand-in for the risk-common licence checker type: the product codes of a list that are licensed. */
package com.ralnoro.risk.common.config;

import com.ralnoro.risk.common.RiskSession;

import java.util.List;

public interface SasLicenseChecker
{
	List<String> validateProductCodes(RiskSession session, List<String> productCodes);
}
