/*
 * Holds one six-digit NCPDP version code, three digits of major followed by three of minor. It
 * serves as the internal, head, body and body code-list version, and converts to and from the
 * external "major.minor" form. The stored code feeds the repository version key and equality. It
 * may be null until a default fills it.
 */
package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Version information for NCPDP.
 *
 */
public class NcpdpVersion extends EdifactVersion {
   static final String DEFAULT_NCPDP_VERSION = "000000"; // Same as 0.0
   protected String m_NCPDPVersion;

   // The NCPDP version number internal string is created
   // by combining the major and minor integers
   // which should produce a 6 digit number

   public void getVersionKey(StrBuilder buf) {
      // Builds a key of the form "*version*headCodeList*bodyCodeList". The head code-list value
      // comes from the superclass getter, which is not overridden here.
      buf.append('*').append(getNCPDPVersion());
      buf.append('*').append(getIntHeadCodeListVersion());
      buf.append('*').append(getIntBodyCodeListVersion());
   }

   public boolean equals( Object o )
   {
      if ( !( o instanceof NcpdpVersion ) ) {
         return false;
      }
      NcpdpVersion other = ( NcpdpVersion )o;
      // Two versions are equal only when the stored code and both code-list versions match; Str.eq
      // does the comparison.
      return Str.eq( getNCPDPVersion(), other.getNCPDPVersion() ) &&
             Str.eq( getIntHeadCodeListVersion(),
                  other.getIntHeadCodeListVersion() ) &&
             Str.eq( getIntBodyCodeListVersion(),
                  other.getIntBodyCodeListVersion() );
  }

   public void setExternalVersion(String version, String message )
   {
      // The message argument is ignored. Only a null version fails conversion, and then the
      // default is stored.
      String v = extToInt(version);

      if (v == null)
          v = DEFAULT_NCPDP_VERSION;
      setNCPDPVersion(v);
   }

   public void reset()
   {
      setNCPDPVersion(null);
   }

   public void setNCPDPVersion(String v) { m_NCPDPVersion = v; }
   public String getNCPDPVersion() { return m_NCPDPVersion; }
   /**
    * Fills in the default only when no version has been stored, leaving an existing one unchanged.
    */
   public void setDefaultVersion() {
      if (getNCPDPVersion() == null)
         setNCPDPVersion(DEFAULT_NCPDP_VERSION);
   }

   public void setIntBodyVersion(String v) { setNCPDPVersion(v); }
   /**
    * Ignored, because a single code serves as both head and body version.
    */
   public void setIntHeadVersion(String v) { }
   public String getIntBodyVersion() { return m_NCPDPVersion; }
   public String getIntHeadVersion() { return m_NCPDPVersion; }
   public String getInternalVersion() { return m_NCPDPVersion; }
   public String getIntBodyCodeListVersion() { return m_NCPDPVersion; }
   public String getSyntaxVersion() { return "0"; }
   public String getSyntaxRelease() { return ""; }
   public boolean supportsInteractive() { return true; }

   public String extToInt(String version) {
      if (version == null) return null;
      int major, minor;
      int dot = version.indexOf('.');

   if (dot == -1) {
         major = Numbers.toInteger(version);
      minor = 0;
   } else {
      // The major is reduced modulo 1000 to fit three digits. For example, "5.1" gives major 5 and
      // minor 1, so 5001 and then "005001". A bare "12" gives "012000".
      major = Numbers.toInteger(10, version, 0, dot) % 1000;
      minor = Numbers.toInteger(version, dot + 1);
   }
   return Numbers.toString(major * 1000 + minor, 10, 6);
   }

   public String intToExt(String version) {
   if (version == null) return null;
   // Only a six-character code is split, so "005001" becomes "5.1". Any other length is returned
   // unchanged.
   if (version.length() == 6) {
      return Numbers.toInteger(10, version, 0, 3) + "." +
         Numbers.toInteger(10, version, 3, 3);
   }
   return version;
   }
}
