package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

/**
 * Base64 (RFC 4648) and radix-64 (RFC 4880: Base64 followed by a CRC-24 checksum) coding,
 * and decoding of "data:" URLs (RFC 2397).
 */
public class Base64 {

    private static final String ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** Value of each char below 128 in the alphabet, -1 when not in it. */
    private static final byte[] VALUES = new byte[128];

    static {
        for (int i = 0; i < VALUES.length; i++)
            VALUES[i] = -1;
        for (int i = 0; i < ALPHABET.length(); i++)
            VALUES[ALPHABET.charAt(i)] = (byte)i;
    }

    /**
     * Encodes bytes as Base64 with '=' padding, on one line (no line breaks).
     */
    public static char[] toBase64(byte[] b, int off, int len) {
        // Four chars for each started group of three bytes: len 4 gives 8 chars.
        char[] cbuf = new char[((len + 2) / 3) * 4];
        int o = 0;
        for (int i = off, e = off + len; i < e; i += 3) {
            // The last group may hold 1 or 2 bytes; the missing bytes count as zero.
            int n = Math.min(3, e - i);
            int v = (b[i] & 0xFF) << 16;
            if (n > 1)
                v |= (b[i+1] & 0xFF) << 8;
            if (n > 2)
                v |= b[i+2] & 0xFF;
            cbuf[o++] = ALPHABET.charAt((v >> 18) & 0x3F);
            cbuf[o++] = ALPHABET.charAt((v >> 12) & 0x3F);
            // Missing bytes become '='. One byte 0x4D gives "TQ==".
            cbuf[o++] = (n > 1) ? ALPHABET.charAt((v >> 6) & 0x3F) : '=';
            cbuf[o++] = (n > 2) ? ALPHABET.charAt(v & 0x3F) : '=';
        }
        return cbuf;
    }

    /**
     * Decodes Base64 chars. Whitespace and line breaks are skipped; the '=' padding of the last
     * group may be left out.
     *
     * @throws Base64DecodingException on a char outside the alphabet, a misplaced '=', or a
     * last group of a single char; the offset is the index into c.
     */
    public static byte[] fromBase64(char[] c, int off, int len) throws Base64DecodingException {
        // Room for all full groups plus a trailing unpadded group of up to 3 bytes. Whitespace
        // makes it larger than needed, and the surplus is trimmed below.
        byte[] bbuf = new byte[(len / 4) * 3 + 3];
        int o = 0;
        int acc = 0;    // bits of the current group
        int n = 0;      // chars of the current group, padding included
        int pad = 0;    // '=' chars of the current group
        int start = -1; // index of the first char of the current group
        boolean done = false;

        for (int i = off, e = off + len; i < e; i++) {
            char ch = c[i];
            if (isWhite(ch))
                continue;
            // After a padded group, only whitespace may follow.
            if (done) {
                throw new Base64DecodingException("Base64 data after the padding", i, ch);
            }
            if (n == 0)
                start = i;
            if (ch == '=') {
                // padding may only fill the third and fourth places of a group
                if (n < 2) {
                    throw new Base64DecodingException("Misplaced Base64 padding", i, ch);
                }
                pad++;
            }
            else {
                int v = (ch < 128) ? VALUES[ch] : -1;
                if (v < 0) {
                    throw new Base64DecodingException("Invalid Base64 character", i, ch);
                }
                // Data may not follow '=' inside a group, as in "AB=C".
                if (pad > 0) {
                    throw new Base64DecodingException("Base64 data after the padding", i, ch);
                }
                acc = (acc << 6) | v;
            }
            n++;
            if (n == 4) {
                // Only the data chars carry bits: "TQ==" has 2 data chars and gives one byte.
                o = flush(bbuf, o, acc, 4 - pad);
                done = pad > 0;
                acc = n = pad = 0;
            }
        }
        if (n > 0) {
            // One data char holds only 6 bits, less than a byte. "AB=" with partial padding is
            // accepted and gives one byte.
            if (n - pad < 2) {
                throw new Base64DecodingException("Incomplete Base64 group", start, -1);
            }
            o = flush(bbuf, o, acc, n - pad);
        }
        if (o < bbuf.length) {
            byte[] old_bbuf = bbuf;
            bbuf = new byte[o];
            System.arraycopy(old_bbuf, 0, bbuf, 0, o);
        }
        return bbuf;
    }

