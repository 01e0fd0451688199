/* Stand-in for the XBRL validation library's error. */
package com.ralnoro.risk.common.regrpt.xbrlval;

public class ValidationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ValidationException(String message)
	{
		super(message);
	}

	public ValidationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ValidationException(Throwable cause)
	{
		super(cause);
	}
}
