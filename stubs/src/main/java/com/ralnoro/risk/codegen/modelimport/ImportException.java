/* Stand-in for the model import library's error: a model folder that cannot be imported. */
package com.ralnoro.risk.codegen.modelimport;

public class ImportException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ImportException(String message)
	{
		super(message);
	}

	public ImportException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
