package com.ellefen.xmlconverter.adapter.edi;

/**
 * Cache key.
 */
public class CacheKey
{
    /**
     * Key string.
     */
    private String  m_key;

    /**
     * Extender key string.
     */
    private String  m_extenderKey;

    /**
     * X12 or HIPAA version.
     */
    private String  m_version1;

    /**
     * HIPAA release, or null if not.
     */
    private String  m_version2;

    /**
     * Extender.
     */
    private Extender  m_extender;

    /**
     * Create new cache key.
     * 
     * @param dialect       Data dialect, such as X12 or EDIFACT.
     * @param extender      Extender, or null.
     * @param version       (X12) version string, or (HIPAA) implementation code.
     * @param release       (HIPAA) release, or null if not HIPAA.
     */
    public CacheKey(Dialect dialect, Extender extender, String version, String release)
    {
        m_extender = extender;
        // The extender key is part of the identity, so the same version under different extenders
        // gives separate caches.
        m_extenderKey = Extender.getKey(m_extender);
        m_version1 = version;
        m_version2 = release;
        // String concatenation turns a null release into the text "null"; keys with and without a
        // release stay distinct because no release is ever the literal "null".
        m_key = new StringBuffer().append(dialect.getClass().getName())
            .append('*')
            .append(m_extenderKey)
            .append('*')
            .append(m_version1)
            .append('*')
            .append(m_version2)
            .toString();
    }

    /**
     * Create new cache key.
     * 
     * @param dialect       Data dialect, such as X12 or EDIFACT.
     * @param extender      Extender, or null.
     * @param version       Version string.
     */
    public CacheKey(Dialect dialect, Extender extender, String version)
    {
        this(dialect, extender, version, (String)null);
    }

    /**
     * Keys are equal if key strings are equal.
     * 
     * @param o Object.
     * @return true if equal.
     */
    public boolean equals(Object o)
    {
        if (o instanceof CacheKey) return(m_key.equals(((CacheKey)o).m_key));
        return(false);
    }

    /**
     * Hash code.
     * 
     * @return hash code.
     */
    public int hashCode()
    {
        return(m_key.hashCode());
    }

    /**
     * Does version match key?
     * 
     * @param version   X12 version or HIPAA implementation code.
     * @param release   X12 release, or null if not HIPAA.
     * @return true if match.
     */
    public boolean matchesVersion(String version, String release)
    {
        if (!m_version1.equals(version)) return(false);
        // A key with no release matches only a query that also has no release.
        if ((m_version2 == null) && (release != null)) return(false);
        if ((m_version2 != null) && !m_version2.equals(release)) return(false);
        return(true);
    }

    /**
     * Does version match key?
     * 
     * @param version   Version string.
     * @return true if match.
     */
    public boolean matchesVersion(String version)
    {
        // The single-argument form matches only keys built without a release.
        if (m_version1.equals(version) && (m_version2 == null)) return(true);
        return(false);
    }

    /**
     * Get version 1.
     * 
     * @return X12 version, or HIPAA implementation code.
     */
    public String getVersion1()
    {
        return(m_version1);
    }

    /**
     * Get version 2.
     * 
     * @return X12 release, or HIPAA release, or null if N/A.
     */
    public String getVersion2()
    {
        return(m_version2);
    }
}
