/*
 * Loads standard EDI definition tables from PDS repository files and caches them, and separately
 * loads and caches extenders named by a system id, file name or URL. A table name's first
 * character picks one of four standard repositories, while SWIFT tables are picked by a year
 * version with one file per year. Each slot has a lazily opened PdsFile, a map of softly held
 * loaded tables and a set of names known to be absent, all in static arrays sharing one index. A
 * table lookup checks the absence set, then the soft cache, then the PDS file. Extenders are
 * cached softly under a canonical path or URL, and local files are reloaded when their
 * modification time changes.
 */
package com.ellefen.xmlconverter.adapter.edi.repos;

import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.SegmentDefinition;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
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
import java.util.HashSet;

import javax.xml.transform.stream.StreamSource;

/*
 * edi - Decodes X12 documents, using schemas as
 * custom decoders.
 * 
 * Repository - internal class to read PDS repository files
 * and cache tables.
 * 
 */

public class Repository
{
    // Indexes of the tables in m_pdsFiles

    private static final int EDIFACT_ENTRY = 0;

    private static final int HL7_ENTRY = 1;

    private static final int IATA_ENTRY = 2;

    private static final int X12_ENTRY = 3;

    /**
     * Equals the slot of SWIFT year 2002 (2002 - 1998 = 4), the first slot after the standard
     * ones.
     */
    private static final int NEXT_ENTRY = 4;


    private static final int SWIFT_FIRST_YEAR = 2002;
    private static final int SWIFT_FINAL_YEAR = 2020;

    /**
     * Chosen so that version - SWIFT_OFFSET places SWIFT years right after the four standard
     * slots: 2002 - 1998 = 4 and 2020 - 1998 = 22.
     */
    private static final int SWIFT_OFFSET = SWIFT_FIRST_YEAR - 4;
    /**
     * That is 19 years, 2002 through 2020 inclusive, so each static array has 4 + 19 = 23 slots,
     * indices 0 to 22.
     */
    private static final int SWIFT_COUNT = 1 + SWIFT_FINAL_YEAR - SWIFT_FIRST_YEAR;

    // Static variables for tracking PDS files and caches

    private static String[] m_pdsName = { "EDIFACT", "HL7", "IATA", "X12" };

    /**
     * Opened lazily by getPds or getSwiftPds and then kept in the array for later lookups.
     */
    private static PdsFile[] m_pdsFiles = new PdsFile[m_pdsName.length + SWIFT_COUNT];

    /**
     * Per-slot cache of loaded tables; entries are soft references, so the garbage collector may
     * drop a table and a later lookup reloads it.
     */
    private static HashBag[] m_mapReference = new HashBag[m_pdsName.length + SWIFT_COUNT];

    /**
     * Per-slot names that the PDS index doesn't contain; nothing in this class removes a name once
     * it is added, so an absent name is searched for in the PDS at most once.
     */
    private static NoneSet[] m_notPresent = new NoneSet[m_pdsName.length + SWIFT_COUNT];

    /**
     * Counts lookups that found a soft reference already cleared, in both the table cache and the
     * extender cache.
     */
    public static long m_softFailCount = 0;

    /**
     * Opens the PDS file for a standard slot on first use, naming it from m_pdsName, so entryNum
     * must be 0 to 3.
     */
    private static PdsFile getPds(int entryNum) throws IOException
    {
        if (m_pdsFiles[entryNum] == null)
        {
            m_pdsFiles[entryNum] = new PdsFile(m_pdsName[entryNum]);
        }
        return m_pdsFiles[entryNum];
    }

    /**
     * Same lazy open for a SWIFT year: version 2010 opens "SWIFT2010" into slot 12; a version
     * outside 2002 to 2020 gives an index outside the arrays.
     */
    private static PdsFile getSwiftPds(int version) throws IOException
    {
        if (m_pdsFiles[version - SWIFT_OFFSET] == null)
        {
            m_pdsFiles[version - SWIFT_OFFSET] = new PdsFile("SWIFT" + version);
        }
        return m_pdsFiles[version - SWIFT_OFFSET];
    }

    /**
     * Bundles the three per-slot objects so the lookup code treats a standard slot and a SWIFT
     * slot alike; all three are null for a name outside the known areas.
     */
    private static class PdsAndBag
    {
        PdsAndBag(PdsFile p, HashBag b, NoneSet s)
        {
            pds = p;
            bag = b;
            set = s;
        }

        PdsFile   pds;

        HashBag   bag;

        NoneSet   set;
    }

