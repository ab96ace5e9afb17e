/*
 * Converts AL3 date fields whose runtype minimum selects a six- or eight-character form, and
 * delegates the parsing to Dialect.deduceDate. Each direction tries the inherited doMove first and
 * then lets an all-nines sentinel pass through. Any other text goes to deduceDate, with a flag
 * that is true when the minimum is 8.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class AL3Date extends AL3ProtoType
{
    public String getExternalName()
    {
        return "DT";
    }

    public String getInternalName()
    {
        return "d";
    }

    public String getJavaType()
    {
        return "Date";
    }

    public String getDescription()
    {
        return "Date";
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

        // Separators are stripped only for the sentinel return below; deduceDate receives the
        // original text.
        String date = (text == null) ? "" : Str.remove(text, "-/ \t");

        // The sentinel must match the text exactly as given, so "999999" with minimum 6 passes
        // through, while "99/99/99" goes to deduceDate.
        if ( runtype.minimum() == 6 && "999999".equals(text) )
            return date;

        if ( runtype.minimum() == 8 && "99999999".equals(text) )
            return date;

        return dialect.deduceDate(text, (runtype.minimum() == 8), false, context)[0];
    }

    public String[] toXML(Dialect dialect, Runtype runtype, String ediData, EDIContext context)
        throws ConverterException
    {
        String tmp = doMove(false, dialect, runtype, ediData);

        if ( tmp != null )
            return new String[] { tmp, null };

        String date = (ediData == null) ? "" : Str.remove(ediData, "-/ \t");

        // The ISO setting decides how the sentinel appears in XML. With ISO on, the first slot
        // holds 99-99-9999 and the second is null; with it off, the first slot holds the digits,
        // for example 999999, and the second holds 99-99-9999.
        boolean iso = dialect.getEDI().useISODateTime();

        if ( runtype.minimum() == 6 && "999999".equals(ediData) )
            return new String[] { iso ? "99-99-9999" : date, iso ? null : "99-99-9999" };

        if ( runtype.minimum() == 8 && "99999999".equals(ediData) )
            return new String[] { iso ? "99-99-9999" : date, iso ? null : "99-99-9999" };

        // The whole array from deduceDate is returned, both slots included, whereas toEDI keeps
        // only its first element.
        return dialect.deduceDate(ediData, (runtype.minimum() == 8), false, context);
    }

    public String sample(Runtype runtype)
    {
        return Sample.randomDate(runtype.minimum())[0];
    }
}
