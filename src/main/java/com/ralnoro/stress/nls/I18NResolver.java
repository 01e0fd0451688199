package com.ralnoro.stress.nls;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resolves message keys against the messages bundle of this package; a key the bundle lacks
 * resolves to itself. Arguments fill the text's {n} places.
 */
public class I18NResolver {

	private static final String BUNDLE = "com.ralnoro.stress.nls.messages";

	public static String getText(String key, Object... args) {
		return getText(key, (Locale) null, args);
	}

	public static String getText(String key, Locale locale, Object... args) {
		Locale loc = locale != null ? locale : Locale.getDefault();
		String text;
		try {
			text = ResourceBundle.getBundle(BUNDLE, loc).getString(key);
		} catch (MissingResourceException e) {
			// getBundle also throws MissingResourceException when no bundle is found, so that case
			// gives back the key too.
			return key;
		}
		// Without arguments the text is returned as is, so quotes and braces in it are not read as
		// MessageFormat syntax.
		return args == null || args.length == 0 ? text : new MessageFormat(text, loc).format(args);
	}
}
