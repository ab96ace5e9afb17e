/*
 * Splits the text of one segment into tokens at the element, repetition, component and tertiary
 * separators taken from the dialect's Symbol, removing release characters. Each token is handed to
 * a TokenReceiver together with its element, component, tertiary and repetition position. tokenize
 * resets the per-segment state and walks the buffer once, delegating to the close methods, which
 * emit a token and advance the position counters. A false return from the receiver stops the walk.
 * Subclasses can override the separator getters and the initTokenize hook. All state lives in
 * fields, so one instance handles one segment at a time.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class EDITokenizerBase implements EDITokenizer {
    // argument and data fields
    private EDI m_edi;
    private Dialect m_dialect;

    private Symbol m_symbol;
    private String m_segName;
    protected StandardSegment m_currentSeg;

    // per-token data structure:
    private int m_currTokenStart; // starting index of the current token
    private boolean m_escaping;// indicates whether or not this token is escaping
    private StrBuilder m_escapeBuffer; // string that holds a partially unescaped string

    // global data structures:
    protected StrBuilder m_sb; // string buffer that holds our parsed segment
    private TokenReceiver m_receiver; // receiver for tokens
    /**
     * Read from the receiver at the start of each tokenize call; it decides whether empty elements
     * without components are emitted.
     */
    private boolean m_needsTopLevelEmptyTokens;

    /**
     * Position counters for the current token: m_pos is the element number from 1, m_sub and m_tri
     * stay 0 until a component or tertiary separator appears in the element, and m_rep counts
     * repetitions from 1. m_ofs and m_ze bound the scanned range.
     */
    protected int m_pos;
    protected int m_sub;
    protected int m_tri;
    protected int m_rep;
    protected int m_ze;
    protected int m_ofs;

    /**
     * Constructs a tokenizer for the given EDI object and dialect.
     * 
     * @param edi
     *            the owning EDI object
     * @param dialect
     *            the dialect supplying the separator symbols
     */
    public EDITokenizerBase(EDI edi, Dialect dialect) {
        m_edi = edi;
        m_dialect = dialect;
        m_symbol = dialect.getSymbol();
    }

    /**
     * Returns the separator symbols of the dialect.
     */

    protected Symbol getSymbol() {
        return m_symbol;
    }

    /**
     * Returns the owning EDI object.
     */

    protected EDI getEDI() {
        return m_edi;
    }

    protected Dialect getDialect() {
        return m_dialect;
    }

    protected char getElement() {
        return m_symbol.charElement();
    }

    protected char getComponent() {
        return m_symbol.charComponent();
    }

    protected char getRepeat() {
        return m_symbol.peekRepeat();
    }

    protected char getRelease() {
        return m_symbol.peekRelease();
    }

    protected char getTertiary() {
        // Returns the Unicode noncharacter U+FFFF as the tertiary separator unless a subclass
        // overrides this method.
        return '\uffff';
    }

    protected String getName() {
        return m_segName;
    }

    /**
     * Hook called after the counters are reset and before scanning, for subclasses that keep their
     * own per-segment state.
     */
    protected void initTokenize() {
    }

    // main tokenize class, the work happens here!
    public void tokenize(StrBuilder sb, int ofs, String name, TokenReceiver receiver, Segment currentSeg)
            throws ConverterException {
        m_receiver = receiver;
        m_sb = sb;
        m_ofs = ofs;
        m_segName = name;
        m_currentSeg = (StandardSegment) currentSeg;
        m_receiver = receiver;
        m_needsTopLevelEmptyTokens = m_receiver.needsTopLevelEmptyTokens();

        char e = getElement();
        char s = getComponent();
        char r = getRepeat();
        char x = getRelease();
        char t = getTertiary();
        char c;

        m_pos = 1;
        m_rep = 1;
        m_tri = 0;
        m_sub = 0;
        m_escaping = false;

        m_ze = m_sb.length(); // end of segment in sb

        // reset per-segment tokenization
        initTokenize();

        m_currTokenStart = m_ofs;
        int i = m_currTokenStart;
        // Branches are tested in the order element, repeat, component, tertiary, release, so if
        // two symbols share a character the earlier branch wins. Ordinary characters are copied
        // only while escaping; otherwise the token is later cut from the buffer as a substring.
        while (i < m_ze) {
            c = m_sb.charAt(i);
            if (c == e) {
                if (!closeCurrentElement(i))
                    return;
            } else if (c == r) {
                if (!closeCurrentRepeat(i))
                    return;
            } else if (c == s) {
                if (!closeCurrentSub(i))
                    return;
            } else if (c == t) {
                if (!closeCurrentTertiary(i))
                    return;
            } else if (c == x) {
                // escapeOne returns the index of the escaped character, so the i++ below skips it
                // and it is never taken as a separator. For example, with '?' as release and '+'
                // as element separator, "A?+B" gives the single token "A+B".
                i = escapeOne(i, m_ze);
            } else if (m_escaping) {
                m_escapeBuffer.append(c);
            }
            i++;
        }

        // close most recent token, if any
        if (m_ze >= m_currTokenStart)
            closeCurrentElement(m_ze);
    }

    // close current element
    protected boolean closeCurrentElement(int ze) throws ConverterException {
        // Empty elements without components are emitted only if the receiver asks for them, but
        // the element number still advances, so "A++B" yields "A" at position 1 and "B" at
        // position 3.
        if (m_sub == 0 && m_currTokenStart == ze) {
            if (m_needsTopLevelEmptyTokens) {
                if (!m_receiver.newEDIToken(getEscapedToken(ze)))
                    return false;
            }
        } else {
            if (!m_receiver.newEDIToken(getEscapedToken(ze)))
                return false;
        }

        m_pos++;
        m_rep = 1;
        m_sub = 0;
        m_tri = 0;
        m_currTokenStart = ze + 1; // +1 to skip the separator
        return true;
    }

    protected boolean closeCurrentRepeat(int ze) throws ConverterException {
        // Follows the same empty-token rule as closeCurrentElement; the repetition count rises
        // while the element number stays, and the component counters restart.
        if (m_sub == 0 && m_currTokenStart == ze) {
            if (m_needsTopLevelEmptyTokens) {
                if (!m_receiver.newEDIToken(getEscapedToken(ze)))
                    return false;
            }
        } else {
            if (!m_receiver.newEDIToken(getEscapedToken(ze)))
                return false;
        }

        m_rep++;
        m_sub = 0;
        m_tri = 0;
        m_currTokenStart = ze + 1; // +1 to skip the separator
        return true;
    }

    protected boolean closeCurrentSub(int ze) throws ConverterException {
        // The first component separator raises m_sub from 0 to 1 before emitting, so the leading
        // component is reported as 1. For example, "A:B+" gives "A" at 1 and "B" at 2, the latter
        // emitted by closeCurrentElement. Empty components are always emitted.
        if (m_sub == 0)
            m_sub = 1;
        if (!m_receiver.newEDIToken(getEscapedToken(ze)))
            return false;

        m_sub++;
        m_tri = 0;
        m_currTokenStart = ze + 1;
        return true;
    }

    protected boolean closeCurrentTertiary(int ze) throws ConverterException {
        // Same pattern one level down; a tertiary separator seen before any component separator
        // also marks the token as component 1.
        if (m_sub == 0)
            m_sub = 1;
        if (m_tri == 0)
            m_tri = 1;
        if (!m_receiver.newEDIToken(getEscapedToken(ze)))
            return false;

        m_tri++;
        m_currTokenStart = ze + 1;
        return true;
    }

    // Escaping methods
    protected int escapeOne(int escapeIndex, int ze) {
        // On the first release character of a token, copies the text read so far into the reused
        // escape buffer. It then appends the escaped character, unless the release character ends
        // the segment, in which case nothing is added.
        if (!m_escaping) {
            if (m_escapeBuffer == null)
                m_escapeBuffer = new StrBuilder();
            else
                m_escapeBuffer.setLength(0);
            m_escapeBuffer.append(m_sb, m_currTokenStart, escapeIndex - m_currTokenStart);
        }
        if (++escapeIndex < ze)
            m_escapeBuffer.append(m_sb.charAt(escapeIndex));
        m_escaping = true;
        return escapeIndex;
    }

    protected Token getEscapedToken(int end) throws ConverterException {
        Token token;
        // A zero-length token carries null text instead of an empty string; its context uses the
        // counters as they stand before the close method advances them.
        if (m_currTokenStart == end)
            token = new Token(null, m_currTokenStart, end);
        else
            token = new Token(unescapeToString(m_currTokenStart, end), m_currTokenStart, end);
        token.setContext(m_pos, m_sub, m_tri, m_rep);
        return token;
    }

    protected String unescapeToString(int lo, int hi) throws ConverterException {
        // Clears the escape state so that the next token starts unescaped; an escaped token
        // returns the buffer's text instead of the lo..hi substring.
        if (!m_escaping)
            return m_sb.substring(lo, hi);
        m_escaping = false;
        return m_escapeBuffer.toString();
    }
}
