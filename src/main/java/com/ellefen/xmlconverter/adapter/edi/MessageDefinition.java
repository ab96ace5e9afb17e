/*
 * Compiles a message definition written as comma-separated step strings ($S0 plus the loop bodies
 * it names) into a compact byte array of variable-length steps, and reads that array back as a
 * script that can be walked. Each step holds a type byte, a flag byte, a count-length byte and a
 * value-length byte, followed by the count, the value and a trailing byte holding the step length
 * plus one, so next and prev can move in either direction. Building appends a header NOOP, expands
 * loops recursively, appends an EOM step, fills the header's group maxima and trims the array,
 * whose end then marks the end of iteration. The iterator, toString and toSEFFormat all read the
 * same bytes through the index-based accessors.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.meta.Segment;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/** MessageDefinition can be used in one of 2 ways.
  *
  * - First it can be constructed from raw data bytes, typically coming from a repository
  *   of message properties.
  * - Second it can be used as an iterator over the steps of the message definition, by
  *   first created a MessageDefinitionIterator with "MessageDefinition.iterator()"
  */
public class MessageDefinition
    {
    /**
     * Offset of the step-type byte within a step; the type values below are stored there.
     */
    public static final byte OP_IDX = 0;

    /**
     * Step types. An EXTRA step holds the bracketed text of the ATOMIC step just before it and is
     * skipped by next and prev.
     */
    public static final byte ATOMIC        = 0;
    public static final byte NOOP          = 1;
    public static final byte LOOP_START    = 2;
    public static final byte LOOP_END      = 3;
    public static final byte EOM           = 4;
    public static final byte EXTRA         = 5;

    /**
     * Offset of the flag byte, which packs the REQUIRED and NOT bits, COUNT_ONE, the loop kind
     * (LOOP_FLAGS) and the usage modifier (USAGE_FLAGS).
     */
    private static final byte FLAG_IDX = 1;

    /**
     * REQUIRED is set by a '!' required marker; NOT is set by a '#' prefix on an ATOMIC step.
     */
    private static final byte REQUIRED = 1;
    private static final byte NOT      = 2;

    private static final byte COUNT_ONE = 4; // set when the count is exactly 1

    /**
     * Loop kind bits: 0 is a $S segment loop, and DOLLAR_U, DOLLAR_L and DOLLAR_M mark $U, $L and
     * $M loops; a LOOP_END step carries the kind of its enclosing group instead of its own.
     */
    private static final int LOOP_FLAGS = 0x18;
    private static final byte DOLLAR_U      = 8;
    private static final byte DOLLAR_L      = 16;
    private static final byte DOLLAR_M      = 24;


    /**
     * Usage bits, set from a one-character prefix: '.' NOT_USED, '!' MUST_USE, '&' DEPENDENT, '$$'
     * RECOMMEND, '-' NOT_RECOM. RECOMMEND and NOT_RECOM are negative bytes because bit 7 is set,
     * so switches compare against them masked with 0xff.
     */
    private static final int USAGE_FLAGS = 0xe0;
    private static final byte NOT_USED      = 32;
    private static final byte MUST_USE      = 64;
    private static final byte DEPENDENT     = 96;
    private static final byte RECOMMEND     = -128;
    private static final byte NOT_RECOM     = -96;

    /**
     * Offset of the count-length byte: 0 when the count is unlimited or one, otherwise the number
     * of little-endian count bytes that follow the four header bytes.
     */
    private static final int CLEN_IDX = 2;

    // 8, 16, or 24 bit count length values
    private static final int MAX_COUNT_LEN  = 3;

    /**
     * Offset of the value-length byte; a step occupies BASE_LEN + count length + value length
     * bytes, plus one trailing byte.
     */
    private static final int VLEN_IDX = 3;
    private static final int BASE_LEN = 4;
    /**
     * The value of a LOOP_START begins with the group id and the two-byte end offset; the
     * loop-name readers add COUNT_LSB - 1, that is 3, to skip them and reach the stored name.
     */
    private static final int COUNT_LSB = 4;  // 8, 16, or 24 bit count values


    // Version and group cardinality information
    private static final int VERS_IDX = BASE_LEN;
    /**
     * Absolute positions of the four group maxima in the value of the NOOP step, which both
     * building constructors write first, at offset 0.
     */
    private static final int SMAX_IDX = VERS_IDX + 1;
    private static final int UMAX_IDX = VERS_IDX + 2;
    private static final int LMAX_IDX = VERS_IDX + 3;
    private static final int MMAX_IDX = VERS_IDX + 4;

    /**
     * Returned by getCount when a step has neither count bytes nor COUNT_ONE, which is how a count
     * of zero (unlimited) is stored.
     */
    static final int UNLIMITED_VALUE  = 1000000000;


    /**
     * Written into the NOOP header by appendNOOP and checked by the byte-array constructor.
     */
    private static final int VERSION_NUMBER = 1;


    /**
     * Positions outside the array: ITER_BOL before the first call to the iterator's next, ITER_EOL
     * once next runs past the last byte. Accessors that test idx < 0 treat both as no real step.
     */
    private static final int ITER_BOL = -2;
    private static final int ITER_EOL = -1;

    //----- model section -----

    private byte [] m_bytes;
    /**
     * Bytes written so far; while building, m_bytes has spare capacity beyond this, and trim makes
     * the two equal.
     */
    private int m_used;

    /**
     * Returns the live array, not a copy; this is the form the byte[] constructor accepts back.
     */
    public byte [] getBytes() { return m_bytes; }

    /**
     * Builds from a Cache. The NOOP goes first so that the header sits at fixed indexes. A
     * trailing terminator step such as SE or UNT is pulled out of the start loop and written as
     * the EOM step instead of as an ATOMIC step. correctNOOP runs last because only then are all
     * group ids known.
     */
    public MessageDefinition(Cache cache, String startLoop)
        {
        m_bytes = new byte [1000];
        appendNOOP();
        StrBuilder originalEOM = new StrBuilder();
        if (startLoop != null)
            {
            // For a start loop "BEG!1,N1?0,SE!1" whose last step has base SE, this returns
            // "BEG!1,N1?0" and leaves "SE!1" in originalEOM.
            startLoop = trimMessageTerminator(startLoop, originalEOM);

            convertLoop(cache, startLoop, 0, 'S');
            }
        // Keeps only the text before the position indexMarker reports, so that just the segment
        // name goes into the EOM step; a result of zero or less keeps the text whole.
        int index = originalEOM.indexMarker();
        if (index > 0)
            {
            originalEOM.setLength(index);
            }
        appendEOM(originalEOM.toString());

        correctNOOP();

        // Required for iteration: next returns ITER_EOL only once it passes the array's length, so
        // the array must end exactly after the EOM step.
        trim();
        }

    /**
     * Segment bases recognised as the message terminator when they end the start loop.
     */
    private static final String [] TERMINATORS = { "SE", "UNT", "UIT", "MTR", "___"};

    private static final int MAX_START_LOOP_LEN = 10;

    private static final int MAX_END_LOOP_LEN   = 7;


    /**
     * Returns the loop unchanged unless the base of its last comma-separated step equals one of
     * TERMINATORS; in that case stripLastSegmentStep removes that step and writes it into
     * originalEOM.
     */
    private String trimMessageTerminator(String loop, StrBuilder originalEOM)
        {
        String lastStep = getLastSegmentStep(loop);
        String lastSeg = getSegmentBase(lastStep);
        for (int i = 0; i < TERMINATORS.length; i++)
            {
            if (lastSeg.equals(TERMINATORS[i]))
                {
                return stripLastSegmentStep(loop, originalEOM);
                }
            }
        return loop;
        }

     /**
      * Returns the text after the last comma, or the whole loop when it has no comma.
      */
     private static String getLastSegmentStep(String loop)
        {
        int commaLoc = loop.lastIndexOf(',');
        if (commaLoc >= 0)
            {                
            return loop.substring(commaLoc+1);
            }
        else
            {
            return loop;
            }
        }

    /**
     * Clears lastStep, moves the final step into it and returns what precedes the comma. With a
     * single step the whole loop moves and "" is returned, which convertLoop then skips as blank.
     */
    private static String stripLastSegmentStep (String loop, StrBuilder lastStep)
        {
        int commaLoc = loop.lastIndexOf(',');

        lastStep.setLength(0);

        if (commaLoc >= 0)
            {                
            lastStep.append(loop, commaLoc + 1);

            return loop.substring(0, commaLoc);
            }
        else
            {
            lastStep.append(loop);

            return "";
            }
        }

    /**
     * Takes the part before the first '-' (a variant suffix), or else the part before the position
     * Str.indexMarker reports; when neither is found the step is returned whole. For example
     * "N1-ST?1" gives "N1".
     */
    private static String getSegmentBase (String step)
        {
        int idx = step.indexOf('-');
        if (idx < 0)
            idx = Str.indexMarker(step);
        if (idx >= 0)
            return step.substring(0, idx);
        return step;  // defensive
        }



    /**
     * Wraps bytes from getBytes without copying. Only the version byte in the NOOP header is
     * checked; a mismatch throws InternalConverterError.
     */
    public MessageDefinition(byte [] data)
        {
        m_bytes = data;
        if (m_bytes[VERS_IDX] != VERSION_NUMBER)
            throw new InternalConverterError(Translate.format("edi.MessageDefinition!version"));
        }

    /**
     * Builds the same way as the Cache constructor, but reads loop bodies from a map keyed by loop
     * id such as "$S0" or "$U2". A missing $S0 entry is reported on standard error and still
     * yields a definition holding only the NOOP and an EOM with an empty name.
     */
    public MessageDefinition(String name, Map<String, ?> cache)
        {
        m_bytes = new byte [1000];
        appendNOOP();
        Object start = cache.get("$S0");
        String startLoop = start == null ? null : start.toString();
        if (startLoop == null)
            {
            System.err.println(name + ".properties has no $S0= line");
            }

        StrBuilder originalEOM = new StrBuilder();
        if (startLoop != null)
            {
            startLoop = trimMessageTerminator(startLoop, originalEOM);
            convertLoop(cache, startLoop, 0, 'S');
            }
        int index = originalEOM.indexMarker();
        if (index > 0)
            {
            originalEOM.setLength(index);
            }
        appendEOM(originalEOM.toString());

        correctNOOP();

        trim();
        }


    //----- iterator section -----

    public int next(int idx)
        {
        // Step length plus one lands on the next step, because the trailing byte sits after the
        // value. For example, an ATOMIC "BEG" with count one has 4 header bytes, no count bytes
        // and 4 value bytes, so its trailing byte is at idx+8 and the next step starts at idx+9.
        idx += getStepLength(idx) + 1;  // There is a trailing length marker
        // On the trimmed array this is where iteration stops, after the EOM step.
        if (idx >= m_bytes.length)
            return ITER_EOL;

        // An EXTRA step belongs to the ATOMIC step before it and is reached only through getExtra.
        if (m_bytes[idx] == EXTRA)
            return next(idx);  // skip EXTRA steps

        return idx;
        }

    int prev(int idx)
        {
        // Returns 0 at or before the start, so the NOOP is the earliest position.
        if (idx <= 0) return 0;

        // The byte before idx is the previous step's trailing byte, which holds that step's length
        // plus one, so subtracting it lands on the previous step's start.
        idx -= m_bytes[idx - 1] & 0xff;  // There is a trailing length marker

        // Inverse of psuedo logic in next(idx)

        if (m_bytes[idx] == EXTRA)
            return prev(idx);  // skip EXTRA steps

        return idx;
        }


    /**
     * Length without the trailing byte; m_bytes[idx + BASE_LEN - 1] is the value-length byte at
     * VLEN_IDX.
     */
    int getStepLength(int idx)
        {
        return BASE_LEN + m_bytes[idx + CLEN_IDX]
               + (m_bytes[idx + BASE_LEN - 1] & 0xff);
        }

    /**
     * Maps ITER_EOL to EOM, so the position after the last step reads as the end of the message.
     */
    public byte getStepType(int idx)
        {
        return ((idx == ITER_EOL) ? EOM : m_bytes[idx]);
        }

    /**
     * First value byte: the group id on a LOOP_START, the enclosing group's id on a LOOP_END. It
     * is masked because ids up to 255 are stored.
     */
    int getStepGroupId(int idx)
        {
        return m_bytes[idx + BASE_LEN + m_bytes[idx + CLEN_IDX]] & 0xff;
        }

    /**
     * Reads the two bytes after the group id, low byte first. On a LOOP_START this is the forward
     * distance to its LOOP_END; on a LOOP_END it is the backward distance to the first step inside
     * the loop.
     */
    int getOffset(int idx)
        {
        idx = idx + BASE_LEN + 1 + m_bytes[idx + CLEN_IDX];
        return (m_bytes[idx] & 0xff) + ((m_bytes[idx+1] & 0xff) << 8);
        }

    /**
     * Decodes the little-endian count written by appendCount. For example, count length 2 with
     * bytes 0x2C and 0x01 gives 44 + 256 = 300. The synthetic end position counts once.
     */
    int getCount(int idx)
        {
        if (idx == ITER_EOL)
            return 1;

        // COUNT_ONE is checked first because a count of one is stored with count length 0, the
        // same as an unlimited count.
        if ((m_bytes[idx + 1] & COUNT_ONE) != 0)
            return 1;

        int countLen = m_bytes[idx + CLEN_IDX];  // 8, 16, or 24 bit count values
        switch (countLen)
            {
            case 1: return (    m_bytes[idx + BASE_LEN    ] & 0xff);
            case 2: return (    m_bytes[idx + BASE_LEN    ] & 0xff)
                        +  ((   m_bytes[idx + BASE_LEN + 1] & 0xff) << 8);
            case 3: return (    m_bytes[idx + BASE_LEN    ] & 0xff)
                        +  ((   m_bytes[idx + BASE_LEN + 1] & 0xff) << 8)
                        +  ((   m_bytes[idx + BASE_LEN + 2] & 0xff) << 16);
            }

        return UNLIMITED_VALUE;
        }

    boolean getRequired(int idx)
        {
        // A NOT_USED step is never required, whatever its REQUIRED bit says.
        if (isNotUsed(idx))
            return false;

        // ITER_EOL is the end of the script, so it'll be
        // the EOM segment, which is required by definition.
        return (idx == ITER_EOL)
               || ((m_bytes[idx + FLAG_IDX] & REQUIRED) != 0);
        }


    Segment.Modifier getModifier(int idx)
        {
        // Negative positions (ITER_BOL, ITER_EOL) report Used. Otherwise the usage bits map one to
        // one, and 0 also means Used.
        if (idx < 0)
            {
            return Segment.Modifier.Used;
            }

        switch (m_bytes[idx + FLAG_IDX] & USAGE_FLAGS)
            {
            case NOT_USED:
                return Segment.Modifier.NotUsed;
            // Masked because RECOMMEND and NOT_RECOM are negative byte constants, while the switch
            // value is a non-negative int.
            case RECOMMEND & 0xff:
                return Segment.Modifier.Recommended;
            case NOT_RECOM & 0xff:
                return Segment.Modifier.NotRecommended;
            case MUST_USE:
                return Segment.Modifier.MustBeUsed;
            case DEPENDENT:
                return Segment.Modifier.Dependent;
            default:
                return Segment.Modifier.Used;
            }
        }

    boolean isNot(int idx)
        {
        // The synthetic end position is never negated; for real steps the NOT bit comes from a '#'
        // prefix.
        if (idx == ITER_EOL)
            return false;

        return (m_bytes[idx + FLAG_IDX] & NOT) != 0;
        }

    // not unique,subordinate,interleave
    boolean isSegmentLoop(int idx)
        {
        // Only the loop-kind bits are tested, not the step type, so an ATOMIC step, whose flags
        // never carry these bits, also returns true.
        return (idx >= 0
            && (m_bytes[idx + FLAG_IDX] & LOOP_FLAGS) == 0);
        }

    boolean isUniqueLoop(int idx)
        {
        return (idx >= 0
            && (m_bytes[idx + FLAG_IDX] & LOOP_FLAGS) == DOLLAR_U);
        }

    boolean isSubordinateLoop(int idx)
        {
        return (idx >= 0
            && (m_bytes[idx + FLAG_IDX] & LOOP_FLAGS) == DOLLAR_L);
        }

    boolean isInterleaveLoop(int idx)
        {
        return (idx >= 0
            && (m_bytes[idx + FLAG_IDX] & LOOP_FLAGS) == DOLLAR_M);
        }

    // Returns the long loop name (the part after '|') if one exists; otherwise, null ...
    // ... this does NOT parse all segment loop descriptions but
    //     only those that would be generated by this class.
    String getLongLoopName(int idx)
        {
        // The stored name has the form "short|long". This returns the text after the first '|', or
        // null when there is no stored name, no '|' or nothing after it. For example "PO1|Item
        // Detail" gives "Item Detail".
        if (m_bytes[idx] != LOOP_START)
            return null;

        if (m_bytes[idx + VLEN_IDX] == BASE_LEN - 1)
            return null;

        // Name length is the value length minus the 3 bytes of group id and end offset; the name
        // starts after those bytes.
        int len = m_bytes[idx + VLEN_IDX] - (BASE_LEN - 1);
        int off = idx + BASE_LEN + m_bytes[idx + CLEN_IDX] + (COUNT_LSB - 1);

        int pos = 0;
        char [] cbuf = new char[len];

        int used = 0;
        while (pos < len && m_bytes[pos + off] != '|')
            ++pos;
        ++pos;
        while (pos < len)
            cbuf[used++] = (char) m_bytes[pos++ + off];

        return used > 0 ? new String(cbuf, 0, used) : null;
        }

    // This returns the short loop name (the part before '|'), or, without one,
    // the trigger segment name or the group id.
    // ... this does NOT parse all segment loop descriptions but
    //     only those that would be generated by this class.
    String getShortLoopName(int idx, boolean escape, boolean useTriggerAsDefault)
        {
        // Non-loop steps give null.
        if (m_bytes[idx] != LOOP_START)
            return null;

        // $U loops never take the trigger's name; without a stored name they fall back to the
        // group id.
        if ((m_bytes[idx + FLAG_IDX] & LOOP_FLAGS) == DOLLAR_U)
            useTriggerAsDefault = false;

        // A nameless loop with group id 3 gives "3". When useTriggerAsDefault holds, it gives the
        // first name of the next step if that step is ATOMIC, and null otherwise.
        if (m_bytes[idx + VLEN_IDX] == BASE_LEN - 1)  // no longname
            {
            if (useTriggerAsDefault)
                {
                int nidx = next(idx);
                if (getStepType(nidx) != ATOMIC)
                    return null;
                return getFirstName(nidx);
                }

            return "" + getStepGroupId(idx);
            }

        int len = m_bytes[idx + VLEN_IDX] - (BASE_LEN - 1);
        int off = idx + BASE_LEN + m_bytes[idx + CLEN_IDX] + (COUNT_LSB - 1);

        int pos = 0;
        StrBuilder sb = new StrBuilder();

        // With escape set, every uppercase letter after the first character gets a '~' before it,
        // so "PoLine" becomes "Po~Line". A stored name that starts with '|' yields "".
        while (pos < len && m_bytes[pos + off] != '|')
            {
            if (escape && sb.length() > 0)
                if (m_bytes[pos + off] >= 'A' && m_bytes[pos + off] <= 'Z')
                    sb.append('~');
            sb.append((char) m_bytes[pos + off]);
            ++pos;
            }

        return sb.toString();
        }

    boolean isStar(int idx)
        {
        if (idx == ITER_EOL)
            return false;

        // True when the value is a single one-character name equal to '*'; a value length of 2
        // covers the length byte plus that character.
        if (m_bytes[idx] == ATOMIC
            && m_bytes[idx + VLEN_IDX] == 2  // a single one-character name
            && m_bytes[idx + BASE_LEN + m_bytes[idx + CLEN_IDX] + 1] == '*')
            return true;

        return false;
        }

    boolean isNotUsed(int idx)
        {
        return (idx >= 0
                && (m_bytes[idx + FLAG_IDX] & USAGE_FLAGS) == NOT_USED);
        }

    // Returns value of the extra description.
    // If no extra, then returns null.
    public String getExtra(int idx)
        {
        // For a LOOP_START, the bracketed text of its trigger is returned when the step right
        // after it is ATOMIC.
        if (m_bytes[idx] == LOOP_START)
            {
            int next = next(idx);
            if (m_bytes[next] == ATOMIC)
                return getExtra(next);
            }

        if (m_bytes[idx] != ATOMIC)
            return null;
        // Because next skips EXTRA steps, the step after this ATOMIC one is found from its length
        // directly.
        int offset = idx + getStepLength(idx) + 1;
        if (m_bytes[offset] != EXTRA)
            return null;

        // The EXTRA step's value length equals the text length, and the text starts right after
        // its four-byte header.
        int length = m_bytes[offset + VLEN_IDX];
        if (length == 0)
            return null;

        char[] cbuf = new char[length];
        for (int i = 0; i < length; ++i)
            cbuf[i] = (char) m_bytes[offset + VLEN_IDX + 1 + i];
        return new String(cbuf);
        }

    /**
     * These getters read the header maxima filled in by correctNOOP: the highest group id of each
     * loop kind.
     */
    public int getSMax()
        {
        return m_bytes[SMAX_IDX];
        }

    public int getUMax()
        {
        return m_bytes[UMAX_IDX];
        }

    public int getLMax()
        {
        return m_bytes[LMAX_IDX];
        }

    public int getMMax()
        {
        return m_bytes[MMAX_IDX];
        }

    // Get the first name of an atomic step.
    private String getFirstName(int idx)
        {
        // The first value byte is the first alternative's length and its characters follow, so
        // "UNB|UNG" gives "UNB", with any '-' variant suffix kept as stored.
        int off = idx + BASE_LEN + m_bytes[idx + CLEN_IDX];
        int length = m_bytes[off++];
        char [] cbuf = new char[length];  // avoids string concat
        int used = 0;
        while (length-- > 0)
            cbuf[used++] = (char) m_bytes[off++];
        return new String(cbuf);
        }

    // Get the names of an ATOMIC step.
    // More than one name may join together pipe separated in a String
    public String getAllNames(int idx, boolean includeVariants)
        {
        // Walks the length-prefixed alternatives, putting '|' before each one after the first.
        // Each name is cut at '!' or '?', and at '-' unless includeVariants holds, so
        // "N1-ST|N1-BT" gives "N1|N1", or "N1-ST|N1-BT" with variants.
        int i = idx + BASE_LEN + m_bytes[idx + CLEN_IDX];
        int entryLen = getStepLength(idx);

        StrBuilder ret = new StrBuilder(entryLen);

        // The value ends exactly at idx + getStepLength(idx), where the trailing byte begins.
        while (i < idx + entryLen)
            {
            if (i > idx + BASE_LEN + m_bytes[idx + CLEN_IDX])
                ret.append('|');  // add the | sign when more then one name is found (for example UNB|UNG)

            int limit = m_bytes[i++];  // length of this alternative name
            for (int j = 0; j < limit; ++j)
                {
                char c = (char) m_bytes[i + j];
                // c is: '!', '?', '-', or printable characters
                if (c == '!' || c == '?' ||  // the rest of the name from '!' or '?' will be skipped
                    ( !includeVariants && c == '-'))  // the description from the char '-' will be skipped
                    break;
                ret.append(c);
                }

            i += limit;

            }
        return ret.toString();
        }


    // Get the names of an ATOMIC step.
    // More than one name may join together pipe separated in a String
    void appendAllNamesWithMask(int idx, StrBuilder ret)
        {
        // Works like getAllNames but appends to ret, and replaces a recognised '-' suffix with a
        // mask through convertToMask. When convertToMask returns false, the '-' and the rest of
        // the name are copied unchanged.
        int i = idx + BASE_LEN + m_bytes[idx + CLEN_IDX];
        int entryLen = getStepLength(idx);


        while (i < idx + entryLen)
            {
            if (i > idx + BASE_LEN + m_bytes[idx + CLEN_IDX])
                ret.append('|');  // add the | sign when more then one name is found (for example UNB|UNG)

            int limit = m_bytes[i++];  // length of this alternative name
            for (int j = 0; j < limit; ++j)
                {
                char c = (char) m_bytes[i + j];
                // c is: '!', '?', '-', or printable characters
                if (c == '!' || c == '?' )
                    break;
                if ( c == '-' && convertToMask(i+j, limit+i, ret) )
                    break;
                ret.append(c);
                }

            i += limit;

            }
        }


    private boolean convertToMask(int idx, int limit, StrBuilder ret)
        {
        // idx is the '-' and limit is one past the name's last character, so limit - idx - 1 is
        // the suffix length. Suffix A or R, UN, and TIM, CHN, WAV or ANO map to the masks coded
        // below, for example "UNB-A" becomes "UNB*1". An unrecognised suffix of one to three
        // letters returns false; any other length returns true with nothing appended, which drops
        // the suffix.
        if ( idx == limit - 2 )
            {
            if ( (char) m_bytes[idx + 1] == 'A' )
                {
                ret.append("*1");
                return true;
                }
            if ( (char) m_bytes[idx + 1] == 'R' )
                {
                ret.append("*2");
                return true;
                }
            return false;
            }

        if ( idx == limit - 3 )
            {
            if ( (char) m_bytes[idx + 1] != 'U' )
                return false;

            if ( (char) m_bytes[idx + 2] != 'N' )
                return false;

            ret.append("*3");
            return true;
            }

        if ( idx == limit - 4 )
            {
            if ( (char) m_bytes[idx + 1] == 'T' )
                if ( (char) m_bytes[idx + 2] == 'I' )
                    if ( (char) m_bytes[idx + 3] == 'M' )
                        {
                        ret.append("*1");
                        return true;
                        }
            if ( (char) m_bytes[idx + 1] == 'C' )
                if ( (char) m_bytes[idx + 2] == 'H' )
                    if ( (char) m_bytes[idx + 3] == 'N' )
                        {
                        ret.append("*2");
                        return true;
                        }
            if ( (char) m_bytes[idx + 1] == 'W' )
                if ( (char) m_bytes[idx + 2] == 'A' )
                    if ( (char) m_bytes[idx + 3] == 'V' )
                        {
                        ret.append("*3");
                        return true;
                        }
            if ( (char) m_bytes[idx + 1] == 'A' )
                if ( (char) m_bytes[idx + 2] == 'N' )
                    if ( (char) m_bytes[idx + 3] == 'O' )
                        {
                        ret.append("*4");
                        return true;
                        }
            return false;
            }

        return true;

        }

    // The segment idx contains the alternatives separated by '|', for example UNB|UNG.
    // Returns -1 when name matches none of them. When name matches an alternative
    // followed by a '-' variant, the variant (starting with '-') is put into returnDashSuffix.
    int matches(int idx, String name, StrBuilder returnDashSuffix)
        {
        // Returns 0 for a '*' step or for an exact match of a single-name step. For a step with
        // several alternatives, an exact match returns the alternative's position counted from 1,
        // so "UNB|UNG" gives 1 for UNB and 2 for UNG. A match that stops at a '-' returns the
        // position counted from 0 and puts the suffix into returnDashSuffix; "N1" against "N1-ST"
        // gives 0 and "-ST".
        returnDashSuffix.setLength(0);

        int i = idx + BASE_LEN + m_bytes[idx + CLEN_IDX];

        // m_bytes[i] is the first alternative's length, so i + 1 is its first character.
        if (m_bytes[i + 1] == '*')  /* the '*' is the one byte ATOMIC */
            {
            returnDashSuffix.setLength(0);
            return 0;  // in the case if the matched Step is a '*', we return immediately
            }


        int isChoiceList = 0;
        int entryLen = getStepLength(idx);
        int matchIdx = 0;

        // try to find a match for the name in the segment alternatives (A|B|C|...)
        while (i < idx + entryLen)
            {
            if (i > idx + BASE_LEN + m_bytes[idx + CLEN_IDX])  // we are not in the 1st alternative of the list
                isChoiceList = 1;

            int j = 0;
            int limit = m_bytes[i];

            // try to match the input name to the alternative name
            // do this only if the input name is equal or smaller as the alternative name
            if (name.length() <= limit) // name to match is shorter or equal in size then the alternative
                                        // as example UNB, UNBU --> works too
                {
                // Compares character by character. A stored alternative that is longer than name,
                // with no '-' right after the common prefix, such as UNBU for UNB, is not a match,
                // and the walk moves on.
                while (j < limit && j < name.length())
                    {
                    if ((char) m_bytes[i + j + 1] != name.charAt(j))
                        break;
                    ++j;
                    }

                if (j == name.length())  // all characters of the name matched
                    {
                    // the name is the whole alternative
                    if (name.length() == limit)
                        {
                        returnDashSuffix.setLength(0);
                        if (i + j + 1 < idx + entryLen)  // there is something more after the match ...
                            isChoiceList = 1;            // ... this is a choice list !!!
                        return matchIdx + isChoiceList;
                        }

                    // the name is followed by a '-' variant in the alternative
                    if (m_bytes[i + j + 1] == '-')
                        {
                        returnDashSuffix.setLength(0);
                        returnDashSuffix.append('-');

                        ++j;

                        while (j < limit)
                            {
                            returnDashSuffix.append((char) m_bytes[i + j + 1]);
                            ++j;
                            }

                        if (i + j + 1 < idx + entryLen)  // there is something more after the match ...
                            isChoiceList = 1;            // ... this is a choice list !!!
                        return matchIdx;
                        }
                    }
                }

            // Skips the length byte and the alternative's characters to reach the next length
            // byte.
            i = i + m_bytes[i] + 1;
            ++matchIdx;
            }
        return -1;
        }



    /**
     * Rebuilds the text form of one step, the inverse of appendATOM and appendLOOP: usage prefix,
     * '#', then the names joined by '|' (or "$", the kind letter and group id for a loop start,
     * "LOOP TO $n" for a loop end, "NOOP"), then '!' or '?', the count, a quoted loop name and a
     * bracketed extra. An unlimited count prints as 0, so a required unbounded N1 reads "N1!0".
     */
    String examineStep(int idx)
        {
        StrBuilder ret = new StrBuilder();

        byte flag = m_bytes[idx + FLAG_IDX];
        int entryLen = getStepLength(idx);
        int count = getCount(idx);

        if (count == UNLIMITED_VALUE)
            count = 0;

        switch (flag & USAGE_FLAGS)
            {
            case RECOMMEND & 0xff:
                ret.append('$');
                break;

            case NOT_RECOM & 0xff:
                ret.append('-');
                break;

            case NOT_USED:
                ret.append('.');
                break;

            case MUST_USE:
                ret.append('!');
                break;

            case DEPENDENT:
                ret.append('&');
                break;
            }

        if ((flag & NOT) != 0)
            ret.append('#');

        // The EOM step yields "" when no terminator was stripped, so toString leaves it out.
        // Otherwise it prints the name with '!' and 1, because the EOM step carries REQUIRED and a
        // count of one.
        if (m_bytes[idx] == EOM)
            {
            int nameLen = m_bytes[idx + VLEN_IDX] - 1;
            if (nameLen == 0)
                return "";
            int nameIdx = idx + BASE_LEN + m_bytes[idx + CLEN_IDX] + 1;
            while (nameLen-- > 0)
                ret.append((char) m_bytes[nameIdx++]);
            ret.append((flag & REQUIRED) != 0 ? '!' : '?');
            ret.append(count);
            return ret.toString();
            }

        if (m_bytes[idx] == NOOP)
            ret.append("NOOP");
        else if (m_bytes[idx] == LOOP_START)
            {
            ret.append("$");
            if ((flag & LOOP_FLAGS) == DOLLAR_U)
                ret.append("U");
            else if ((flag & LOOP_FLAGS) == DOLLAR_L)
                ret.append("L");
            else if ((flag & LOOP_FLAGS) == DOLLAR_M)
                ret.append("M");
            else
                ret.append("S");
            ret.append(getStepGroupId(idx));
            }
        else if (m_bytes[idx] == LOOP_END)
            {
            ret.append("LOOP TO $");
            ret.append(getStepGroupId(idx));
            }
        else
            {
            // Each alternative is a length byte followed by that many characters; j ends one past
            // the last character, so i += j lands on the next length byte.
            int limit = idx + entryLen;
            int i = idx + BASE_LEN + m_bytes[idx + CLEN_IDX];
            while (i < limit)
                {
                int j = 1;
                for ( ; j <= m_bytes[i]; ++j)
                    ret.append((char) m_bytes[i + j]);
                i += j;
                if (i < limit)
                    ret.append("|");
                }
            }

        if ((flag & REQUIRED) != 0)
            ret.append("!");
        else
            ret.append("?");

        ret.append(count);

        // The stored loop name is printed whole, including the '|' between its short and long
        // parts.
        if (m_bytes[idx] == LOOP_START)
            {
            int len = m_bytes[idx + VLEN_IDX] - (BASE_LEN - 1);
            int off = idx + BASE_LEN + m_bytes[idx + CLEN_IDX] + (COUNT_LSB - 1);
            if (len > 0)
                {
                ret.append('"');
                int pos = 0;
                while (pos < len)
                    ret.append((char) m_bytes[pos++ + off]);

                ret.append('"');
                }
            }

        if (m_bytes[idx] == ATOMIC)
            {
            String extra = getExtra(idx);
            if (extra != null)
                {
                ret.append('[');
                ret.append(extra);
                ret.append(']');
                }
            }

        return ret.toString();
        }


    private void convertLoop(Object cache, String loop, int groupId, char groupType)
        {
        // Blank loops add nothing. Otherwise each comma-separated step is appended in order; the
        // group id and kind are passed on so that nested loops record this group on their
        // LOOP_END.
        if (loop.trim().length() == 0)
            return;

        String [] matches = Str.split(loop, ',');
        for (int i = 0; i < matches.length; ++i)
            appendMatch(cache, matches[i], groupId, groupType);
        }

    private void appendMatch(Object cache, String match, int groupId, char groupType)
        {
        // A '$' in the first or second place marks a loop step. The second place allows one usage
        // prefix, as in ".$S2?1" or "$$S2?1".
        int dollarLoc = match.indexOf('$');
        if (dollarLoc == 0 || dollarLoc == 1)  // a loop step, possibly with a one-character usage prefix
            appendLOOP(cache, match, groupId, groupType);
        else
            appendATOM(match);
        }

    // $S1 means a segment-type loop
    // $U1 means a unique-type loop
    // $L1 means a subordinate-type loop
    // $M1 means an interleave-type loop
    private void appendLOOP(Object cache, String match, int parentGroupId, char groupType)
        {
        // Parses a loop reference such as .$S2?3"PO1|Item": usage prefix, loop id up to the
        // required marker, count, and optional quoted name. It then writes the LOOP_START, expands
        // the loop body from the cache recursively and writes the LOOP_END. The forward offset is
        // patched into the LOOP_START last, because the body's size is known only then.
        byte flag = 0;

        switch (match.charAt(0))
            {
            case '$':
                {
                // A single '$' is the loop's own marker and stays; only a doubled '$$' means
                // recommended, and one '$' is then dropped.
                if (match.charAt(1) == '$')
                    {
                    flag |= RECOMMEND;

                    match = match.substring(1);  // leading ($)
                    }
                break;
                }

            case '.':
                {
                flag |= NOT_USED;
                match = match.substring(1);  // leading (.)
                break;
                }

            case '-':
                {
                flag |= NOT_RECOM;
                match = match.substring(1);  // leading (-)
                break;
                }

            case '&':
                {
                flag |= DEPENDENT;
                match = match.substring(1);  // leading (&)
                break;
                }

            case '!':
                {
                flag |= MUST_USE;
                match = match.substring(1);  // leading (!)
                break;
                }
            }

        int index = Str.indexMarker(match);
        String loopId = match.substring(0, index);

        String loopEntry;
        if (cache instanceof Cache)
            loopEntry = ((Cache) cache).getEntry(loopId);
        else
            loopEntry = ((Map<?, ?>) cache).get(loopId).toString();

        // At this point, loopEntry is something like "BEG,N1,PO1"

        // Parse descriptive name
        String loopName = null;
        // The quote search starts after the marker, and the quoted part is cut off, so only the
        // count digits remain to be parsed below.
        int quote = match.indexOf('"', index + 1);
        if (quote != -1)
            {
            int right = match.indexOf('"', quote + 1);
            loopName = match.substring(quote + 1, right);
            match = match.substring(0, quote);
            // When the quoted name equals the leading text of the loop body up to Str.indexMarker,
            // an empty name is stored. The loop then counts as nameless, and getShortLoopName
            // falls back to the trigger or the group id.
            if (loopEntry.substring(0, Str.indexMarker(loopEntry)).equals(loopName))
                loopName = "";  // specially-formed loop-ID shortnames ...
            }

        int count = Integer.parseInt(match.substring(index + 1));  // still on the $ loop step
        char required = match.charAt(index);

        // For example "$S12" gives group id 12. The id is stored in one byte, and correctNOOP
        // rejects $S, $U and $L ids above 255.
        int groupId = Integer.parseInt(loopId.substring(2));  // skip the $S, $U, $L or $M prefix

        int stepStart = m_used;

        appendLoopStart(stepStart, loopId, count, required, groupId, flag, loopName);

        convertLoop(cache, loopEntry, groupId, loopId.charAt(1));

        // endLoopLocation is where the LOOP_END will start; the LOOP_START's stored offset is
        // measured from stepStart.
        int endLoopLocation = m_used;

        // next(stepStart) is the first step inside the loop, the target of the LOOP_END's backward
        // offset.
        appendLoopEnd(loopId, next(stepStart), parentGroupId, groupType);

        updateLoopStart(stepStart, endLoopLocation);
        }

    private void appendLoopStart(int startLoopLocation,
                                 String loopId,
                                 int count,
                                 char required,
                                 int groupId,
                                 byte flag,
                                 String loopName)
        {
        // Reserves the largest possible step: header, up to three count bytes, group id, two
        // offset bytes and the trailing byte, plus the name.
        int max = BASE_LEN + MAX_COUNT_LEN + 1 + 2 + 1;  // group id, end-loop offset, trailing length
        if (loopName != null)
            max += loopName.length();

        ensureCapacity(max);

        if (required == '!')
            flag |= REQUIRED;

        if (loopId.charAt(1) == 'U')
            flag |= DOLLAR_U;  // only used here

        if (loopId.charAt(1) == 'L')
            flag |= DOLLAR_L;  // only used here

        // An interleave ($M) loop is always required and counted once, whatever the definition
        // says.
        if (loopId.charAt(1) == 'M')
            {
            flag |= DOLLAR_M | REQUIRED;  // only used here
            count = 1;
            }

        int startIdx = m_used;

        m_bytes[m_used++] = LOOP_START;
        m_bytes[m_used++] = flag;
        // Starts at 0; appendCount raises it by one for each count byte it writes.
        m_bytes[m_used++] = 0;  // count length

        // Value length is 3 for the group id and offset, plus the name; a null name and an empty
        // name both store 3.
        if (loopName == null)
            m_bytes[m_used++] = BASE_LEN - 1;
        else
            m_bytes[m_used++] = (byte) ((BASE_LEN - 1) + loopName.length());

        appendCount(startLoopLocation, count);

        m_bytes[m_used++] = (byte) groupId;

        // offset of end-loop chunk
        m_bytes[m_used++] = 0;    // LSB
        m_bytes[m_used++] = 0;    // MSB

        if (loopName != null)
            for (int i = 0; i < loopName.length(); ++i)
                m_bytes[m_used++] = (byte) loopName.charAt(i);

        // m_used is incremented before the right side is evaluated, so the stored value is the
        // step length plus one, which is what prev subtracts.
        m_bytes[m_used++] = (byte) (m_used - startIdx);
        }

    // Appends the count as an 8, 16, or 24 bit little-endian value and
    // records its length in the step header; a count of 1 is marked by
    // the COUNT_ONE flag instead.
    private void appendCount(int stepIdx, int count)
        {
        // Counts from 0 up to 2^24 - 2 are accepted. For example, 300 writes 0x2C then 0x01 and
        // leaves count length 2; 0 writes nothing and reads back as UNLIMITED_VALUE.
        if (count < 0 || count >= (1 << 24) - 1)
            throw new InternalConverterError(Translate.format("edi.MessageDefinition!internal1", Integer.toString(count)));

        if (count == 0)
            {
            m_bytes[stepIdx + CLEN_IDX] = 0;
            }
        else if (count == 1)
            {
            m_bytes[stepIdx + CLEN_IDX] = 0;
            m_bytes[stepIdx + FLAG_IDX] |= COUNT_ONE;
            }
        else
            while (count > 0)
                {
                // Writes the low byte first and shifts until nothing is left, so 255 takes one
                // byte and 256 takes two.
                m_bytes[stepIdx + CLEN_IDX]++;

                m_bytes[m_used++] = (byte) count;

                count >>= 8;
                }
        }

    private void updateLoopStart(int startLoopLocation, int idx)
        {
        // Stores the distance from the LOOP_START to its LOOP_END in the two bytes after the group
        // id, low byte first; the count length is read back to locate those bytes.
        int offset = idx - startLoopLocation;
        m_bytes[startLoopLocation + BASE_LEN + m_bytes[startLoopLocation + CLEN_IDX] + 1] = (byte) offset;
        m_bytes[startLoopLocation + BASE_LEN + m_bytes[startLoopLocation + CLEN_IDX] + 2] = (byte) (offset >> 8);
        }

    int getLoopEndFromLoopStart(int startIdx)
        {
        // Inverse of updateLoopStart; the result is the index of the matching LOOP_END.
        int offset = (m_bytes[startIdx + BASE_LEN + m_bytes[startIdx + CLEN_IDX] + 1] & 0xff)
                   +((m_bytes[startIdx + BASE_LEN + m_bytes[startIdx + CLEN_IDX] + 2]) << 8);
        return startIdx + offset;
        }

    // This appends a loop-end step.
    private void appendLoopEnd(String loopName, int firstMatchIdx, int parentGroupId, char groupType)
        {
        // Backward distance from this LOOP_END to the first step of the loop body, stored
        // little-endian in two bytes.
        int offset = m_used - firstMatchIdx;

        ensureCapacity(BASE_LEN + 4);

        byte flag = 0;

        // The kind and group id recorded here are those of the enclosing group, so toString
        // switches back to the parent loop's builder when it reaches this step.
        if (groupType == 'U')
            flag |= DOLLAR_U;  // only used here

        if (groupType == 'L')
            flag |= DOLLAR_L;  // only used here

        if (groupType == 'M')
            flag |= DOLLAR_M;  // only used here

        m_bytes[m_used++] = LOOP_END;
        m_bytes[m_used++] = flag;
        m_bytes[m_used++] = 0;  // potentially unused count-length field
        m_bytes[m_used++] = BASE_LEN - 1;

        m_bytes[m_used++] = (byte) parentGroupId;

        m_bytes[m_used++] = (byte) offset;    // LSB
        m_bytes[m_used++] = (byte) (offset >> 8); // MSB

        // 8 is the step length 7 plus one, as prev expects.
        m_bytes[m_used++] = (byte) (BASE_LEN + 4);  // trailing length
        }

    private void appendATOM(String match)
        {
        // Parses a step such as "!#N1-ST|N1-BT?0[text]": usage prefix, '#', names up to the
        // marker, an optional bracketed extra, then the count. It writes the ATOMIC step and, when
        // extra text is present, an EXTRA step right after it.
        byte flag = 0;

        switch (match.charAt(0))
            {
            case '$':
                {
                if (match.charAt(1) == '$')
                    {
                    flag |= RECOMMEND;

                    match = match.substring(1);  // leading ($)
                    }
                break;
                }

            case '.':
                {
                flag |= NOT_USED;
                match = match.substring(1);  // leading (.)
                break;
                }

            case '-':
                {
                flag |= NOT_RECOM;
                match = match.substring(1);  // leading (-)
                break;
                }

            case '&':
                {
                flag |= DEPENDENT;
                match = match.substring(1);  // leading (&)
                break;
                }

            case '!':
                {
                flag |= MUST_USE;
                match = match.substring(1);  // leading (!)
                break;
                }
            }

        // '#' is read after the usage prefix, so "!#N1" keeps both, while "#!N1" would leave '!'
        // in the name.
        if (match.charAt(0) == '#')
            {
            flag |= NOT;
            match = match.substring(1);
            }

        int index = Str.indexMarker(match);
        String segName = match.substring(0, index);

        String extra = null;
        int bracket = match.indexOf('[', index + 1);
        if (bracket > -1)
            {
            // Takes the text between '[' and the last character, which is dropped as the closing
            // bracket. Cutting the bracketed part leaves only the count digits after the marker.
            extra = match.substring(bracket + 1, match.length() - 1);
            match = match.substring(0, bracket);
            }

        int count = Integer.parseInt(match.substring(index + 1));

        if (count < 0 || count > (1 << 24) - 1)
           {
            throw new InternalConverterError(Translate.format("edi.MessageDefinition!internal2", Integer.toString(count)));
           }

        char required = match.charAt(index);

        // The value takes segName.length() + 1 bytes, because each alternative gets one length
        // byte and the '|' separators are not stored; to that come the header, up to three count
        // bytes and the trailing byte.
        ensureCapacity(BASE_LEN + MAX_COUNT_LEN + segName.length() + 2);

        if (required == '!')
            flag |= REQUIRED;

        int stepStartIdx = m_used;

        m_bytes[m_used++] = ATOMIC;
        m_bytes[m_used++] = flag;
        m_bytes[m_used++] = 0;  // count length
        // For example "UNB|UNG" has length 7 and is stored as 3 U N B 3 U N G, which is 8 bytes.
        m_bytes[m_used++] = (byte) (segName.length() + 1); // segName length

        appendCount(stepStartIdx, count);

        // Each alternative name (for example UNB and UNG of UNB|UNG) is
        // appended as a length byte followed by its characters.
        String[] names = segName.split("\\|");
        for (int i = 0; i < names.length; i++)
            {
            m_bytes[m_used++] = (byte) (names[i].length());
            for (int j = 0; j < names[i].length(); j++)
                 m_bytes[m_used++] = (byte) names[i].charAt(j);
        }

        // append offset to next step
        m_bytes[m_used++] = (byte) (m_used - stepStartIdx);

        if (extra != null)
            {
            // The EXTRA step uses the same header layout, with count length 0 and value length
            // equal to the text length, so next and prev can step over it.
            ensureCapacity(BASE_LEN + extra.length() + 1);
            int extraStepIdx = m_used;
            m_bytes[m_used++] = EXTRA;
            m_bytes[m_used++] = 0;  // usused, part of step
            m_bytes[m_used++] = 0;  // usused, part of step
            m_bytes[m_used++] = (byte) extra.length();
            for (int i = 0; i < extra.length(); ++i)
                m_bytes[m_used++] = (byte) extra.charAt(i);

            m_bytes[m_used++] = (byte) (m_used - extraStepIdx);
            }
        }

    // The NOOP step is a place-holder for version + cardinalities,
    // whose actual values will be filled in later.
    private void appendNOOP()
        {
        // The value is the version plus four maxima, 5 bytes; the step length is 9 and its
        // trailing byte holds 10.
        ensureCapacity(9);

        m_bytes[m_used++] = NOOP;
        m_bytes[m_used++] = 0;  // usused, part of step
        m_bytes[m_used++] = 0;  // usused, part of step
        m_bytes[m_used++] = 1   // version
                            + 4; // group max values
        m_bytes[m_used++] = VERSION_NUMBER;
        m_bytes[m_used++] = 0;  // $S max=0
        m_bytes[m_used++] = 0;  // $U max=0
        m_bytes[m_used++] = 0;  // $L max=0
        m_bytes[m_used++] = 0;  // $M max=0
        m_bytes[m_used++] = BASE_LEN + 1 + 4 + 1;  // trailing length
        }

    private void correctNOOP()
        {
        // Walks every step, keeps the highest group id of each loop kind, and writes the results
        // into the header. The idx < m_used guard is needed because the array is not yet trimmed,
        // and next would otherwise read on into unused capacity.
        int idx;
        int smax, umax, lmax, mmax;
        smax = umax = lmax = mmax = 0;
        for (idx = 0; idx != ITER_EOL && idx < m_used; idx = next(idx))
            {
            if (m_bytes[idx] == LOOP_START)
                {
                if (isUniqueLoop(idx))
                    umax = Math.max(umax, getStepGroupId(idx));
                else if (isSubordinateLoop(idx))
                    lmax = Math.max(lmax, getStepGroupId(idx));
                else if (isInterleaveLoop(idx))
                    mmax = Math.max(mmax, getStepGroupId(idx));
                else
                    smax = Math.max(smax, getStepGroupId(idx));
                }
            }
        // Ids above 255 cannot be held in the one-byte group id and header fields.
        if (umax > 255 || smax > 255 || lmax > 255)
            {
            throw new InternalConverterError(Translate.format("edi.MessageDefinition!TooMany"));
            }

        m_bytes[UMAX_IDX] = (byte) umax;
        m_bytes[SMAX_IDX] = (byte) smax;
        m_bytes[LMAX_IDX] = (byte) lmax;
        m_bytes[MMAX_IDX] = (byte) mmax;
        }

    // This appends the end-of-message (EOM) step.
    //
    // The originalEOM is the message terminator step stripped from the
    // start loop, or empty.
    private void appendEOM(String originalEOM)
        {
        // Room for the header, one name-length byte, the name and the trailing byte. The count
        // length stays 0, because appendCount only sets COUNT_ONE for a count of one.
        ensureCapacity(5 + 1 + originalEOM.length());

        int startIdx = m_used;

        m_bytes[m_used++] = EOM;
        // Required by definition, matching how getRequired treats ITER_EOL.
        m_bytes[m_used++] = REQUIRED;
        m_bytes[m_used++] = 0;        // count length, unused
        m_bytes[m_used++] = (byte) (1 + originalEOM.length());  // 1 for byte-length

        appendCount(startIdx, 1);

        m_bytes[m_used++] = (byte) originalEOM.length();

        for (int i = 0; i < originalEOM.length(); ++i)
            m_bytes[m_used++] = (byte) originalEOM.charAt(i);

        m_bytes[m_used++] = (byte) (BASE_LEN + 2 + originalEOM.length())
            ;  // trailing length
        }

    private void ensureCapacity(int delta)
        {
        // Doubles the array, or grows it to the exact need when doubling is not enough; only the
        // used bytes are copied.
        int size = delta + m_used;
        if (m_bytes.length < size)
            {
            int newsize = m_bytes.length * 2;
            if (newsize < size)
                newsize = size;

            byte [] temp = new byte [newsize];
            System.arraycopy(m_bytes, 0, temp, 0, m_used);
            m_bytes = temp;
            }
        }

    private void trim()
        {
        // Shrinks the array to exactly m_used bytes, so m_bytes.length marks the end of the script
        // for next.
        byte [] temp = new byte [m_used];
        System.arraycopy(m_bytes, 0, temp, 0, m_used);
        m_bytes = temp;
        }


    //
    // NC (Pretty) Format Section *******************************
    //

    public String toString()  // serialize
        {
        // Rebuilds the text definition as one "$Xn=" line per non-empty loop, each ended by CRLF,
        // in the order $S, $U, $L, $M. One builder per group id, sized from the header maxima,
        // collects the steps of that loop; $S0 collects the top-level steps.
        int smax = (m_bytes[SMAX_IDX] & 0xff);
        int umax = (m_bytes[UMAX_IDX] & 0xff);
        int lmax = (m_bytes[LMAX_IDX] & 0xff);
        int mmax = (m_bytes[MMAX_IDX] & 0xff);

        StrBuilder [] sLoops = new StrBuilder[smax + 1];
        StrBuilder [] uLoops = new StrBuilder[umax + 1];
        StrBuilder [] lLoops = new StrBuilder[lmax + 1];
        StrBuilder [] mLoops = new StrBuilder[mmax + 1];

        for (int i = 0; i <= smax; ++i)
            sLoops[i] = new StrBuilder();

        for (int i = 0; i <= umax; ++i)
            uLoops[i] = new StrBuilder();

        for (int i = 0; i <= lmax; ++i)
            lLoops[i] = new StrBuilder();

        for (int i = 0; i <= mmax; ++i)
            mLoops[i] = new StrBuilder();

        // Steps before any loop belong to the top level, group $S0.
        StrBuilder currentLoop = sLoops[0];

        for (int idx = 0; idx != ITER_EOL; idx = next(idx))
            {
            // The LOOP_START text, such as "$S2?3", goes to the enclosing loop's builder before
            // the switch below.
            if (m_bytes[idx] != NOOP && m_bytes[idx] != LOOP_END)
                {
                String step = examineStep(idx);
                if (step != null && step.length() > 0)
                    {
                    if (currentLoop.length() > 0)
                        currentLoop.append(',');
                    currentLoop.append(step);
                    }
                }
            // A LOOP_START switches to its own builder; a LOOP_END carries the parent's kind and
            // id, so it switches back to the parent.
            if (m_bytes[idx] == LOOP_START
                || m_bytes[idx] == LOOP_END)
                {
                if ((m_bytes[idx + FLAG_IDX] & LOOP_FLAGS) == DOLLAR_U)
                    currentLoop = uLoops[getStepGroupId(idx)];
                else if  ((m_bytes[idx + FLAG_IDX] & LOOP_FLAGS) == DOLLAR_L)
                    currentLoop = lLoops[getStepGroupId(idx)];
                else if  ((m_bytes[idx + FLAG_IDX] & LOOP_FLAGS) == DOLLAR_M)
                    currentLoop = mLoops[getStepGroupId(idx)];
                else
                    currentLoop = sLoops[getStepGroupId(idx)];

                // A builder that already holds text for the same group id is cleared, so a loop
                // referenced more than once ends up with a single copy of its body.
                if (m_bytes[idx] == LOOP_START && currentLoop.length() > 0)
                    {
                    currentLoop.setLength(0);
                    }
                }
            }

        StrBuilder ret = new StrBuilder();
        for (int i = 0; i <= smax; ++i)
            if (sLoops[i].length() > 0)
                {
                ret.append("$S");
                ret.append(i);
                ret.append('=');
                ret.append(sLoops[i]);
                ret.append("\r\n");
                }

        for (int i = 0; i <= umax; ++i)
            if (uLoops[i].length() > 0)
                {
                ret.append("$U");
                ret.append(i);
                ret.append('=');
                ret.append(uLoops[i]);
                ret.append("\r\n");
                }

        for (int i = 0; i <= lmax; ++i)
            if (lLoops[i].length() > 0)
                {
                ret.append("$L");
                ret.append(i);
                ret.append('=');
                ret.append(lLoops[i]);
                ret.append("\r\n");
                }
        for (int i = 0; i <= mmax; ++i)
            if (mLoops[i].length() > 0)
                {
                ret.append("$M");
                ret.append(i);
                ret.append('=');
                ret.append(mLoops[i]);
                ret.append("\r\n");
                }

        return ret.toString();
        }


    public MessageDefinitionIterator iterator()
        {
        // Each call returns a fresh iterator positioned before the NOOP step.
        return new MessageDefinitionIterator(this);
        }

    /**
     * A cursor over the steps that is also the step it returns: next moves one shared index and
     * returns this, so a caller that must keep a position clones the iterator. The first next
     * lands on the NOOP at 0. The call after the EOM step moves to ITER_EOL, which the parent's
     * accessors report as a required EOM with a count of one, and only then does hasNext turn
     * false.
     */
    public class MessageDefinitionIterator implements Iterator<MessageDefinitionStep>,
                                                      Cloneable,
                                                      MessageDefinitionStep
        {
        private MessageDefinition m_parent;

        MessageDefinitionIterator(MessageDefinition parent)
            {
            m_parent = parent;
            }

        /**
         * Starts before the first step, so the first next() yields position 0.
         */
        private int m_index = ITER_BOL;

        public boolean hasNext()
            {
            return m_index != ITER_EOL;
            }

        public MessageDefinitionStep next()
            {
            // Throws only once the index has reached ITER_EOL.
            switch (m_index)
                {
                case ITER_EOL:
                    throw new NoSuchElementException();
                case ITER_BOL:
                    m_index = 0;
                    break;
                default:
                    m_index = m_parent.next(m_index);
                    break;
                }
            return this;  // always the same fat pointer
            }

        public void remove()
            {
            throw new UnsupportedOperationException();
            }

        public MessageDefinitionIterator clone()
            {
            // Copies only the position; both iterators read the same parent bytes.
            MessageDefinitionIterator mdi = new MessageDefinitionIterator(m_parent);
            mdi.m_index = m_index;
            return mdi;
            }

        public byte getStepType()
            {
            return m_parent.getStepType(m_index);
            }

        public boolean isEOM()
            {
            return m_parent.getStepType(m_index) == EOM;
            }

        public boolean isAtomic()
            {
            return m_parent.getStepType(m_index) == ATOMIC;
            }

        public int getStepGroupId()
            {
            return m_parent.getStepGroupId(m_index);
            }

        public int getOffset()
            {
            return m_parent.getOffset(m_index);
            }

        public int getCount()
            {
            return m_parent.getCount(m_index);
            }

        public int getLoopEnd()
            {
            // Meaningful on a LOOP_START only; it adds the stored forward offset to the current
            // position.
            return m_parent.getLoopEndFromLoopStart(m_index);
            }

        public boolean getRequired()
            {
            return m_parent.getRequired(m_index);
            }

        public Segment.Modifier getModifier()
            {
            return m_parent.getModifier(m_index);
            }

        public boolean isNot()
            {
            return m_parent.isNot(m_index);
            }

        public boolean isSegmentLoop()
            {
            return m_parent.isSegmentLoop(m_index);
            }

        public boolean isUniqueLoop()
            {
            return m_parent.isUniqueLoop(m_index);
            }

        public boolean isSubordinateLoop()
            {
            return m_parent.isSubordinateLoop(m_index);
            }

        public boolean isInterleaveLoop()
            {
            return m_parent.isInterleaveLoop(m_index);
            }

        public boolean isStar()
            {
            return m_parent.isStar(m_index);
            }

        public String getShortLoopName(boolean escape, boolean useTriggerAsDefault)
            {
            return m_parent.getShortLoopName(m_index, escape, useTriggerAsDefault);
            }

        public String getLongLoopName()
            {
            return m_parent.getLongLoopName(m_index);
            }

        public boolean isNotUsed()
            {
            return m_parent.isNotUsed(m_index);
            }

        public String getFirstName()
            {
            return m_parent.getFirstName(m_index);
            }

        public String getAllNames(boolean includeVariants)
            {
            return m_parent.getAllNames(m_index, includeVariants);
            }

        public String getExtra()
            {
            return m_parent.getExtra(m_index);
            }

        public String toString()
            {
            return m_parent.examineStep(m_index);
            }
        }

    /**
     * A view of one step as MessageDefinitionIterator exposes it; each method reads the step at
     * the iterator's current position.
     */
    public interface MessageDefinitionStep
        {
        byte getStepType();
        int getStepGroupId();
        int getOffset();
        int getCount();
        int getLoopEnd();

        boolean getRequired();
        Segment.Modifier getModifier();

        boolean isEOM();
        boolean isAtomic();
        boolean isNot();
        boolean isSegmentLoop();
        boolean isUniqueLoop();
        boolean isSubordinateLoop();
        boolean isInterleaveLoop();
        boolean isStar();
        boolean isNotUsed();

        String getShortLoopName(boolean escape, boolean useTriggerAsDefault);
        String getLongLoopName();
        String getFirstName();
        String getAllNames(boolean includeVariants);
        String getExtra();
        }

    // SEF serialize
    public StrBuilder toSEFFormat(String message, Dialect dialect)
        {
        // Writes the definition in SEF set notation: ".SETS", then "name=^" and the steps, with
        // '{' and '}' around loops and '[' and ']' around segments. The dialect supplies
        // comma-separated start and end segment names, and the end segment is appended as a
        // required segment unless a step already begins with it.
        String msgStartSegs = dialect.getMessageStartName();
        String msgEndSegs = dialect.getMessageEndName();

        StrBuilder ret = new StrBuilder(".SETS\n");
        ret.append(message);
        ret.append("=^");
        
        String msgEnd = null;
        // With several end names, the first ATOMIC step picks one: the end name at the same
        // position as the first start name it begins with, or else the first end name. For
        // example, starts "UNH,UIH" with ends "UNT,UIT" and a first step UIH give UIT.
        if ( msgEndSegs.length() > 0)
            {
            String[] endSegs = Str.split(msgEndSegs, ',');
            if ( endSegs.length != 1)
                {
                String[] startSegs = Str.split(msgStartSegs, ',');
                for ( int idx = 0; idx != MessageDefinition.ITER_EOL; idx = next(idx))
                    {
                    if (m_bytes[idx] == ATOMIC)
                        {
                        String msgStart = getFirstName(idx);
                        int i = 0;
                outer:  while (i < startSegs.length && i < endSegs.length)
                            {
                            if (msgStart.startsWith(startSegs[i]))
                                {
                                msgEnd = endSegs[i];
                                break outer;
                                }
                            ++i;
                            }
                        // Only the first ATOMIC step is examined.
                        break;
                        }
                    }
                if ( msgEnd == null)
                    {
                    msgEnd = endSegs[0];
                    }
                }
            else
                {
                msgEnd = endSegs[0];
                }
            }
        
        // loopStart holds between a qualifying LOOP_START and its trigger segment, whose SEF flags
        // are then taken from the loop step.
        boolean loopStart = false;
        int loopStartIdx = 0;
        for (int idx = 0; idx != MessageDefinition.ITER_EOL; idx = next(idx))
            {
            int count = getCount(idx);
            switch (m_bytes[idx])
                {
                case NOOP:
                    break;
                case LOOP_START:
                    ret.append('{');

                    // When the loop's first step is a required, used segment, the loop's own
                    // requirement is not written here, and the trigger segment is written with the
                    // loop's flags instead. Otherwise the loop gets "|M|" or "|O|", prefixed with
                    // '.' when not used.
                    int triggerIdx = next(idx);
                    boolean triggerIsASegment = getStepType(triggerIdx) == ATOMIC;
                    boolean triggerIsMandatory = getRequired(triggerIdx);
                    boolean triggerIsUsed =  !isNotUsed(triggerIdx);
                    if ( triggerIsASegment && triggerIsMandatory && triggerIsUsed)
                        {
                        loopStartIdx = idx;
                        loopStart = true;
                        }
                    else
                        {
                        if (isNotUsed(idx))
                            {
                            ret.append(getRequired(idx) ? "|.M|" : "|.O|");
                            }
                        else
                            {
                            ret.append(getRequired(idx) ? "|M|" : "|O|");
                            }
                        }
                    
                    if (isUniqueLoop(idx))
                        ret.append('$');
                    if (isSubordinateLoop(idx))
                        ret.append("$$");
                    if (isInterleaveLoop(idx))
                        ret.append("$$$");

                    // A short name of "*" is not written.
                    String loopName = getShortLoopName(idx, false, dialect.useTriggerAsDefault());
                    if (loopName != null && !"*".equals(loopName))
                        {
                        ret.append(loopName);
                        }
                    loopName = getLongLoopName(idx);
                    if (loopName != null)
                        ret.append('"' + loopName + '"');

                    // An unlimited count gives ":>1", a count of 5 gives ":5", and a count of one
                    // adds nothing.
                    if (count == UNLIMITED_VALUE)
                        {
                        ret.append(":>1");
                        }
                    else if (count != 1)
                        {
                        ret.append(':').append(count);
                        }
                    break;
                case LOOP_END:
                    ret.append('}');
                    break;
                case ATOMIC:
                    if (loopStart) // the loop carries the count and flags of its trigger segment
                        {
                        count = 1;
                        }
        
                    // Usage and requirement come from the loop step while loopStart holds, but '#'
                    // always comes from the segment itself.
                    int flagsIdx = loopStart ? loopStartIdx : idx;
                    ret.append('[');
                    if (isNotUsed(flagsIdx))
                        ret.append('.');
                    if (isNot(idx))
                        ret.append('#');
                    appendAllNamesWithMask(idx, ret);
        
                    String clause = getExtra(idx);
                    if (clause != null)
                        {
                        ret.append('<');
                        ret.append(clause);
                        ret.append('>');
                        }
        
                    // The end segment is not appended at the end if it already appears in the
                    // body.
                    if (msgEnd != null && getFirstName(idx).startsWith(msgEnd))
                        {
                        msgEnd = null;
                        }
        
                    // An optional unlimited N1 gives "[N1,,>1]", a required BEG with count one
                    // gives "[BEG,M]", and an optional N1 with count one gives "[N1]".
                    if (count != 1 || getRequired(flagsIdx))
                        {
                        ret.append(',');
                        if (getRequired(flagsIdx))
                            {
                            ret.append('M');
                            }
        
                        if (count == UNLIMITED_VALUE)
                            {
                            ret.append(",>1");
                            }
                        else if (count != 1)
                            {
                            ret.append(',').append(count);
                            }
        
                        }
                    ret.append(']');
        
                    // Reset after the trigger segment, so later segments use their own flags.
                    loopStart = false;
                    break;
                }
            }
        // The chosen end segment is added as a required segment, for example "[UNT,M]".
        if (msgEnd != null)
            {
            ret.append('[').append(msgEnd).append(",M]");
            }
        ret.append('\n');

        return ret;
        }
    }
