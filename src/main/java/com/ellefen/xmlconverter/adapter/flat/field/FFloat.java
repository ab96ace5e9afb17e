/*
 * Decodes 4 bytes as an IEEE 754 float and returns its decimal text through rescaleNumber, with
 * the same special-value strings and short-field rule as the double case.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.Numbers;

public class FFloat extends Field {
    public String convert(char[] data, int start, int end) {
        if (end - start < 4) {
            return "";
        }

        long b1, b2, b3, b4;

        // m_endian true means the first byte is the most significant.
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

        // The cast keeps the low 32 bits, which are the float's bit pattern even when b1 is 128 or
        // more.
        int i = (int) ((b1 << 24) | (b2 << 16) | (b3 << 8) | b4);

        float f = Float.intBitsToFloat(i);
        if (f == Float.POSITIVE_INFINITY) {
            return "Infinity";
        }
        else if (f == Float.NEGATIVE_INFINITY) {
            return "-Infinity";
        }
        else if (Float.isNaN(f)) {
            return "NaN";
        }

        // An exponent from Float.toString moves into the scale: "1.0E-5" keeps the mantissa "1.0"
        // with scale m_scale - 5.
        String v = Float.toString(f);
        int e = v.indexOf('E');
        int s = m_scale;
        if (e != -1) {
            s += Numbers.toInteger(v, e + 1);
            v = v.substring(0, e);
        }
        return rescaleNumber(v, s);
    }
}
