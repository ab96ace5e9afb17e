/*
 * Converts a 64-bit integer between text in XML and eight raw byte-valued chars in EDI. toEDI
 * rescales the text, cuts off any fraction, parses it as a BigInteger in the configured base and
 * writes its low 64 bits in the runtype's byte order. toXML gathers the eight bytes most
 * significant first, and format renders them in base 2, 8, 10 or 16. Base ten has an unsigned path
 * for values above Long.MAX_VALUE. sample feeds format random bytes.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.math.BigInteger;

public class GenericLong extends ProtoType {

    @Override
    public String getExternalName() {
        return "LONG";
    }

    @Override
    public String getInternalName() {
        return "n64";
    }

    @Override
    public String getJavaType() {
        return "Long";
    }

    @Override
    public String getDescription() {
        return "Long Integer (QWORD, 64-bit)";
    }

    /**
     * ZERO_THEN_63_ONES is 2^63-1; ONE_THEN_64_ZEROS is (2^63-1)*2 + 2 = 2^64.
     */
    private static final BigInteger ZERO_THEN_63_ONES = BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigInteger ONE_THEN_64_ZEROS =
            ZERO_THEN_63_ONES
                    .add(ZERO_THEN_63_ONES)
                    .add(BigInteger.ONE)
                    .add(BigInteger.ONE);

    @Override
    public DataTypeFacet[] getFacets() {
        return FACETS;
    }

    public static final DataTypeFacet[] FACETS = {
        DataTypeFacet.SIGNED,
        DataTypeFacet.SAMPLE,
        DataTypeFacet.SCALE,
        DataTypeFacet.BASE,
        DataTypeFacet.EMIT,
        DataTypeFacet.NUXI
    };

    @Override
    public int length() {
        return 8;
    }

    @Override
    public char[] padding() {
        return new char[] { '0', '\uffff' };
    }

    @Override
    public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException {
        GenericRuntype grt = (GenericRuntype) rt;

        String n = raw;
        n = Numbers.rescale(raw, rt.scale(), '.', true);
        if (n.indexOf('.') != -1) {
            dialect.getEDI().warning(75, context, raw);
            n = n.substring(0, n.indexOf('.'));
        }

        BigInteger bi = new BigInteger(n, grt.getNumericBase().base());
        if ((grt.getNumericBase() == DataType.BASE.TEN) && !grt.getSigned() && (bi.compareTo(ZERO_THEN_63_ONES) > 0)) {
            bi.subtract(ONE_THEN_64_ZEROS);
        }
        // longValue keeps only the low 64 bits, so unsigned 18446744073709551615 encodes as eight
        // 0xFF bytes, the same as -1.
        long v = bi.longValue();

        // One byte per char, lowest byte first under LSB and highest first otherwise.
        char[] cbuf = new char[8];
        switch (grt.getNuxi()) {
            case LSB:
                cbuf[0] = (char) ((v >> 0L) & 0xFFL);
                cbuf[1] = (char) ((v >> 8L) & 0xFFL);
                cbuf[2] = (char) ((v >> 16L) & 0xFFL);
                cbuf[3] = (char) ((v >> 24L) & 0xFFL);
                cbuf[4] = (char) ((v >> 32L) & 0xFFL);
                cbuf[5] = (char) ((v >> 40L) & 0xFFL);
                cbuf[6] = (char) ((v >> 48L) & 0xFFL);
                cbuf[7] = (char) ((v >> 56L) & 0xFFL);
                break;
            default:
                cbuf[0] = (char) ((v >> 56L) & 0xFFL);
                cbuf[1] = (char) ((v >> 48L) & 0xFFL);
                cbuf[2] = (char) ((v >> 40L) & 0xFFL);
                cbuf[3] = (char) ((v >> 32L) & 0xFFL);
                cbuf[4] = (char) ((v >> 24L) & 0xFFL);
                cbuf[5] = (char) ((v >> 16L) & 0xFFL);
                cbuf[6] = (char) ((v >> 8L) & 0xFFL);
                cbuf[7] = (char) ((v >> 0L) & 0xFFL);
        }
        return new String(cbuf);
    }

    @Override
    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException {
        GenericRuntype grt = (GenericRuntype) rt;
        String[] enough = validateRawSize(dialect, rt, context, raw);
        if (enough != null) {
            return enough;
        }

        // bb[0] always holds the most significant byte; under LSB the raw chars are read from the
        // end.
        long[] bb = new long[8];
        switch (grt.getNuxi()) {
            case LSB:
                bb[0] = raw.charAt(7) & 0xFF;
                bb[1] = raw.charAt(6) & 0xFF;
                bb[2] = raw.charAt(5) & 0xFF;
                bb[3] = raw.charAt(4) & 0xFF;
                bb[4] = raw.charAt(3) & 0xFF;
                bb[5] = raw.charAt(2) & 0xFF;
                bb[6] = raw.charAt(1) & 0xFF;
                bb[7] = raw.charAt(0) & 0xFF;
                break;
            default:
                bb[0] = raw.charAt(0) & 0xFF;
                bb[1] = raw.charAt(1) & 0xFF;
                bb[2] = raw.charAt(2) & 0xFF;
                bb[3] = raw.charAt(3) & 0xFF;
                bb[4] = raw.charAt(4) & 0xFF;
                bb[5] = raw.charAt(5) & 0xFF;
                bb[6] = raw.charAt(6) & 0xFF;
                bb[7] = raw.charAt(7) & 0xFF;
        }

        return new String[] { format(grt, bb), null };
    }

    private String format(GenericRuntype rt, long[] bb) {
        // An all-zero value returns at once: "" under BLANK_ON_ZERO, "0" otherwise. No base or
        // scale handling is done.
        if ((bb[0] | bb[1] | bb[2] | bb[3] | bb[4] | bb[5] | bb[6] | bb[7]) == 0) {
            return (rt.getEmit() == DataType.EMIT.BLANK_ON_ZERO) ? "" : "0";
        }

        String v = null;
        long l;
        switch (rt.getNumericBase()) {
            // Long.toBinaryString, toOctalString and toHexString treat the long as unsigned, so a
            // set top bit needs no special case here; only base ten applies the scale.
            case TWO:
                l = (bb[0] << 56L) | (bb[1] << 48L) | (bb[2] << 40L) | (bb[3] << 32L) | (bb[4] << 24L) | (bb[5] << 16L) | (bb[6] << 8L)
                        | (bb[7] << 0L);
                v = Long.toBinaryString(l);
                break;
            case EIGHT:
                l = (bb[0] << 56L) | (bb[1] << 48L) | (bb[2] << 40L) | (bb[3] << 32L) | (bb[4] << 24L) | (bb[5] << 16L) | (bb[6] << 8L)
                        | (bb[7] << 0L);
                v = Long.toOctalString(l);
                break;
            case TEN:
                // An unsigned value with the top bit set exceeds Long.MAX_VALUE. So the bytes are
                // shifted right one bit to form half the value, which fits in a long, and the
                // decimal string is doubled afterwards.
                boolean fudge = rt.getSigned() == false && bb[0] >= 0x80;
                if (fudge) {
                    l = (bb[0] << 55L) | (bb[1] << 47L) | (bb[2] << 39L) | (bb[3] << 31L) | (bb[4] << 23L) | (bb[5] << 15L)
                            | (bb[6] << 7L) | (bb[7] >> 1L);
                    // The extra leading "0" leaves room for the carry out of the top digit when
                    // doubling.
                    StrBuilder sb = new StrBuilder("0" + Long.toString(l));
                    // The dropped low bit seeds the carry, so doubling restores it. For eight 0xFF
                    // bytes the half is 9223372036854775807, and doubling "09223372036854775807"
                    // with carry 1 gives "18446744073709551615".
                    boolean carry = (bb[7] % 2L) == 1L;
                    for (int i = sb.length() - 1; i >= 0; i--) {
                        int d = ((sb.charAt(i) - 0x30) * 2) + (carry ? 1 : 0);
                        carry = d > 9;
                        sb.setCharAt(i, (char) ((d % 10) + 0x30));
                    }
                    // The spare leading digit is removed again if no carry reached it.
                    if (sb.charAt(0) == '0') {
                        sb.deleteCharAt(0);
                    }
                    v = sb.toString();
                } else {
                    // Signed values, and unsigned ones below 2^63, fit a long directly; a signed
                    // value with the top bit set prints as negative.
                    l = (bb[0] << 56L) | (bb[1] << 48L) | (bb[2] << 40L) | (bb[3] << 32L) | (bb[4] << 24L) | (bb[5] << 16L) | (bb[6] << 8L)
                            | (bb[7] << 0L);
                    v = Long.toString(l);
                }
                if (rt.scale() != 0) {
                    v = Numbers.rescale(v, -rt.scale(), '.', true);
                }
                break;
            case SIXTEEN:
                l = (bb[0] << 56L) | (bb[1] << 48L) | (bb[2] << 40L) | (bb[3] << 32L) | (bb[4] << 24L) | (bb[5] << 16L) | (bb[6] << 8L)
                        | (bb[7] << 0L);
                v = Long.toHexString(l);
                break;
        }
        return v;
    }

    @Override
    public String sample(Runtype rt) {
        long[] bb = { 0, 0, 0, 0, 0, 0, 0, 0 };

        // Byte positions lo..hi are filled with random bytes and the rest stay zero, so samples
        // vary widely in size. The XOR steps swap lo and hi when they come out reversed.
        int lo = Numbers.random(0, bb.length - 1);
        int hi = Numbers.random(0, bb.length - 1);
        if (lo > hi) {
            lo = lo ^ hi;
            hi = lo ^ hi;
            lo = lo ^ hi;
        }
        for (int i = lo; i <= hi; i++) {
            bb[i] = Numbers.random(0, 255);
        }
        return format((GenericRuntype) rt, bb);
    }

}
