/*
 * Converts a 16-bit integer between XML text and a two-character EDI field in which each character
 * carries one byte. toEDI rescales the XML value, drops any fraction with warning 75, parses it in
 * the configured numeric base and splits it into bytes in the configured byte order. toXML
 * reassembles the bytes, applies two's complement when the runtype is signed, and formats the
 * result through format, which sample also uses.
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

public class GenericShort extends ProtoType {
    public GenericShort() {
        m_scale = VARIABLE_SCALE;
    }

    public String getExternalName() {
        return "SHORT";
    }

    public String getInternalName() {
        return "n16";
    }

    public String getJavaType() {
        return "Short";
    }

    public String getDescription() {
        return "Short Integer (WORD, 16-bit)";
    }

    public int length() {
        return 2;
    }

    public char[] padding() {
        return new char[] { '0', 0xFFFF };
    }

    public DataTypeFacet[] getFacets() {
        return FACETS;
    }

    public static final DataTypeFacet[] FACETS = { DataTypeFacet.SIGNED, DataTypeFacet.SCALE, DataTypeFacet.BASE,
            DataTypeFacet.EMIT, DataTypeFacet.NUXI, DataTypeFacet.SAMPLE };

    public String toEDI(Dialect i_dialect, Runtype i_runtype, String xmlval, EDIContext i_context) throws ConverterException {
        GenericRuntype rt = (GenericRuntype) i_runtype;

        String n = xmlval;

        n = Numbers.rescale(xmlval, i_runtype.scale(), '.', true);

        if (n.indexOf('.') != -1) {
            i_dialect.getEDI().warning(75, i_context, xmlval);

            n = n.substring(0, n.indexOf('.'));
        }

        int v = Numbers.toInteger(rt.getNumericBase().base(), n);
        char[] cbuf = new char[2];
        // With LSB order the low byte goes first, so 0x1234 becomes chars 0x34 then 0x12; any
        // other order writes 0x12 then 0x34.
        int end = rt.getNuxi() == DataType.NUXI.LSB ? 0 : 1;

        cbuf[end] = (char) (v & 0xFF);
        cbuf[1 - end] = (char) ((v >> 8) & 0xFF);

        return new String(cbuf);
    }

    public String[] toXML(Dialect dialect, Runtype i_runtype, String i_rawEdiChars, EDIContext i_context)
            throws ConverterException {
        GenericRuntype rt = (GenericRuntype) i_runtype;
        // A non-null result from validateRawSize is returned as the converted value, so the byte
        // access below runs only when that check returns null.
        String[] size = validateRawSize(dialect, i_runtype, i_context, i_rawEdiChars);
        if (size != null)
            return size;

        int s = 0;

        switch (rt.getNuxi()) {
        case LSB:
            s = (i_rawEdiChars.charAt(1) & 0xFF) * 256 + (i_rawEdiChars.charAt(0) & 0xFF);
            break;
        default:
            s = i_rawEdiChars.charAt(0) * 256 + (i_rawEdiChars.charAt(1) & 0xFF);
        }

        // the two bytes decode as unsigned; convert to two's complement when signed
        if (rt.getSigned() && s > 32767)
            s -= 65536;

        return new String[] { format(rt, s), null };
    }

    private String format(GenericRuntype rt, int s) {
        // A zero value yields an empty string when the runtype asks for blank-on-zero. Otherwise
        // the value is written in the configured base and the scale is undone with the negated
        // scale, so 1234 at scale 2 comes out with two fractional places.
        if (s != 0 || rt.getEmit() != DataType.EMIT.BLANK_ON_ZERO) {
            String n = Numbers.toString(s, rt.getNumericBase().base(), 0);

            if (rt.scale() != 0)
                n = Numbers.rescale(n, -rt.scale(), '.', true);

            return n;
        }
        return "";
    }

    public String sample(Runtype i_runtype) {
        GenericRuntype rt = (GenericRuntype) i_runtype;

        // Nesting three random draws skews samples toward small magnitudes; negatives appear only
        // in base ten, about a quarter of the time.
        int s = Numbers.random(0, Numbers.random(0, Numbers.random(0, 32766)));

        if (Math.random() < 0.25 && rt.getNumericBase() == DataType.BASE.TEN)
            s = -s;

        return format(rt, s);
    }
}
