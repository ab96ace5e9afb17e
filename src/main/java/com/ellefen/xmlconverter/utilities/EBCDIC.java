package com.ellefen.xmlconverter.utilities;

import java.nio.charset.Charset;

/**
 * EBCDIC translation tables of code page 037 (US/Canada), taken from the JDK charset "Cp037".
 * ANSI means ISO-8859-1 here: chars 0 to 255.
 */
public class EBCDIC {

    /** EBCDIC '?', given to chars that have no EBCDIC code. */
    private static final byte EBCDIC_QUESTION = 0x6F;

    /** EBCDIC byte of each ANSI char 0 to 255. */
    public static final byte[] m_ansi2ebcdic = new byte[256];

    /** ANSI char (0 to 255) of each EBCDIC byte. */
    public static final byte[] m_ebcdic2ansi = new byte[256];

    /** EBCDIC code pages known by number (IBM/Cp names). */
    private static final int[] CODE_PAGES = {
        37, 273, 277, 278, 280, 284, 285, 297, 500, 870, 871, 875, 1025, 1026, 1047,
        1140, 1141, 1142, 1143, 1144, 1145, 1146, 1147, 1148, 1149
    };

    static {
        // Decoding all 256 bytes at once yields the whole table in one call.
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++)
            all[i] = (byte)i;
        // If the JRE lacks the Cp037 charset, Charset.forName throws and the class fails to
        // initialize.
        char[] decoded = new String(all, Charset.forName("Cp037")).toCharArray();
        // Some JDKs decode 0x15 (NL) as LF, like 0x25. IBM's table for code page 037 gives it
        // NEL (0x85), which keeps the two tables one-to-one, so that FComp3 can get raw bytes
        // back through m_ansi2ebcdic.
        decoded[0x15] = '\u0085';

        // Cp037 holds all of ISO-8859-1, so every ANSI char gets a code; the '?' fill is only
        // a guard should a char decode above 255.
        for (int i = 0; i < 256; i++)
            m_ansi2ebcdic[i] = EBCDIC_QUESTION;
        for (int i = 0; i < 256; i++) {
            char c = decoded[i];
            // The decoding is one-to-one, so every slot of m_ansi2ebcdic is overwritten here.
            if (c < 256) {
                // Chars 128 to 255 are stored as negative bytes, so readers mask them with 0xFF.
                m_ebcdic2ansi[i] = (byte)c;
                m_ansi2ebcdic[c] = (byte)i;
            }
            else {
                m_ebcdic2ansi[i] = (byte)'?';
            }
        }
    }

    /**
     * Translates ANSI chars to EBCDIC, one char (0 to 255) per byte; chars above 255 become
     * EBCDIC '?'.
     */
    public static String toEBCDIC(String s) {
        char[] cbuf = new char[s.length()];
        for (int i = 0; i < cbuf.length; i++) {
            char c = s.charAt(i);
            // The mask undoes the byte sign: 'A' is stored as -63 and read back as 0xC1.
            cbuf[i] = (char)(0xFF & (c < 256 ? m_ansi2ebcdic[c] : EBCDIC_QUESTION));
        }
        return new String(cbuf);
    }

    /**
     * Translates EBCDIC chars (one byte each, 0 to 255) to ANSI; chars above 255 become '?'.
     */
    public static String fromEBCDIC(String s) {
        char[] cbuf = new char[s.length()];
        for (int i = 0; i < cbuf.length; i++) {
            char c = s.charAt(i);
            cbuf[i] = (c < 256) ? (char)(0xFF & m_ebcdic2ansi[c]) : '?';
        }
        return new String(cbuf);
    }

    /**
     * True for encoding names of EBCDIC code pages: any name containing "ebcdic", or IBM, Cp or
     * CCSID followed by the number of an EBCDIC code page (such as "Cp037", "IBM-1047",
     * "x-IBM875", "IBM01140"). Case is ignored.
     */
    public static boolean isEncodingEBCDIC(String encodingName) {
        if (encodingName == null)
            return false;
        // For example, "x-IBM875" becomes "ibm875", then "875", which is in the list.
        String s = encodingName.trim().toLowerCase();
        if (s.indexOf("ebcdic") >= 0)
            return true;
        if (s.startsWith("x-"))
            s = s.substring(2);
        if (s.startsWith("ibm"))
            s = s.substring(3);
        else if (s.startsWith("cp"))
            s = s.substring(2);
        else if (s.startsWith("ccsid"))
            s = s.substring(5);
        else
            return false;
        // One separator is allowed after the prefix, as in "IBM-1047" or "ibm_037".
        if (s.startsWith("-") || s.startsWith("_"))
            s = s.substring(1);
        // At most six digits keeps n within int range. Leading zeros are allowed: "IBM01140" gives
        // 1140.
        if (s.length() == 0 || s.length() > 6)
            return false;
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9')
                return false;
            n = n * 10 + (c - '0');
        }
        for (int i = 0; i < CODE_PAGES.length; i++) {
            if (CODE_PAGES[i] == n)
                return true;
        }
        return false;
    }
}
