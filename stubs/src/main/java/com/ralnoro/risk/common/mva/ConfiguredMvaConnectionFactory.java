/* Stand-in for the risk-common connection factory of a server client: a connection for the session's user. */
package com.ralnoro.risk.common.mva;

import com.ralnoro.risk.common.RiskSession;

public abstract class ConfiguredMvaConnectionFactory<T>
{
	public abstract T connect(RiskSession session);
}
