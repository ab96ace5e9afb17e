/*
 * Reads 8 bytes as a 64-bit integer, signed or unsigned according to m_signed and in the byte
 * order set by m_endian, and returns its decimal text through rescaleNumber with m_scale; a field
 * under 8 bytes gives "".
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.StrBuilder;

public class FLong extends Field {
    public String convert(char[] data, int start, int end) {
        if (end - start < 8) {
            return "";
        }

        long b1, b2, b3, b4, b5, b6, b7, b8;

        if (m_endian) {
            b1 = (data[start] & 0xFF);
            b2 = (data[start + 1] & 0xFF);
            b3 = (data[start + 2] & 0xFF);
            b4 = (data[start + 3] & 0xFF);
            b5 = (data[start + 4] & 0xFF);
            b6 = (data[start + 5] & 0xFF);
            b7 = (data[start + 6] & 0xFF);
            b8 = (data[start + 7] & 0xFF);
        }
        else {
            b1 = (data[start + 7] & 0xFF);
            b2 = (data[start + 6] & 0xFF);
            b3 = (data[start + 5] & 0xFF);
            b4 = (data[start + 4] & 0xFF);
            b5 = (data[start + 3] & 0xFF);
            b6 = (data[start + 2] & 0xFF);
            b7 = (data[start + 1] & 0xFF);
            b8 = (data[start] & 0xFF);
        }

        long l;
        /* unsigned value too large for a long: convert half of it, then double the decimal string */
        boolean fudge = !m_signed && b1 >= 128;
        if (fudge) {
            // Each byte is shifted one bit less and b8's low bit is dropped, giving the value
            // divided by 2, which fits in a positive long.
            l = (b1 << 55) | (b2 << 47) | (b3 << 39) | (b4 << 31) | (b5 << 23) | (b6 << 15) | (b7 << 7) | (b8 >> 1);
        }
        else {
            l = (b1 << 56) | (b2 << 48) | (b3 << 40) | (b4 << 32) | (b5 << 24) | (b6 << 16) | (b7 << 8) | b8;
        }

        String v = Long.toString(l);
        if (fudge) {
            // The leading 0 leaves room for a carry out of the top digit, and the dropped low bit
            // seeds the carry. With all bytes FF, half is 9223372036854775807 with bit 1, and
            // doubling gives 18446744073709551615.
            StrBuilder sb = new StrBuilder("0" + v);
            boolean carry = (b8 % 2) == 1;
            for (int i = sb.length() - 1; i >= 0; --i) {
                // Each digit is doubled and the carry from the digit to its right is added; a
                // result over 9 keeps its last digit and carries 1.
                int d = ((sb.charAt(i) - 48) * 2) + (carry ? 1 : 0);
                carry = d > 9;
                sb.setCharAt(i, (char)((d % 10) + 48));
            }
            v = sb.toString();
        }

        return rescaleNumber(v, m_scale);
    }
}
