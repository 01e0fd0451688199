package com.ralnoro.stress.rest.services;

/**
 * Names shared with the code that builds line item keys, and the keys built from names.
 */
public class KeyService implements IKeyService {

	/**
	 * Kinds of generated line item keys; a key of a kind holds the kind's prefix between
	 * underscores, for example "_SCEN_BASELINE" for a scenario.
	 */
	public enum KeyPrefix {
		Scenario("SCEN"),
		ReportConfigCategory("RPTCAT");

		private final String prefix;

		private KeyPrefix(String prefix) {
			this.prefix = prefix;
		}

		public String getPrefix() {
			return prefix;
		}
	}

	@Override
	public String getLiKey(KeyPrefix prefix, String name) {
		return ("_" + prefix.getPrefix() + "_" + name.trim().replaceAll("[^A-Za-z0-9_]", "_")).toUpperCase();
	}
}
