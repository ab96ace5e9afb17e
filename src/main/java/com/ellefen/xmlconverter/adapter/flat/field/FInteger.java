/*
 * Reads 4 bytes as a 32-bit integer, signed or unsigned according to m_signed, and returns its
 * decimal text through rescaleNumber with m_scale; a field under 4 bytes gives "".
 */
package com.ellefen.xmlconverter.adapter.flat.field;

public class FInteger extends Field {
    public String convert(char[] data, int start, int end) {
        if (end - start < 4) {
            return "";
        }

        long hi = 0x80000000L;
        long b1, b2, b3, b4;
        if (m_endian) {
            b1 = (data[start] & 0xFF);
            b2 = (data[start + 1] & 0xFF);
            b3 = (data[start + 2] & 0xFF);
            b4 = (data[start + 3] & 0xFF);
        }
        else {
            b1 = (data[start + 3] & 0xFF);
            b2 = (data[start + 2] & 0xFF);
            b3 = (data[start + 1] & 0xFF);
            b4 = (data[start] & 0xFF);
        }

        // Built in a long so that an unsigned value up to 4294967295 stays positive.
        long i = (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
        // Applies two's complement for signed fields: bytes FF FF FF FF give 4294967295 -
        // 4294967296 = -1, while unsigned they stay 4294967295.
        if (m_signed && i >= hi) {
            i -= (hi + hi);
        }

        String v = new String();
        v += i;

        return rescaleNumber(v, m_scale);
    }
}
