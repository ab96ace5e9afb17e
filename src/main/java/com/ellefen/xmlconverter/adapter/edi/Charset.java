package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class Charset {

    Charset(final EDI edi, final Symbol symbol)
        throws ConverterException
    {
        m_edi = edi;
        m_symbol = symbol;

        final String chr = m_edi.getAdapterParam("chr");
        // A missing 'chr' parameter is treated like one that names no option.
        final String p = (chr == null) ? "" : chr.toUpperCase().trim();

        m_eancom = (p.indexOf("EANCOM") != -1);
        m_special = (p.indexOf("SYMBOL") != -1);
        m_replace = (p.indexOf("REPLACE") != -1);
        m_finnish = (p.indexOf("FINNISH") != -1);

        // setRepetoir runs before m_force is set, because it returns at once while a character set
        // is forced.
        final String u = this.uno(p);
        if (u != null) {
            this.setRepetoir(u);
        }
        // Once m_force is non-null, setRepetoir and reset leave the table as it is for the life of
        // this object.
        m_force = u;
    }

    //
    //    Return the first UNO? value, e.g. UNOC, found in the upper-cased
    //    'chr' parameter string, or null if there is none. The accepted
    //    letters are A - L, Q, W, X and Y, plus Z when FINNISH is given.
    //
    private String uno(final String s)
    {
        String list = "ABCDEFGHIJKLQWXY";

        // Z is accepted only with FINNISH, which matches setRepetoir, where Z without FINNISH is
        // fatal.
        if (m_finnish) {
            list += 'Z';
        }

        // Stop three characters early so that all four letters of UNO? fit. For "UNOC+SYMBOL" the
        // match is at i = 0, giving "UNOC".
        for (int i = 0; i < s.length() - 3; i++) {
            if ((s.charAt(i) == 'U') && (s.charAt(i + 1) == 'N') && (s.charAt(i + 2) == 'O') && (list.indexOf(s.charAt(i + 3)) != -1)) {
                return s.substring(i, i + 4);
            }
        }

        return null;
    }


    //
    //    ==========================================================
    //

    public static synchronized String getUriParamChrChoices()
    {
        if (m_chr != null) {
            return m_chr;
        }

        final Set<String> set = new TreeSet<String>();
        final StrBuilder sb = new StrBuilder(32);

        // Index 0 ('-') stands for no UNO? part. The list has no X, because X is rejected as a
        // character set.
        final String list = "-ABCDEFGHIJKLQWY";

        set.add("DEFAULT");

        // i adds SYMBOL and j adds REPLACE. Each pair is combined with every repertoire letter,
        // including none.
        for (int i = 1; i <= 2; i++) {
            for (int j = 1; j <= 2; j++) {
                for (int k = 0; k < list.length(); k++) {
                    sb.setLength(0);

                    if (k > 0) {
                        sb.append("UNO");
                        sb.append(list.charAt(k));
                    }

                    if (i == 2) {
                        if (sb.length() > 0) {
                            sb.append('+');
                        }
                        sb.append("SYMBOL");
                    }

                    if (j == 2) {
                        if (sb.length() > 0) {
                            sb.append('+');
                        }
                        sb.append("REPLACE");
                    }

                    set.add(sb.toString());

                    // EANCOM and FINNISH are offered only with UNOA and UNOB, the only tables that
                    // have those variants.
                    if ((list.charAt(k) == 'A') || (list.charAt(k) == 'B')) {
                        set.add(sb + "+EANCOM");
                    }

                    if ((list.charAt(k) == 'A') || (list.charAt(k) == 'B')) {
                        set.add(sb + "+FINNISH");
                        // Position 3 is the letter after "UNO", so UNOA+SYMBOL becomes UNOY+SYMBOL
                        // before "+FINNISH" is appended.
                        sb.setCharAt(3, ((list.charAt(k) == 'A') ? 'Y' : 'Z'));
                        set.add(sb + "+FINNISH"); // eg. UNOY+FINNISH
                    }
                }
            }
        }

        final StrBuilder big = new StrBuilder(1280);
        final Iterator<String> t = set.iterator();
        while (t.hasNext()) {
            if (big.length() > 0) {
                big.append('|');
            }
            big.append(t.next());
        }

        m_chr = big.toString();
        return m_chr;
    }
    private static String m_chr = null;


    //
    //    ==========================================================
    //

    private EDI m_edi;
    private Symbol m_symbol;

    //
    //    Return the character set forced through the 'chr' parameter, or
    //    null if none was given. While a character set is forced,
    //    setRepetoir and reset leave it unchanged.
    //
    public String forced()
    {
        return m_force;
    }

    //
    //    Clear the selected character set (the shared mapping tables are
    //    kept), so the next setRepetoir selects a table again.
    //
    public void reset()
    {
        if (m_force != null) {
            return;
        }

        m_table = null;
        m_valid = null;
        m_repetoir = "";
        m_code = '!';
    }

    private int[] m_table = null;
    private int[] m_valid = null;
    private String m_repetoir = "";
    private char m_code = '!';
    private boolean m_eancom;
    private boolean m_special;
    private boolean m_replace;
    private boolean m_finnish;
    private String m_force;
    private byte[] m_undo00;
    private byte[] m_undo01;
    private byte[] m_undo02;
    private byte[] m_undo03;
    private byte[] m_undo04;
    private byte[] m_undo05;
    private byte[] m_undo06;
    private byte[] m_undo20;
    private byte[] m_undo21;


    //
    //    ==========================================================
    //

    public String getRepetoir()
    {
        return m_repetoir;
    }

    public void setEANCOM(final boolean eancom, String charset)
        throws ConverterException
    {
        if (charset == null) {
            charset = m_repetoir;
        }

        // If there is no change, nothing has to be done.

        if ((m_eancom == eancom) && (charset.equals(m_repetoir))) {
            return;
        }

        m_eancom = eancom;
        // Reset the code so setRepetoir does not skip the rebuild; the EANCOM choice changes the A
        // and B tables even when the letter stays the same.
        m_code = '!';
        this.setRepetoir(charset);
    }

    //
    //    Select the mapping table for the character set named by the last
    //    letter of charset. The tables are built once and shared. From the
    //    selected table the valid-character bitmap and the char -> byte
    //    reverse mapping are computed.
    //
    //            A, B:   UNOA / UNOB, or their EANCOM or Finnish variants
    //            C - K:  UNOC - UNOK
    //            L, Q:   UNOC with the Latin 9 changes
    //            W:      no checking
    //            X:      invalid character set
    //            Y:      Finnish variant of UNOA with FINNISH, otherwise no checking
    //            Z:      Finnish variant of UNOB with FINNISH, otherwise invalid
    //            N:      NCPDP
    //            O:      Telco
    //            P:      Cargo-IMP
    //            R:      AL3
    //            T:      TRADACOMS
    //
    public void setRepetoir(final String charset)
        throws ConverterException
    {
        // A null or empty charset leaves the current one unchanged.

        if ((charset == null) || (charset.length() == 0)) {
            return;
        }

        //
        //        -- Table already forced.
        //

        if (m_force != null) {
            return;
        }

        m_repetoir = charset;
        final char code = m_repetoir.charAt(m_repetoir.length() - 1);

        // Only the last letter selects the table, so a name that differs only in its earlier
        // letters changes m_repetoir but keeps the current table. Setting m_code to '!' forces a
        // rebuild.
        if (m_code == code) {
            return;
        }

        m_code = code;

        // A parser listener is told each time the repertoire letter changes.
        if ((m_edi.getEDIConverterListener() instanceof EDIParserListener)) {
            ((EDIParserListener) m_edi.getEDIConverterListener()).charset(charset);
        }

        switch (m_code) {
            case 'A':
                this.buildFinnish();
                m_table =
                    m_eancom ?
                    s_EANA :
                    (m_finnish ?
                        s_FINY :
                        s_UNOA)
    ;
        break;

            case 'B':
                this.buildFinnish();
                m_table =
                    m_eancom ?
                    s_EANB :
                    (m_finnish ?
                        s_FINZ :
                        s_UNOB)
    ;
        break;

            case 'C':
                this.buildC();
                m_table = s_UNOC;
                break;

            case 'D':
                this.buildD();
                m_table = s_UNOD;
                break;

            case 'E':
                this.buildE();
                m_table = s_UNOE;
                break;

            case 'F':
                this.buildF();
                m_table = s_UNOF;
                break;

            case 'G':
                this.buildG();
                m_table = s_UNOG;
                break;

            case 'H':
                this.buildH();
                m_table = s_UNOH;
                break;

            case 'I':
                this.buildI();
                m_table = s_UNOI;
                break;

            case 'J':
                this.buildJ();
                m_table = s_UNOJ;
                break;

            case 'K':
                this.buildK();
                m_table = s_UNOK;
                break;

            case 'L':
            case 'Q':
                this.buildLQ();
                m_table = s_UNOLQ;
                break;

            case 'X':
                // X is always rejected as a character set.
                m_edi.fatal(42, this.getContext(), charset);
                break;

            // Without FINNISH, Y works like W: no table, so every character is accepted.
            case 'Y':
                if (m_finnish) {
                    this.buildFinnish();
                    m_table = s_FINY;
                    break;
                }

                m_table = null;
                break;

            case 'Z':
                if (m_finnish) {
                    this.buildFinnish();
                    m_table = s_FINZ;
                    break;
                }

                m_edi.fatal(42, this.getContext(), charset);
                break;

            case 'R':
                this.buildAL3();
                m_table = s_AL3;
                break;

            case 'N':
                this.buildNCPDP();
                m_table = s_NCPDP;
                break;

            case 'O':
                this.buildTELCO();
                m_table = s_TELCO;
                break;

            case 'P':
                this.buildCARGOIMP();
                m_table = s_CARGOIMP;
                break;

            case 'T':
                this.buildTRADACOMS();
                m_table = s_TRADACOMS;
                break;

            case 'W': // no table, every character is accepted
                m_table = null;
                break;

            default:
                m_edi.fatal(42, this.getContext(), charset);
                break;
        }

        // With no table, the bitmap and reverse tables are dropped; isValid, b2c and c2b then pass
        // characters through unchanged.
        if (m_table == null) {
            m_valid = null;
            m_undo00 = null;
            m_undo01 = null;
            m_undo02 = null;
            m_undo03 = null;
            m_undo04 = null;
            m_undo05 = null;
            m_undo06 = null;
            m_undo20 = null;
            m_undo21 = null;
        } else {
            //             -- Compute the valid-character bitmap and the
            //             -- char -> byte reverse mapping, one 256-entry
            //             -- table per used high byte of the character.

            if (m_valid == null) {
                m_valid = new int[2048];
            }

            m_undo00 = new byte[256];
            m_undo01 = new byte[256];
            m_undo02 = new byte[256];
            m_undo03 = new byte[256];
            m_undo04 = new byte[256];
            m_undo05 = new byte[256];
            m_undo06 = new byte[256];
            m_undo20 = new byte[256];
            m_undo21 = new byte[256];

            Arrays.fill(m_valid, 0);

            // Walk the bytes from high to low so that when several bytes map to the same
            // character, the lowest byte is written last and wins. In NCPDP, bytes 0x27, 0x91 and
            // 0x92 all map to 0x27, so c2b gives back 0x27.
            for (int i = 255; i >= 0; i--) {
                final int c = m_table[i];
                if (c == -1) {
                    continue;
                }
                // The bitmap has one bit per UTF-16 code unit: 2048 ints * 32 bits = 65536. For c
                // = 0x104 the bit is word 0x104 >> 5 = 8, bit 0x104 & 31 = 4.
                m_valid[c >> 5] |= (1 << (c & 31));

                // A separate 256-entry reverse table is kept only for the high bytes the built
                // tables use (0x00 - 0x06, 0x20, 0x21). A new table that maps into any other block
                // must get its own undo array here and in c2b, or it ends in the runtime error
                // below.
                switch (c >> 8) {
                    case 0:
                        m_undo00[c & 0xFF] = (byte) i;
                        break;
                    case 1:
                        m_undo01[c & 0xFF] = (byte) i;
                        break;
                    case 2:
                        m_undo02[c & 0xFF] = (byte) i;
                        break;
                    case 3:
                        m_undo03[c & 0xFF] = (byte) i;
                        break;
                    case 4:
                        m_undo04[c & 0xFF] = (byte) i;
                        break;
                    case 5:
                        m_undo05[c & 0xFF] = (byte) i;
                        break;
                    case 6:
                        m_undo06[c & 0xFF] = (byte) i;
                        break;
                    case 0x20:
                        m_undo20[c & 0xFF] = (byte) i;
                        break;
                    case 0x21:
                        m_undo21[c & 0xFF] = (byte) i;
                        break;

                    default:
    throw new RuntimeException(
                            "Internal character set mapping error #1 \"" + m_repetoir + "\" call DataDirect Technologies support"
                        );
        }
            }
        }
    }

    private EDIContext getContext()
    {
        return
            (m_edi.getDialect() == null) ?
                m_edi.createInstanceEmptyContext() :
                m_edi.getDialect().currentSegmentContext();
    }


    //
    //    ==========================================================
    //

    boolean isValid(final char c)
    {
        if (m_table == null) {
            return true;
        }

        if ((c < 0) || (c > 0xFFFF)) {
            return false;
        }

        return ((m_valid[c >> 5] & (1 << (c & 31))) != 0);
    }

    //
    //    True if the character is one of the current separator or special
    //    symbols.
    //
    private boolean isSymbol(final char c)
    {
        return
            (c == m_symbol.peekContinued()) ||
            (c == m_symbol.peekComponent()) ||
            (c == m_symbol.peekDecimal()) ||
            (c == m_symbol.peekElement()) ||
            (c == m_symbol.peekFollowing()) ||
            (c == m_symbol.peekRelease()) ||
            (c == m_symbol.peekRepeat()) ||
            (c == m_symbol.peekSegment()) ||
            (c == m_symbol.peekTertiary());
    }

    //
    //    The incoming char is a byte value in the range 0x00 - 0xFF. The
    //    result is its Unicode character in the current character set.
    //
    char b2c(final char c)
        throws ConverterException
    {
        if (m_table == null) {
            return c;
        }

        if (m_table[c] == -1) {
            // Unless SYMBOL was given, separators are passed through even when they lie outside
            // the set.
            if ((m_special == false) && this.isSymbol(c)) {
                return c;
            }

            // With the clean option, NUL becomes 0. Without it, TAB is kept. All other unmapped
            // bytes are reported.
            if ((c == 0) && m_edi.getClean()) {
                return (char) 0;
            }

            if ((c == 0x09) && (m_edi.getClean() == false)) {
                return c;
            }
            return this.doWarningOrError(c);
        }

        return (char) m_table[c];
    }

    //
    //    Check a Unicode character against the current character set. A
    //    character outside the set that is a byte value of the set is
    //    mapped through the table.
    //
    char c2c(final char c)
        throws ConverterException
    {
        if (this.isValid(c) == false) {
            if ((m_special == false) && this.isSymbol(c)) {
                return c;
            }

            if ((c == 0) && m_edi.getClean()) {
                return c;
            }
            if ((c == 0x09) && (m_edi.getClean() == false)) {
                return c;
            }
            // A character outside the set whose value is a defined byte of the set is returned as
            // that byte's character. For example, in UNOE, 0xA1 becomes 0x401.
            if ((c < 256) && (m_table != null) && (m_table[c] != -1)) {
                return (char) m_table[c];
            }
            return this.doWarningOrError(c);
        }
        return c;
    }

    //
    //    The incoming char is a Unicode character. The result is its byte
    //    value in the current character set.
    //
    byte c2b(final char c)
        throws ConverterException
    {
        if (m_table == null) {
            if ((c < 0) || (c > 255)) {
                return (byte) this.doWarningOrError(c);
            }

            return (byte) c;
        }

        // A zero in m_undo00 means no byte of the current set produces this character, apart from
        // byte 0 itself. A separator outside the set is then written as its own byte value rather
        // than reported.
        if (((c < 256) && (m_undo00[c] == 0)) && this.isSymbol(c)) {
            return (byte) c;
        }
        if ((c == 0x09) && (m_edi.getClean() == false)) {
            return (byte) 0x09;
        }
        if (this.isValid(c) == false) {
            return (byte) this.doWarningOrError(c);
        }

        switch (c >> 8) {
            case 0:
    return m_undo00[c & 0xFF];

            case 1:
    return m_undo01[c & 0xFF];

            case 2:
    return m_undo02[c & 0xFF];

            case 3:
    return m_undo03[c & 0xFF];

            case 4:
    return m_undo04[c & 0xFF];

            case 5:
    return m_undo05[c & 0xFF];

            case 6:
    return m_undo06[c & 0xFF];

            case 0x20:
    return m_undo20[c & 0xFF];

            case 0x21:
    return m_undo21[c & 0xFF];

            default:
    throw new RuntimeException(
                    "Internal character set mapping error #2 \"" + m_repetoir + "\" call DataDirect Technologies support"
                );
        }
    }

    //
    //    Describe a character for a message: its symbol name, or the quoted
    //    character when it has none, followed by its \\u code.
    //
    private String explain(final char c)
    {
        // Adding 0x10000 forces five hex digits, and dropping the first leaves four. For c = 0x41,
        // "10041" becomes "0041".
        String u = "\\u" + Integer.toHexString(0x10000 + c).substring(1);
        String s = CharHelpers.lookupSymbol(c);

        if (s == null) {
            s = "'" + c + "'";
        }
    return (s + " (" + u + ')');
    }

    /**
     * Reports a character outside the set and returns the character to use. Nothing is reported
     * for a segment being skipped. Lower case letters in UNOA are only a warning. A replacement
     * from m_edi.invalid is used when it is not -1. With REPLACE, the symbol's invalid-character
     * replacement is returned without a report.
     */
    private char doWarningOrError(char c)
        throws ConverterException
    {
        final EDIContext context = m_edi.getContext();

        if (m_edi.skipSegment(context.getSegnum())) {
            return c;
        }

        if ((m_code == 'A') && (c >= 'a') && (c <= 'z')) {
            int i;

            i = m_edi.invalid(c);
            if (i != -1) {
    return (char) i;
            }

            context.setInvalidChar(c);
            m_edi.warning(43, context, this.explain(c));
        } else if (m_replace == false) {
            int i;

            i = m_edi.invalid(c);
            if (i != -1) {
    return (char) i;
            }

            context.setInvalidChar(c);
            m_edi.error(43, context, this.explain(c));
        } else {
            c = m_symbol.charInvalid();
        }

        return c;
    }

    @Override
    public String toString()
    {
        final String dialect =
            (m_edi.getDialect() == null) ?
                m_edi.getForcedDialect() :
                m_edi.getDialect().getName();
        // The IATA dialect is shown with the "IAT" prefix. '!' means no table has been selected
        // yet and is shown as A.
        return
            ("IATA".equals(dialect) ? "IAT" : "UNO") +
            (m_code == '!' ? 'A' : m_code);
    }



    //
    //    ==========================================================
    //

    //
    //    Tables
    //

    private static int[] s_UNOA = null;
    private static int[] s_EANA = null;

    private static int[] s_UNOB = null;
    private static int[] s_EANB = null;

    private static int[] s_UNOC = null;
    private static int[] s_UNOD = null;
    private static int[] s_UNOE = null;
    private static int[] s_UNOF = null;
    private static int[] s_UNOG = null;
    private static int[] s_UNOH = null;
    private static int[] s_UNOI = null;
    private static int[] s_UNOJ = null;
    private static int[] s_UNOK = null;
    private static int[] s_UNOLQ = null;

    private static int[] s_FINY = null;
    private static int[] s_FINZ = null;

    private static int[] s_CARGOIMP = null;
    private static int[] s_AL3 = null;
    private static int[] s_NCPDP = null;
    private static int[] s_TELCO = null;
    private static int[] s_TRADACOMS = null;

    //
    //    Printable ASCII (0x20 - 0x7E) plus CR and LF; the other control
    //    characters and 0x7F - 0xFE are invalid.
    //
    private static int[] buildBasic()
    {
        final int[] basic = new int[256];

        for (int i = 0; i < 32; i++) {
            basic[i] = (((i == 0x0A) || (i == 0x0D)) ? i : -1);
        }

        for (int i = 0x20; i < 0x7F; i++) {
            basic[i] = i;
        }

        for (int i = 0x7F; i < 0xFF; i++) {
            basic[i] = -1;
        }

        return basic;
    }

    //
    //    UNOA: upper case letters, digits and some punctuation. UNOB adds
    //    the lower case letters. The EANCOM variants of both add further
    //    punctuation.
    //
    private static synchronized void buildAB()
    {
        if (s_UNOA != null) {
            return;
        }

        s_UNOA = new int[0x100];
        s_EANA = new int[0x100];

        s_UNOB = new int[0x100];
        s_EANB = new int[0x100];

        for (int i = 0; i < 256; i++) {
            s_UNOA[i] = s_UNOB[i] = ((i == 0x0D) || (i == 0x0A)) ? i : -1;
        }

        s_UNOB[0x20] = s_UNOA[0x20] = 0x20; // Space
        s_UNOB[0x21] = s_UNOA[0x21] = 0x21; // Exclamation Mark
        s_UNOB[0x22] = s_UNOA[0x22] = 0x22; // Quotation Mark

        for (int i = 0x25; i <= 0x3F; i++) {
            s_UNOB[i] = s_UNOA[i] = i; // Percent Sign --> Question Mark
        }

        for (int i = 0x41; i <= 0x5A; i++) { // A - Z
            s_UNOB[i] = s_UNOA[i] = i;
        }

        for (int i = 0x61; i <= 0x7A; i++) { // a - z
            s_UNOB[i] = i;
        }

        // The EANCOM tables start as copies and add punctuation, so the plain tables must be
        // complete before this copy.
        for (int i = 0; i < 256; i++) {
            s_EANA[i] = s_UNOA[i];
            s_EANB[i] = s_UNOB[i];
        }

        s_EANB[0x23] = s_EANA[0x23] = 0x23; // Number Sign
        s_EANB[0x40] = s_EANA[0x40] = 0x40; // Commercial At
        s_EANB[0x5B] = s_EANA[0x5B] = 0x5B; // Left Square Bracket
        s_EANB[0x5C] = s_EANA[0x5C] = 0x5C; // Reverse Solidus
        s_EANB[0x5D] = s_EANA[0x5D] = 0x5D; // Right Square Bracket
        s_EANB[0x5E] = s_EANA[0x5E] = 0x5E; // Circumflex Accent
        s_EANB[0x60] = s_EANA[0x60] = 0x60; // Grave Accent
        s_EANB[0x7B] = s_EANA[0x7B] = 0x7B; // Left Curly Bracket
        s_EANB[0x7C] = s_EANA[0x7C] = 0x7C; // Vertical Line
        s_EANB[0x7D] = s_EANA[0x7D] = 0x7D; // Right Curly Bracket
    }


    //
    //    ISO 8859-1: 00A0-00FF Latin-1 Supplement
    //
    private static synchronized void buildC()
    {
        if (s_UNOC != null) {
            return;
        }

        s_UNOC = buildBasic();

        for (int i = 0xA0; i <= 0xFF; i++) {
            s_UNOC[i] = i; // Latin supplement  0xa0 -- 0xFF
        }
    }


    //
    //    ISO 8859-2 (Latin 2)
    //
    private static synchronized void buildD()
    {
        if (s_UNOD != null) {
            return;
        }

        s_UNOD = buildBasic();

        s_UNOD[0xA0] = 0xA0; //  NO-BREAK SPACE
        s_UNOD[0xA1] = 0x104; //  LATIN CAPITAL LETTER A WITH OGONEK
        s_UNOD[0xA2] = 0x2D8; //  BREVE
        s_UNOD[0xA3] = 0x141; //  LATIN CAPITAL LETTER L WITH STROKE
        s_UNOD[0xA4] = 0xA4; //  CURRENCY SIGN
        s_UNOD[0xA5] = 0x13D; //  LATIN CAPITAL LETTER L WITH CARON
        s_UNOD[0xA6] = 0x15A; //  LATIN CAPITAL LETTER S WITH ACUTE
        s_UNOD[0xA7] = 0xA7; //  SECTION SIGN
        s_UNOD[0xA8] = 0xA8; //  DIAERESIS
        s_UNOD[0xA9] = 0x160; //  LATIN CAPITAL LETTER S WITH CARON
        s_UNOD[0xAA] = 0x15E; //  LATIN CAPITAL LETTER S WITH CEDILLA
        s_UNOD[0xAB] = 0x164; //  LATIN CAPITAL LETTER T WITH CARON
        s_UNOD[0xAC] = 0x179; //  LATIN CAPITAL LETTER Z WITH ACUTE
        s_UNOD[0xAD] = 0xAD; //  SOFT HYPHEN
        s_UNOD[0xAE] = 0x17D; //  LATIN CAPITAL LETTER Z WITH CARON
        s_UNOD[0xAF] = 0x17B; //  LATIN CAPITAL LETTER Z WITH DOT ABOVE
        s_UNOD[0xB0] = 0xB0; //  DEGREE SIGN
        s_UNOD[0xB1] = 0x105; //  LATIN SMALL LETTER A WITH OGONEK
        s_UNOD[0xB2] = 0x2DB; //  OGONEK
        s_UNOD[0xB3] = 0x142; //  LATIN SMALL LETTER L WITH STROKE
        s_UNOD[0xB4] = 0xB4; //  ACUTE ACCENT
        s_UNOD[0xB5] = 0x13E; //  LATIN SMALL LETTER L WITH CARON
        s_UNOD[0xB6] = 0x15B; //  LATIN SMALL LETTER S WITH ACUTE
        s_UNOD[0xB7] = 0x2C7; //  CARON
        s_UNOD[0xB8] = 0xB8; //  CEDILLA
        s_UNOD[0xB9] = 0x161; //  LATIN SMALL LETTER S WITH CARON
        s_UNOD[0xBA] = 0x15F; //  LATIN SMALL LETTER S WITH CEDILLA
        s_UNOD[0xBB] = 0x165; //  LATIN SMALL LETTER T WITH CARON
        s_UNOD[0xBC] = 0x17A; //  LATIN SMALL LETTER Z WITH ACUTE
        s_UNOD[0xBD] = 0x2DD; //  DOUBLE ACUTE ACCENT
        s_UNOD[0xBE] = 0x17E; //  LATIN SMALL LETTER Z WITH CARON
        s_UNOD[0xBF] = 0x17C; //  LATIN SMALL LETTER Z WITH DOT ABOVE

        s_UNOD[0xC0] = 0x154; //  LATIN CAPITAL LETTER R WITH ACUTE
        s_UNOD[0xC1] = 0xC1; //  LATIN CAPITAL LETTER A WITH ACUTE
        s_UNOD[0xC2] = 0xC2; //  LATIN CAPITAL LETTER A WITH CIRCUMFLEX
        s_UNOD[0xC3] = 0x102; //  LATIN CAPITAL LETTER A WITH BREVE
        s_UNOD[0xC4] = 0xC4; //  LATIN CAPITAL LETTER A WITH DIAERESIS
        s_UNOD[0xC5] = 0x139; //  LATIN CAPITAL LETTER L WITH ACUTE
        s_UNOD[0xC6] = 0x106; //  LATIN CAPITAL LETTER C WITH ACUTE
        s_UNOD[0xC7] = 0xC7; //  LATIN CAPITAL LETTER C WITH CEDILLA
        s_UNOD[0xC8] = 0x10C; //  LATIN CAPITAL LETTER C WITH CARON
        s_UNOD[0xC9] = 0xC9; //  LATIN CAPITAL LETTER E WITH ACUTE
        s_UNOD[0xCA] = 0x118; //  LATIN CAPITAL LETTER E WITH OGONEK
        s_UNOD[0xCB] = 0xCB; //  LATIN CAPITAL LETTER E WITH DIAERESIS
        s_UNOD[0xCC] = 0x11A; //  LATIN CAPITAL LETTER E WITH CARON
        s_UNOD[0xCD] = 0xCD; //  LATIN CAPITAL LETTER I WITH ACUTE
        s_UNOD[0xCE] = 0xCE; //  LATIN CAPITAL LETTER I WITH CIRCUMFLEX
        s_UNOD[0xCF] = 0x10E; //  LATIN CAPITAL LETTER D WITH CARON

        s_UNOD[0xD0] = 0x110; //  LATIN CAPITAL LETTER D WITH STROKE
        s_UNOD[0xD1] = 0x143; //  LATIN CAPITAL LETTER N WITH ACUTE
        s_UNOD[0xD2] = 0x147; //  LATIN CAPITAL LETTER N WITH CARON
        s_UNOD[0xD3] = 0xD3; //  LATIN CAPITAL LETTER O WITH ACUTE
        s_UNOD[0xD4] = 0xD4; //  LATIN CAPITAL LETTER O WITH CIRCUMFLEX
        s_UNOD[0xD5] = 0x150; //  LATIN CAPITAL LETTER O WITH DOUBLE ACUTE
        s_UNOD[0xD6] = 0xD6; //  LATIN CAPITAL LETTER O WITH DIAERESIS
        s_UNOD[0xD7] = 0xD7; //  MULTIPLICATION SIGN
        s_UNOD[0xD8] = 0x158; //  LATIN CAPITAL LETTER R WITH CARON
        s_UNOD[0xD9] = 0x16E; //  LATIN CAPITAL LETTER U WITH RING ABOVE
        s_UNOD[0xDA] = 0xDA; //  LATIN CAPITAL LETTER U WITH ACUTE
        s_UNOD[0xDB] = 0x170; //  LATIN CAPITAL LETTER U WITH DOUBLE ACUTE
        s_UNOD[0xDC] = 0xDC; //  LATIN CAPITAL LETTER U WITH DIAERESIS
        s_UNOD[0xDD] = 0xDD; //  LATIN CAPITAL LETTER Y WITH ACUTE
        s_UNOD[0xDE] = 0x162; //  LATIN CAPITAL LETTER T WITH CEDILLA
        s_UNOD[0xDF] = 0xDF; //  LATIN SMALL LETTER SHARP S

        s_UNOD[0xE0] = 0x155; //  LATIN SMALL LETTER R WITH ACUTE
        s_UNOD[0xE1] = 0xE1; //  LATIN SMALL LETTER A WITH ACUTE
        s_UNOD[0xE2] = 0xE2; //  LATIN SMALL LETTER A WITH CIRCUMFLEX
        s_UNOD[0xE3] = 0x103; //  LATIN SMALL LETTER A WITH BREVE
        s_UNOD[0xE4] = 0xE4; //  LATIN SMALL LETTER A WITH DIAERESIS
        s_UNOD[0xE5] = 0x13A; //  LATIN SMALL LETTER L WITH ACUTE
        s_UNOD[0xE6] = 0x107; //  LATIN SMALL LETTER C WITH ACUTE
        s_UNOD[0xE7] = 0xE7; //  LATIN SMALL LETTER C WITH CEDILLA
        s_UNOD[0xE8] = 0x10D; //  LATIN SMALL LETTER C WITH CARON
        s_UNOD[0xE9] = 0xE9; //  LATIN SMALL LETTER E WITH ACUTE
        s_UNOD[0xEA] = 0x119; //  LATIN SMALL LETTER E WITH OGONEK
        s_UNOD[0xEB] = 0xEB; //  LATIN SMALL LETTER E WITH DIAERESIS
        s_UNOD[0xEC] = 0x11B; //  LATIN SMALL LETTER E WITH CARON
        s_UNOD[0xED] = 0xED; //  LATIN SMALL LETTER I WITH ACUTE
        s_UNOD[0xEE] = 0xEE; //  LATIN SMALL LETTER I WITH CIRCUMFLEX
        s_UNOD[0xEF] = 0x10F; //  LATIN SMALL LETTER D WITH CARON

        s_UNOD[0xF0] = 0x111; //  LATIN SMALL LETTER D WITH STROKE
        s_UNOD[0xF1] = 0x144; //  LATIN SMALL LETTER N WITH ACUTE
        s_UNOD[0xF2] = 0x148; //  LATIN SMALL LETTER N WITH CARON
        s_UNOD[0xF3] = 0xF3; //  LATIN SMALL LETTER O WITH ACUTE
        s_UNOD[0xF4] = 0xF4; //  LATIN SMALL LETTER O WITH CIRCUMFLEX
        s_UNOD[0xF5] = 0x151; //  LATIN SMALL LETTER O WITH DOUBLE ACUTE
        s_UNOD[0xF6] = 0xF6; //  LATIN SMALL LETTER O WITH DIAERESIS
        s_UNOD[0xF7] = 0xF7; //  DIVISION SIGN
        s_UNOD[0xF8] = 0x159; //  LATIN SMALL LETTER R WITH CARON
        s_UNOD[0xF9] = 0x16F; //  LATIN SMALL LETTER U WITH RING ABOVE
        s_UNOD[0xFA] = 0xFA; //  LATIN SMALL LETTER U WITH ACUTE
        s_UNOD[0xFB] = 0x171; //  LATIN SMALL LETTER U WITH DOUBLE ACUTE
        s_UNOD[0xFC] = 0xFC; //  LATIN SMALL LETTER U WITH DIAERESIS
        s_UNOD[0xFD] = 0xFD; //  LATIN SMALL LETTER Y WITH ACUTE
        s_UNOD[0xFE] = 0x163; //  LATIN SMALL LETTER T WITH CEDILLA
        s_UNOD[0xFF] = 0x2D9; //  DOT ABOVE
    }


    //
    //    ISO 8859-5 (Cyrillic)
    //
    private static synchronized void buildE()
    {
        if (s_UNOE != null) {
            return;
        }

        s_UNOE = buildBasic();

        s_UNOE[0xa0] = 0xa0;
        s_UNOE[0xa1] = 0x401;
        s_UNOE[0xa2] = 0x402;
        s_UNOE[0xa3] = 0x403;
        s_UNOE[0xa4] = 0x404;
        s_UNOE[0xa5] = 0x405;
        s_UNOE[0xa6] = 0x406;
        s_UNOE[0xa7] = 0x407;
        s_UNOE[0xa8] = 0x408;
        s_UNOE[0xa9] = 0x409;
        s_UNOE[0xaa] = 0x40a;
        s_UNOE[0xab] = 0x40b;
        s_UNOE[0xac] = 0x40c;
        s_UNOE[0xad] = 0xad;
        s_UNOE[0xae] = 0x40e;
        s_UNOE[0xaf] = 0x40f;
        s_UNOE[0xb0] = 0x410;
        s_UNOE[0xb1] = 0x411;
        s_UNOE[0xb2] = 0x412;
        s_UNOE[0xb3] = 0x413;
        s_UNOE[0xb4] = 0x414;
        s_UNOE[0xb5] = 0x415;
        s_UNOE[0xb6] = 0x416;
        s_UNOE[0xb7] = 0x417;
        s_UNOE[0xb8] = 0x418;
        s_UNOE[0xb9] = 0x419;
        s_UNOE[0xba] = 0x41a;
        s_UNOE[0xbb] = 0x41b;
        s_UNOE[0xbc] = 0x41c;
        s_UNOE[0xbd] = 0x41d;
        s_UNOE[0xbe] = 0x41e;
        s_UNOE[0xbf] = 0x41f;
        s_UNOE[0xc0] = 0x420;
        s_UNOE[0xc1] = 0x421;
        s_UNOE[0xc2] = 0x422;
        s_UNOE[0xc3] = 0x423;
        s_UNOE[0xc4] = 0x424;
        s_UNOE[0xc5] = 0x425;
        s_UNOE[0xc6] = 0x426;
        s_UNOE[0xc7] = 0x427;
        s_UNOE[0xc8] = 0x428;
        s_UNOE[0xc9] = 0x429;
        s_UNOE[0xca] = 0x42a;
        s_UNOE[0xcb] = 0x42b;
        s_UNOE[0xcc] = 0x42c;
        s_UNOE[0xcd] = 0x42d;
        s_UNOE[0xce] = 0x42e;
        s_UNOE[0xcf] = 0x42f;
        s_UNOE[0xd0] = 0x430;
        s_UNOE[0xd1] = 0x431;
        s_UNOE[0xd2] = 0x432;
        s_UNOE[0xd3] = 0x433;
        s_UNOE[0xd4] = 0x434;
        s_UNOE[0xd5] = 0x435;
        s_UNOE[0xd6] = 0x436;
        s_UNOE[0xd7] = 0x437;
        s_UNOE[0xd8] = 0x438;
        s_UNOE[0xd9] = 0x439;
        s_UNOE[0xda] = 0x43a;
        s_UNOE[0xdb] = 0x43b;
        s_UNOE[0xdc] = 0x43c;
        s_UNOE[0xdd] = 0x43d;
        s_UNOE[0xde] = 0x43e;
        s_UNOE[0xdf] = 0x43f;
        s_UNOE[0xe0] = 0x440;
        s_UNOE[0xe1] = 0x441;
        s_UNOE[0xe2] = 0x442;
        s_UNOE[0xe3] = 0x443;
        s_UNOE[0xe4] = 0x444;
        s_UNOE[0xe5] = 0x445;
        s_UNOE[0xe6] = 0x446;
        s_UNOE[0xe7] = 0x447;
        s_UNOE[0xe8] = 0x448;
        s_UNOE[0xe9] = 0x449;
        s_UNOE[0xea] = 0x44a;
        s_UNOE[0xeb] = 0x44b;
        s_UNOE[0xec] = 0x44c;
        s_UNOE[0xed] = 0x44d;
        s_UNOE[0xee] = 0x44e;
        s_UNOE[0xef] = 0x44f;
        s_UNOE[0xf0] = 0x2116; // NUMERO SIGN
        s_UNOE[0xf1] = 0x451;
        s_UNOE[0xf2] = 0x452;
        s_UNOE[0xf3] = 0x453;
        s_UNOE[0xf4] = 0x454;
        s_UNOE[0xf5] = 0x455;
        s_UNOE[0xf6] = 0x456;
        s_UNOE[0xf7] = 0x457;
        s_UNOE[0xf8] = 0x458;
        s_UNOE[0xf9] = 0x459;
        s_UNOE[0xfa] = 0x45a;
        s_UNOE[0xfb] = 0x45b;
        s_UNOE[0xfc] = 0x45c;
        s_UNOE[0xfd] = 0xa7; // SECTION SIGN
        s_UNOE[0xfe] = 0x45e;
        s_UNOE[0xff] = 0x45f;
    }


    //
    //    ISO 8859-7 (Greek)
    //
    private static synchronized void buildF()
    {
        if (s_UNOF != null) {
            return;
        }

        s_UNOF = buildBasic();

        s_UNOF[0xa0] = 0xa0; // NO-BREAK SPACE
        s_UNOF[0xa1] = 0x2018; // LEFT SINGLE QUOTATION MARK
        s_UNOF[0xa2] = 0x2019; // RIGHT SINGLE QUOTATION MARK
        s_UNOF[0xa3] = 0xa3; // POUND SIGN
        s_UNOF[0xa4] = 0x20ac; // EURO SIGN
        s_UNOF[0xa5] = 0x20af; // DRACHMA SIGN
        s_UNOF[0xa6] = 0xa6; // BROKEN BAR
        s_UNOF[0xa7] = 0xa7; // SECTION SIGN
        s_UNOF[0xa8] = 0xa8; // DIAERESIS
        s_UNOF[0xa9] = 0xa9; // COPYRIGHT SIGN
        s_UNOF[0xaa] = 0x37a; // GREEK YPOGEGRAMMENI
        s_UNOF[0xab] = 0xab; // LEFT-POINTING DOUBLE ANGLE QUOTATION MARK
        s_UNOF[0xac] = 0xac; // NOT SIGN
        s_UNOF[0xad] = 0xad; // SOFT HYPHEN
        s_UNOF[0xaf] = 0x2015; // HORIZONTAL BAR
        s_UNOF[0xb0] = 0xb0; // DEGREE SIGN
        s_UNOF[0xb1] = 0xb1; // PLUS-MINUS SIGN
        s_UNOF[0xb2] = 0xb2; // SUPERSCRIPT TWO
        s_UNOF[0xb3] = 0xb3; // SUPERSCRIPT THREE
        s_UNOF[0xb4] = 0x384; // GREEK TONOS
        s_UNOF[0xb5] = 0x385; // GREEK DIALYTIKA TONOS
        s_UNOF[0xb6] = 0x386; // GREEK CAPITAL LETTER ALPHA WITH TONOS
        s_UNOF[0xb7] = 0xb7; // MIDDLE DOT
        s_UNOF[0xb8] = 0x388; // GREEK CAPITAL LETTER EPSILON WITH TONOS
        s_UNOF[0xb9] = 0x389; // GREEK CAPITAL LETTER ETA WITH TONOS
        s_UNOF[0xba] = 0x38a; // GREEK CAPITAL LETTER IOTA WITH TONOS
        s_UNOF[0xbb] = 0xbb; // RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK
        s_UNOF[0xbc] = 0x38c; // GREEK CAPITAL LETTER OMICRON WITH TONOS
        s_UNOF[0xbd] = 0xbd; // VULGAR FRACTION ONE HALF
        s_UNOF[0xbe] = 0x38e; // GREEK CAPITAL LETTER UPSILON WITH TONOS
        s_UNOF[0xbf] = 0x38f; // GREEK CAPITAL LETTER OMEGA WITH TONOS
        s_UNOF[0xc0] = 0x390; // GREEK SMALL LETTER IOTA WITH DIALYTIKA AND TONOS
        s_UNOF[0xc1] = 0x391; // GREEK CAPITAL LETTER ALPHA
        s_UNOF[0xc2] = 0x392; // GREEK CAPITAL LETTER BETA
        s_UNOF[0xc3] = 0x393; // GREEK CAPITAL LETTER GAMMA
        s_UNOF[0xc4] = 0x394; // GREEK CAPITAL LETTER DELTA
        s_UNOF[0xc5] = 0x395; // GREEK CAPITAL LETTER EPSILON
        s_UNOF[0xc6] = 0x396; // GREEK CAPITAL LETTER ZETA
        s_UNOF[0xc7] = 0x397; // GREEK CAPITAL LETTER ETA
        s_UNOF[0xc8] = 0x398; // GREEK CAPITAL LETTER THETA
        s_UNOF[0xc9] = 0x399; // GREEK CAPITAL LETTER IOTA
        s_UNOF[0xca] = 0x39a; // GREEK CAPITAL LETTER KAPPA
        s_UNOF[0xcb] = 0x39b; // GREEK CAPITAL LETTER LAMDA
        s_UNOF[0xcc] = 0x39c; // GREEK CAPITAL LETTER MU
        s_UNOF[0xcd] = 0x39d; // GREEK CAPITAL LETTER NU
        s_UNOF[0xce] = 0x39e; // GREEK CAPITAL LETTER XI
        s_UNOF[0xcf] = 0x39f; // GREEK CAPITAL LETTER OMICRON
        s_UNOF[0xd0] = 0x3a0; // GREEK CAPITAL LETTER PI
        s_UNOF[0xd1] = 0x3a1; // GREEK CAPITAL LETTER RHO
        s_UNOF[0xd3] = 0x3a3; // 0xd2 is unassigned; GREEK CAPITAL LETTER SIGMA
        s_UNOF[0xd4] = 0x3a4; // GREEK CAPITAL LETTER TAU
        s_UNOF[0xd5] = 0x3a5; // GREEK CAPITAL LETTER UPSILON
        s_UNOF[0xd6] = 0x3a6; // GREEK CAPITAL LETTER PHI
        s_UNOF[0xd7] = 0x3a7; // GREEK CAPITAL LETTER CHI
        s_UNOF[0xd8] = 0x3a8; // GREEK CAPITAL LETTER PSI
        s_UNOF[0xd9] = 0x3a9; // GREEK CAPITAL LETTER OMEGA
        s_UNOF[0xda] = 0x3aa; // GREEK CAPITAL LETTER IOTA WITH DIALYTIKA
        s_UNOF[0xdb] = 0x3ab; // GREEK CAPITAL LETTER UPSILON WITH DIALYTIKA
        s_UNOF[0xdc] = 0x3ac; // GREEK SMALL LETTER ALPHA WITH TONOS
        s_UNOF[0xdd] = 0x3ad; // GREEK SMALL LETTER EPSILON WITH TONOS
        s_UNOF[0xde] = 0x3ae; // GREEK SMALL LETTER ETA WITH TONOS
        s_UNOF[0xdf] = 0x3af; // GREEK SMALL LETTER IOTA WITH TONOS
        s_UNOF[0xe0] = 0x3b0; // GREEK SMALL LETTER UPSILON WITH DIALYTIKA AND TONOS
        s_UNOF[0xe1] = 0x3b1; // GREEK SMALL LETTER ALPHA
        s_UNOF[0xe2] = 0x3b2; // GREEK SMALL LETTER BETA
        s_UNOF[0xe3] = 0x3b3; // GREEK SMALL LETTER GAMMA
        s_UNOF[0xe4] = 0x3b4; // GREEK SMALL LETTER DELTA
        s_UNOF[0xe5] = 0x3b5; // GREEK SMALL LETTER EPSILON
        s_UNOF[0xe6] = 0x3b6; // GREEK SMALL LETTER ZETA
        s_UNOF[0xe7] = 0x3b7; // GREEK SMALL LETTER ETA
        s_UNOF[0xe8] = 0x3b8; // GREEK SMALL LETTER THETA
        s_UNOF[0xe9] = 0x3b9; // GREEK SMALL LETTER IOTA
        s_UNOF[0xea] = 0x3ba; // GREEK SMALL LETTER KAPPA
        s_UNOF[0xeb] = 0x3bb; // GREEK SMALL LETTER LAMDA
        s_UNOF[0xec] = 0x3bc; // GREEK SMALL LETTER MU
        s_UNOF[0xed] = 0x3bd; // GREEK SMALL LETTER NU
        s_UNOF[0xee] = 0x3be; // GREEK SMALL LETTER XI
        s_UNOF[0xef] = 0x3bf; // GREEK SMALL LETTER OMICRON
        s_UNOF[0xf0] = 0x3c0; // GREEK SMALL LETTER PI
        s_UNOF[0xf1] = 0x3c1; // GREEK SMALL LETTER RHO
        s_UNOF[0xf2] = 0x3c2; // GREEK SMALL LETTER FINAL SIGMA
        s_UNOF[0xf3] = 0x3c3; // GREEK SMALL LETTER SIGMA
        s_UNOF[0xf4] = 0x3c4; // GREEK SMALL LETTER TAU
        s_UNOF[0xf5] = 0x3c5; // GREEK SMALL LETTER UPSILON
        s_UNOF[0xf6] = 0x3c6; // GREEK SMALL LETTER PHI
        s_UNOF[0xf7] = 0x3c7; // GREEK SMALL LETTER CHI
        s_UNOF[0xf8] = 0x3c8; // GREEK SMALL LETTER PSI
        s_UNOF[0xf9] = 0x3c9; // GREEK SMALL LETTER OMEGA
        s_UNOF[0xfa] = 0x3ca; // GREEK SMALL LETTER IOTA WITH DIALYTIKA
        s_UNOF[0xfb] = 0x3cb; // GREEK SMALL LETTER UPSILON WITH DIALYTIKA
        s_UNOF[0xfc] = 0x3cc; // GREEK SMALL LETTER OMICRON WITH TONOS
        s_UNOF[0xfd] = 0x3cd; // GREEK SMALL LETTER UPSILON WITH TONOS
        s_UNOF[0xfe] = 0x3ce; // GREEK SMALL LETTER OMEGA WITH TONOS
    }


    //
    //    ISO 8859-3 (Latin 3)
    //
    private static synchronized void buildG()
    {
        if (s_UNOG != null) {
            return;
        }

        s_UNOG = buildBasic();

        s_UNOG[0xA0] = 0xA0;
        s_UNOG[0xA1] = 0x126;
        s_UNOG[0xA2] = 0x2D8;
        s_UNOG[0xA3] = 0xA3;
        s_UNOG[0xA4] = 0xA4;
        s_UNOG[0xA6] = 0x124;
        s_UNOG[0xA7] = 0xA7;
        s_UNOG[0xA8] = 0xA8;
        s_UNOG[0xA9] = 0x130;
        s_UNOG[0xAA] = 0x15E;
        s_UNOG[0xAB] = 0x11E;
        s_UNOG[0xAC] = 0x134;
        s_UNOG[0xAD] = 0xAD;
        s_UNOG[0xAF] = 0x17B;
        s_UNOG[0xB0] = 0xB0;
        s_UNOG[0xB1] = 0x127;
        s_UNOG[0xB2] = 0xB2;
        s_UNOG[0xB3] = 0xB3;
        s_UNOG[0xB4] = 0xB4;
        s_UNOG[0xB5] = 0xB5;
        s_UNOG[0xB6] = 0x125;
        s_UNOG[0xB7] = 0xB7;
        s_UNOG[0xB8] = 0xB8;
        s_UNOG[0xB9] = 0x131;
        s_UNOG[0xBA] = 0x15F;
        s_UNOG[0xBB] = 0x11F;
        s_UNOG[0xBC] = 0x135;
        s_UNOG[0xBD] = 0xBD;
        s_UNOG[0xBF] = 0x17C;
        s_UNOG[0xC0] = 0xC0;
        s_UNOG[0xC1] = 0xC1;
        s_UNOG[0xC2] = 0xC2;
        s_UNOG[0xC4] = 0xC4;
        s_UNOG[0xC5] = 0x10A;
        s_UNOG[0xC6] = 0x108;
        s_UNOG[0xC7] = 0xC7;
        s_UNOG[0xC8] = 0xC8;
        s_UNOG[0xC9] = 0xC9;
        s_UNOG[0xCA] = 0xCA;
        s_UNOG[0xCB] = 0xCB;
        s_UNOG[0xCC] = 0xCC;
        s_UNOG[0xCD] = 0xCD;
        s_UNOG[0xCE] = 0xCE;
        s_UNOG[0xCF] = 0xCF;
        s_UNOG[0xD1] = 0xD1;
        s_UNOG[0xD2] = 0xD2;
        s_UNOG[0xD3] = 0xD3;
        s_UNOG[0xD4] = 0xD4;
        s_UNOG[0xD5] = 0x120;
        s_UNOG[0xD6] = 0xD6;
        s_UNOG[0xD7] = 0xD7;
        s_UNOG[0xD8] = 0x11C;
        s_UNOG[0xD9] = 0xD9;
        s_UNOG[0xDA] = 0xDA;
        s_UNOG[0xDB] = 0xDB;
        s_UNOG[0xDC] = 0xDC;
        s_UNOG[0xDD] = 0x16C;
        s_UNOG[0xDE] = 0x15C;
        s_UNOG[0xDF] = 0xDF;
        s_UNOG[0xE0] = 0xE0;
        s_UNOG[0xE1] = 0xE1;
        s_UNOG[0xE2] = 0xE2;
        s_UNOG[0xE4] = 0xE4;
        s_UNOG[0xE5] = 0x10B;
        s_UNOG[0xE6] = 0x109;
        s_UNOG[0xE7] = 0xE7;
        s_UNOG[0xE8] = 0xE8;
        s_UNOG[0xE9] = 0xE9;
        s_UNOG[0xEA] = 0xEA;
        s_UNOG[0xEB] = 0xEB;
        s_UNOG[0xEC] = 0xEC;
        s_UNOG[0xED] = 0xED;
        s_UNOG[0xEE] = 0xEE;
        s_UNOG[0xEF] = 0xEF;
        s_UNOG[0xF1] = 0xF1;
        s_UNOG[0xF2] = 0xF2;
        s_UNOG[0xF3] = 0xF3;
        s_UNOG[0xF4] = 0xF4;
        s_UNOG[0xF5] = 0x121;
        s_UNOG[0xF6] = 0xF6;
        s_UNOG[0xF7] = 0xF7;
        s_UNOG[0xF8] = 0x11D;
        s_UNOG[0xF9] = 0xF9;
        s_UNOG[0xFA] = 0xFA;
        s_UNOG[0xFB] = 0xFB;
        s_UNOG[0xFC] = 0xFC;
        s_UNOG[0xFD] = 0x16D;
        s_UNOG[0xFE] = 0x15D;
        s_UNOG[0xFF] = 0x2D9;
    }


    //
    //    ISO 8859-4 (Latin 4)
    //
    private static synchronized void buildH()
    {
        if (s_UNOH != null) {
            return;
        }

        s_UNOH = buildBasic();

        s_UNOH[0xA0] = 0xA0;
        s_UNOH[0xA1] = 0x104;
        s_UNOH[0xA2] = 0x138;
        s_UNOH[0xA3] = 0x156;
        s_UNOH[0xA4] = 0xA4;
        s_UNOH[0xA5] = 0x128;
        s_UNOH[0xA6] = 0x13B;
        s_UNOH[0xA7] = 0xA7;
        s_UNOH[0xA8] = 0xA8;
        s_UNOH[0xA9] = 0x160;
        s_UNOH[0xAA] = 0x112;
        s_UNOH[0xAB] = 0x122;
        s_UNOH[0xAC] = 0x166;
        s_UNOH[0xAD] = 0xAD;
        s_UNOH[0xAE] = 0x17D;
        s_UNOH[0xAF] = 0xAF;
        s_UNOH[0xB0] = 0xB0;
        s_UNOH[0xB1] = 0x105;
        s_UNOH[0xB2] = 0x2DB;
        s_UNOH[0xB3] = 0x157;
        s_UNOH[0xB4] = 0xB4;
        s_UNOH[0xB5] = 0x129;
        s_UNOH[0xB6] = 0x13C;
        s_UNOH[0xB7] = 0x2C7;
        s_UNOH[0xB8] = 0xB8;
        s_UNOH[0xB9] = 0x161;
        s_UNOH[0xBA] = 0x113;
        s_UNOH[0xBB] = 0x123;
        s_UNOH[0xBC] = 0x167;
        s_UNOH[0xBD] = 0x14A;
        s_UNOH[0xBE] = 0x17E;
        s_UNOH[0xBF] = 0x14B;
        s_UNOH[0xC0] = 0x100;
        s_UNOH[0xC1] = 0xC1;
        s_UNOH[0xC2] = 0xC2;
        s_UNOH[0xC3] = 0xC3;
        s_UNOH[0xC4] = 0xC4;
        s_UNOH[0xC5] = 0xC5;
        s_UNOH[0xC6] = 0xC6;
        s_UNOH[0xC7] = 0x12E;
        s_UNOH[0xC8] = 0x10C;
        s_UNOH[0xC9] = 0xC9;
        s_UNOH[0xCA] = 0x118;
        s_UNOH[0xCB] = 0xCB;
        s_UNOH[0xCC] = 0x116;
        s_UNOH[0xCD] = 0xCD;
        s_UNOH[0xCE] = 0xCE;
        s_UNOH[0xCF] = 0x12A;
        s_UNOH[0xD0] = 0x110;
        s_UNOH[0xD1] = 0x145;
        s_UNOH[0xD2] = 0x14C;
        s_UNOH[0xD3] = 0x136;
        s_UNOH[0xD4] = 0xD4;
        s_UNOH[0xD5] = 0xD5;
        s_UNOH[0xD6] = 0xD6;
        s_UNOH[0xD7] = 0xD7;
        s_UNOH[0xD8] = 0xD8;
        s_UNOH[0xD9] = 0x172;
        s_UNOH[0xDA] = 0xDA;
        s_UNOH[0xDB] = 0xDB;
        s_UNOH[0xDC] = 0xDC;
        s_UNOH[0xDD] = 0x168;
        s_UNOH[0xDE] = 0x16A;
        s_UNOH[0xDF] = 0xDF;
        s_UNOH[0xE0] = 0x101;
        s_UNOH[0xE1] = 0xE1;
        s_UNOH[0xE2] = 0xE2;
        s_UNOH[0xE3] = 0xE3;
        s_UNOH[0xE4] = 0xE4;
        s_UNOH[0xE5] = 0xE5;
        s_UNOH[0xE6] = 0xE6;
        s_UNOH[0xE7] = 0x12F;
        s_UNOH[0xE8] = 0x10D;
        s_UNOH[0xE9] = 0xE9;
        s_UNOH[0xEA] = 0x119;
        s_UNOH[0xEB] = 0xEB;
        s_UNOH[0xEC] = 0x117;
        s_UNOH[0xED] = 0xED;
        s_UNOH[0xEE] = 0xEE;
        s_UNOH[0xEF] = 0x12B;
        s_UNOH[0xF0] = 0x111;
        s_UNOH[0xF1] = 0x146;
        s_UNOH[0xF2] = 0x14D;
        s_UNOH[0xF3] = 0x137;
        s_UNOH[0xF4] = 0xF4;
        s_UNOH[0xF5] = 0xF5;
        s_UNOH[0xF6] = 0xF6;
        s_UNOH[0xF7] = 0xF7;
        s_UNOH[0xF8] = 0xF8;
        s_UNOH[0xF9] = 0x173;
        s_UNOH[0xFA] = 0xFA;
        s_UNOH[0xFB] = 0xFB;
        s_UNOH[0xFC] = 0xFC;
        s_UNOH[0xFD] = 0x169;
        s_UNOH[0xFE] = 0x16B;
        s_UNOH[0xFF] = 0x2D9;
    }


    //
    //    ISO 8859-6 (Arabic)
    //
    private static synchronized void buildI()
    {
        if (s_UNOI != null) {
            return;
        }

        s_UNOI = buildBasic();

        s_UNOI[0xA0] = 0xA0;
        s_UNOI[0xA4] = 0xA4;
        s_UNOI[0xAC] = 0x60C;
        s_UNOI[0xAD] = 0xAD;
        s_UNOI[0xBB] = 0x61B;
        s_UNOI[0xBF] = 0x61F;
        s_UNOI[0xC1] = 0x621;
        s_UNOI[0xC2] = 0x622;
        s_UNOI[0xC3] = 0x623;
        s_UNOI[0xC4] = 0x624;
        s_UNOI[0xC5] = 0x625;
        s_UNOI[0xC6] = 0x626;
        s_UNOI[0xC7] = 0x627;
        s_UNOI[0xC8] = 0x628;
        s_UNOI[0xC9] = 0x629;
        s_UNOI[0xCA] = 0x62A;
        s_UNOI[0xCB] = 0x62B;
        s_UNOI[0xCC] = 0x62C;
        s_UNOI[0xCD] = 0x62D;
        s_UNOI[0xCE] = 0x62E;
        s_UNOI[0xCF] = 0x62F;
        s_UNOI[0xD0] = 0x630;
        s_UNOI[0xD1] = 0x631;
        s_UNOI[0xD2] = 0x632;
        s_UNOI[0xD3] = 0x633;
        s_UNOI[0xD4] = 0x634;
        s_UNOI[0xD5] = 0x635;
        s_UNOI[0xD6] = 0x636;
        s_UNOI[0xD7] = 0x637;
        s_UNOI[0xD8] = 0x638;
        s_UNOI[0xD9] = 0x639;
        s_UNOI[0xDA] = 0x63A;
        s_UNOI[0xE0] = 0x640;
        s_UNOI[0xE1] = 0x641;
        s_UNOI[0xE2] = 0x642;
        s_UNOI[0xE3] = 0x643;
        s_UNOI[0xE4] = 0x644;
        s_UNOI[0xE5] = 0x645;
        s_UNOI[0xE6] = 0x646;
        s_UNOI[0xE7] = 0x647;
        s_UNOI[0xE8] = 0x648;
        s_UNOI[0xE9] = 0x649;
        s_UNOI[0xEA] = 0x64A;
        s_UNOI[0xEB] = 0x64B;
        s_UNOI[0xEC] = 0x64C;
        s_UNOI[0xED] = 0x64D;
        s_UNOI[0xEE] = 0x64E;
        s_UNOI[0xEF] = 0x64F;
        s_UNOI[0xF0] = 0x650;
        s_UNOI[0xF1] = 0x651;
        s_UNOI[0xF2] = 0x652;
    }


    //
    //    ISO 8859-8 (Hebrew)
    //
    private static synchronized void buildJ()
    {
        if (s_UNOJ != null) {
            return;
        }

        s_UNOJ = buildBasic();

        s_UNOJ[0xA0] = 0xA0;
        s_UNOJ[0xA2] = 0xA2;
        s_UNOJ[0xA3] = 0xA3;
        s_UNOJ[0xA4] = 0xA4;
        s_UNOJ[0xA5] = 0xA5;
        s_UNOJ[0xA6] = 0xA6;
        s_UNOJ[0xA7] = 0xA7;
        s_UNOJ[0xA8] = 0xA8;
        s_UNOJ[0xA9] = 0xA9;
        s_UNOJ[0xAA] = 0xD7; // MULTIPLICATION SIGN
        s_UNOJ[0xAB] = 0xAB;
        s_UNOJ[0xAC] = 0xAC;
        s_UNOJ[0xAD] = 0xAD;
        s_UNOJ[0xAE] = 0xAE;
        s_UNOJ[0xAF] = 0xAF;
        s_UNOJ[0xB0] = 0xB0;
        s_UNOJ[0xB1] = 0xB1;
        s_UNOJ[0xB2] = 0xB2;
        s_UNOJ[0xB3] = 0xB3;
        s_UNOJ[0xB4] = 0xB4;
        s_UNOJ[0xB5] = 0xB5;
        s_UNOJ[0xB6] = 0xB6;
        s_UNOJ[0xB7] = 0xB7;
        s_UNOJ[0xB8] = 0xB8;
        s_UNOJ[0xB9] = 0xB9;
        s_UNOJ[0xBA] = 0xF7; // DIVISION SIGN
        s_UNOJ[0xBB] = 0xBB;
        s_UNOJ[0xBC] = 0xBC;
        s_UNOJ[0xBD] = 0xBD;
        s_UNOJ[0xBE] = 0xBE;
        s_UNOJ[0xDF] = 0x2017; // DOUBLE LOW LINE
        s_UNOJ[0xE0] = 0x5D0;
        s_UNOJ[0xE1] = 0x5D1;
        s_UNOJ[0xE2] = 0x5D2;
        s_UNOJ[0xE3] = 0x5D3;
        s_UNOJ[0xE4] = 0x5D4;
        s_UNOJ[0xE5] = 0x5D5;
        s_UNOJ[0xE6] = 0x5D6;
        s_UNOJ[0xE7] = 0x5D7;
        s_UNOJ[0xE8] = 0x5D8;
        s_UNOJ[0xE9] = 0x5D9;
        s_UNOJ[0xEA] = 0x5DA;
        s_UNOJ[0xEB] = 0x5DB;
        s_UNOJ[0xEC] = 0x5DC;
        s_UNOJ[0xED] = 0x5DD;
        s_UNOJ[0xEE] = 0x5DE;
        s_UNOJ[0xEF] = 0x5DF;
        s_UNOJ[0xF0] = 0x5E0;
        s_UNOJ[0xF1] = 0x5E1;
        s_UNOJ[0xF2] = 0x5E2;
        s_UNOJ[0xF3] = 0x5E3;
        s_UNOJ[0xF4] = 0x5E4;
        s_UNOJ[0xF5] = 0x5E5;
        s_UNOJ[0xF6] = 0x5E6;
        s_UNOJ[0xF7] = 0x5E7;
        s_UNOJ[0xF8] = 0x5E8;
        s_UNOJ[0xF9] = 0x5E9;
        s_UNOJ[0xFA] = 0x5EA;
        s_UNOJ[0xFD] = 0x200E; // LEFT-TO-RIGHT MARK
        s_UNOJ[0xFE] = 0x200F; // RIGHT-TO-LEFT MARK
    }


    //
    //    ISO 8859-9 (Latin 5, Turkish)
    //
    private static synchronized void buildK()
    {
        if (s_UNOK != null) {
            return;
        }

        s_UNOK = buildBasic();

        s_UNOK[0xA0] = 0xA0;
        s_UNOK[0xA1] = 0xA1;
        s_UNOK[0xA2] = 0xA2;
        s_UNOK[0xA3] = 0xA3;
        s_UNOK[0xA4] = 0xA4;
        s_UNOK[0xA5] = 0xA5;
        s_UNOK[0xA6] = 0xA6;
        s_UNOK[0xA7] = 0xA7;
        s_UNOK[0xA8] = 0xA8;
        s_UNOK[0xA9] = 0xA9;
        s_UNOK[0xAA] = 0xAA;
        s_UNOK[0xAB] = 0xAB;
        s_UNOK[0xAC] = 0xAC;
        s_UNOK[0xAD] = 0xAD;
        s_UNOK[0xAE] = 0xAE;
        s_UNOK[0xAF] = 0xAF;
        s_UNOK[0xB0] = 0xB0;
        s_UNOK[0xB1] = 0xB1;
        s_UNOK[0xB2] = 0xB2;
        s_UNOK[0xB3] = 0xB3;
        s_UNOK[0xB4] = 0xB4;
        s_UNOK[0xB5] = 0xB5;
        s_UNOK[0xB6] = 0xB6;
        s_UNOK[0xB7] = 0xB7;
        s_UNOK[0xB8] = 0xB8;
        s_UNOK[0xB9] = 0xB9;
        s_UNOK[0xBA] = 0xBA;
        s_UNOK[0xBB] = 0xBB;
        s_UNOK[0xBC] = 0xBC;
        s_UNOK[0xBD] = 0xBD;
        s_UNOK[0xBE] = 0xBE;
        s_UNOK[0xBF] = 0xBF;
        s_UNOK[0xC0] = 0xC0;
        s_UNOK[0xC1] = 0xC1;
        s_UNOK[0xC2] = 0xC2;
        s_UNOK[0xC3] = 0xC3;
        s_UNOK[0xC4] = 0xC4;
        s_UNOK[0xC5] = 0xC5;
        s_UNOK[0xC6] = 0xC6;
        s_UNOK[0xC7] = 0xC7;
        s_UNOK[0xC8] = 0xC8;
        s_UNOK[0xC9] = 0xC9;
        s_UNOK[0xCA] = 0xCA;
        s_UNOK[0xCB] = 0xCB;
        s_UNOK[0xCC] = 0xCC;
        s_UNOK[0xCD] = 0xCD;
        s_UNOK[0xCE] = 0xCE;
        s_UNOK[0xCF] = 0xCF;
        s_UNOK[0xD0] = 0x11E; // LATIN CAPITAL LETTER G WITH BREVE
        s_UNOK[0xD1] = 0xD1;
        s_UNOK[0xD2] = 0xD2;
        s_UNOK[0xD3] = 0xD3;
        s_UNOK[0xD4] = 0xD4;
        s_UNOK[0xD5] = 0xD5;
        s_UNOK[0xD6] = 0xD6;
        s_UNOK[0xD7] = 0xD7;
        s_UNOK[0xD8] = 0xD8;
        s_UNOK[0xD9] = 0xD9;
        s_UNOK[0xDA] = 0xDA;
        s_UNOK[0xDB] = 0xDB;
        s_UNOK[0xDC] = 0xDC;
        s_UNOK[0xDD] = 0x130; // LATIN CAPITAL LETTER I WITH DOT ABOVE
        s_UNOK[0xDE] = 0x15E; // LATIN CAPITAL LETTER S WITH CEDILLA
        s_UNOK[0xDF] = 0xDF;
        s_UNOK[0xE0] = 0xE0;
        s_UNOK[0xE1] = 0xE1;
        s_UNOK[0xE2] = 0xE2;
        s_UNOK[0xE3] = 0xE3;
        s_UNOK[0xE4] = 0xE4;
        s_UNOK[0xE5] = 0xE5;
        s_UNOK[0xE6] = 0xE6;
        s_UNOK[0xE7] = 0xE7;
        s_UNOK[0xE8] = 0xE8;
        s_UNOK[0xE9] = 0xE9;
        s_UNOK[0xEA] = 0xEA;
        s_UNOK[0xEB] = 0xEB;
        s_UNOK[0xEC] = 0xEC;
        s_UNOK[0xED] = 0xED;
        s_UNOK[0xEE] = 0xEE;
        s_UNOK[0xEF] = 0xEF;
        s_UNOK[0xF0] = 0x11F; // LATIN SMALL LETTER G WITH BREVE
        s_UNOK[0xF1] = 0xF1;
        s_UNOK[0xF2] = 0xF2;
        s_UNOK[0xF3] = 0xF3;
        s_UNOK[0xF4] = 0xF4;
        s_UNOK[0xF5] = 0xF5;
        s_UNOK[0xF6] = 0xF6;
        s_UNOK[0xF7] = 0xF7;
        s_UNOK[0xF8] = 0xF8;
        s_UNOK[0xF9] = 0xF9;
        s_UNOK[0xFA] = 0xFA;
        s_UNOK[0xFB] = 0xFB;
        s_UNOK[0xFC] = 0xFC;
        s_UNOK[0xFD] = 0x131; // LATIN SMALL LETTER DOTLESS I
        s_UNOK[0xFE] = 0x15F; // LATIN SMALL LETTER S WITH CEDILLA
        s_UNOK[0xFF] = 0xFF;
    }


    //
    //    UNOC with the ISO 8859-15 (Latin 9) replacements.
    //
    private static synchronized void buildLQ()
    {
        if (s_UNOLQ != null) {
            return;
        }

        // s_UNOC must exist before it is copied.
        buildC();
        s_UNOLQ = new int[256];
        for (int i = 0; i <= 0xFF; i++) {
            s_UNOLQ[i] = s_UNOC[i];
        }

        s_UNOLQ[0xA4] = 0x20AC; // EURO SIGN
        s_UNOLQ[0xA6] = 0x160; // LATIN CAPITAL LETTER S WITH CARON
        s_UNOLQ[0xA8] = 0x161; // LATIN SMALL LETTER S WITH CARON
        s_UNOLQ[0xB4] = 0x17D; // LATIN CAPITAL LETTER Z WITH CARON
        s_UNOLQ[0xB8] = 0x17E; // LATIN SMALL LETTER Z WITH CARON
        s_UNOLQ[0xBC] = 0x152; // LATIN CAPITAL LIGATURE OE
        s_UNOLQ[0xBD] = 0x153; // LATIN SMALL LIGATURE OE
        s_UNOLQ[0xBE] = 0x178; // LATIN CAPITAL LETTER Y WITH DIAERESIS
    }


    //
    //    Finnish variants of UNOA (UNOY) and UNOB (UNOZ): national letters
    //    replace [ \ ] ^ and, in UNOZ only, { | } ~.
    //
    private static synchronized void buildFinnish()
    {
        if (s_FINY != null) {
            return;
        }

        // Both Finnish tables are copies of the A and B tables, so those must be built first.
        buildAB();
        s_FINY = new int[s_UNOA.length];
        s_FINZ = new int[s_UNOB.length];
        System.arraycopy(s_UNOA, 0, s_FINY, 0, s_FINY.length);
        System.arraycopy(s_UNOB, 0, s_FINZ, 0, s_FINZ.length);

        s_FINZ[0x5B] = s_FINY[0x5B] = 0xC4; // Uppercase A with diaeresis.
        s_FINZ[0x5C] = s_FINY[0x5C] = 0xD6; // Uppercase O with diaeresis.
        s_FINZ[0x5D] = s_FINY[0x5D] = 0xC5; // Uppercase A with ring.
        s_FINZ[0x5E] = s_FINY[0x5E] = 0xDC; // Uppercase U with diaeresis.
        s_FINZ[0x7B] = 0xE4; // Lowercase a with diaeresis.
        s_FINZ[0x7C] = 0xF6; // Lowercase o with diaeresis.
        s_FINZ[0x7D] = 0xE5; // Lowercase a with ring.
        s_FINZ[0x7E] = 0xFC; // Lowercase u with diaeresis.
    }

    /**
     * Cargo-IMP allows upper case letters, digits, space, '-', '.', '/', CR and LF.
     */
    private static synchronized void buildCARGOIMP()
    {
        if (s_CARGOIMP != null) {
            return;
        }

        s_CARGOIMP = new int[256];
        Arrays.fill(s_CARGOIMP, -1);

        for (int i = 0x41; i <= 0x5a; i++) { //(A - Z)
            s_CARGOIMP[i] = (char) i;
        }
        for (int i = 0x30; i <= 0x39; i++) { //(0 - 9)
            s_CARGOIMP[i] = (char) i;
        }

        s_CARGOIMP[0x20] = (char) 0x20;
        s_CARGOIMP[0x2d] = (char) 0x2d;
        s_CARGOIMP[0x2e] = (char) 0x2e;
        s_CARGOIMP[0x2f] = (char) 0x2f;
        s_CARGOIMP[0x0a] = (char) 0x0a;
        s_CARGOIMP[0x0d] = (char) 0x0d;
    }

    /**
     * Printable ASCII plus CR, LF and byte 0xFA.
     */
    private static synchronized void buildAL3()
    {
        if (s_AL3 != null) {
            return;
        }

        s_AL3 = new int[256];
        for (int i = 0; i < 255; i++) {
            s_AL3[i] = ((i >= 0x20) && (i < 0x7F)) ? (char) i : -1;
        }
        s_AL3[0x0a] = (char) 0x0a;
        s_AL3[0x0d] = (char) 0x0d;
        s_AL3[0xfa] = (char) 0xfa;
    }

    /**
     * 0x1C - 0x7E plus CR and LF. The bytes 0x91 and 0x92 read as an apostrophe, and 0xD8 reads as
     * '0'.
     */
    private static synchronized void buildNCPDP()
    {
        if (s_NCPDP != null) {
            return;
        }

        s_NCPDP = new int[256];
        for (int i = 0; i < 255; i++) {
            s_NCPDP[i] = ((i >= 0x1c) && (i < 0x7F)) ? (char) i : -1;
        }
        s_NCPDP[0x0a] = (char) 0x0a;
        s_NCPDP[0x0d] = (char) 0x0d;
        s_NCPDP[0x91] = (char) 0x27;
        s_NCPDP[0x92] = (char) 0x27;
        s_NCPDP[0xd8] = (char) 0x30;
    }

    /**
     * Only the listed characters, space, '"', '\', and the control bytes 0x02, 0x03 and 0x1C -
     * 0x1E are allowed. Byte 0x62 reads as a space, and byte 0xD8 reads as '0'.
     */
    private static synchronized void buildTELCO()
    {
        if (s_TELCO != null) {
            return;
        }

        s_TELCO = new int[256];

        for (int i = 0; i < 255; i++) {
            s_TELCO[i] = -1;
        }

        final String s = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ~`!@#$%^&*()_-=+|{[]}:,<.>/?;'";

        for (int i = 0; i < s.length(); i++) {
            s_TELCO[s.charAt(i)] = s.charAt(i);
        }

        s_TELCO[0x20] = (char) 0x20;
        s_TELCO[0x22] = (char) 0x22;
        s_TELCO[0x5C] = (char) 0x5C;
        s_TELCO[0x02] = (char) 0x02;
        s_TELCO[0x03] = (char) 0x03;
        s_TELCO[0x1C] = (char) 0x1C;
        s_TELCO[0x1D] = (char) 0x1D;
        s_TELCO[0x1E] = (char) 0x1E;
        // The 'b' at 0x62 is absent from the allowed list, so this entry only remaps that byte to
        // a space.
        s_TELCO[0x62] = (char) 0x20;
        s_TELCO[0xD8] = (char) 0x30;
    }

    /**
     * Digits, upper case letters, CR, LF, space and the punctuation listed below.
     */
    private static synchronized void buildTRADACOMS()
    {
        if (s_TRADACOMS != null) {
            return;
        }

        s_TRADACOMS = new int[256];
        for (int i = 0; i < 255; i++) {
            s_TRADACOMS[i] = (((i >= 0x30) && (i <= 0x39)) || ((i >= 0x41) && (i <= 0x5A)) ? (char) i : -1);
        }

        s_TRADACOMS[0x0D] = (char) 0x0D; // CR
        s_TRADACOMS[0x0A] = (char) 0x0A; // LF
        s_TRADACOMS[0x20] = (char) 0x20; // < >
        s_TRADACOMS[0x26] = (char) 0x26; // <&>
        s_TRADACOMS[0x2A] = (char) 0x2A; // <*>
        s_TRADACOMS[0x28] = (char) 0x28; // <(>
        s_TRADACOMS[0x29] = (char) 0x29; // <)>
        s_TRADACOMS[0x2C] = (char) 0x2C; // <,>
        s_TRADACOMS[0x2D] = (char) 0x2D; // <->
        s_TRADACOMS[0x2E] = (char) 0x2E; // <.>
        s_TRADACOMS[0x2F] = (char) 0x2F; // </>
        s_TRADACOMS[0x25] = (char) 0x25; // <%>
        s_TRADACOMS[0x3F] = (char) 0x3F; // <?>
        s_TRADACOMS[0x27] = (char) 0x27; // <'>
        s_TRADACOMS[0x2B] = (char) 0x2B; // <+>
        s_TRADACOMS[0x3A] = (char) 0x3A; // <:>
        s_TRADACOMS[0x3D] = (char) 0x3D; // <=>
        s_TRADACOMS[0x5E] = (char) 0x5E; // <^>
    }
}
