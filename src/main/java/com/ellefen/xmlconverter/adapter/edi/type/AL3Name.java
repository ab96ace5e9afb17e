/*
 * Converts AL3 name fields, which keep their leading spaces when written to EDI. Towards EDI it
 * bypasses doText: after doMove gives no result, trailing whitespace is trimmed, an overlong value
 * is reported and the text is padded with spaces to the runtype minimum. Towards XML it trims
 * trailing spaces and tabs and then uses doText.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class AL3Name extends AL3ProtoType
{
    public String getExternalName()
    {
        return "NM";
    }

    public String getInternalName()
    {
        return "m";
    }

    public String getJavaType()
    {
        return "String";
    }

    public String getDescription()
    {
        return "Name";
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

        // Only trailing spaces, tabs, carriage returns and newlines are removed, so "  SMITH  "
        // keeps its two leading spaces; characters are not validated and overlong text is not cut.
        text = (text == null) ? "" : text;
        text = Str.rtrim(text, " \t\r\n");

        if ( text.length() > runtype.minimum() )
                dialect.getEDI().error(5, context, ""+text.length(), ""+runtype.maximum());

        text = Str.rpad(text, runtype.minimum(), ' ');
        return text;
    }

    public String[] toXML(Dialect dialect, Runtype runtype, String ediData, EDIContext context)
        throws ConverterException
    {
        String tmp = doMove(false, dialect, runtype, ediData);

        if ( tmp != null )
            return new String[] { tmp, null };

        // doText trims both ends again, so leading spaces are dropped from XML output.
        ediData = (ediData == null) ? "" : Str.rtrim(ediData, " \t");
        return new String[] { doText(false, dialect, runtype, context, ediData), null };
    }

    /**
     * Every sample is the single letter P, whatever the runtype length.
     */
    public String sample(Runtype runtype)
    {
        return "P";
    }
}
