/*
 * Stand-in for the risk-common factory of connections to the code-execution (workspace) server, which can't be
 * had here: each connection is a LocalWorkspace for the session's user. A local connection costs nothing, so
 * none is cached.
 */
package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.mva.ConfiguredMvaConnectionFactory;
import com.ralnoro.svcs.workspace.client.LocalWorkspace;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

public class SessionCachedMvaConnectionFactory extends ConfiguredMvaConnectionFactory<WorkspaceServiceInterface>
{
	public WorkspaceServiceInterface connect(RiskSession session)
	{
		return new LocalWorkspace(session.getUser().getName());
	}
}
