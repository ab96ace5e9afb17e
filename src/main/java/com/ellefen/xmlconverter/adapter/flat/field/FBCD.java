/*
 * Decodes BCD digit fields in several nibble codings into a decimal string, then rescales it with
 * rescaleNumber. The instance convert uses the field's settings, and the static one takes explicit
 * arguments. Both run engine, which picks a nibble table by architecture name and reads bytes from
 * last to first, inserting digits at the front. It also handles sign and packing.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.StrBuilder;

public class FBCD extends Field
{
    /**
     * Each table maps a 4-bit nibble to its digit, or to -1 for a nibble that is not a digit in
     * that coding; -1 nibbles are skipped.
     */
    static private int[] NBCD = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1, -1, -1};
    static private int[] Excess_3 = {-1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1};
    static private int[] BCD2421 = {0, 1, 2, 3, 4, -1, -1, -1, -1, -1, -1, 5, 6, 7, 8, 9};
    static private int[] BCD84_2_1 = {0, -1, -1, -1, 4, 3, 2, 1, 8, 7, 6, 5, -1, -1, -1, 9};
    static private int[] BCD1401 = {-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, -1, -1, -1, -1, -1};
    static private int[] BCD4221 = {0, 1, 2, 3, -1, -1, -1, 5, 4, -1, -1, -1, 6, 7, 8, 9};

    public String convert(char[] data, int start, int end) { return engine(data, start, end, m_arch, m_packed, m_scale); }

    static public String convert(String data, String arch, boolean packed, int scale) {
        return engine(data.toCharArray(), 0, data.length(), arch, packed, scale);
    }

    static private String engine(char[] data, int start, int end, String arch, boolean packed, int scale)
    {
        if (end - start < 1) return "";
        int len = end - start;
        int[] decode = NBCD;
        boolean signed = false;

        // Any name not matched here keeps unsigned NBCD.
        if (arch.equals("NBCD Signed")) { decode = NBCD; signed = true; }
        else if (arch.equals("Excess-3")) decode = Excess_3;
        else if (arch.equals("BCD 4221")) decode = BCD4221;
        else if (arch.equals("BCD 2421")) decode = BCD2421;
        else if (arch.equals("BCD 84-2-1")) decode = BCD84_2_1;
        else if (arch.equals("IBM 1401 Signed")) { decode = BCD1401; signed = true; }
        else if (arch.equals("IBM 1401 Unsigned")) { decode = BCD1401; }

        StrBuilder sb = new StrBuilder(len);
        int i, c;
        boolean negative = false;
        // When signed, the low nibble of the last byte is the sign, and 11 or 13 means negative;
        // when packed, its high nibble is the last digit, appended first.
        if (signed) {
            if (packed) {
                c = decode[(((int)data[start + len - 1])>>4) & 0xf];
                if (c != -1) sb.append((char)('0'+c));
            }
            c = ((int)data[start + len - 1]) & 0xf;
            negative = (c == 11 || c == 13);
        }
        // Example, packed "NBCD Signed" bytes 0x12 0x3D: 3 is taken above, then byte 0 inserts 2
        // and 1 in front, and the sign gives "-123".
        for (i=len; i>0; ) {
            --i;
            // For signed data the low nibble of the last byte is the sign, so it is not decoded as
            // a digit.
            if (!signed || i < len - 1) {
                c = decode[((int)data[start + i]) & 0xf];
                if (c != -1) sb.insert(0, (char)('0'+c));
            }
            if (packed && (!signed || i < len - 1)) {
                c = decode[(((int)data[start + i])>>4) & 0xf];
                if (c != -1) sb.insert(0, (char)('0'+c));
            }
        }

        while (sb.length() > 1 && sb.charAt(0) == '0') sb.deleteCharAt(0);
        // A lone zero gets no minus sign.
        if (negative && sb.length() > 0 && (sb.charAt(0) != '0' || sb.length() > 1)) sb.insert(0, '-');

        return rescaleNumber(sb.toString(), scale);
    }
}
