/*
 * Loads dialect tables for four EDI families from per-family PdsFile archives and keeps them,
 * together with Extender objects, in soft-referenced caches that the garbage collector may clear
 * under memory pressure. getVersionedTable picks an archive and cache from the table id's first
 * character, then returns a cached Bag, honours a cached "missing" marker, or loads the entry and
 * caches it. Extender lookups resolve a system id against a CustomEDI folder under the bin
 * directory into either a local file or a canonical URL, and that resolved name is the cache key.
 * For local files the cache also records the modification time, so an edited file forces a
 * rebuild. m_softFailCount counts lookups that found an entry whose referent had already been
 * cleared.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.PdsFile;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import javax.xml.transform.stream.StreamSource;

public class Repository {
    /**
     * Indexes into m_pdsName, m_pdsFiles and m_mapReference, so they must follow the order of
     * m_pdsName.
     */
    final private static int EDIFACT_ENTRY = 0;
    final private static int HL7_ENTRY = 1;
    final private static int IATA_ENTRY = 2;
    final private static int X12_ENTRY = 3;

    private static String[] m_pdsName = { "EDIFACT", "HL7", "IATA", "X12" };

    /**
     * Filled lazily by getPds, one archive per family, and held for the life of the class.
     */
    private static PdsFile[] m_pdsFiles = new PdsFile[m_pdsName.length];
    /**
     * Per-family caches keyed by table id; each value is either Dialect.NO_TABLE_MARKER or a
     * SoftReference to a Bag.
     */
    private static HashMap[] m_mapReference = new HashMap[m_pdsName.length];

    /**
     * Incremented by both caches whenever a SoftReference is found already cleared; nothing here
     * resets it.
     */
    public static long m_softFailCount;
    
    /**
     * Not synchronized itself; its only caller, getVersionedTable, holds the class lock.
     */
    private static PdsFile getPds(int i) throws IOException {
        if (m_pdsFiles[i] == null) {
            m_pdsFiles[i] = new PdsFile(m_pdsName[i]);
        }
        return m_pdsFiles[i];
    }

    /**
     * The map itself is held strongly; only the values stored in it are softly reachable.
     */
    private static HashMap getMap(int i) {
        if (m_mapReference[i] != null) {
            HashMap map = (HashMap) m_mapReference[i];
            if (map != null)
                return map;
        }
     
        HashMap map = new HashMap();
        m_mapReference[i] = map;
        return map;
    }
    
    public synchronized static Bag getVersionedTable(String requestedTableId) throws IOException {
        PdsFile pds = null;
        HashMap cache = null;

        // The id must be non-empty and start with E, G, N, T, X, I, C or H; any other first
        // character matches no case and leaves pds and cache null.
        switch (requestedTableId.charAt(0)) {
            case 'E':
            case 'G':
            case 'N':
            case 'T': // Edifact
                pds = getPds(EDIFACT_ENTRY);
                cache = getMap(EDIFACT_ENTRY);
                break;
                
            case 'X': // X12
                pds = getPds(X12_ENTRY);
                cache = getMap(X12_ENTRY);
                break;
                
            case 'I':
            case 'C': // IATA
                pds = getPds(IATA_ENTRY);
                cache = getMap(IATA_ENTRY);
                break;
                
            case 'H': // HL7
                pds = getPds(HL7_ENTRY);
                cache = getMap(HL7_ENTRY);
                break;
        }

        // For example, "X..." lands in the X12 cache, and a first request finds nothing here and
        // falls through to the archive.
        Object target = cache.get(requestedTableId);

        // the table is already known to be missing from the PDS
        if (target == Dialect.NO_TABLE_MARKER)
            return null;
        
        // is there a table reference in the cache
        // is it still good?
        if (target instanceof SoftReference) {
            // A cleared reference leaves target null, so the table is reloaded and the entry below
            // is overwritten.
            SoftReference ref = (SoftReference) target;
            target = ref.get();
            
            if (target == null) {
            	m_softFailCount++;
            }
        }
        
        if (target != null)
            return (Bag) target;
    
        // A negative index means the archive has no such table; caching the marker lets later
        // lookups skip the archive search.
        int idx = pds.getPdsIndex(requestedTableId);
        if (idx < 0) {
            cache.put(requestedTableId, Dialect.NO_TABLE_MARKER);
            return null;
        }

        Bag table;
        // Binary entries become a one-element Bag holding a MessageDefinition under "$MD"; other
        // entries are read into a Bag sized by the entry count.
        if (pds.isBinaryData(idx)) {
            table = new Bag(1);
            table.put("$MD", new MessageDefinition(pds.getBinaryData(idx)));
        }
        else {
            InputStream in = null;
            try {
                in = pds.getInputStream(idx);
                int size = pds.getEntryCount(idx);
        
                table = new Bag(size);
                table.load(in);
            } finally {
                if (in != null)
                    in.close();
            }
        }
        // Callers that keep the returned Bag keep it reachable; otherwise the collector may clear
        // it and force a reload.
        cache.put(requestedTableId, new SoftReference(table));
    
        return table;
    }
    
    /**
     * Pairs an extender with the source file's lastModified at caching time, or 0 for sources that
     * are not local files.
     */
    private static class CachedExtender {
        public long m_stamp;
        public Extender m_extender;
        
        public CachedExtender(long stamp, Extender extender) {
            m_stamp = stamp;
            m_extender = extender;
        }
    }    

    /**
     * Tries the cache by system id first, then builds from a supplied stream or reader, and
     * finally loads from the system id alone; with neither a stream nor an id it throws
     * ConverterException.
     */
    static Extender getExtender(StreamSource source) throws IOException {
        // check the cache
        if (source.getSystemId() != null) {
            Extender extender = getCachedExtender(source.getSystemId());
            if (extender != null)
                return extender;
        }

        // try with the input stream or reader if provided
        if (source.getInputStream()!=null || source.getReader()!=null) {
        
            // create the extender directly from the inputstream/reader provided in the 
            // StreamSource and add it to the cache so we can reuse it later.
            Extender extender = Extender.createExtender(source);
            if (source.getSystemId() != null)
                putCachedExtender(source.getSystemId(), extender);
            return extender;
            
        } else if (source.getSystemId() == null) {
            throw new ConverterException(Translate.format("edi.extender.emptySS"));
        } else {
            // Passing true makes a missing file raise FileNotFoundException instead of returning
            // null.
            return getExtender(source.getSystemId(),true);
        }                    
    }
    
    /**
     * Returns null if the bin directory lookup throws, and that null is then handed to
     * StUrl.newInstance as the base.
     */
    static String getBaseUri() {
        String baseDir = null;
        try {
            baseDir = "file:///" + FileHelpers.getBinDir() + "/CustomEDI/";
        } catch(Exception e) {
        }
        return baseDir;
    }

    /**
     * Derives the key exactly as putCachedExtender and getExtender do, so entries match; an
     * IOException simply counts as a cache miss.
     */
    private static Extender getCachedExtender(String systemId) {
        String localFilePath = null;
        String canonicalPath = null;
        try {
            StUrl pUrl = StUrl.newInstance(systemId, getBaseUri());
            localFilePath = pUrl.getLocalFilePath();
            if (localFilePath != null) {
                File extendFile = new File(localFilePath);
                return getCachedExtender(extendFile, extendFile.getCanonicalPath());
            } else {
                canonicalPath = pUrl.getCanonical();
                return getCachedExtender(null, canonicalPath);
            }
        } catch (IOException e) {
        }
        return null;
    }
    
    /**
     * An IOException is swallowed, so the extender is still returned to the caller, just not
     * cached.
     */
    private static void putCachedExtender(String systemId, Extender extender) throws IOException {
        String localFilePath = null;
        String canonicalPath = null;
        try {
            StUrl pUrl = StUrl.newInstance(systemId, getBaseUri());
            localFilePath = pUrl.getLocalFilePath();
            if (localFilePath != null) {
                File extendFile = new File(localFilePath);
                putCachedExtender(extendFile, extendFile.getCanonicalPath(), extender);
            } else {
                canonicalPath = pUrl.getCanonical();
                putCachedExtender(null, canonicalPath, extender);
            }
        } catch (IOException e) {
        }
    }
    
    /**
     * A FileNotFoundException is rethrown or turned into null depending on throwIt, while other
     * IOExceptions propagate.
     */
    static Extender getExtender(String systemId, boolean throwIt) throws IOException {
        Extender extender = null;
        String localFilePath = null;
        String canonicalPath = null;
        InputStream in = null;
        
        // Use the cached Extender if present, otherwise create and cache it.
        try {
            StUrl pUrl = StUrl.newInstance(systemId, getBaseUri());
            localFilePath = pUrl.getLocalFilePath();
            canonicalPath = pUrl.getCanonical();

            if (localFilePath != null) {
                File extendFile = new File(localFilePath);
                String extendURL = extendFile.getCanonicalPath();
                extender = getCachedExtender(extendFile, extendURL);
                if (extender != null) {
                    return extender;
                }
                in = new FileInputStream(extendFile);
                // The extender is built with StUrl's canonical name but cached under the file's
                // canonical path.
                extender = Extender.createExtender(canonicalPath, in);
                putCachedExtender(extendFile, extendURL, extender);
                return extender;
            } else {
                extender = getCachedExtender(null, canonicalPath);
                if (extender != null) {
                    return extender;
                }
                in = FileHelpers.getStaticResolver().createInputStream(canonicalPath, null);
                extender = Extender.createExtender(canonicalPath, in);
                putCachedExtender(null, canonicalPath, extender);
                return extender;
            }
        } catch (FileNotFoundException ex) {
            if (throwIt) {
                throw ex;
            }
            return null;
        } finally {
            // Runs on every path; when a cached extender is returned, no stream was opened and in
            // is still null.
            if (in != null) {
                in.close();
            }
        }
    }
    
    /**
     * Maps a canonical key to a SoftReference to a CachedExtender; it is created on the first
     * lookup.
     */
    private static HashMap s_extensionCache = null;

    private static synchronized Extender getCachedExtender(File peSourceFile, String puid) {
        if (s_extensionCache == null) {
            s_extensionCache = new HashMap();
        }

        SoftReference ref = (SoftReference) s_extensionCache.get(puid);
        CachedExtender ext = null;

        if (ref != null) {
            ext = (CachedExtender) ref.get();
            if (ext == null) {
                m_softFailCount++;
            }
        }

        if (ext == null) {
            return null;
        }

        // a changed source file invalidates the cached entry
        if (peSourceFile != null) {
            // If the file has been edited or removed, its stamp differs and this returns null; the
            // stale entry stays until the next put overwrites it.
            long peSourceStamp = peSourceFile.lastModified();
            if (ext.m_stamp != peSourceStamp) {
                return null;
            }
        }

        return ext.m_extender;
    }

    private static synchronized void putCachedExtender(File peSourceFile, String puid, Extender ext) {
        // Non-file entries store 0, and their stamp is never checked because lookups for them pass
        // a null file.
        long stamp = peSourceFile != null ? peSourceFile.lastModified() : 0L;
        
        CachedExtender cexs = new CachedExtender(stamp, ext);
        s_extensionCache.put(puid, new SoftReference(cexs));
    }
}
