/*
 * Keeps one version string that serves as both the external and the internal version. Every head,
 * body and code-list getter returns that same value, and equals compares it with Str.eq.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

//
// Standard version manager.
public class StandardVersion extends VersionBase
{
  public StandardVersion()
  {
    super();
  }

  public StandardVersion(String vers)
  {
    super();
    setExternalVersion(vers,null);
  }

  public boolean equals(Object o)
  {
    if (o instanceof StandardVersion == false)
    {
      return false;
    }
    else
    {
      StandardVersion sv = (StandardVersion)o;
      return Str.eq(getInternalVersion(), sv.getInternalVersion());
    }
  }

  /**
   * Writes '*' followed by the version, or '*' alone when no version is set.
   */
  public void getVersionKey(StrBuilder buf)
  {
    buf.append('*');
    if (m_version != null)
      buf.append(m_version);
  }

  public void reset() {
    m_version = null;
  }

  /**
   * The message argument is ignored; the external version is stored unchanged.
   */
  public void setExternalVersion(String extVersion, String message) {
    m_version = extVersion;
  }

  public void setInternalVersion(String version) {
    m_version = version;
  }

  public String getExternalVersion() {
    return m_version;
  }

  public String getInternalVersion() {
    return m_version;
  }

  public String getIntBodyVersion() {
    return m_version;
  }

  public String getIntHeadVersion() {
    return m_version;
  }

  public String getIntBodyCodeListVersion() {
    return m_version;
  }

  public String getIntHeadCodeListVersion() {
    return m_version;
  }


  private String m_version;
}
