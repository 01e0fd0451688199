/*
 * Stand-in for a connection to the code-execution (workspace) server, which can't be had here. Its file service
 * works for real on this machine; its language service takes submitted code and logs it, but runs nothing.
 */
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.workspace.client.types.SubmitType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalWorkspace implements WorkspaceServiceInterface
{
	private static final Log log = LogFactory.getLog(LocalWorkspace.class);

	/** The note that stands in for the log of submitted code. */
	public static final String NOT_RUN_NOTE = "NOTE: No code-execution server is available here; the submitted code was not run.";

	private final String userName;

	public LocalWorkspace(String userName)
	{
		this.userName = userName;
	}

	public FileServiceInterface getFileService()
	{
		return new LocalFileService();
	}

	public LanguageServiceInterface getLanguageService(String name)
	{
		return new LanguageServiceInterface()
		{
			public void submit(SubmitType request)
			{
				log.info("Code submitted for " + userName + ", not run: " + request.getSourceLine().length() + " characters");
			}
		};
	}

	public void destroy() {}
}
