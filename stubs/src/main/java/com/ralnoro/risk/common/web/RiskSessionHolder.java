/* Stand-in for the risk-common session holder: the session of the request the current thread serves. */
package com.ralnoro.risk.common.web;

import com.ralnoro.risk.common.RiskSession;

public class RiskSessionHolder
{
	private static final ThreadLocal<RiskSession> SESSION = new InheritableThreadLocal<RiskSession>();

	public static RiskSession getSession()
	{
		return SESSION.get();
	}

	public static void setSession(RiskSession session)
	{
		SESSION.set(session);
	}
}
