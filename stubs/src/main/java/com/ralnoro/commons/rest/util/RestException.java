/* Stand-in for the REST support library's exception that carries an Error body to the controller's handler. */
package com.ralnoro.commons.rest.util;

public class RestException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	private final Error error;

	public RestException(Error error)
	{
		super(error.getMessage());
		this.error = error;
	}

	public RestException(Error error, Throwable cause)
	{
		super(error.getMessage(), cause);
		this.error = error;
	}

	public Error getError()
	{
		return error;
	}
}
