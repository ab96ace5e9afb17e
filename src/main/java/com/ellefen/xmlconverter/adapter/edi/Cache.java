package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Cache lists for segment, composite, element and code list. This class is not thread safe.
 */
public class Cache
{
    /**
     * Translator dialect.
     */
    private Dialect  m_dialect;

    /**
     * Stream.
     */
    private boolean  m_stream  = false;

    /**
     * Names.
     */
    private String[] m_prefix  = { null, null, null, null };
    /**
     * Each slot index selects one layer: 0 holds the extender map, 1 a prepended stream, 2 the
     * primary stream, 3 an appended stream.
     */
    private String[] m_version = { null, null, null, null };
    private String[] m_detail  = { null, null, null, null };

    /**
     * Sentinels for cache.
     */
    public static final String MESSAGE_DEFINITION_MARKER = "$MD";
    /**
     * Stored as a map value to mean "explicitly absent"; lookups stop and return null on it
     * instead of searching lower slots.
     */
    public static final Object NO_COMPONENT_MARKER = new Object();

    /**
     * Stuff is either stored in m_map or m_convertedEntry.
     */
    private MessageDefinition  m_convertedEntry;
    /**
     * Lookups search slots in index order, so a key in a lower slot shadows the same key in any
     * higher slot.
     */
    private Map[]   m_map     = { null, null, null, null };

    /**
     * Constructor for cache list.
     * 
     * @param dialect   Translator dialect.
     * @param prefix    Query prefix.
     * @param version   Query version string.
     * @throws IOException  I/O error.
     */
    public Cache(Dialect dialect, String prefix, String version) throws IOException
    {
        this(dialect, prefix, version, null);
    }

    /**
     * Constructor for cache list.
     * 
     * @param dialect   Translator dialect.
     * @param prefix    Query.
     * @param version   Version string.
     * @param name      Element detail.
     * @throws IOException  I/O error.
     */
    public Cache(Dialect dialect, String prefix, String version, String name) throws IOException
    {
        m_dialect = dialect;

        // Load primary stream (level 2).
        m_stream = false;
        m_prefix[2] = prefix;
        m_version[2] = version;
        m_detail[2] = name;

        // A null result leaves m_stream false and m_map[2] null; getEntry then simply skips this
        // slot.
        Bag map = m_dialect.getResource(prefix, version, name, false);
        if (map != null)
        {
            m_map[2] = map;
            m_stream = true;
        }
        else
        {
            // The new Bag here is discarded, so m_map[2] stays null until stuff() creates one.
            new Bag();
        }

        // Set extender map if there is one.
        Extender extender = m_dialect.getEDI().getExtender();
        if (extender != null)
        {
            // The second character of the prefix selects which extender table feeds slot 0; a
            // prefix shorter than two characters throws here.
            switch(prefix.charAt(1))
            {
                case 'S':
                    if (extender.getSegments() != null) m_map[0] = extender.getSegments();
                    break;

                case 'G':
                    if (extender.getGroups(name) != null) m_map[0] = extender.getGroups(name);
                    break;

                case 'M':
                    if (extender.getMessages() != null) m_map[0] = extender.getMessages();
                    break;

                case 'C':
                    // HL7 takes its composite table from getComposites, while other dialects use
                    // getComponents for the same prefix letter.
                    if (m_dialect instanceof com.ellefen.xmlconverter.adapter.edi.HL7)
                    {
                        if (extender.getComposites() != null) m_map[0] = extender.getComposites();
                    }
                    else
                    {
                        if (extender.getComponents() != null) m_map[0] = extender.getComponents();
                    }
                    break;

                case 'E':
                    if (extender.getElements() != null) m_map[0] = extender.getElements();
                    break;

                default:
                    break;
            }
            // An empty extender map is dropped so getEntry skips the extender logic entirely.
            if ((m_map[0] != null) && (m_map[0].size() == 0)) m_map[0] = null;
        }
        
        // Get message definition.
        if (prefix.charAt(1) == 'G')
        {
            // Group caches hold a MessageDefinition; once one is found, getEntry refuses to run on
            // this cache.
            selectMessageDefinition();
        }
    }

