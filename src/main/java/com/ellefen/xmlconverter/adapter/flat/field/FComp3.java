/*
 * Decodes an IBM Comp-3 packed decimal field: two digits per byte, except the last byte, whose
 * high nibble is the final digit and whose low nibble is the sign. The result goes through
 * rescaleNumber with the scale.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.EBCDIC;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Field containing a number in IBM Comp-3 format.
 */
public class FComp3 extends Field
{
    public String convert(char[] data, int start, int end) {
        return engine(data, start, end, m_scale, m_region.getDocument().getIncoding());
    }

    static public String convert(String data, String encoding, int scale) {
        return engine(data.toCharArray(), 0, data.length(), scale, encoding);
    }

    static private String engine(char[] data, int start, int end, int scale, String encoding)
    {
        if (end - start < 1) return "";

        int i;
        // A field of only spaces yields "".
        for (i = start; i <= end; i++) {
            if (i == end) return "";
            if (data[i] != ' ') break;
        }

        StrBuilder sb = new StrBuilder((end - start) * 2 + 1);
        char c;

        if ("ebcdic".equalsIgnoreCase(encoding)) {
            char[] undo = new char[end - start];
            // For EBCDIC, each char is mapped through the table into a new array with start
            // rebased to 0, and the nibbles are read from the mapped values.
            for (i = start; i < end; i++) undo[i - start] = (char)EBCDIC.m_ansi2ebcdic[(int)data[i] & 0xff];
            data = undo; end -= start; start = 0;
        }

        int sign = (int)(data[end - 1]) & 0x0f;
        boolean negative = (sign == 0x0b) || (sign == 0x0d);
        if (negative) sb.append('-');
        for (int pos=start; pos<end-1; pos++) {
            c = (char)('0' + (((int)data[pos] & 0xf0) >> 4));
            // Leading zeros are skipped until a non-zero digit follows any minus sign. Example:
            // bytes 0x01 0x23 0x4D give "-1234".
            if (c != '0' || sb.length() > (negative ? 1 : 0)) sb.append(c);
            c = (char)('0' + ((int)data[pos] & 0x0f));
            if (c != '0' || sb.length() > (negative ? 1 : 0)) sb.append(c);
        }
        c = (char)('0' + (((int)data[end - 1] & 0xf0) >> 4));
        if (c >= '0' && c <= '9') sb.append(c);

        return rescaleNumber(sb.toString(), scale);
    }
}
