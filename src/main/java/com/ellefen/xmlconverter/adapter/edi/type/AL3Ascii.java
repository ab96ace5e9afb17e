/*
 * Converts AL3 full-text fields between XML and fixed-width EDI text, and accepts any character
 * from code 0 to 127. As in the alphabetic type, each direction tries the inherited doMove first
 * and falls back to doText, which validates each character and pads the EDI side with spaces to
 * the runtype minimum.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public class AL3Ascii extends AL3ProtoType
{
    public String getExternalName()
    {
        return "AT";
    }

    public String getInternalName()
    {
        return "b";
    }

    public String getJavaType()
    {
        return "String";
    }

    public String getDescription()
    {
        return "Full ASCII Text";
    }

    public int length()
    {
        return -1;
    }

    public char[] padding()
    {
        return new char[] { (char)0xFFFF, ' ' };
    }

    public DataTypeFacet[] getFacets()
    {
        return FACETS;
    }

    public static final DataTypeFacet[] FACETS =
    {
        DataTypeFacet.SAMPLE
    };

    public String toEDI(Dialect dialect, Runtype runtype, String text, EDIContext context)
        throws ConverterException
    {
        String tmp = doMove(true, dialect, runtype, text);

        if ( tmp != null )
            return tmp;

        if ( text == null )
            text = "";

        return doText(true, dialect, runtype, context, text);
    }

    /**
     * Returns a two-element array whose first slot holds the converted text and whose second slot
     * stays null.
     */
    public String[] toXML(Dialect dialect, Runtype runtype, String ediData, EDIContext context)
        throws ConverterException
    {
        String tmp = doMove(false, dialect, runtype, ediData);

        if ( tmp != null )
            return new String[] { tmp, null };

        if ( ediData == null )
            ediData = "";

        return new String[] { doText(false, dialect, runtype, context, ediData), null };
    }

    /**
     * Any char above 127, such as an accented letter, is reported by doText together with its
     * index in the trimmed text.
     */
    boolean isCharOK(char c)
    {
        return (c >= 0 && c <= 127);
    }

    /**
     * Unlike the alphabetic type, the sample length is not capped, so it spans the runtype's full
     * minimum-to-maximum range.
     */
    public String sample(Runtype runtype)
    {
        return Sample.randomString(runtype.minimum(), runtype.maximum(), false, true)[0];
    }
}
