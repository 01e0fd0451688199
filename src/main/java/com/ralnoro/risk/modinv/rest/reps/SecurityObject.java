package com.ralnoro.risk.modinv.rest.reps;

/**
 * An object whose access is decided from the user who created it.
 */
public interface SecurityObject {

	/**
	 * @return the id of the user who created the object
	 */
	String getCreatedBy();
}