    /**
     * Select the first and best message definition.
     */
    private void selectMessageDefinition()
    {
        m_convertedEntry = null;
        // Takes the definition from the lowest-indexed slot that has one, so a prepended stream
        // (slot 1) wins over the primary (slot 2).
        for (int ii = 0; ii < m_map.length; ++ii)
        {
            if (m_map[ii] != null)
            {
                MessageDefinition def = (MessageDefinition)m_map[ii].get(MESSAGE_DEFINITION_MARKER);
                if (def != null)
                {
                    m_convertedEntry = def;
                    break;
                }
            }
        }
    }

    /**
     * Append a file to the stack.
     * 
     * @param prefix    Query.
     * @param version   Version string.
     * @param detail    Element detail.
     * @throws IOException  I/O error.
     */
    public void append(String prefix, String version, String detail) throws IOException
    {
        // Check for primary.
        if (sameAs(m_prefix[1], prefix)
            && sameAs(m_version[1], version)
            && sameAs(m_detail[1], detail))
        {
            // A stream already loaded in any slot is not loaded again, so append is idempotent for
            // the same triple.
            return;
        }

        // Check for second.
        if (sameAs(m_prefix[2], prefix)
            && sameAs(m_version[2], version)
            && sameAs(m_detail[2], detail))
        {
            return;
        }

        // Check for third.
        if (sameAs(m_prefix[3], prefix)
            && sameAs(m_version[3], version)
            && sameAs(m_detail[3], detail))
        {
            return;
        }

        // Load resource.
        m_stream = false;
        Bag map = m_dialect.getResource(prefix, version, detail, false);
        if (map == null) return;

        // Use fourth slot.
        m_stream = true;
        // Slot 3 holds only one appended stream; a second append with a different triple replaces
        // the first.
        m_prefix[3] = prefix;
        m_version[3] = version;
        m_detail[3] = detail;
        m_map[3] = map;
    }

    /**
     * Prepend a file to the stack.
     * 
     * @param prefix    Query.
     * @param version   Version string.
     * @param detail    Element detail.
     * @throws IOException  I/O error.
     */
    public void prepend(String prefix, String version, String detail) throws IOException
    {
        // Prepending requires a primary stream; the error call reports this, and the method then
        // carries on.
        if (m_prefix[2] == null)
        {
            m_dialect.getEDI().error(Erc.E82, EDIContext.EMPTY_CONTEXT, "Unexpected cache prepend");
        }

        // Check for primary.
        if (sameAs(m_prefix[1], prefix)
            && sameAs(m_version[1], version)
            && sameAs(m_detail[1], detail))
        {
            return;
        }

        // Check for secondary.
        if (sameAs(m_prefix[2], prefix)
            && sameAs(m_version[2], version)
            && sameAs(m_detail[2], detail))
        {
            return;
        }

        // Load another.
        m_stream = false;
        Bag map = m_dialect.getResource(prefix, version, detail, false);
        if (map == null) return;

        // Use first slot.
        m_stream = true;
        // Slot 1 holds only one prepended stream; a later prepend replaces it.
        m_prefix[1] = prefix;
        m_version[1] = version;
        m_detail[1] = detail;
        m_map[1] = map;
        
        // Get message definition.
        if (prefix.charAt(1) == 'G')
        {
            // Reselects because slot 1 now outranks slot 2 for the message definition.
            selectMessageDefinition();
        }
    }

    /**
     * Just stuff the stack with entry in primary cache.
     *
     * @param key   Key.
     * @param value Value.
     */
    public void stuff(String key, String value)
    {
        // Writes go only to the primary slot, so an entry in slot 0 or slot 1 still shadows a
        // stuffed value.
        if (m_map[2] == null) m_map[2] = new Bag();
        m_map[2].put(key, value);
    }

    /**
     * Are primary cache of same type as parameters?
     *
     * @param prefix    Query prefix.
     * @param version   Query version string.
     * @param detail    Element detail.
     * @return boolean  True if same cache.
     */
    public boolean same(String prefix, String version, String detail)
    {
        if (!sameAs(m_prefix[2], prefix)) return(false);
        if (!sameAs(m_version[2], version)) return(false);
        if (!sameAs(m_detail[2], detail)) return(false);
        return(true);
    }

