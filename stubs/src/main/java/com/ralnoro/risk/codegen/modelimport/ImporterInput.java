/* Stand-in for the model import library's inputs: the server folder of the model, the connections
   to read it with, and the interval rules the model must meet. */
package com.ralnoro.risk.codegen.modelimport;

import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;

import java.util.List;

public class ImporterInput
{
	public String serverTierDir;
	public SessionCachedJdbcConnectionFactory sasJDBCFactory;
	public SessionCachedMvaConnectionFactory workspaceFactory;
	public boolean requireInterval;
	public List<String> validIntervalTypes;
}
