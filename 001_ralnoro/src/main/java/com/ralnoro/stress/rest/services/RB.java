/*
 * Gives static access to localized strings from the bundle named "resources" through one shared
 * instance, which is created when the class loads. The two-part overloads join class key and sub
 * key with no separator, so "a." plus "b" becomes "a.b". The locale overloads pass the caller's
 * locale on to the lookup.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

// ---------------------------------------------------------------------------
// RB hides the details of resource bundle lookups and localization, so that
// all string resources go through a single point.
// ---------------------------------------------------------------------------
public final class RB extends RBBase  {
  
  private static RB rb = new RB();
  
  public RB() {
    super("resources");
  }
  
  public static String getStringResource(String classKey, String subKey) {
    return rb._getStringResource(classKey + subKey);
  }

  public static String getStringResource(String classKey, String subKey, Locale locale) {
    return rb._getStringResource(classKey + subKey, locale);
  }

  public static String getStringResource(String key) {
    return rb._getStringResource(key);
  }
  
  public static String getStringResource(String key, Locale locale) {
    return rb._getStringResource(key, locale);
  }

  public static ResourceBundle getResources() {
    return rb._getResources();
  }
}
