/*
 * Stores string values in a sparse table addressed by two, three or four small indices, packing
 * them into one Integer key and keeping side tables of the highest index seen at each level. The
 * put methods validate indices with check, pack them with buildKey and record extents with track;
 * get, has and hide read or remove through the same key; size, repeat and parent answer from those
 * extents. Storing null or empty values, or hiding an entry, sets flags so that truncate can later
 * rebuild every map without them, unpacking each key to choose which put overload restores it.
 */
package com.ellefen.xmlconverter.adapter.edi;

import java.util.HashMap;
import java.util.Iterator;

public class Tree4
{
    /**
     * Highest last index stored for each first index, read by repeat; 256 slots cover every first
     * index that check allows (1 to 254).
     */
    int[]  m_szArray = new int[256];
    private HashMap m_hash    = new HashMap(50);
    /**
     * Maps a shortened key, with the deepest middle index zeroed, to the largest index seen at the
     * next level below it.
     */
    private HashMap m_size    = new HashMap();
    /**
     * Marks shortened keys that have at least one deeper entry; only the key's presence matters,
     * as read by parent.
     */
    private HashMap m_kids    = new HashMap();

    private int     m_pos     = 0;
    /**
     * Set when a null value is stored or any entry is hidden, telling truncate that a rebuild is
     * needed.
     */
    private boolean m_null    = false;
    /**
     * Set when an empty string is stored; truncate acts on it only when empty values are not being
     * kept.
     */
    private boolean m_zero    = false;

    void put
        (int m, int m2, String val)
    {
        // Middle indices are unused at this depth, so 1 is passed only to satisfy check, while the
        // key gets 0, which marks the level unused because check rejects 0 for real indices.
        check(m,1,1,m2,1);
        track(m,0,0,m2,1,val);
        Object key = buildKey(m,0,0,m2);
        m_hash.put(key,val);
    }

    void put
        (int m, int m2, int m3, String val)
    {
        check(m,m2,1,m3,2);
        track(m,m2,0,m3,2,val);
        Object key = buildKey(m,m2,0,m3);
        m_hash.put(key,val);
    }

    void put
        (int m, int m2, int m3, int m4, String val)
    {
        check(m,m2,m3,m4,3);
        track(m,m2,m3,m4,3,val);
        Object key = buildKey(m,m2,m3,m4);
        m_hash.put(key,val);
    }

    String get
        (int m, int m2)
    {
        check(m,1,1,m2,1);
        Object key = buildKey(m,0,0,m2);
        return (String)m_hash.get(key);
    }

    String get
        (int m, int m2, int m3)
    {
        check(m,m2,1,m3,2);
        Object key = buildKey(m,m2,0,m3);
        return (String)m_hash.get(key);
    }

    String get
        (int m, int m2, int m3, int m4)
    {
        check(m,m2,m3,m4,3);
        Object key = buildKey(m,m2,m3,m4);
        return (String)m_hash.get(key);
    }

    boolean has
        (int m, int m2)
    {
        check(m,1,1,m2,1);
        Object key = buildKey(m,0,0,m2);
        return m_hash.containsKey(key);
    }

    boolean has
        (int m, int m2, int m3)
    {
        check(m,m2,1,m3,2);
        Object key = buildKey(m,m2,0,m3);
        return m_hash.containsKey(key);
    }

    boolean has
        (int m, int m2, int m3, int m4)
    {
        check(m,m2,m3,m4,3);
        Object key = buildKey(m,m2,m3,m4);
        return m_hash.containsKey(key);
    }

    void hide
        (int m, int m2)
    {
        check(m,1,1,m2,1);
        Object key = buildKey(m,0,0,m2);
        m_hash.remove(key);
        // Hiding counts as a null entry so that truncate will rebuild the extent tables, which
        // still include the removed entry.
        m_null = true;
    }

    void hide
        (int m, int m2, int m3)
    {
        check(m,m2,1,m3,2);
        Object key = buildKey(m,m2,0,m3);
        m_hash.remove(key);
        m_null = true;
    }

    void hide
        (int m, int m2, int m3, int m4)
    {
        check(m,m2,m3,m4,3);
        Object key = buildKey(m,m2,m3,m4);
        m_hash.remove(key);
        m_null = true;
    }

