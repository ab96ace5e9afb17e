package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.utilities.Bag;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Cache set. These live in soft references.
 */
public class CacheSet
{
    /**
     * Cache key.Extender key is a string representing all extenders available.
     */
    private CacheKey  m_key;

    /**
     * Message definition.
     */
    private Cache  m_cacheMessage;

    /**
     * Maps of previously loaded x12 or edifact tables.
     */
    private HashMap  m_tableMap;

    /**
     * Soft references to cache sets.
     */
    private static HashMap  s_map;

    /**
     * Construct CacheSet for given key.
     * 
     * @param key   Cache key.
     */
    public CacheSet(CacheKey key)
    {
        m_key = key;
    }

    /**
     * Return key.
     * 
     * @return  Cache key.
     */
    public CacheKey getKey()
    {
        return(m_key);
    }

    /**
     * Cache set is same if key is same.
     * 
     * @param o Object.
     * @return true if equal.
     */
    public boolean equals(Object o)
    {
        if (o instanceof CacheSet)
        {
            return(m_key.equals(((CacheSet)o).m_key));
        }
        return(false);
    }

    /**
     * Hash code same as key.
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
     * @param version   Version string.
     * @return true if match.
     */
    public boolean matchesVersion(String version)
    {
        return(m_key.matchesVersion(version));
    }

    /**
     * Get message cache, loading if necessary.
     *
     * @param dialect   Translator dialect.
     * @param prefix    Query prefix.
     * @param version   Version string.
     * @return Cache    Cache one.
     * @throws IOException  I/O error.
     */
    public Cache getMessageCache(Dialect dialect, String prefix, String version) throws IOException
    {
        if (m_cacheMessage == null)
        {
            // Built only once; later calls return this cache whatever dialect, prefix or version
            // they pass.
            m_cacheMessage = new Cache(dialect, prefix, version);
        }
        return(m_cacheMessage);
    }

    /**
     * Get message cache, which may not have been loaded.
     * 
     * @return Cache    Cache one.
     */
    public Cache peekMessageCache()
    {
        return(m_cacheMessage);
    }

    /**
     * Put message cache into set.
     * 
     * @param one Cache one.
     */
    public void putMessageCache(Cache one)
    {
        m_cacheMessage = one;
    }

    /**
     * Get code list table.
     * 
     * @param dialect   Translator dialect.
     * @param name      File name.
     * @return Bag      Code list table.
     * @throws IOException  I/O error.
     */
    public Bag getTable(Dialect dialect, String name) throws IOException
    {
        synchronized(this)
        {
            // First try to use what is already in map.
            if (m_tableMap == null)
            {
                m_tableMap = new HashMap();
            }
            else
            {
                Object o = m_tableMap.get(name);
                // A negative result is cached too, so a missing table is not looked up again on
                // every call.
                if (o == Dialect.NO_TABLE_MARKER) return(null);
                if (o != null) return((Bag)o);
            }

            // Not in map, load it.
            Bag map = Dialect.getOneTable(dialect, m_tableMap, name, getKey().getVersion1(), getKey().getVersion2());
            if (map == null)
            {
                m_tableMap.put(name, Dialect.NO_TABLE_MARKER);
                return(null);
            }

            // Place in map.
            m_tableMap.put(name, map);
            return((Bag)map);
        }
    }

    /**
     * Stuff code list table into map.
     * 
     * @param name      Table name.
     * @param table     Table, or null to remove and force reload.
     */
    public void stuffCodeListTable(String name, Object table)
    {
        synchronized(this)
        {
            if (table == null)
            {
                // Removing the entry, marker included, forces the next getTable to load again.
                if (m_tableMap != null) m_tableMap.remove(name);
            }
            else
            {
                if (m_tableMap == null) m_tableMap = new HashMap();
                m_tableMap.put(name, table);
            }
        }
    }

    /**
     * Get cache set associated with key.
     * 
     * @param key   Cache key.
     * @return cache set matching key.
     */
    public static synchronized CacheSet getCacheSet(CacheKey key)
    {
        // Prepare map.
        if (s_map == null) s_map = new HashMap();

        // If cache exists, return it.
        SoftReference ref = (SoftReference)s_map.get(key);
        if (ref != null)
        {
            // The referent may have been cleared under memory pressure; a fresh, empty set then
            // replaces it, and its tables load again.
            CacheSet set = (CacheSet)ref.get();
            if (set != null) return(set);
        }

        // None in map or gone from heap.
        CacheSet set = new CacheSet(key);
        ref = new SoftReference(set);
        s_map.put(key, ref);
        return(set);
    }
}
