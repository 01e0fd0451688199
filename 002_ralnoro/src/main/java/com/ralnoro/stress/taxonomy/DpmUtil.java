/*
 * Static helpers that build and split keys joined by underscores from a template code, a dimension
 * letter and a header code.
 */
package com.ralnoro.stress.taxonomy;

public class DpmUtil
{
   /**
    * Internal representation (needed for header names later) also table name in DPM
    */
   public static enum Dim
   {
      X("column"),
      Y("row"),
      Z("sheet");
      
      final String table;
      
      Dim(String table)
      {
         this.table = table;
      }
      
      public String getTable()
      {
         return table;
      }
   }

   /**
    * Example: name "C 01.00", Dim.Y, code "10" gives "C_01_00_Y_010"; X and Y codes are
    * left-padded with zeros to three characters, Z codes are not, and a null code leaves the key
    * ending in "_".
    */
   public static String getLiKey(String name, Dim dim, String code)
   {
      if (code != null)
      {
         code = code.trim();
         if (dim != Dim.Z)
         {
            while (code.length() < 3)
            {
               code = "0" + code;
            }
         }
      }
      else
      {
         code = "";
      }
      return getTemplateCode(name) + '_' + dim + '_' + code;
   }

   public static String getTemplateCode(String name)
   {
      return name.trim().replaceAll("[ \\.]", "_").toUpperCase();
   }

   public static String getReportId(String name)
   {
      return name.trim().replaceAll("[ ]", "_").toLowerCase();
   }

   /**
    * Returns the text after the last underscore, e.g. "C_01_00_Y_010" gives "010"; a key with no
    * underscore gives "".
    */
   public static String getCode(String liKey)
   {
      String code = "";
      int idx = liKey.lastIndexOf('_');
      if (idx != -1)
      {
         code = liKey.substring(idx + 1);
      }
      return code;
   }
   
   /**
    * Example: "T_Y_010@abc" with Dim.Y and "20" gives "T_Y_20@abc". idx + 3 keeps everything
    * through "_Y_" because each Dim name is one letter, text from the first "@" after the match is
    * kept, and a key without the dimension marker comes back unchanged.
    */
   public static String replaceCode(String dataKey, Dim dim, String newCode)
   {
      int idx = dataKey.indexOf("_" + dim + "_");
      if (idx != -1)
      {
         String newDataKey = dataKey.substring(0, idx + 3) + newCode.trim().toUpperCase();
         
         int endIdx = dataKey.indexOf("@", idx + 1);
         if (endIdx != -1)
         {
            newDataKey += dataKey.substring(endIdx);
         }
         dataKey = newDataKey;
      }
      return dataKey;
   }
}
