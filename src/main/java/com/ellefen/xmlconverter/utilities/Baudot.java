package com.ellefen.xmlconverter.utilities;

import java.io.CharConversionException;

/**
 * Baudot (ITA2) coding for the X12 "ASB" filter. Each Baudot code is one char of value 0 to 31;
 * the text side is bytes of ASCII. Both directions start in letters shift.
 */
public class Baudot {

    /**
     * Codes 27 and 31 are marked 0xFFFF in both tables, so they never map to a char.
     */
    private static final int FIGS = 0x1B;
    private static final int LTRS = 0x1F;

    /** ASCII of each code in letters shift; 0xFFFF marks a shift code. */
    private static final char[] LETTERS = {
        '\0', 'E',  '\n', 'A',  ' ',  'S',  'I',  'U',
        '\r', 'D',  'R',  'J',  'N',  'F',  'C',  'K',
        'T',  'Z',  'L',  'W',  'H',  'Y',  'P',  'Q',
        'O',  'B',  'G',  0xFFFF, 'M',  'X',  'V',  0xFFFF
    };

    /**
     * ASCII of each code in figures shift; 0xFFFF marks a shift code or a national-use code
     * (F, G and H) that ITA2 leaves unassigned. 0x05 is WRU (ENQ), 0x07 is BEL.
     */
    private static final char[] FIGURES = {
        '\0', '3',  '\n', '-',  ' ',  '\'', '8',  '7',
        '\r', 0x05, '4',  0x07, ',',  0xFFFF, ':',  '(',
        '5',  '+',  ')',  '2',  0xFFFF, '6',  '0',  '1',
        '9',  '?',  0xFFFF, 0xFFFF, '.',  '/',  '=',  0xFFFF
    };

    /**
     * Decodes Baudot codes (chars 0 to 31; higher chars are cut to their low 5 bits) into ASCII
     * bytes. LTRS and FIGS change the shift and give no byte; unassigned figure codes are
     * dropped.
     */
    public static byte[] fromBaudot(char[] c, int off, int len) {
        // Each code gives at most one byte.
        byte[] bbuf = new byte[len];
        char[] shift = LETTERS;
        int o = 0;
        for (int i = off, e = off + len; i < e; i++) {
            // Only the low 5 bits are used, so any char maps to a code from 0 to 31.
            int code = c[i] & 0x1F;
            if (code == LTRS) {
                shift = LETTERS;
            }
            else if (code == FIGS) {
                shift = FIGURES;
            }
            else if (shift[code] != 0xFFFF) {
                bbuf[o++] = (byte)shift[code];
            }
        }
        if (o < bbuf.length) {
            byte[] old_bbuf = bbuf;
            bbuf = new byte[o];
            System.arraycopy(old_bbuf, 0, bbuf, 0, o);
        }
        return bbuf;
    }

    /**
     * Encodes ASCII bytes into Baudot codes (chars 0 to 31), adding LTRS or FIGS where the shift
     * changes. Lower-case letters are sent as capitals, since ITA2 has one case only.
     *
     * @throws CharConversionException for a byte that has no Baudot code
     */
    public static char[] toBaudot(byte[] b, int off, int len) throws CharConversionException {
        // At worst every byte needs a shift code before it, so twice len.
        char[] cbuf = new char[len * 2];
        boolean figures = false;
        int o = 0;
        for (int i = off, e = off + len; i < e; i++) {
            char ch = (char)(b[i] & 0xFF);
            if (ch >= 'a' && ch <= 'z')
                ch = (char)(ch - 'a' + 'A');
            // The current shift is tried first. NUL, CR, LF and space appear in both tables, so
            // they never force a shift. Input bytes are at most 0xFF, so the 0xFFFF markers never
            // match.
            int code = indexOf(figures ? FIGURES : LETTERS, ch);
            if (code < 0) {
                code = indexOf(figures ? LETTERS : FIGURES, ch);
                if (code < 0) {
                    throw new CharConversionException("No Baudot code for character 0x"
                        + Integer.toHexString(ch) + " at offset " + i);
                }
                // The new shift stays until a char is missing from it. "A1" gives 0x03, FIGS 0x1B,
                // 0x17.
                figures = !figures;
                cbuf[o++] = (char)(figures ? FIGS : LTRS);
            }
            cbuf[o++] = (char)code;
        }
        if (o < cbuf.length) {
            char[] old_cbuf = cbuf;
            cbuf = new char[o];
            System.arraycopy(old_cbuf, 0, cbuf, 0, o);
        }
        return cbuf;
    }

    private static int indexOf(char[] table, char ch) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] == ch)
                return i;
        }
        return -1;
    }
}