    /**
     * Widens the extents for a new entry; for example put(4,3,7,"a") then put(4,5,7,"b") leaves
     * m_pos at 4, repeat(4) at 7, size(4,7) at 5 and parent(4,7) true. Extents only grow here.
     */
    private void track
        (int m, int m2, int m3, int m4, int len, String val)
    {
        if (m > m_pos) m_pos = m;
        if (m4 > m_szArray[m]) m_szArray[m]=m4;  // longest repeat
        if (len > 1) {
            Object key = buildKey(m,0,0,m4);
            Integer existSize = (Integer)m_size.get(key);
            if (m2 > (existSize == null ? 0 : existSize.intValue())) {
                m_size.put(key,new Integer(m2));
            }
            m_kids.put(key,Boolean.TRUE);
        }
        if (len > 2) {
            Object key = buildKey(m,m2,0,m4);
            Integer existSize = (Integer)m_size.get(key);
            if (m3 > (existSize == null ? 0 : existSize.intValue())) {
                m_size.put(key,new Integer(m3));
            }
            m_kids.put(key,Boolean.TRUE);
        }
        if (val == null) {
            m_null = true;
        } else if (val.length() == 0) {
            m_zero = true;
        }
    }

    int repeat
        (int m)
    {
        return m_szArray[m];
    }

    int size
        ()
    {
        return m_pos;
    }

    int size
        (int m, int m2)
    {
        Object key = buildKey(m,0,0,m2);
        Integer existSize = (Integer)m_size.get(key);
        return (existSize == null ? 0 : existSize.intValue());
    }

    int size
        (int m, int m2, int m3)
    {
        Object key = buildKey(m,m2,0,m3);
        Integer existSize = (Integer)m_size.get(key);
        return (existSize == null ? 0 : existSize.intValue());
    }

    boolean parent
        (int m, int m2)
    {
        Object key = buildKey(m,0,0,m2);
        return m_kids.containsKey(key);
    }

    boolean parent
        (int m, int m2, int m3)
    {
        Object key = buildKey(m,m2,0,m3);
        return m_kids.containsKey(key);
    }

    /**
     * Rejects any used index outside 1 to 254, so each fits in one key byte and 0 stays free as
     * the unused marker; the last index is checked at every width.
     */
    private void check
        (int m, int m2, int m3, int m4, int width)
    {
        if (m<=0 || m>=255) {
            throw new IndexOutOfBoundsException("Index="+m);
        }
        if (width>1)
        {
            if (m2<=0 || m2>=255) {
                throw new IndexOutOfBoundsException("Index\u2032="+m2);
            }
            if (width>2) {
                if (m3<=0 || m3>=255) {
                    throw new IndexOutOfBoundsException("Index\u2033="+m3);
                }
            }
        }
        if (m4<=0 || m4>=255) {
            throw new IndexOutOfBoundsException("Index#="+m4);
        }
    }

    // Packs each index into one byte of the key
    private Object buildKey
        (int m, int m2, int m3, int m4)
    {
        // For example (3,2,0,5) gives 0x05000203; a last index of 128 or more makes the Integer
        // negative, which is harmless for a hash key.
        return new Integer( ((m  &0xff)    ) |
                            ((m2 &0xff)<< 8) |
                            ((m3 &0xff)<<16) |
                            ((m4 &0xff)<<24) );
    }

    // Rebuilds the tree without null values, and without empty ones
    // unless (first && !empty)
    void truncate
        (boolean first, boolean empty)
    {
        // Skips the rebuild when nothing is flagged, or when only empty values exist and they are
        // to be kept.
        if (m_null || (m_zero && !(first && !empty)))
        {
            HashMap  oldhash = m_hash;
            Iterator it      = oldhash.keySet().iterator();
            m_hash    = new HashMap(oldhash.size());
            m_size    = new HashMap();
            m_kids    = new HashMap();
            // Extents start from scratch here and are rebuilt by the put calls below, which track
            // each kept entry again.
            m_pos     = 0;
            m_null    = false;
            m_zero    = false;
            while(it.hasNext())
            {
                Integer key = (Integer)it.next();
                String  val = (String)oldhash.get(key);
                if (val != null && ((first && !empty) || (val.length() != 0)))
                {
                    int m  = ((key.intValue())    ) & 0xff;
                    int m2 = ((key.intValue())>> 8) & 0xff;
                    int m3 = ((key.intValue())>>16) & 0xff;
                    int m4 = ((key.intValue())>>24) & 0xff;
                    // Zero bytes show which levels were unused, so the deepest nonzero middle
                    // index picks the overload that recreates the original key.
                    if (m3 > 0)
                    {
                        put(m,m2,m3,m4,val);
                    }
                    else if (m2 > 0)
                    {
                        put(m,m2,m4,val);
                    }
                    else
                    {
                        put(m,m4,val);
                    }
                }
            }
        }
    }

    /**
     * Prints each entry as the header, the packed key in hex and the quoted value or null, in the
     * map's iteration order.
     */
    void dump
        (String hdr)
    {
        Iterator it = m_hash.keySet().iterator();
        while(it.hasNext())
        {
            Integer objkey= (Integer)it.next();
            String  objstr= (String)m_hash.get(objkey);
            System.out.println(hdr+':'+Integer.toHexString(objkey.intValue())
                               +"->"+(objstr==null ? "null" : '"'+objstr+'"'));
        }
    }
}
