/* Stand-in for the regulatory report library's stream provider: hands out the output stream each
   rendered report is written to. */
package com.ralnoro.risk.common.regrpt.rptrend.content;

import java.io.OutputStream;

public interface StreamProvider
{
	OutputStream getStream(String reportId);
}
