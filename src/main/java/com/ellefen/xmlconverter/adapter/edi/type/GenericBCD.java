/*
 * Encodes decimal numbers as binary-coded digits: one digit per char when unpacked, two per char
 * when packed, each digit's code taken from the architecture's digits table. toEDI strips signs
 * and separators, rescales by the runtime scale, drops any fraction, appends an optional sign or
 * unsigned marker, then builds the value right to left so that marker sits at the low end of the
 * last char. toXML walks the same layout back, reading the sign from the low nibble of the last
 * char and restoring the decimal point with the negated scale. NBCD is always signed, BCD1401
 * follows the signed setting, and other architectures are treated as unsigned.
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
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class GenericBCD
extends ProtoType {

    public GenericBCD() {
        // marker scale for the BCD type
        m_scale = VARIABLE_SCALE;
    }


    @Override
    public String getExternalName() {
        return "BCD";
    }


    @Override
    public String getInternalName() {
        return "nbcd";
    }


    @Override
    public String getJavaType() {
        return "BigDecimal";
    }


    @Override
    public String getDescription() {
        return "BCD Number";
    }


    @Override
    public int length() {
        return -1;
    }


    @Override
    public char[] padding() {
        return new char[] {
            '0', '\uffff'
        };
    }


    @Override
    public DataTypeFacet[] getFacets() {return FACETS;}
    public static final DataTypeFacet[] FACETS = new DataTypeFacet[] {
        DataTypeFacet.ARCH, DataTypeFacet.PACKED,
        DataTypeFacet.SAMPLE, DataTypeFacet.SCALE, DataTypeFacet.SIGNED,
        DataTypeFacet.POSITIVE, DataTypeFacet.NEGATIVE, DataTypeFacet.UNSIGN,
        DataTypeFacet.LPAD
    };


    @Override
    public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
    throws ConverterException {
        GenericRuntype grt = (GenericRuntype)rt;

        StrBuilder sb = new StrBuilder();
        Boolean pack = grt.getPacked() ? false : null; // null - unpacked, true - next digit goes into the high nibble of the first char
        // The sign is taken from a '-' or '+' anywhere in the text, not only at the ends.
        boolean negative = raw.indexOf('-') > -1;
        boolean positive = raw.indexOf('+') > -1;
        String n = Str.remove(raw, "+-, \r\n\t");

        // Rescaling happens before the fraction check, so only digits still behind the point after
        // rescaling are cut off, with warning 75.
        n = Numbers.rescale(n, grt.scale(), '.', true);
        int dot = n.indexOf('.');
        if (dot != -1) {
            if (dialect != null)
                dialect.getEDI().warning(75, context, raw);
            n = n.substring(0, dot);
        }

        // The error is only reported here; whether a sign nibble is written depends on the
        // architecture check that follows.
        if (!grt.getSigned() && (negative || positive)) {
            if (dialect != null)
                dialect.getEDI().error(173, context, raw);
        }

        boolean signed = false;
        if (grt.getBCDArchitecture() == DataType.ARCH.NBCD) signed = true;
        if (grt.getBCDArchitecture() == DataType.ARCH.BCD1401) signed = grt.getSigned();

        final char POSITIVE = grt.getPositive() == '\uffff' ? 12 : grt.getPositive();
        final char NEGATIVE = grt.getNegative() == '\uffff' ? 13 : grt.getNegative();
        if (signed) {
            if (negative)
                sb.append(NEGATIVE);
            else // may include '+' sign
                sb.append(POSITIVE);
            // In packed mode the sign takes the low nibble of the last char, so flipping the state
            // makes the first digit fill the high nibble of that same char.
            pack = pack == null ? null : !pack; // flip pack state
        } else if (grt.getUnSign() != '\uffff') { // unsigned marker nibble
            sb.append(grt.getUnSign());
            pack = pack == null ? null : !pack; // flip pack state
        }

        // build BCD string starting from the least significant digit
        for (int i=n.length()-1; i>=0; i--) {
            char digit = digit(n.charAt(i), grt);
            // Characters outside 0 to 9, and digits the table cannot encode, are skipped.
            if (digit != '\uffff') {
                if (pack == null)
                    sb.insert(0, digit);
                else if (pack) {
                    sb.setCharAt(0, (char)(sb.charAt(0) | digit << 4));
                    pack = false;
                } else {
                    sb.insert(0, digit);
                    pack = true;
                }
            }
        }

        // Unpacked values pad with the encoded zero digit and packed ones with a char of 0, unless
        // a left-pad character is configured.
        char lpad = pack == null ? digit('0', grt) : 0; // left pad character to use when numeric is right justified
        if (grt.getLeftPadCharacters() != null && grt.getLeftPadCharacters().length() > 0)
            lpad = grt.getLeftPadCharacters().charAt(0);

        if (rt.minimum() > 0) {
            while (sb.length() < rt.minimum())
                sb.insert(0, lpad);
        }

        String cooked = sb.toString();
        // When validateCookedSize returns false, the value is replaced by a run of pad characters
        // as long as the minimum rather than by a cut version.
        if (!validateCookedSize(dialect, grt, context, cooked))
            return Str.fill(lpad, rt.minimum());
        return cooked;
    }


    @Override
    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
    throws ConverterException {
        GenericRuntype grt = (GenericRuntype)rt;
        // decode maps each nibble value to its digit, with -1 for nibbles that are not digits;
        // those are skipped below.
        int[] decode = grt.getBCDArchitecture().digits();

        boolean signed = false;
        if (grt.getBCDArchitecture() == DataType.ARCH.NBCD) signed = true;
        if (grt.getBCDArchitecture() == DataType.ARCH.BCD1401) signed = grt.getSigned();
        boolean packed = grt.getPacked();

        StrBuilder sb = new StrBuilder();
        boolean negative = false;

        if (signed) {
            if (packed) {
                // grab packed digit from last byte
                int c = decode[(raw.charAt(raw.length()-1) >> 4) & 0x0f];
                if (c != -1) {
                    sb.append((char)(c + '0'));
                }
            }
            // grab unpacked sign digit from last byte
            {
                int c = raw.charAt(raw.length()-1) & 0x0f;
                // Without a custom negative marker, 11 and 13 count as negative and every other
                // sign nibble as positive.
                if (grt.getNegative() == '\uffff') {
                    negative = c == 11 || c == 13;
                } else {
                    negative = (grt.getNegative() == c);
                }
            }
        }

        // For signed data the loop starts one char earlier, so the last char, already read for its
        // sign, is not decoded again.
        for (int i=signed ? raw.length()-1 : raw.length(); i>0;) {
            i--;
            if (!signed || i < raw.length()) {
                int c = decode[raw.charAt(i) & 0x0f];
                if (c != -1) {
                    sb.insert(0, (char)(c + '0'));
                }
            }
            // The high nibble is inserted after the low one so it ends up in front, matching the
            // order toEDI wrote them. Example: [0x12, 0x3D] yields 3 and a negative sign from the
            // last char, then 2 and 1, giving "-123".
            if (packed) {
                int c = decode[(raw.charAt(i) >> 4) & 0x0f];
                if (c != -1) {
                    sb.insert(0, (char)(c + '0'));
                }
            }
        }

        while (sb.length() > 1 && sb.charAt(0) == '0') sb.deleteCharAt(0);
        // A minus is added only when something other than a lone 0 remains, so negative zero comes
        // out as "0".
        if (negative && (sb.charAt(0) != '0' || sb.length() > 1)) sb.insert(0, '-');

        return new String[] {
            Numbers.rescale(sb.toString(), -grt.scale(), '.', true),
            null
        };
    }


    @Override
    public String sample(Runtype rt) {
        try {
            // The sample is the encoding of zero with no dialect, so the null checks in toEDI skip
            // the warning and error calls. Any ConverterException yields an empty sample.
            return toEDI(null, rt, "0", null);
        } catch (ConverterException ce) {
            return "";
        }
    }


    private static char digit(char c, GenericRuntype rt) {
        if (c < '0' || c > '9') return '\uffff';
        c -= '0';
        int[] digits = rt.getBCDArchitecture().digits();
        for (int i=0; i<digits.length; i++) {
            if (digits[i] == c) return (char)i;
        }
        return '\uffff';
    }

}
