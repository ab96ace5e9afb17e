package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class IataVersion
  extends EdifactVersion
{
  private String m_iataBodyVersion;
  private String m_iataHeaderVersion;

  /**
   * Get the key name for this version-release.
   */
  public void getVersionKey(StrBuilder buf)
  {
    // Both versions go into the key, so the same body version with different headers gets separate
    // keys.
    buf.append('*').append(m_iataBodyVersion);
    buf.append('*').append(m_iataHeaderVersion);
  }

  /**
   * Compare for equality
   */
  public boolean equals(Object o)
  {
    if (! (o instanceof IataVersion)) {
      return false;
    }

    IataVersion other = (IataVersion) o;

    return Str.eq(this.getIntBodyVersion(), other.getIntBodyVersion())
           && Str.eq(this.getIntHeadVersion(), other.getIntHeadVersion());
  }

  /**
   * Splits a version code into version and release.
   * I.e., 921 = [92, 1].
   */
  public String[] splitVerRel(String code)
  {
    // Expects at least three characters; shorter codes throw.
    return new String[] {code.substring(0, 2), code.substring(2, 3)};
  }

  public void setExternalVersion(String version, String message)
  {
    m_iataBodyVersion = extToInt(version);
    // The header version is derived again whenever the body version changes; setIntHeadVersion can
    // override it afterwards.
    m_iataHeaderVersion = calculateHeaderVersion();
  }

  public void setIntBodyVersion(String version)
  {
    m_iataBodyVersion = version;
    m_iataHeaderVersion = calculateHeaderVersion();
  }

  public void setIntHeadVersion(String v)
  {
    m_iataHeaderVersion = v;
  }

  /**
   * @return Message version number in external form. I.e., &quot;92-1&quot;.
   */
  public String getExternalVersion()
  {
    return intToExt(m_iataBodyVersion);
  }

  /**
   * @return Message version number in internal form. I.e., &quot;921&quot;.
   */
  public String getIntBodyVersion()
  {
    return m_iataBodyVersion;
  }

  /**
   * @return Header version number. I.e., &quot;30000&quot;, &quot;40000&quot; or &quot;40100&quot;.
   */
  public String getIntHeadVersion()
  {
    return m_iataHeaderVersion;
  }

  public String getIntBodyCodeListVersion()
  {
    return m_iataBodyVersion;
  }

  public String getIntHeadCodeListVersion()
  {
    return m_iataHeaderVersion;
  }

  /**
   * @return Syntax version; defaults to the first digit of the header version.
   */
  public String getSyntaxVersion()
  {
    // An explicit syntax version takes precedence; with neither set, null is returned.
    if (m_syntaxVersion == null && ! AdapterHelpers.isEmpty(m_iataHeaderVersion)) {
      return m_iataHeaderVersion.substring(0, 1);
    }
    else {
      return m_syntaxVersion;
    }
  }

  /**
   * Change from &quot;871&quot; to &quot;87-1&quot;.
   */
  public String intToExt(String v)
  {
    // Only 3-character values are converted; anything else, including null, is returned as it is.
    if (v != null && v.length() == 3) {
      char[] cbuf = {
        v.charAt(0), v.charAt(1), '-', v.charAt(2)
      };
      return new String(cbuf);
    }
    else {
      return v;
    }
  }

  /**
   * Remove non-digits, e.g. '-' from &quot;87-1&quot;.
   */
  public String extToInt(String v)
  {
    if (v == null) {
      return v;
    }

    char[] cbuf = new char[v.length()];
    int count = 0;

    for (int i = 0; i < v.length(); ++i) {

      if (v.charAt(i) >= '0' && v.charAt(i) <= '9') {
        cbuf[count++] = v.charAt(i);
      }
    }

    // If nothing was removed the original string is returned instead of a copy.
    if (count == v.length()) {
      return v;
    }
    else {
      return new String(cbuf, 0, count);
    }
  }

  /**
   * Header version derived from the body version: "30000" without
   * interactive support, "40000" for versions starting with '9', else "40100".
   */
  private String calculateHeaderVersion()
  {
    if (! supportsInteractive()) {
      return "30000";
    }
    else if (m_iataBodyVersion.charAt(0) == '9') {
      return "40000";
    }
    else {
      return "40100";
    }
  }

  /**
   * False for no version and for the versions 921, 931, 932, 941, 942, 951 and 952.
   */
  public boolean supportsInteractive()
  {
    if (m_iataBodyVersion == null) {
      return false;
    }
    else if ("921,931,932,941,942,951,952".indexOf(m_iataBodyVersion) == -1) {
      return true;
    }
    else {
      return false;
    }
  }
}