    /**
     * Writes the bytes of a group holding the given count (2 to 4) of data chars.
     */
    private static int flush(byte[] bbuf, int o, int acc, int chars) {
        // Left-aligns the bits in 24. "TQ" gives acc 0x4D0, shifted by 12 to 0x4D0000, giving the
        // byte 0x4D.
        acc <<= 6 * (4 - chars);
        bbuf[o++] = (byte)(acc >> 16);
        if (chars > 2)
            bbuf[o++] = (byte)(acc >> 8);
        if (chars > 3)
            bbuf[o++] = (byte)acc;
        return o;
    }

    /**
     * Encodes bytes as radix-64: the Base64 text followed by '=' and the four Base64 chars of the
     * 24-bit CRC of the data (RFC 4880), all on one line.
     */
    public static char[] toRadix64(byte[] b, int off, int len) {
        char[] body = toBase64(b, off, len);
        int crc = crc24(b, off, len);
        // The three CRC bytes, high byte first, always give exactly four chars with no padding.
        char[] sum = toBase64(new byte[] { (byte)(crc >> 16), (byte)(crc >> 8), (byte)crc }, 0, 3);
        // Five extra chars: '=' and the four checksum chars.
        char[] cbuf = new char[body.length + 5];
        System.arraycopy(body, 0, cbuf, 0, body.length);
        cbuf[body.length] = '=';
        System.arraycopy(sum, 0, cbuf, body.length + 1, 4);
        return cbuf;
    }

    /**
     * Decodes radix-64. When the data ends with '=' and four alphabet chars (whitespace
     * allowed in between, so a separate checksum line is fine), that is the checksum and it must
     * match the CRC-24 of the decoded data; without it the text is decoded as plain Base64.
     */
    public static byte[] fromRadix64(char[] c, int off, int len) throws Base64DecodingException {
        // find the last five significant chars
        int[] last = new int[5];
        int found = 0;
        // Scans back from the end, skipping whitespace, and records positions oldest first.
        for (int i = off + len - 1; i >= off && found < 5; i--) {
            if (!isWhite(c[i]))
                last[4 - found++] = i;
        }
        // Plain Base64 never has four alphabet chars after a '=', so this tail can only be a
        // checksum.
        boolean hasSum = found == 5 && c[last[0]] == '=';
        for (int k = 1; hasSum && k < 5; k++) {
            char ch = c[last[k]];
            hasSum = ch < 128 && VALUES[ch] >= 0;
        }
        if (!hasSum)
            return fromBase64(c, off, len);

        // The body is everything before the checksum's '='.
        byte[] bbuf = fromBase64(c, off, last[0] - off);
        // Four checksum chars always decode to three bytes.
        byte[] sum = fromBase64(c, last[0] + 1, off + len - last[0] - 1);
        int expected = ((sum[0] & 0xFF) << 16) | ((sum[1] & 0xFF) << 8) | (sum[2] & 0xFF);
        if (crc24(bbuf, 0, bbuf.length) != expected) {
            throw new Base64DecodingException("Radix-64 checksum mismatch", last[0], -1);
        }
        return bbuf;
    }

