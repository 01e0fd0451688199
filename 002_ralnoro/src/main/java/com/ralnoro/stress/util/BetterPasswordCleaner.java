package com.ralnoro.stress.util;

import java.util.regex.Pattern;

/**
 * A better password cleaner which just DOESN'T TALK.
 */
public class BetterPasswordCleaner
{
   static String PASSWORD_XXXX = "password=\"XXXXXXXX\"";
   
   /** Pattern used to find quoted password assignments in command text */
   static String PASSWORD_CAPTURING_REGEX = "PASSWORD\\s*=\\s*['\"].*?['\"]";

   public static String clean(String s)
   {
      // mask quoted password values, ignoring case
      s = Pattern.compile(PASSWORD_CAPTURING_REGEX, Pattern.CASE_INSENSITIVE).matcher(s).replaceAll(PASSWORD_XXXX);
      
      // mask macro references to the user id and password, then drop the bare names
      s = s.replace("%sst_uid", "XXXXXXXX");
      s = s.replace("%sst_pwd", "XXXXXXXX");
      s = s.replace("sst_uid", "");
      s = s.replace("sst_pwd", "");
      return s;
   }
}
