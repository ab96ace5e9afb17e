/*
 * Converts AL3 yes/no indicators. Towards EDI, several true and false spellings map to the single
 * letter Y or N; when reading EDI, only Y, N or a space is accepted. Both directions try the
 * inherited doMove first and look only at the first character of the value. An unrecognised
 * character is reported and replaced by a blank.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;

public class AL3Boolean extends AL3ProtoType
{
    public String getExternalName()
    {
        return "YN";
    }

    public String getInternalName()
    {
        return "y";
    }

    public String getJavaType()
    {
        return "Boolean";
    }

    public String getDescription()
    {
        return "Yes/No Indicator";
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

        // Null or blank input becomes a single space rather than padded text, because this type
        // does not go through doText.
        if ( text == null || text.trim().length() == 0 )
            return " ";

        // Only the first character counts and the text is not trimmed first, so "yes" maps to Y
        // and "No" to N, while " Y" yields a space.
        char b = text.charAt(0);

        if ( b == 'Y' || b == 'N' || b == ' ' )
            return "" + b;

        if ( (b == 'y') || (b == 'T') || (b == 't') || (b == '1') )
            return "Y";

        if ( (b == 'n') || (b == 'F') || (b == 'f') || (b == '0') )
            return "N";

        // The offending character is reported at position 0 along with the full text, and a space
        // is returned once the error call comes back; for example, "X" gives " ".
        dialect.getEDI().error(62, context, CharHelpers.toError(b), "0", text);
        return " ";
    }

    public String[] toXML(Dialect dialect, Runtype runtype, String ediData, EDIContext context)
        throws ConverterException
    {
        String tmp = doMove(false, dialect, runtype, ediData);

        if ( tmp != null )
            return new String[] { tmp, null };

        if ( ediData == null || ediData.trim().length() == 0 )
            return new String[] { "", null };

        char b = ediData.charAt(0);

        // Reading EDI is stricter than writing: lowercase y, T, t, 1 and the other spellings
        // mapped in toEDI are reported here instead of mapped.
        if ( b == 'Y' || b == 'N' || b == ' ' )
            return new String[] { "" + b, null };

        dialect.getEDI().error(62, context, CharHelpers.toError(b), "0", ediData);
        return new String[] { "", null };
    }

    /**
     * Returns Y when Numbers.random(1, 2) yields 1, and N otherwise.
     */
    public String sample(Runtype runtype)
    {
        return (Numbers.random(1, 2) == 1) ? "Y" : "N";
    }
}
