/*
 * Stand-in for the risk-common executor that runs code on the code-execution (workspace) server, which can't be
 * had here: the code is submitted to the workspace stand-in, and the log answered is its note that nothing ran.
 */
package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.svcs.workspace.client.LocalWorkspace;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SubmitType;

public class WorkspaceServiceBasedSasCodeExecutor
{
	private final SessionCachedMvaConnectionFactory connectionFactory;

	public WorkspaceServiceBasedSasCodeExecutor(SessionCachedMvaConnectionFactory connectionFactory)
	{
		this.connectionFactory = connectionFactory;
	}

	/** Submits the code for the session's user and answers the log. */
	public String execute(RiskSession session, String code)
	{
		WorkspaceServiceInterface workspace = connectionFactory.connect(session);
		try
		{
			SubmitType submit = new SubmitType();
			submit.setSourceLine(code);
			workspace.getLanguageService(null).submit(submit);
			return LocalWorkspace.NOT_RUN_NOTE + "\n";
		}
		finally
		{
			workspace.destroy();
		}
	}
}
