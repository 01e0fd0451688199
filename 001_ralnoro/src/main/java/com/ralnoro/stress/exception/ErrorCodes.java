package com.ralnoro.stress.exception;

/**
 * Central location for error codes
 *
 *
 */

public interface ErrorCodes
{
	/**
	 * Error code value; kept distinct from any other codes added to this interface.
	 */
	public static final int ERROR_SETINIT_EXPIRED                       = 0x0002;

}
