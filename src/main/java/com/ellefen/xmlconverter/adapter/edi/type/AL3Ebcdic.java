/*
 * Converts full-text fields that are held as EBCDIC on the EDI side and as ordinary text in XML.
 * It shares the ZZ-code and blank handling of doMove and the checks of doText with the ASCII text
 * type. Both are wrapped with EBCDIC.toEBCDIC on the way to EDI and EBCDIC.fromEBCDIC on the way
 * from EDI.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.EBCDIC;

public class AL3Ebcdic extends AL3ProtoType
{
    public String getExternalName()
    {
        return "ET";
    }

    public String getInternalName()
    {
        return "x";
    }

    public String getJavaType()
    {
        return "String";
    }

    public String getDescription()
    {
        return "Full EBCDIC Text";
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
        // Encoding is the last step on either path, so the padding spaces that doMove or doText
        // add are encoded as well.
        String ediData = doMove(true, dialect, runtype, text);

        if ( ediData != null )
            return EBCDIC.toEBCDIC(ediData);

        if ( text == null )
            text = "";

        ediData = doText(true, dialect, runtype, context, text);

        return EBCDIC.toEBCDIC(ediData);
    }

    public String[] toXML(Dialect dialect, Runtype runtype, String ediData, EDIContext context)
        throws ConverterException
    {
        // Decoding comes before doMove so that the blank and ZZ checks, and the 0-to-127 test in
        // isCharOK, all see decoded characters. Null becomes an empty string without being
        // decoded.
        if ( ediData == null )
            ediData = "";
        else
            ediData = EBCDIC.fromEBCDIC(ediData);

        String tmp = doMove(false, dialect, runtype, ediData);

        // A doMove result stays decoded text, like doText output.
        if ( tmp != null )
            return new String[] { tmp, null };

        return new String[] { doText(false, dialect, runtype, context, ediData), null };
    }

    boolean isCharOK(char c)
    {
        return (c >= 0 && c <= 127);
    }

    public String sample(Runtype runtype)
    {
        return Sample.randomString(runtype.minimum(), runtype.maximum(), false, true)[0];
    }
}