    /**
     * CRC-24 of RFC 4880.
     */
    private static int crc24(byte[] b, int off, int len) {
        // Each byte enters the top of the 24-bit register. A carry into bit 24 after a shift is
        // cleared by XOR with the polynomial.
        int crc = 0xB704CE;
        for (int i = off, e = off + len; i < e; i++) {
            crc ^= (b[i] & 0xFF) << 16;
            for (int k = 0; k < 8; k++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0)
                    crc ^= 0x1864CFB;
            }
        }
        return crc & 0xFFFFFF;
    }

    /**
     * True for the chars of Base64 text: the 64 alphabet chars and the '=' padding.
     */
    public static boolean isBase64Char(char c) {
        return c == '=' || (c < 128 && VALUES[c] >= 0);
    }

    private static boolean isWhite(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
    }

    /**
     * Returns the data of a "data:" URL: Base64 decoded when the header ends with ";base64",
     * otherwise the percent-decoded chars (non-ASCII chars taken as UTF-8).
     *
     * @throws MalformedURLException when the URL does not start with "data:", has no ',' or
     * holds a bad '%' escape
     */
    public static byte[] fromBase64URI(Base64URI uri) throws MalformedURLException, Base64DecodingException {
        String s = uri.m_uri;
        // The scheme is matched without regard to case.
        if (s == null || !s.regionMatches(true, 0, "data:", 0, 5)) {
            throw new MalformedURLException("Not a data URL: " + s);
        }
        int comma = s.indexOf(',', 5);
        if (comma < 0) {
            throw new MalformedURLException("No ',' in data URL: " + s);
        }
        // ";base64" counts only at the end of the header, in any case.
        boolean base64 = s.substring(5, comma).toLowerCase().endsWith(";base64");
        // Percent escapes are decoded before Base64, so "%3D" counts as '='.
        byte[] data = percentDecode(s, comma + 1);
        if (!base64)
            return data;
        // Bytes become chars 0 to 255; non-ASCII ones are outside the alphabet and rejected by
        // fromBase64.
        char[] cbuf = new char[data.length];
        for (int i = 0; i < data.length; i++)
            cbuf[i] = (char)(data[i] & 0xFF);
        return fromBase64(cbuf, 0, cbuf.length);
    }

    private static byte[] percentDecode(String s, int start) throws MalformedURLException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(s.length() - start);
        for (int i = start; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%') {
                // Two chars must follow '%', so a "%4" at the end is an error.
                int h = (i + 2 < s.length()) ? AdapterHelpers.isHexChar(s.charAt(i+1)) : -1;
                int l = (h >= 0) ? AdapterHelpers.isHexChar(s.charAt(i+2)) : -1;
                if (l < 0) {
                    throw new MalformedURLException("Bad '%' escape in data URL at " + i);
                }
                bos.write(h * 16 + l);
                // Skips the two hex digits; the loop adds one more.
                i += 2;
            }
            else if (ch < 128) {
                bos.write(ch);
            }
            else {
                // A surrogate pair is converted in one piece, so it gives one 4-byte UTF-8
                // sequence.
                int end = (Character.isHighSurrogate(ch) && i + 1 < s.length()) ? i + 2 : i + 1;
                byte[] utf8;
                try {
                    utf8 = s.substring(i, end).getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException uee) {
                    // UTF-8 is always supported
                    throw new IllegalStateException(uee);
                }
                bos.write(utf8, 0, utf8.length);
                i = end - 1;
            }
        }
        return bos.toByteArray();
    }

    /**
     * A "data:" URL (RFC 2397), such as "data:text/plain;base64,SGVsbG8=" or
     * "data:,Hello%20World". It is checked only when decoded by fromBase64URI.
     */
    public static class Base64URI {
        private final String m_uri;

        public Base64URI(String dataUri) {
            m_uri = dataUri;
        }
    }

    /**
     * Thrown when Base64 or radix-64 data cannot be decoded.
     */
    public static class Base64DecodingException extends IOException {
        /** serial version UID  for this class. */
        static final private long serialVersionUID = 5316487432216153870L;

        /**
         * The character index where the error was detected.
         */
        private int m_offset;

        /**
         * The invalid character detected, (char)-1 if none.
         */
        private char m_invalidCharacter = (char)-1;

        /**
         * This constructor takes a detailed message, the character
         * index at which the error was detected, and the character.
         *
         * @param msg is the detailed message associated with this exception
         * @param offset is the character index at which the error was detected
         * @param ch is the invalid character, or a negative value if none
         */
        public Base64DecodingException(String msg, int offset, int ch) {
            super(msg);
            m_offset = offset;
            // A negative ch leaves m_invalidCharacter at (char)-1, which is 0xFFFF.
            if (ch > -1) {
                m_invalidCharacter = (char)ch;
            }
        }

        /**
         * Returns the character index into the encoded buffer which caused this exception.
         */
        public int getOffset() {
            return m_offset;
        }

        /**
         * Returns the invalid character which caused this exception.
         */
        public char getInvalidCharacter() {
            return m_invalidCharacter;
        }
    }
}
