package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.services.KeyService.KeyPrefix;

/**
 * Builds the keys of generated line items and objects.
 */
public interface IKeyService {

	/**
	 * Returns the key of a name of the given kind: the kind's prefix between underscores followed
	 * by the name, for example "_RPTCAT_MY_PACKAGE" for the report category of package "My package".
	 *
	 * @param prefix the kind of the key
	 * @param name the name the key is made from
	 * @return the key, in upper case, with every character other than a letter, a digit or an
	 *         underscore of the name replaced by an underscore, and a suffix _2, _3, ... when the
	 *         key is kept for the kind already
	 */
	public String getLiKey(KeyPrefix prefix, String name);
}
