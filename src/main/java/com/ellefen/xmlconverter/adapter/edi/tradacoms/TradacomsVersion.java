/*
 * A standard version whose code-list and TT table versions are always BASE_VERSION, whatever
 * version was parsed.
 */
package com.ellefen.xmlconverter.adapter.edi.tradacoms;

import com.ellefen.xmlconverter.adapter.edi.StandardVersion;

public class TradacomsVersion extends StandardVersion
{
   /**
    * This field is not final, so assigning to it changes the result of all three getters below.
    */
   public static String BASE_VERSION = "931";



   public String getIntBodyCodeListVersion()
   {
      return BASE_VERSION;
   }

   public String getIntHeadCodeListVersion()
   {
      return BASE_VERSION;
   }

   public String getTTTableVersion()
   {
      return BASE_VERSION;
   }
}
