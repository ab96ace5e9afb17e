/*
 * Holds a TELCO message version and a batch (system) version as internal strings with the dots
 * removed, and converts them to and from the dotted external form. The setters strip dots and
 * store null for empty input. setExternalVersion also resets the batch to NEWEST_BATCH_VERSION.
 * equals compares the two versions, and getVersionKey writes both after '*' separators.
 */
package com.ellefen.xmlconverter.adapter.edi.telco;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.VersionBase;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

class TelcoVersion extends VersionBase
{
   /**
    * Batch version that setExternalVersion and setInternalVersion always install.
    */
   final static String NEWEST_BATCH_VERSION = "12";



   private String m_messageVersion; // i.e. 41
   private String m_systemVersion;  // i.e. 34 (batch version)



   public boolean equals(Object o)
   {
      if ( !(o instanceof TelcoVersion) )
      {
         return false;
      }

      TelcoVersion other = (TelcoVersion) o;

      // Equality depends only on the message and system versions.
      return ( Str.eq(this.getIntBodyVersion(),   other.getIntBodyVersion()) &&
               Str.eq(this.getSystemVersion(), other.getSystemVersion()) );
   }



   public void getVersionKey(StrBuilder str)
   {
      // For system "12" and message "41" this appends "*12*41".
      str.append('*').append(m_systemVersion);
      str.append('*').append(m_messageVersion);
   }

   public void reset()
   {
      m_messageVersion = null;
      m_systemVersion = null;
   }

   /**
    * Code-list versions are the same values as the header and body versions.
    */
   public String getIntBodyCodeListVersion()
   {
      return m_messageVersion;
   }

   public String getIntHeadCodeListVersion()
   {
      return m_systemVersion;
   }

   public String getIntBodyVersion()
   {
      return m_messageVersion;
   }

   public String getIntHeadVersion()
   {
      return m_systemVersion;
   }

   /* 123 to 1.23 */
   public String intToExt(String version)
   {
      // A dot is inserted after the first character, so "123" becomes "1.23". Null or
      // one-character input is returned unchanged.
      if ( version == null || version.length() < 2 )
      {
         return version;
      }

      return version.charAt(0) + "." + version.substring(1);
   }

   /* 1.23 to 123 */
   public String extToInt(String version)
   {
      if ( version == null )
      {
         return version;
      }

      // Every dot is removed, so "1.23" becomes "123".
      return version.replace(".", "");
   }

   public String getExternalHeaderVersion()
   {
      // Only a two-character value gets a dot, so "12" becomes "1.2". Any other length is returned
      // unchanged.
      if ( m_systemVersion != null && m_systemVersion.length() == 2 )
      {
         return m_systemVersion.charAt(0) + "." + m_systemVersion.charAt(1);
      }

      return m_systemVersion;
   }

   public String getExternalVersion()
   {
      if ( m_messageVersion != null && m_messageVersion.length() == 2 )
      {
         return m_messageVersion.charAt(0) + "." + m_messageVersion.charAt(1);
      }

      return m_messageVersion;
   }

   public void setHeaderVersion(String version)
   {
      // Empty input clears the batch version; otherwise its dots are removed before it is stored.
      if ( AdapterHelpers.isEmpty(version) )
      {
         m_systemVersion = null;
      }
      else
      {
         m_systemVersion = version.replace(".", "");
      }
   }

   public void setBodyVersion(String version)
   {
      if ( AdapterHelpers.isEmpty(version) )
      {
         m_messageVersion = null;
      }
      else
      {
         m_messageVersion = version.replace(".", "");
      }
   }

   public void setExternalVersion(String version, String messageType)
   {
      // Only non-empty input has its dots stripped; empty input is stored as given.
      if ( !AdapterHelpers.isEmpty(version) )
      {
         version = version.replace(".", "");
      }

      m_messageVersion = version;
      m_systemVersion  = NEWEST_BATCH_VERSION;
   }

   public void setInternalVersion(String version)
   {
      setExternalVersion(version, null);
   }

   public boolean formatErrorMessage(Dialect d, StrBuilder sb)
   {
      // For message "41" and system "12" this appends "  Version: 4.1, batch=1.2". When neither
      // version is set, sb is cut back to its starting length and false is returned.
      int initialLen = sb.length();

      sb.append("  Version: ");

      int startLen = sb.length();
      String v = getExternalVersion();

      if ( v != null )
      {
         sb.append(v);
      }

      String b = getExternalHeaderVersion();

      if ( b != null )
      {
         if ( v != null )
         {
            sb.append(", ");
         }

         sb.append("batch=" + b);
      }

      if ( sb.length() == startLen )
      {
         sb.setLength(initialLen);

         return false;
      }

      return true;
   }
}
