/* Stand-in for the workspace server's language service client: takes submitted code, which the local
   workspace logs without running it. */
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.workspace.client.types.SubmitType;

public interface LanguageServiceInterface
{
	void submit(SubmitType request);
}
