/*
 * Converts decimal numbers between XML text and EDI text fields. toEDI strips signs and
 * separators, rescales by the runtype scale and swaps in the dialect decimal character. It then
 * enforces the fractional digit count, adds a sign and pads to the minimum width; fixed-width and
 * delimited layouts measure that width differently. toXML reverses this: it removes whitespace,
 * sign and grouping characters, restores '.' as the decimal point, drops configured characters,
 * undoes the scale and prefixes '-' when the raw value held a minus sign. sample builds random
 * digit strings for the same runtype.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericSegment;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class GenericNumber extends ProtoType {
    public String getExternalName() {
        return "NUMBER";
    }

    public String getInternalName() {
        return "n";
    }

    public String getJavaType() {
        return "BigDecimal";
    }

    public String getDescription() {
        return "Number Stored as Text";
    }

    public int length() {
        return -1;
    }

    public char[] padding() {
        // Index 0 is the default left pad and index 1 the default right pad; 0xFFFF marks no pad
        // character, so numbers zero-fill on the left by default.
        return new char[] { '0', 0xFFFF };
    }

    public DataTypeFacet[] getFacets() {
        return FACETS;
    }

    public static final DataTypeFacet[] FACETS = { DataTypeFacet.SCALE, DataTypeFacet.DECIMAL, DataTypeFacet.DIGITS,
            DataTypeFacet.DROP, DataTypeFacet.PLUS, DataTypeFacet.MINUS, DataTypeFacet.LPAD, DataTypeFacet.RPAD,
            DataTypeFacet.SIGNED, DataTypeFacet.SAMPLE };

    public String toEDI(Dialect i_dialect, Runtype i_runtype, String i_xmlRaw, EDIContext i_context) throws ConverterException {
        if (i_xmlRaw == null || i_xmlRaw.length() == 0)
            return "";

        GenericRuntype rt = (GenericRuntype) i_runtype;

        char dec = decimal(i_dialect, i_runtype);
        // Negativity is taken from a '-' anywhere in the input, before the next step strips all
        // sign characters.
        boolean negative = (i_xmlRaw.indexOf('-') != -1);

        String n = Numbers.rescale(Str.remove(i_xmlRaw, "+-, \r\n\t"), i_runtype.scale(), '.', true);

        if (dec != '.')
            n = n.replace('.', dec);

        // Fixed means the field has one exact width inside a FIXED-layout segment; only then does
        // a positive value get a space when no plus sign is set, and only then is the full string
        // length checked against the width.
        boolean fixed = (i_runtype.minimum() == i_runtype.maximum()
                && ((GenericSegment) i_context.getSegment()).getLayout() == GENERIC.LAYOUT.FIXED);

        int dot = n.indexOf(dec);

        // Too many fractional digits drops the whole fraction rather than rounding: "3.145" with
        // two allowed digits becomes "3", and the padding below turns that into "3.00".
        if (dot != -1 && rt.getFractionalDigits() >= 0 && n.length() - dot - 1 > rt.getFractionalDigits()) {
            i_dialect.getEDI().warning(75, i_context, i_xmlRaw);

            n = n.substring(0, n.indexOf(dec));
            dot = -1;
        }

        // Pads the fraction with zeros to exactly the configured count, adding the decimal
        // character first if it is absent: "12" with two digits becomes "12.0" and then "12.00".
        if (rt.getFractionalDigits() > 0) {
            if (dot == -1) {
                dot = n.length();

                n += dec + "0";
            }

            for (; n.length() - dot - 1 < rt.getFractionalDigits();)
                n += '0';
        }

        char minus = (rt.getMinusSign() == 0xFFFF) ? '-' : rt.getMinusSign();
        char plus = rt.getPlusSign();
        char sign = 0xFFFF;
        // Numbers are left-aligned, meaning padded on the left, unless only a right pad is
        // configured.
        boolean leftAlign = padding()[0] != 0xFFFF;

        if (rt.getLeftPadCharacters() == null && rt.getRightPadCharacters() != null)
            leftAlign = false;

        String pad = (leftAlign) ? rt.getLeftPadCharacters() : rt.getRightPadCharacters();
        char padchar;
        // Pad character precedence is the first configured pad character, then the dialect numeric
        // pad symbol when fromNumpad() exceeds 1, then this type's default for the chosen side.
        if (pad != null)
            padchar = (pad.charAt(0));
        else {
            if (i_dialect.getSymbol().fromNumpad() > 1)
                padchar = i_dialect.getSymbol().charNumpad();
            else
                padchar = padding()[leftAlign ? 0 : 1];
        }

        boolean checkLength = i_dialect.getEDI().getCheckLength();
        if (rt.getSigned()) {
            if (negative)
                sign = minus;
            else {
                if (fixed) {
                    if (plus == 0xFFFF)
                        sign = ' ';
                    else
                        sign = plus;
                } else {
                    // In delimited output a plus sign is written only when one is configured and
                    // it cannot be confused with the pad character.
                    if (plus != 0xFFFF && (plus != padchar || padchar == 0xFFFF))
                        sign = plus;
                }
            }
        }

        if (fixed) {
            if (sign != 0xFFFF) {
                if (leftAlign)
                    n = sign + n;
                else
                    n = n + sign;
            }
            while (n.length() < i_runtype.minimum()) {
                if (leftAlign)
                    n = (padchar == '0' && sign == minus) ? minus + "0" + n.substring(1) : padchar + n;
                else
                    n = n + padchar;
            }
            // An oversize value is reported as error 170 and replaced by asterisks that fill the
            // maximum width.
            if (checkLength) {
                if (n.length() > i_runtype.maximum()) {
                    i_dialect.getEDI().error(170, i_context, n, "" + i_runtype.maximum());

                    n = Str.fill('*', i_runtype.maximum());
                }
            }
        } else {
            // sz discounts the decimal character and the sign, so only digits count against
            // minimum and maximum; "-12.50" has length 6 but counts as 4.
            int sz = (dot == -1) ? 0 : -1;

            if (sign != 0xFFFF) {
                if (leftAlign)
                    n = sign + n;
                else
                    n = n + sign;

                sz--;
            }
            while (n.length() + sz < i_runtype.minimum()) {
                if (leftAlign)
                    n = (padchar == '0' && sign == minus) ? minus + "0" + n.substring(1) : padchar + n;
                else
                    n = n + padchar;
            }

            if (checkLength) {
                if (n.length() + sz > i_runtype.maximum()) {
                    i_dialect.getEDI().error(170, i_context, n, "" + i_runtype.maximum());

                    n = Str.fill('*', i_runtype.maximum());
                }
            }
        }
        return n;
    }

    public String[] toXML(Dialect i_dialect, Runtype i_runtype, String i_rawEdiChars, EDIContext i_context)
            throws ConverterException {
        if (i_rawEdiChars == null)
            return new String[] { "", null };

        GenericRuntype rt = (GenericRuntype) i_runtype;

        char dec = decimal(i_dialect, i_runtype);
        char minus = (rt.getMinusSign() == 0xFFFF) ? '-' : rt.getMinusSign();
        char plus = (rt.getPlusSign() == 0xFFFF) ? '+' : rt.getPlusSign();

        String n = i_rawEdiChars;

        // Characters to strip are whitespace, the plus sign, the minus sign when present, and the
        // grouping separator, which is ',' when the decimal character is '.' and '.' otherwise.
        StrBuilder sb = new StrBuilder(" \r\n\t").append(plus);

        boolean negative = (n.indexOf(minus) != -1);

        if (negative)
            sb.append(minus);

        sb.append((dec == '.') ? ',' : '.');

        n = Str.remove(n, sb.toString());

        if (dec != '.')
            n = n.replace(dec, '.');

        if (rt.getCharactersToDrop() != null)
            n = Str.remove(n, rt.getCharactersToDrop());

        // The negated scale reverses the rescale applied in toEDI; the sign was stripped above and
        // is re-added as a leading '-'.
        n = Numbers.rescale(n, -i_runtype.scale(), '.', true);

        return new String[] { (negative) ? ('-' + n) : n, null };
    }

    public String sample(Runtype i_runtype) {
        GenericRuntype rt = (GenericRuntype) i_runtype;

        // Length is drawn between minimum and maximum; an open maximum of -1 is replaced by the
        // minimum plus 20.
        char cbuf[] = new char[Numbers.random(i_runtype.minimum(),
                i_runtype.maximum() == -1 ? i_runtype.minimum() + 20 : i_runtype.maximum())];
        int ix = 0;

        if (ix < cbuf.length) {
            // Signed samples start with '-' about a quarter of the time; otherwise exact-width
            // fields start with the plus sign, or a space when none is set.
            if (rt.getSigned()) {
                if (Math.random() < 0.25)
                    cbuf[ix++] = '-';
                else if (i_runtype.minimum() == i_runtype.maximum())
                    cbuf[ix++] = (rt.getPlusSign() == 0xFFFF) ? ' ' : rt.getPlusSign();
            }
        }

        while (ix < cbuf.length - 1)
            cbuf[ix++] = (char) Numbers.random('0', '9');

        return Numbers.rescale(new String(cbuf), -i_runtype.scale(), '.', true);
    }
}
