package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Version info to support EANCOM.
 */
public class EancomVersion extends EdifactVersion {

    private String  m_EANCOM;
    private String  m_syntax;

    private int m_UNHSegNum;


  public EancomVersion()
  {
  }

  /**
   * Get a Version-unique String identifier for this object.
   *
   * @param buf
   *    StrBuilder that should receive the key. The key
   *    is a string of the form '*&lt;EANCOM release&gt;'.
   */
  public void getVersionKey (StrBuilder buf)
  {
        // The key depends only on the EANCOM release. Two releases share a key only if they are
        // the same string, including null.
        buf.append ('*').append (m_EANCOM);
  }


  /**
   * Are two Version instances equal?
   *
   * @param o EancomVersion to compare
   * @return true if objects are for the same internal version
   */
  public boolean equals (Object o)
  {
    // Equality compares internal versions only; syntax and UNH segment number are ignored.
    // hashCode is not overridden here.
    if (!(o instanceof EancomVersion))
      return false;

    final EancomVersion other = (EancomVersion) o;

    return Str.eq (getInternalVersion (), other.getInternalVersion ());
  }

  /**
   * Set the external release specifier for the specified fragment.
   *
   * @param version
   *    External release, such as "2002"
   * @param message
   *    Message code
   */
  public void setExternalVersion (String version, String message)
  {
      m_EANCOM = version;

      // The syntax version is derived once, here, so it must be recomputed whenever the release
      // changes.
      m_syntax = getSyntaxVersion (m_EANCOM);
  }

  /**
   * Get the external release specifier for the specified fragment.
   *
   * @return External release, such as "2002"
   */
  public String getExternalVersion ()
  {
    return m_EANCOM;
  }

  /**
   * Get the internal release specifier for the specified fragment
   *
   * @return Internal release, such as "2002"
   */
  public String getInternalVersion ()
  {
    return m_EANCOM;
  }


  /**
   * Get the UNA/UNB/UNG version number appropriate for the package
   *      headers
   *
   * @return Version number
   */
  public String getIntHeadVersion ()
  {
    return m_EANCOM;
  }

  /**
   * Get the UNE/UNZ/UNT/UNH version number appropriate for the package
   *      headers
   *
   * @return Version number
   */
  public String getIntBodyVersion ()
  {
    return m_EANCOM;
  }

  /**
   * Get the version number appropriate for body code lists
   */
  public String getIntBodyCodeListVersion ()
  {
    return  m_EANCOM;
  }
  
  /**
   * Get the version number appropriate for header code lists
   */
  public String getIntHeadCodeListVersion ()
  {
    return null;
  }

  /**
   * Get the syntax version for an EANCOM release:
   * "4" for 2002, otherwise "3"
   * @param version e.g. "2002"
   * @return e.g. "4"
   */
  public String getSyntaxVersion (final String version)
  {
    // Any value other than "2002", including null, gives "3".
    return "2002".equals (version) ? "4": "3"; // default is syntax version 3
  }

  public String getSyntaxVersion ()
  {
    return m_syntax;
  }

  public void setUNHSegNum (final int unhSegNum)
  {
    m_UNHSegNum = unhSegNum;
  }

  public int getUNHSegNum ()
  {
    return m_UNHSegNum;
  }
}
