/*
 * Stand-in for the resource-bundle base: the texts of a bundle named relative to the subclass's package
 * (a name with a dot is taken whole). Without a locale, the locale of the current request is used; a key the
 * bundle lacks answers itself.
 */
package com.ralnoro.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.context.i18n.LocaleContextHolder;

public class RBBase
{
	private final String bundleName;

	protected RBBase(String name)
	{
		this.bundleName = name.indexOf('.') < 0 ? getClass().getPackage().getName() + "." + name : name;
	}

	public String _getStringResource(String key)
	{
		return _getStringResource(key, LocaleContextHolder.getLocale());
	}

	public String _getStringResource(String key, Locale locale)
	{
		try
		{
			return ResourceBundle.getBundle(bundleName, locale, getClass().getClassLoader()).getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}

	public ResourceBundle _getResources()
	{
		return ResourceBundle.getBundle(bundleName, LocaleContextHolder.getLocale(), getClass().getClassLoader());
	}
}
