/*
 * Converts a 32-bit integer between text in XML and four raw byte-valued chars in EDI, using the
 * runtype's scale, numeric base, signedness, emit option and byte order. toEDI rescales the text,
 * cuts off any fraction and writes the low 32 bits. toXML reads the bytes back as an unsigned
 * value and makes it signed only for signed base-ten fields. It then passes the value to format,
 * which sample also uses for random example text.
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

public class GenericInteger extends ProtoType {

    @Override
    public String getExternalName() {
        return "INTEGER";
    }

    @Override
    public String getInternalName() {
        return "n32";
    }

    @Override
    public String getJavaType() {
        return "Integer";
    }

    @Override
    public String getDescription() {
        return "Integer (DWORD, 32-bit)";
    }

    @Override
    public int length() {
        return 4;
    }

    @Override
    public char[] padding() {
        return new char[] { '0', '\uffff' };
    }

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
    public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException {
        GenericRuntype grt = (GenericRuntype) rt;

        String n = raw;
        n = Numbers.rescale(raw, rt.scale(), '.', true);
        // A fractional part left after rescaling is cut off, not rounded, and warning 75 is
        // raised.
        if (n.indexOf('.') != -1) {
            dialect.getEDI().warning(75, context, raw);
            n = n.substring(0, n.indexOf('.'));
        }

        long v = Numbers.toLong(grt.getNumericBase().base(), n);

        // Only the low 32 bits of v are written. So -1 becomes four 0xFF bytes, and 258 becomes
        // 0x00,0x00,0x01,0x02, or 0x02,0x01,0x00,0x00 under LSB.
        char[] cbuf = new char[4];
        switch (grt.getNuxi()) {
            case LSB:
                cbuf[0] = (char) ((v >> 0L) & 0xFFL);
                cbuf[1] = (char) ((v >> 8L) & 0xFFL);
                cbuf[2] = (char) ((v >> 16L) & 0xFFL);
                cbuf[3] = (char) ((v >> 24L) & 0xFFL);
                break;
            default:
                cbuf[0] = (char) ((v >> 24L) & 0xFFL);
                cbuf[1] = (char) ((v >> 16L) & 0xFFL);
                cbuf[2] = (char) ((v >> 8L) & 0xFFL);
                cbuf[3] = (char) ((v >> 0L) & 0xFFL);
                break;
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

        // hi is 2^31. The assembled value is unsigned, in 0..2^32-1. A signed base-ten value at or
        // above hi has 2^32 subtracted, so 0xFFFFFFFF reads as 4294967295 - 4294967296 = -1.
        long hi = 2147483648L;

        long b1, b2, b3, b4;
        switch (grt.getNuxi()) {
            case LSB:
                b1 = raw.charAt(3) & 0xFF;
                b2 = raw.charAt(2) & 0xFF;
                b3 = raw.charAt(1) & 0xFF;
                b4 = raw.charAt(0) & 0xFF;
                break;
            default:
                b1 = raw.charAt(0) & 0xFF;
                b2 = raw.charAt(1) & 0xFF;
                b3 = raw.charAt(2) & 0xFF;
                b4 = raw.charAt(3) & 0xFF;
        }
        long i = (b1 << 24L) | (b2 << 16L) | (b3 << 8L) | (b4 << 0L);

        if ((grt.getNumericBase().base() == 10) && grt.getSigned() && (i >= hi)) {
            i -= (hi + hi);
        }

        return new String[] { format(grt, i), null };
    }

    private String format(GenericRuntype rt, long i) {

        // Zero is blanked only under BLANK_ON_ZERO; otherwise it formats as "0".
        if ((i == 0) && (rt.getEmit() == DataType.EMIT.BLANK_ON_ZERO)) {
            return "";
        }

        // i is negative only in base ten, whether it comes from toXML or sample, so the binary,
        // octal and hex forms see only non-negative values. Scale is applied in every base.
        String n = null;
        switch (rt.getNumericBase()) {
            case TWO:
                n = Long.toBinaryString(i);
                break;
            case EIGHT:
                n = Long.toOctalString(i);
                break;
            case TEN:
                n = Long.toString(i);
                break;
            case SIXTEEN:
                n = Long.toHexString(i);
                break;
        }
        if (rt.scale() != 0) {
            n = Numbers.rescale(n, -rt.scale(), '.', true);
        }
        return n;
    }

    @Override
    public String sample(Runtype rt) {
        GenericRuntype grt = (GenericRuntype) rt;

        // Each upper bound is itself a random draw, so samples cluster toward small numbers; a
        // quarter of base-ten samples are negated.
        long i = Numbers.random(0, Numbers.random(0, Numbers.random(0, 2147483646)));
        if ((Math.random() < 0.25) && (grt.getNumericBase() == DataType.BASE.TEN)) {
            i = -i;
        }
        return format(grt, i);
    }

}
