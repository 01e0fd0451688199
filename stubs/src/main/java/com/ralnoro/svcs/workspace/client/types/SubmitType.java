/* Stand-in for the workspace server's submit request: the code to run. */
package com.ralnoro.svcs.workspace.client.types;

public class SubmitType
{
	private String sourceLine;

	public String getSourceLine() { return sourceLine; }
	public void setSourceLine(String sourceLine) { this.sourceLine = sourceLine; }
}