    private static class HashBag extends HashMap<String, SoftReference<Bag>>
    {
        private static final long serialVersionUID = -3721111213632530721L;

        HashBag()
        {
        }
    }

    private static class NoneSet extends HashSet<String>
    {
        private static final long serialVersionUID = 3301856058249917792L;

        NoneSet()
        {
        }
    }

    /**
     * Returns the slot's table map, creating and storing an empty one the first time.
     */
    private static HashBag getMap(int entryNum)
    {
        if (m_mapReference[entryNum] != null)
        {
            HashBag bag = m_mapReference[entryNum];
            if (bag != null)
            {
                return bag;
            }
        }
        HashBag bag = new HashBag();
        m_mapReference[entryNum] = bag;
        return bag;
    }

    /**
     * Returns the slot's absence set, creating and storing an empty one the first time.
     */
    private static NoneSet getSet(int entryNum)
    {
        if (m_notPresent[entryNum] != null)
        {
            NoneSet set = m_notPresent[entryNum];
            if (set != null)
            {
                return set;
            }
        }
        NoneSet set = new NoneSet();
        m_notPresent[entryNum] = set;
        return set;
    }

    private static PdsAndBag getPdsAndMap(String name) throws IOException
    {
        PdsFile pds = null;

        HashBag bag = null;

        NoneSet set = null;

        switch (name.charAt(0))
        {
            // Any other first character gives a bundle of nulls, which getVersionedTableInner
            // reads as an unknown area and answers with null.
            default:
                return new PdsAndBag(null, null, null);
            case 'A':
            case 'H':
            case 'Z':
                pds = getPds(HL7_ENTRY);
                bag = getMap(HL7_ENTRY);
                set = getSet(HL7_ENTRY);
                break;
            case 'C':
            case 'I':
                pds = getPds(IATA_ENTRY);
                bag = getMap(IATA_ENTRY);
                set = getSet(IATA_ENTRY);
                break;
            case 'E':
            case 'G':
            case 'N':
            case 'T':
                pds = getPds(EDIFACT_ENTRY);
                bag = getMap(EDIFACT_ENTRY);
                set = getSet(EDIFACT_ENTRY);
                break;
            case 'S':
                // SWIFT tables are per version and are reached through
                // getVersionedSwiftTable, not through this method.
                throw new InternalConverterError("Repository.getPdsAndBag(\"SWIFT\")");
            case 'X':
                pds = getPds(X12_ENTRY);
                bag = getMap(X12_ENTRY);
                set = getSet(X12_ENTRY);
                break;
        }
        return new PdsAndBag(pds, bag, set);
    }

    /**
     * The PDS file, the table map and the absence set all use the same slot index, version -
     * SWIFT_OFFSET.
     */
    private static PdsAndBag getSwiftPdsAndMap(int version) throws IOException
    {
        return new PdsAndBag(getSwiftPds(version), getMap(version - SWIFT_OFFSET),
                getSet(version - SWIFT_OFFSET));
    }

    /**
     * Answers whether the table exists without loading it, and records a negative answer in the
     * absence set that getVersionedTableInner also checks. Class-level synchronization guards the
     * static arrays and the sets.
     */
    public static synchronized boolean hasVersionedTable(String name) throws IOException
    {
        PdsAndBag pam = getPdsAndMap(name);

        if (pam.set.contains(name))
        {
            // Previously known to be absent.
            return false;
        }
        // A negative index means the PDS has no entry of that name.
        int entryIndex = pam.pds.getPdsIndex(name);

        if (entryIndex < 0)
        {
            // Even after looking in the PDS, still is absent.
            // Remember this fact for next time.
            pam.set.add(name);
            return false;
        }
        return true;
    }

    /**
     * The year must be passed in, because the first character of the name can't select among the
     * SWIFT files.
     */
    public static synchronized Bag getVersionedSwiftTable(String name, int version)
            throws IOException
    {
        PdsAndBag pam = getSwiftPdsAndMap(version);
        return getVersionedTableInner(name, pam);
    }

    public static synchronized Bag getVersionedTable(String name) throws IOException
    {
        PdsAndBag pam = getPdsAndMap(name);
        return getVersionedTableInner(name, pam);
    }

