package com.ralnoro.stress.rest.services;

/**
 * Exception to be thrown when the license being checked has expired.
 */
public class LicenseExpiredException extends RuntimeException {

	/**
	 * Fixed serial version for the serializable RuntimeException; keep it unchanged while the
	 * serialized form stays compatible.
	 */
	private static final long serialVersionUID = -4046461730222670237L;
}
