/*
 * Identifies a repository by dialect name, version info and extender, and turns them into the
 * string that connection sharing uses as its key. The string is built lazily and cached;
 * setExtender and setVersionInfo reset it so that the next getString call rebuilds it.
 */
package com.ellefen.xmlconverter.adapter.edi.repos;

import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/*
 * edi - Decodes X12 documents,
 *   using schemas as custom decoders.
 * 
 * RepositoryKey - internal class that contains identification information for pre-loaded
 * repository.
 * 
 */
public class RepositoryKey
{
    private String m_stringKey;

    private String m_dialectName;

    private Extender m_extender;

    private VersionInfo m_version;

    public RepositoryKey(String dialectName, Extender extender)
    {
        m_dialectName = dialectName;
        m_extender = extender;
    }

    /**
     * The copy holds the current dialect, extender and version; RepositoryConnection stores it as
     * its own key.
     */
    public ImmutableRepositoryKey copy()
    {
        return new ImmutableRepositoryKey(m_dialectName, m_extender, m_version);
    }

    public String getString()
    {
        if (m_stringKey == null)
        {
            m_stringKey = generateStringKey();
        }
        return m_stringKey;
    }

    /**
     * The cached string key is reset here, so getString reflects the new extender.
     */
    public void setExtender(Extender extender)
    {
        m_extender = extender;
        m_stringKey = null;
    }

    public Extender getExtender()
    {
        return m_extender;
    }

    public boolean setVersionInfo(VersionInfo version)
    {
        // An equal version leaves the cached key untouched and reports no change; otherwise a
        // clone is stored and the key is reset.
        if (Str.eq(m_version, version)) // null safe
        {
            return false; // no change.
        }

        m_version = (VersionInfo) version.clone();
        m_stringKey = null;
        return true;
    }

    public VersionInfo getVersionInfo()
    {
        return m_version;
    }

    /**
     * The format is dialect, '*', version key, '*', extender cache key, with an empty part for a
     * null version or extender: dialect "X12" with neither gives "X12**".
     */
    protected String generateStringKey()
    {
        StrBuilder buf = new StrBuilder();
        buf.append(m_dialectName).append('*');
        if (m_version != null)
        {
            m_version.getVersionKey(buf);
        }
        buf.append('*');
        if (m_extender != null)
        {
            m_extender.getCacheKey(buf);
        }
        return buf.toString();
    }

    /**
     * Rebuilds the string on every call and leaves the cached key unchanged.
     */
    public String toString()
    {
        return generateStringKey();
    }
}
