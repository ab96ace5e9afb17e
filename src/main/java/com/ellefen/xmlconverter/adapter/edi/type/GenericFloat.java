/*
 * Converts a 32-bit IEEE single-precision float between text in XML and four raw byte-valued chars
 * in EDI. toEDI parses the text, including infinity and NaN spellings, and splits the bit pattern
 * into bytes in the runtype's NUXI order. toXML reassembles those bytes, names the special values,
 * folds any exponent into the scale and strips redundant zeros. Both directions cast the runtype
 * to GenericRuntype.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;

public class GenericFloat extends ProtoType {

    @Override
    public String getExternalName() {
        return "FLOAT";
    }

    @Override
    public String getInternalName() {
        return "nf";
    }

    @Override
    public String getJavaType() {
        return "Float";
    }

    @Override
    public String getDescription() {
        return "IEEE Single Precision Floating Point (32-bit)";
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
    public String sample(Runtype rt) {
        return "";
    }

    @Override
    public DataTypeFacet[] getFacets() {
        return FACETS;
    }

    public static final DataTypeFacet[] FACETS = {
        DataTypeFacet.SAMPLE,
        DataTypeFacet.SCALE,
        DataTypeFacet.NUXI
    };

    @Override
    public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException {
        GenericRuntype grt = (GenericRuntype) rt;
        float f;
        // Only spaces and tabs are trimmed before lowercasing, so "INF", "+Inf" and "NaN" all
        // reach the special cases below; blank input encodes as 0.0.
        String n = Str.trim(raw, " \t").toLowerCase();
        if (n.trim().length() == 0) {
            f = 0.0f;
        } else if (n.trim().startsWith("inf") || n.trim().startsWith("+inf")) {
            f = Float.POSITIVE_INFINITY;
        } else if (n.trim().startsWith("-inf")) {
            f = Float.NEGATIVE_INFINITY;
        } else if (n.trim().equals("nan")) {
            f = Float.NaN;
        } else {
            try {
                // toXML applies the negated scale, so the two directions mirror each other.
                if (rt.scale() != 0) {
                    n = Numbers.rescale(n, rt.scale(), '.', true);
                }
                f = Float.parseFloat(n);
            } catch (NumberFormatException nfe) {
                dialect.getEDI().error(12, nfe, context, raw);
                f = Float.NaN;
            }
        }
        int v = Float.floatToIntBits(f);

        // Each char holds one byte 0-255 of the bit pattern, so 1.0f (bits 0x3F800000) becomes
        // 0x3F,0x80,0x00,0x00, or 0x00,0x00,0x80,0x3F under LSB.
        char[] cbuf = new char[4];
        switch (grt.getNuxi()) {
            case LSB:
                cbuf[0] = (char) ((v >> 0) & 0xFF);
                cbuf[1] = (char) ((v >> 8) & 0xFF);
                cbuf[2] = (char) ((v >> 16) & 0xFF);
                cbuf[3] = (char) ((v >> 24) & 0xFF);
                break;
            default:
                cbuf[0] = (char) ((v >> 24) & 0xFF);
                cbuf[1] = (char) ((v >> 16) & 0xFF);
                cbuf[2] = (char) ((v >> 8) & 0xFF);
                cbuf[3] = (char) ((v >> 0) & 0xFF);
        }
        return new String(cbuf);
    }

    @Override
    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException {
        // A non-null result from validateRawSize is returned unchanged, and no bytes are decoded.
        String[] enough = validateRawSize(dialect, rt, context, raw);
        if (enough != null) {
            return enough;
        }

        GenericRuntype grt = (GenericRuntype) rt;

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
        long m = (b1 << 24L) | (b2 << 16L) | (b3 << 8L) | (b4 << 0L);
        int m2 = (int) m;
        float f = Float.intBitsToFloat(m2);

        if (f == Float.POSITIVE_INFINITY) {
            return new String[] { "Infinity", null };
        } else if (f == Float.NEGATIVE_INFINITY) {
            return new String[] { "-Infinity", null };
        } else if (Float.isNaN(f)) {
            return new String[] { "NaN", null };
        }

        String v = Float.toString(f);

        // Float.toString switches to scientific notation for large and small magnitudes, such as
        // "1.0E10"; the exponent is added to the scale and cut from the text, so a single rescale
        // places the decimal point.
        int e = v.indexOf('E');

        int s = rt.scale();
        if (e != -1) {
            s += Numbers.toInteger(v, e + 1);
            v = v.substring(0, e);
        }

        if (s != 0) {
            v = Numbers.rescale(v, -s, '.', true);
        }

        // Leading zeros are always stripped, but trailing zeros and a final point are stripped
        // only when a point is present: "0.5" gives ".5", "1.0" gives "1", and 0.0 with scale zero
        // gives an empty string.
        int l = 0, r = v.length();
        while ((l < r) && (v.charAt(l) == '0')) {
            l++;
        }
        if (v.indexOf('.') != -1) {
            while ((l < r) && (v.charAt(r - 1) == '0')) {
                r--;
            }
            if (v.charAt(r - 1) == '.') {
                r--;
            }
        }
        return new String[] { v.substring(l, r), null };
    }

}
