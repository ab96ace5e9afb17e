/*
 * Normalises EDIFACT numeric values in both directions. Outgoing values written with '.' get the
 * dialect's decimal mark, and incoming values with the dialect's mark get '.' for XML. toEDI and
 * toXML both turn a null input into an empty string and pass it to cleanNumber. cleanNumber strips
 * surrounding whitespace, moves a leading or trailing minus to the front, keeps digits and one
 * decimal mark, and reports other characters through the dialect's EDI error and warning calls.
 * Only the outgoing direction pads the digits up to the runtime minimum.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class EdifactNumeric
extends ProtoType {

    public EdifactNumeric() {
        // Edifact numerics carry no predefined scale
        m_scale = SCALE_IS_FIXED;
    }


    @Override
    public String getExternalName() {
        return "N";
    }


    @Override
    public String getInternalName() {
        return "n";
    }


    @Override
    public String getJavaType() {
        return "BigDecimal";
    }


    @Override
    public String getDescription() {
        return "Numeric";
    }


    @Override
    public int length() {
        return -1; // Edifact does not have a built in physical length
    }


    @Override
    public char[] padding() {
        return new char[] {
            ' ', '\uffff'
        };
    }


    @Override
    public DataTypeFacet[] getFacets() {return FACETS;}
    public static final DataTypeFacet[] FACETS = new DataTypeFacet[] {
        DataTypeFacet.SAMPLE
    };


    @Override
    public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
    throws ConverterException {
        String n = raw;
        if (n == null) n = "";
        return cleanNumber(true, dialect, rt, context, n);
    }


    @Override
    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
    throws ConverterException {
        String n = raw;
        if (n == null) n = "";
        String result = cleanNumber(false, dialect, rt, context, n);
        return new String[] {
            result,
            null
        };
    }


    @Override
    public String sample(Runtype rt) {
        return Sample.randomNumber(rt.minimum(), rt.maximum(), 0, true)[0];
    }


    /**
     * Example on the XML side: "12,50-" in a dialect whose decimal mark is ',' has its trailing
     * sign moved to the front and becomes "-12.50", with no padding applied.
     */
    private String cleanNumber(boolean toEDI, Dialect dialect, Runtype rt, EDIContext context, String raw)
    throws ConverterException {
        int pos = 0;
        int len = raw.length();
        int count = 0;
        StrBuilder sb = new StrBuilder(len);

        // punctIn is the mark expected in the input and punctOut the mark written, and the two
        // swap with the direction.
        final char punctIn = toEDI ? '.' : dialect.getSymbol().charDecimal();
        final char punctOut = toEDI ? dialect.getSymbol().charDecimal() : '.';

        while (pos < len && " \t\r\n".indexOf(raw.charAt(pos)) != -1) pos++;
        while (pos < len && " \t\r\n".indexOf(raw.charAt(len-1)) != -1) len--;
        // A leading minus wins, and a trailing minus is only looked at when there is none in
        // front. Either way the sign ends up first in the output.
        if (pos < len && raw.charAt(pos) == '-') {
            sb.append('-');
            pos++;
        } else if (pos < len && raw.charAt(len-1) == '-') {
            sb.append('-');
            len--;
        }

        boolean dec = false;
        while (pos < len) {
            char c = raw.charAt(pos);
            // Comma and period are both accepted as the decimal mark, so the other common
            // convention is still read. A substitute mark triggers warning 145, and a second mark
            // of any kind triggers error 12.
            if (c == punctIn || (punctIn == '.' && c == ',') || (punctIn == ',' && c == '.')) {
                if (dec)
                    dialect.getEDI().error(12, context, raw, null, null, null, rt.code());
                else {
                    if (c != punctIn)
                        dialect.getEDI().warning(145, context, "" + c, "" + punctIn, raw);
                    // A mark that directly follows a bare sign gets a zero in front, so a value
                    // like -.5 gets a 0 before its mark. That zero counts as a digit toward the
                    // minimum.
                    if (sb.length() > 0 && sb.charAt(sb.length()-1) == '-') {
                        sb.append('0');
                        count++;
                    }
                    dec = true;
                    sb.append(punctOut);
                }
            } else if (c >= '0' && c <= '9') {
                sb.append(c);
                count++;
            } else {
                // Any character that is neither a digit nor a decimal mark is reported as error 12
                // and left out of the result.
                dialect.getEDI().error(12, context, raw, null, null, null, rt.code());
            }
            pos++;
        }

        // Removes a trailing decimal mark with nothing after it; on the EDI side "7." becomes "7"
        // when the dialect mark is ','.
        if (sb.length() > 0 && sb.endsWith(dialect.getSymbol().charDecimal()))
            sb.deleteCharAt(sb.length()-1);

        // An optional element with nothing left is emitted empty so it gets no padding, while a
        // mandatory one goes on to be padded.
        if (!rt.isMandatory() && sb.length() == 0)
            return "";

        if (toEDI) {
            // count holds digits only, so neither the sign nor the decimal mark counts toward the
            // minimum; zero padding goes after any '-' sign, other padding in front of it.
            int padAt = (dialect.getSymbol().charNumpad() == '0' && sb.length() > 0 && sb.charAt(0) == '-') ? 1 : 0;
            // Example: "-1.5" with mark ',', pad character '0' and minimum 4 counts 2 digits, so
            // two zeros go in after the sign, giving "-001,5".
            while (count++ < rt.minimum())
                sb.insert(padAt, dialect.getSymbol().charNumpad());
        }

        return sb.toString();
    }

}