    /**
     * Are primary cache of same type as parameters?
     *
     * @param prefix    Query prefix.
     * @param version   Query version string.
     * @return boolean  True if same cache.
     */
    public boolean same(String prefix, String version)
    {
        if (!sameAs(m_prefix[2], prefix)) return(false);
        if (!sameAs(m_version[2], version)) return(false);
        return(true);
    }

    /**
     * Null safe string compare.
     * 
     * @param a First string.
     * @param b Second string.
     * @return boolean  Strings same?
     */
    private boolean sameAs(String a, String b)
    {
        if ((a == null) && (b == null)) return(true);
        if ((a == null) || (b == null)) return(false);
        return(a.equals(b));
    }

    /**
     * Get an entry from cache.
     *
     * @param key   Key name.
     * @return String   Value, or null for not found.
     */
    public String getEntry(String key)
    {
        // Group caches are read through getMessageDefinition, not through key lookup.
        if (m_convertedEntry != null)
        {
            throw new InternalConverterError(Translate.format("edi.cache!internal1"));
        }

        // Set only for composite extensions whose key has a '-' after its first character, e.g.
        // "C001-2" gives "C001".
        String compositeKey = null;  // Used for segment extensions.
        String ret = null;
        boolean isElement   = false;
        boolean isComposite = false;
        boolean isRule      = false;
        if (m_map[0] != null)
        {
            Object o = m_map[0].get(key);
            if (o != null)
            {
                // The extender marker hides the key even when a dictionary slot defines it.
                if (o == NO_COMPONENT_MARKER) return(null);

                String ext = (String)o;
                // Extender values carry a type suffix; for "X,Y,Z,,@Element Type@" the suffix is
                // removed and the "X,Y,Z,," part becomes the base.
                if (ext.endsWith("@Element Type@"))
                {
                    isElement = true;
                    ext = ext.substring(0, ext.indexOf("@Element Type@"));
                }
                else if (ext.endsWith("@Composite Type@"))
                {
                    isComposite = true;
                    ext = ext.substring(0, ext.indexOf("@Composite Type@"));

                    // Compute base composite name.
                    if (key.indexOf('-') > 0) compositeKey = key.substring(0, key.indexOf('-'));
                }

                // Validation rule?
                if (ext.startsWith("%"))
                {
                    ext = ext.substring(1);
                    isRule = true;
                }

                // Pure replacement cache?
                if (!isElement && !isComposite && !isRule) return(ext);

                // Set base for construction of result.
                ret = ext;
            }
        }

        // Depth first search organic dictionary for key.
        for (int ii = 1; ii < m_map.length; ++ii)
        {
            if (m_map[ii] != null)
            {
                Object o = m_map[ii].get(key);

                // Try with base composite?
                if ((o == null) && (compositeKey != null)) o = m_map[ii].get(compositeKey);

                // Not found?
                if (o == null) continue;

                // Explicitly not found?
                if (o == NO_COMPONENT_MARKER) return(null);

                String s = (String)o;

                // Validation rule?
                if (isRule)
                {
                    // The rule takes its first character from the dictionary entry and the rest
                    // from the extender, e.g. dictionary "X..." and extender "%AB" give "XAB".
                    s = new StringBuffer().append(s.charAt(0)).append(ret).toString();
                    ret = s;
                }

                // Element type extender?
                if (isElement)
                {
                    // The fifth comma field of the dictionary entry, with everything after it, is
                    // appended to the extender base.
                    s = new StringBuffer().append(ret).append(Str.split(s, ',', 5)[4]).toString();
                }

                // Composite type extender?
                else if (isComposite)
                {
                    // For special token (original composite), prepend extender.
                    if (ret.equals("*,*,*,,"))
                    {
                        s = new StringBuffer().append(ret).append(Str.split(s, ',', 5)[4]).toString();
                    }

                    // Otherwise for discovered composite, prepend base.
                    else
                    {
                        // For any other composite, the part of the dictionary entry after its
                        // first '=' is appended to the extender base.
                        s = new StringBuffer().append(ret).append(s.substring(s.indexOf('=') + 1)).toString();
                    }
                }
                return(s);
            }
        }

        // Not found.
        if (isRule) ret = '?' + ret;
        if (isElement) ret = ret + key + " Element Type";
        if (isComposite) ret = ret + key + " Composite Type";
        return(ret);
    }

