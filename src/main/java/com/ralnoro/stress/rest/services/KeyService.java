package com.ralnoro.stress.rest.services;

/**
 * Names shared with the code that builds line item keys.
 */
public class KeyService {

	/**
	 * Kinds of generated line item keys; a key of a kind holds the kind's prefix between
	 * underscores, for example "_SCEN_BASELINE" for a scenario.
	 */
	public enum KeyPrefix {
		Scenario("SCEN");

		private final String prefix;

		private KeyPrefix(String prefix) {
			this.prefix = prefix;
		}

		public String getPrefix() {
			return prefix;
		}
	}
}
