/* Stand-in for the workspace server's language service client: runs submitted code. */
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.workspace.client.types.SubmitType;

public interface LanguageServiceInterface
{
	void submit(SubmitType request);
}
