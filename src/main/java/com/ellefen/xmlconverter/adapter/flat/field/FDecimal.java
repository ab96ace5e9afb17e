/*
 * Turns a 16-byte binary decimal into plain decimal text, or "" when fewer than 16 bytes are
 * given. The three 32-bit words form a 96-bit integer that is combined exactly in BigDecimal, then
 * signed and scaled from the header bytes.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.exception.InvalidFormatException;

import java.math.BigDecimal;

public class FDecimal extends Field {
    private static final BigDecimal TWO_TO_THE_32ND = new BigDecimal("4294967296");
    private static final BigDecimal TWO_TO_THE_64TH = new BigDecimal("18446744073709551616");

    public String convert(char[] data, int start, int end) throws InvalidFormatException {
        return engine(data, start, end);
    }

    /**
     * Reads from index 0 of data, with len acting as end.
     */
    public static String convert(char[] data, int len) throws InvalidFormatException {
        return engine(data, 0, len);
    }

    private static String engine(char[] data, int start, int end) throws InvalidFormatException {
        if (end - start < 16) {
            return "";
        }
        // 16 bytes, stored little-endian:
        // bytes 0-3 low, 4-7 mid and 8-11 high 32 bits of the integer value,
        // byte 14 is the scale (the power of 10 to divide the integer by),
        // the top bit of byte 15 is the sign (1 == negative).
        long hi = ((long) unsigned(data[start + 11]) << 24) + (unsigned(data[start + 10]) << 16) + (unsigned(data[start + 9]) << 8) + unsigned(data[start + 8]);
        long mi = ((long) unsigned(data[start + 7]) << 24) + (unsigned(data[start + 6]) << 16) + (unsigned(data[start + 5]) << 8) + unsigned(data[start + 4]);
        long lo = ((long) unsigned(data[start + 3]) << 24) + (unsigned(data[start + 2]) << 16) + (unsigned(data[start + 1]) << 8) + unsigned(data[start + 0]);
        BigDecimal bhi = BigDecimal.valueOf(hi);
        BigDecimal bmi = BigDecimal.valueOf(mi);
        BigDecimal blo = BigDecimal.valueOf(lo);
        // The words are weighted as hi * 2^64 + mi * 2^32 + lo, so hi 0, mi 1, lo 5 gives
        // 4294967301.
        bhi = bhi.multiply(TWO_TO_THE_64TH);
        bmi = bmi.multiply(TWO_TO_THE_32ND);
        BigDecimal big = bhi.add(bmi).add(blo);
        if ((unsigned(data[start + 15]) & 0x80) != 0) {
            big = big.negate();
        }
        // Scale 2 turns 12345 into 123.45. Only byte 14 holds the scale; bytes 12 and 13 and the
        // low bits of byte 15 aren't read.
        int scale = unsigned(data[start + 14]);
        if (scale != 0) {
            big = big.movePointLeft(scale);
        }
        try {
            // toPlainString keeps the result free of exponent notation.
            return big.toPlainString();
        } catch (Exception e) {
            throw new InvalidFormatException(e.getMessage(), e);
        }
    }

    /**
     * Returns the low 8 bits of the char as 0 to 255. Adding 256 doesn't change those bits, so
     * 0x1F0 gives 0xF0.
     */
    private static int unsigned(char b) {
        int t = b;
        t += 256;
        return 0xFF & t;
    }
}
