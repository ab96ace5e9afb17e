package com.ellefen.xmlconverter.adapter.edi.repos;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.utilities.Bag;

import java.io.IOException;
import java.util.HashMap;

/*
 * edi - Decodes X12 documents, using schemas as custom decoders.
 * 
 * RepositoryConnection - internal class that holds repository cache on behalf of a set
 * of EDIConnections with the same repository source.
 * 
 */
public class RepositoryConnection
{
    private RepositoryKey       m_key;

    private Tree3Cache           m_tree3Cache;

    private Cache               m_segmentCache;

    private Cache               m_compositeCache;

    private Cache               m_elementCache;

    private Cache               m_messageCache;

    private HashMap<String, Bag>    m_tables;

    private DialectHelper       m_dialectHelper;

    private VersionInfo         m_versionInfo;

    private Extender            m_extender;

    RepositoryConnection(RepositoryKey key, DialectHelper dialectHelper, VersionInfo versionInfo,
            Extender extender)
    {
        // The key copy and the VersionInfo clone keep this connection's identity fixed even if the
        // caller later mutates its RepositoryKey.
        m_key = key.copy();
        m_dialectHelper = dialectHelper;
        m_versionInfo = (VersionInfo) versionInfo.clone();
        m_extender = extender;
    }

    public String toString()
    {
        return "RepoConn " + super.toString() + " Key=" + m_key + " Vers=" + m_versionInfo;
    }

    /**
     * Gets a snapshot of the repository key.
     */
    public RepositoryKey getRepositoryKey()
    {
        // Returns the ImmutableRepositoryKey copy made in the constructor.
        return m_key; // key is immutable - no need to copy it.
    }

    public Extender getExtender()
    {
        return m_extender;
    }

    /**
     * @return the version of elements for body of message cache.
     */
    public String getIntBodyCodeListVersion()
    {
        return m_versionInfo.getIntBodyCodeListVersion();
    }

    /**
     * @return the version of elements for head/tail of message cache.
     */
    public String getIntHeadCodeListVersion()
    {
        return m_versionInfo.getIntHeadCodeListVersion();
    }

    /**
     * Lazy creation is guarded by this object's lock. The returned cache synchronizes its own
     * access.
     */
    public Tree3Cache getTree3Cache()
    {
        synchronized (this)
        {
            if (m_tree3Cache == null)
            {
                m_tree3Cache = new Tree3Cache();
            }
        }
        return m_tree3Cache;
    }

    /**
     * Gets the segment cache, creating it on first use.
     * 
     * @param callback dialect that creates the cache
     * @return the segment cache
     * @throws IOException
     */
    public Cache createSegmentCache(Dialect callback) throws IOException
    {
        // The callback runs under this object's lock, so at most one segment cache is created per
        // connection.
        synchronized (this)
        {
            if (m_segmentCache == null)
            {
                m_segmentCache = callback.createSegmentCache(m_key);
            }
        }
        return m_segmentCache;
    }

    /**
     * Gets current segment cache.
     * 
     * @return the existing segment cache
     */
    public Cache getSegmentCache()
    {
        return m_segmentCache;
    }

    /**
     * Gets the composite cache, creating it on first use.
     * 
     * @param callback dialect that creates the cache
     * @return the composite cache
     * @throws IOException
     */
    public Cache createCompositeCache(Dialect callback) throws IOException
    {
        synchronized (this)
        {
            if (m_compositeCache == null)
            {
                m_compositeCache = callback.createCompositeCache(m_key);
            }
        }
        return m_compositeCache;
    }

    /**
     * @return the existing composite cache
     */
    public Cache getCompositeCache()
    {
        return m_compositeCache;
    }

    /**
     * Gets the element cache, creating it on first use.
     * 
     * @param callback dialect that creates the cache
     * @return the element cache
     * @throws IOException
     */
    public Cache createElementCache(Dialect callback) throws IOException
    {
        synchronized (this)
        {
            if (m_elementCache == null)
            {
                m_elementCache = callback.createElementCache(m_key);
            }
        }
        return m_elementCache;
    }

    /**
     * @return the existing element cache
     */
    public Cache getElementCache()
    {
        return m_elementCache;
    }

    /**
     * Gets the message cache, creating it on first use.
     * 
     * @param callback dialect that creates the cache
     * @return the message cache
     * @throws IOException
     */
    public Cache createMessageCache(Dialect callback) throws IOException
    {
        synchronized (this)
        {
            if (m_messageCache == null)
            {
                m_messageCache = callback.createMessageCache(m_key);
            }
        }
        return m_messageCache;
    }

    /**
     * @return the existing message cache
     */
    public Cache getMessageCache()
    {
        return m_messageCache;
    }

    /**
     * Looks up a translation table by its table code.
     * 
     * @param code the table code
     * @return the table, or null if none is stored
     */
    public Bag getTable(String code)
    {
        synchronized (this)
        {
            return getTables().get(code);
        }
    }

    /**
     * Puts a translation table by its table code, unless one is already stored.
     * 
     * @param code the table code
     * @param table the table to store
     * @return the table stored under the code
     */
    public Bag putTable(String code, Bag table)
    {
        synchronized (this)
        {
            getTables();
            Bag current = m_tables.get(code);

            if (current != null)
            {
                return current;
            }
            m_tables.put(code, table);
            return table;
        }
    }

    /**
     * The caller must hold this object's lock.
     */
    private HashMap<String, Bag> getTables()
    {
        if (m_tables == null)
        {
            m_tables = new HashMap<String, Bag>();
        }
        return m_tables;
    }

    /**
     * Looks up an ELEMENT or COMPOSITE (KEYED ELEMENT).
     * 
     * @param code the element code
     * @return the element entry
     */
    public String lookupElement(String code)
    {
        return getElementCache().getEntry(code);
    }

    /**
     * Looks up an ELEMENT or COMPOSITE (COMPLEX rather than KEYED).
     * 
     * @param code the composite code
     * @return the composite entry
     */
    public String lookupComposite(String code)
    {
        return getCompositeCache().getEntry(code);
    }

    /**
     * Gets an ELEMENT component from a COMPOSITE.
     * 
     * @param code the composite code
     * @param step the component position
     * @return the component entry
     */
    public String getCompositeStep(String code, int step)
    {
        return getCompositeCache().getComponent(code, step);
    }

    /**
     * Builds a code such as "SEG-3" for the dialect helper.
     */
    public Object decodeValue(String segName, int pos, String raw) throws IOException
    {
        return m_dialectHelper.decodeValue(segName + '-' + pos, raw, this);
    }

    public Object decodeValue(String segName, int pos, int sub, String raw) throws IOException
    {
        // A sub-position of 0 means no component, so the code matches the plain segment-position
        // form. For example, sub 2 gives "SEG-3-2".
        if (sub == 0)
        {
            return m_dialectHelper.decodeValue(segName + '-' + pos, raw, this);
        }
        return m_dialectHelper.decodeValue(segName + '-' + pos + '-' + sub, raw, this);
    }

    public Object decodeValue(String code, String raw) throws IOException
    {
        return m_dialectHelper.decodeValue(code, raw, this);
    }

}
