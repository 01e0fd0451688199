package com.ralnoro.stress.nls;

import java.util.Locale;

/**
 * A message key with its arguments, resolved when it is shown.
 */
public class I18NMessage {

	private final String key;
	private final Object[] args;

	public I18NMessage(String key, Object... args) {
		this.key = key;
		this.args = args;
	}

	public String getKey() {
		return key;
	}

	public Object[] getArgs() {
		return args;
	}

	/**
	 * Resolved in the JVM's default locale, because I18NResolver treats a null locale that way.
	 */
	public String getMessage() {
		return getMessage(null);
	}

	public String getMessage(Locale locale) {
		return I18NResolver.getText(key, locale, args);
	}
}