    /**
     * Get a component element from cache.
     *
     * @param name  Element name.
     * @param index Component number.
     * @return    String    Value, or null for not found.
     */
    public String getComponent(String name, int index)
    {
        return(getComponent(name, Integer.toString(index)));
    }

    /**
     * Get a component element from cache.
     *
     * @param name  Element name.
     * @param index Component number.
     * @return String   Value, or null for not found.
     */
    public String getComponent(String name, String index)
    {
        // Component keys take the form "name.index", e.g. "C001.2".
        String key = new StringBuffer().append(name).append('.').append(index).toString();

        // Depth first search organic dictionary for key.
        for (int ii = 0; ii < m_map.length; ++ii)
        {
            if (m_map[ii] != null)
            {
                Object o = m_map[ii].get(key);
                if (o == null) continue;
                if (o == NO_COMPONENT_MARKER) return(null);
                return((String)o);
            }
        }
        return(null);
    }

    /**
     * Get message definition.
     * 
     * @return MessageDefinition    Message definition, or null for not found.
     */
    public MessageDefinition getMessageDefinition()
    {
        return(m_convertedEntry);
    }

    /**
     * Get iterator for cache one.
     *
     * @return Iterator Cache one iterator.
     */
    public Iterator getIterator()
    {
        // Keys are gathered lazily on the first hasNext/next, so entries stuffed before then are
        // included.
        return((Iterator)new CacheIterator(this));
    }

    /**
     * Was last stream pushed (or reloaded) actually loaded?
     *
     * @return  boolean True if last stream was loaded.
     */
    public boolean getLastStreamLoaded()
    {
        return(m_stream);
    }

    /**
     * Obviously.
     * 
     * @return boolean  True if completely empty dictionary.
     */
    public boolean isEmpty()
    {
        // Slots that are null and slots that exist but are empty both count as empty.
        for (int ii = 0; ii < m_map.length; ++ii)
        {
            if (m_map[ii] != null)
            {
                if (m_map[ii].size() > 0) return(false);
            }
        }
        return(true);
    }

    /**
     * Cache one iterator.
     */
    static class CacheIterator implements Iterator
    {
        /**
         * Keys.
         */
        private Set  m_keys;

        /**
         * Cache one.
         */
        private Cache  m_cache;

        /**
         * Iterator over set.
         */
        private Iterator m_iterator;

        /**
         * Construct iterator via cache one. Do not build key set yet.
         *
         * @param cache Cache one.
         */
        CacheIterator(Cache cache)
        {
            m_cache = cache;
            m_keys = null;
        }

        /**
         * Reset.
         */
        void reset()
        {
            if (m_keys != null) m_iterator = m_keys.iterator();
        }

        /**
         * Build key set.
         */
        private void build()
        {
            // Compute size of bag.
            int count = 0;
            // Used only to presize the HashSet; keys shared between slots make it an overestimate.
            for (int ii = 0; ii < m_cache.m_map.length; ++ii)
            {
                if (m_cache.m_map[ii] != null)
                {
                    count += m_cache.m_map[ii].size();
                }
            }

            // Allocate bag.
            m_keys = new HashSet(count);

            // Compose key set.
            for (int ii = 0; ii < m_cache.m_map.length; ++ii)
            {
                if (m_cache.m_map[ii] == null) continue;
                if (m_cache.m_map[ii].size() == 0) continue;
                // A union of the keys across all slots; each key appears once, whatever its
                // shadowing.
                m_keys.addAll(m_cache.m_map[ii].keySet());
            }

            // Create iterator.
            reset();
        }

        /**
         * Does iterator have another element?
         *
         * @return boolean  True if another element exists.
         */
        public boolean hasNext()
        {
            if (m_keys == null) build();
            return(m_iterator.hasNext());
        }

        /**
         * Get next key in iterator.
         *
         * @return Object   Next element in iterator.
         * @throws NoSuchElementException   Unexpected call to next().
         */
        public Object next() throws NoSuchElementException
        {
            if (m_keys == null) build();
            return(m_iterator.next());
        }

        /**
         * Remove. Not implemented.
         *
         * @throws UnsupportedOperationException    Unexpected call to remove().
         */
        public void remove() throws UnsupportedOperationException
        {
            throw new UnsupportedOperationException(Translate.format("edi.cache.ro"));
        }
    }
}
