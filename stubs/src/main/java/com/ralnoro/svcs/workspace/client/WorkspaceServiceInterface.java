/* Stand-in for the code-execution (workspace) server's client: one connection, with its file and language services. */
package com.ralnoro.svcs.workspace.client;

public interface WorkspaceServiceInterface
{
	FileServiceInterface getFileService();

	LanguageServiceInterface getLanguageService(String name);

	void destroy();
}