    /**
     * The caller holds the class lock. A table loaded from the PDS is stored in the soft cache
     * before it is returned, so the next lookup is served from memory.
     */
    private static Bag getVersionedTableInner(String name, PdsAndBag pam) throws IOException
    {
        if (pam.bag == null)
        {
            // Not in one of our recognized areas.
            return null;
        }
        if (pam.set != null && pam.set.contains(name))
        {
            // Previously known to be absent.
            return null;
        }
        SoftReference<Bag> ref = pam.bag.get(name);

        if (ref != null)
        {
            Bag bag = ref.get();

            if (bag != null)
            {
                // Successfully reached in-memory cache.
                return bag;
            }
            // The soft reference was cleared by the garbage collector.
            // Reload the table from the PDS.
            m_softFailCount++;
        }
        // Reached on a first lookup or after the garbage collector cleared the cached table.
        int entryIndex = pam.pds.getPdsIndex(name);

        if (entryIndex < 0)
        {
            // Even after looking in the PDS, still is absent.
            // Remember this fact for next time.
            pam.set.add(name);
            return null;
        }

        Bag bag;

        // A binary entry becomes a one-entry Bag keyed by the name's second character: 'G' stores
        // a MessageDefinition under "$MD", 'S' stores segment definitions under "$SD", and any
        // other character leaves the Bag empty.
        if (pam.pds.isBinaryData(entryIndex))
        {
            // Binary-serialized entry.
            bag = new Bag(1);
            if (name.charAt(1) == 'G')
            {
                // Message definition.
                bag.put("$MD", new MessageDefinition(pam.pds.getBinaryData(entryIndex)));
            }
            if (name.charAt(1) == 'S')
            {
                // Segment definition.
                bag.put("$SD", SegmentDefinition.convertBinaryToCollection(pam.pds
                        .getBinaryData(entryIndex)));
            }
        }
        else
        {
            // Text entry.
            InputStream input = null;
            try
            {
                // The finally block closes the stream even when load throws; the exception then
                // propagates and nothing is cached.
                input = pam.pds.getInputStream(entryIndex);
                int count = pam.pds.getEntryCount(entryIndex);

                // The PDS entry count sizes the Bag before it is filled from the stream.
                bag = new Bag(count);
                bag.load(input);
            }
            finally
            {
                if (input != null)
                {
                    input.close();
                }
            }

        }
        // A cleared reference is counted in m_softFailCount and the table is reloaded on the next
        // lookup.
        pam.bag.put(name, new SoftReference<Bag>(bag));
        return bag;
    }

    /**
     * Pairs an extender with the modification time of the file it was read from, or 0 when it came
     * from a URL or stream.
     */
    private static class CachedExtender
    {
        public long      m_stamp;

        public Extender m_extender;

        public CachedExtender(long stamp, Extender ext)
        {
            m_stamp = stamp;
            m_extender = ext;
        }
    }

    /**
     * Keyed by canonical local path or canonical URL; created lazily in getCachedExtender(File,
     * String), and putCachedExtender(File, String, Extender) depends on that call having run
     * first.
     */
    private static HashMap<String, SoftReference<CachedExtender>> s_extensionCache;

    // A streamsource can be a input stream, a reader or
    // an external reference (file name, presumably)
    // It may also have url references etc.
    static Extender getExtender(StreamSource source) throws IOException
    {
        // The system id is tried against the cache first, so a cached extender is returned without
        // reading the source's stream or reader.
        if (source.getSystemId() != null)
        {
            Extender extender = getCachedExtender(source.getSystemId());

            if (extender != null)
            {
                return extender;
            }
        }

        // The source itself is non-null
        if (source.getInputStream() != null || source.getReader() != null)
        {
            // An attached stream or reader is parsed directly, and the result is cached only when
            // a system id exists to key it.
            Extender extender = Extender.createExtender(source);
            if (source.getSystemId() != null)
            {
                putCachedExtender(source.getSystemId(), extender);
            }
            return extender;
        }

        // With no stream, no reader and no system id there is nothing to read.
        if (source.getSystemId() == null)
        {
            throw new ConverterException(Translate.format("edi.extender.emptySS"));
        }

        // The source has a system id - resolve it.
        return getExtender(source.getSystemId(), true);
    }


    static String getBaseUri()
    {
        String baseUri = null;
        try
        {
            baseUri = "file:///" + FileHelpers.getBinDir() + "/CustomEDI/";
        }
        catch (Exception ex)
        { // ignore exception
        }

        return baseUri;
    }

    /**
     * Resolves the url to the same key that getExtender(String, boolean) and putCachedExtender
     * use, so all three reach the same entry; an IOException counts as a cache miss.
     */
    private static Extender getCachedExtender(String url)
    {
        try
        {
            // The system id is resolved against the CustomEDI base directory.
            StUrl sturl = StUrl.newInstance(url, getBaseUri());

            String localFilename = sturl.getLocalFilePath();

            if (localFilename != null)
            {
                // Local file - has a time stamp.
                File file = new File(localFilename);
                String key = file.getCanonicalPath();

                return getCachedExtender(file, key);
            }

            // URL or stream - no time stamp.
            String canonical = sturl.getCanonical();

            return getCachedExtender(null, canonical);

        }
        catch (IOException ex)
        {
            return null;
        }

    }

