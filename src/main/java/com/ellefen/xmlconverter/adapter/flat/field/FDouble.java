/*
 * Decodes 8 bytes as an IEEE 754 double and returns its decimal text through rescaleNumber. It
 * returns "Infinity", "-Infinity" or "NaN" for the special values and "" for a field under 8
 * bytes.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.Numbers;

public class FDouble extends Field {
    public String convert(char[] data, int start, int end) {
        if (end - start < 8) {
            return "";
        }

        long b1, b2, b3, b4, b5, b6, b7, b8;

        // When m_endian is true the first byte is the most significant; otherwise the bytes are
        // read in reverse. Either way b1 ends up holding the sign and exponent bits.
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

        // The bytes are held in longs so that shifts up to 56 keep all 64 bits.
        long l = (b1 << 56) | (b2 << 48) | (b3 << 40) | (b4 << 32) | (b5 << 24) | (b6 << 16) | (b7 << 8) | b8;

        double d = Double.longBitsToDouble(l);
        if (d == Double.POSITIVE_INFINITY) {
            return "Infinity";
        }
        else if (d == Double.NEGATIVE_INFINITY) {
            return "-Infinity";
        }
        else if (Double.isNaN(d)) {
            return "NaN";
        }

        // Double.toString uses exponent form for very large or small values, such as "1.5E10". The
        // mantissa "1.5" is kept and 10 is added to m_scale, so rescaleNumber gets one scale
        // covering both.
        String v = Double.toString(d);
        int e = v.indexOf('E');
        int s = m_scale;
        if (e != -1) {
            s += Numbers.toInteger(v, e + 1);
            v = v.substring(0, e);
        }

        return rescaleNumber(v, s);
    }
}
