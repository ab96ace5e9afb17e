/*
 * Converts AL3 alphabetic fields between XML text and fixed-width EDI text, and accepts only
 * spaces and uppercase A to Z. Each direction first asks the inherited doMove for a ZZ-code or
 * blank-field result. When that gives null, the text goes to the inherited doText, which checks
 * characters with isCharOK and pads on the EDI side.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public class AL3Alpha extends AL3ProtoType
{
    public String getExternalName()
    {
        return "A";
    }

    public String getInternalName()
    {
        return "a";
    }

    public String getJavaType()
    {
        return "String";
    }

    public String getDescription()
    {
        return "Alphabetic";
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
     * The returned pair holds the converted text in its first slot and leaves the second slot
     * null.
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
     * Lowercase letters, digits and punctuation fail this test, so doText reports each one with
     * its position; for example, "Ab" is flagged at index 1.
     */
    boolean isCharOK(char c)
    {
        return (c == ' ' || (c >= 'A' && c <= 'Z'));
    }

    /**
     * The sample length is capped at 50 unless the minimum is larger: minimum 10 with maximum 80
     * passes 10 and 50 to randomString, while minimum 60 with maximum 80 passes 60 and 60.
     */
    public String sample(Runtype runtype)
    {
        int n = runtype.maximum();

        if ( n > 50 )
            n = Math.max(runtype.minimum(), 50);

        return Sample.randomString(runtype.minimum(), n, true, true)[0];
    }
}