    /**
     * Caching here is best effort: an IOException while resolving the key is swallowed and the
     * extender is simply not cached.
     */
    private static void putCachedExtender(String url, Extender extender) throws IOException
    {
        try
        {
            // The system id is resolved against the CustomEDI base directory.
            StUrl sturl = StUrl.newInstance(url, getBaseUri());

            String localFilename = sturl.getLocalFilePath();

            if (localFilename != null)
            {
                // Local file - records a time stamp.
                File file = new File(localFilename);
                String key = file.getCanonicalPath();

                putCachedExtender(file, key, extender);
            }
            else
            {
                // URL or stream - no time stamp recorded.
                String canonical = sturl.getCanonical();

                putCachedExtender(null, canonical, extender);
            }

        }
        catch (IOException ex)
        {
        }
    }

    /**
     * A missing file or resource returns null when mandatory is false and rethrows
     * FileNotFoundException otherwise.
     */
    public static Extender getExtender(String url, boolean mandatory) throws IOException
    {
        InputStream inStrm = null;
        try
        {
            // Parameter 'url' is either a file name or a URL or a URI.
            // If it is a file name, recompute it as an absolute path.
            // Then, whether file, URI or URL, recompute it in canonical form.
            //
            StUrl sturl = StUrl.newInstance(url, getBaseUri());

            String localFilename = sturl.getLocalFilePath();
            String canonical = sturl.getCanonical();

            if (localFilename != null)
            {
                // Local file - has a time stamp.
                File file = new File(localFilename);
                String key = file.getCanonicalPath();

                // Null here also covers a cached entry whose file was modified after it was
                // cached.
                Extender extender = getCachedExtender(file, key);
                if (extender != null)
                {
                    return extender;
                }

                // The extender is built from the stream before the finally block closes it.
                inStrm = new FileInputStream(file);
                extender = Extender.createExtender(canonical, inStrm);
                putCachedExtender(file, key, extender);
                return extender;
            }
            // URL or stream - no time stamp recorded.
            Extender extender = getCachedExtender(null, canonical);
            if (extender != null)
            {
                return extender;
            }
            // Non-file sources are opened through the shared resolver and are keyed by their
            // canonical form.
            inStrm = FileHelpers.getStaticResolver().createInputStream(canonical, null);
            extender = Extender.createExtender(canonical, inStrm);
            putCachedExtender(null, canonical, extender);
            return extender;
        }
        catch (FileNotFoundException fnfe)
        {
            if (mandatory)
            {
                throw fnfe;
            }
            return null;
        }
        finally
        {
            // Runs on every path, including cache hits, where inStrm is still null.
            if (inStrm != null)
            {
                inStrm.close();
            }
        }
    }

    /**
     * Returns null when there is no entry, when the soft reference was cleared (counted in
     * m_softFailCount), or for a local file when the stored stamp differs from
     * file.lastModified(). Example: a stamp of 1000 and a file now at 1005 give null, and the
     * caller reloads.
     */
    private static synchronized Extender getCachedExtender(File file, String key)
    {
        // Get extender from cache.

        if (s_extensionCache == null)
        {
            s_extensionCache = new HashMap<String, SoftReference<CachedExtender>>();
        }
        SoftReference<CachedExtender> srce = s_extensionCache.get(key);

        CachedExtender extFile = null;

        if (srce != null)
        {
            extFile = srce.get();
            if (extFile == null)
            {
                m_softFailCount++;
            }
        }
        if (extFile == null)
        {
            return null;
        }

        // found cached extension file
        if (file != null)
        {
            if (extFile.m_stamp != file.lastModified())
            {
                return null;
            }
        }

        return extFile.m_extender;
    }

    /**
     * Local-file entries are stamped with the file's current modification time and others with 0;
     * a later put for the same key replaces the earlier entry.
     */
    private static synchronized void putCachedExtender(File file, String key, Extender extender)
    {
        // Add extender to cache.

        long timeStamp = (file != null) ? file.lastModified() : 0;

        CachedExtender extFile = new CachedExtender(timeStamp, extender);

        s_extensionCache.put(key, new SoftReference<CachedExtender>(extFile));
    }


} // class Repository
