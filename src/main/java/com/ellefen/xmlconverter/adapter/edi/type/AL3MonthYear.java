/*
 * Converts AL3 month-year fields between a packed EDI form of MMYY or MMYYYY digits and an XML
 * form of MM-YY or MM-YYYY. The runtype minimum picks the form: 4 means a two-digit year, and any
 * other value is treated as the six-digit form. Once the inherited doMove gives no result, both
 * directions strip separators, check the length and parse the month from the first two characters
 * and the year from the rest. They then range-check both numbers before formatting the output.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;

public class AL3MonthYear extends AL3ProtoType
{
    public String getExternalName()
    {
        return "DY";
    }

    public String getInternalName()
    {
        return "e";
    }

    public String getJavaType()
    {
        return "String";
    }

    public String getDescription()
    {
        return "Month-Year";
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

        // Removing dashes, slashes, spaces and tabs turns both "03/25" and "03-25" into "0325".
        String mmyy = (text == null) ? "" : Str.remove(text, "-/ \t");

        // A wrong length is reported with the expected pattern, and the value is then padded with
        // '0' through Str.lpad, so "325" against minimum 4 is reported and then read as "0325".
        if ( mmyy.length() != runtype.minimum() )
        {
            dialect.getEDI().error(131, context, (runtype.minimum() == 4) ? "MMYY" : "MMYYYY", text);
            mmyy = Str.lpad(mmyy, runtype.minimum(), '0');
        }

        int mm = 0;
        int yy = 0;

        // Digits are folded in from the left: for "122024", the first two give mm 12 and the next
        // four give yy 2024.
        for ( int i = 0; i < mmyy.length(); i++ )
        {
            char b = mmyy.charAt(i);

            // A non-digit is reported with its index; for example, "0A25" is flagged at index 1.
            if ( b < '0' || b > '9' )
                dialect.getEDI().error(62, context, CharHelpers.toError(b), ""+i, text);

            if ( i < 2 )
                mm = mm*10 + b - 48;
            else
                yy = yy*10 + b - 48;
        }

        // A month of 0 or above 12, or a year of 0, is reported with the same pattern message used
        // for a wrong length; month 13 in "1325" is one such case.
        if ( mm == 0 || mm > 12 || yy == 0 )
            dialect.getEDI().error(131, context, (runtype.minimum() == 4) ? "MMYY" : "MMYYYY", text);

        // Month and year are rejoined as one number padded to four digits: mm 3 and yy 25 give
        // 325, which is written as "0325".
        if ( runtype.minimum() == 4 )
            return Numbers.toString((mm*100 + yy), 10, 4);

        return Numbers.toString((mm*10000 + yy), 10, 6);
    }

    public String[] toXML(Dialect dialect, Runtype runtype, String ediData, EDIContext context)
        throws ConverterException
    {
        String tmp = doMove(false, dialect, runtype, ediData);

        if ( tmp != null )
            return new String[] { tmp, null };

        String mmyy = (ediData == null) ? "" : Str.remove(ediData, "-/ \t");

        if ( mmyy.length() != runtype.minimum() )
        {
            // Same length check and padding as toEDI, so malformed EDI input is reported with the
            // expected pattern before parsing.
            dialect.getEDI().error(131, context, (runtype.minimum() == 4) ? "MMYY" : "MMYYYY", ediData);
            mmyy = Str.lpad(mmyy, runtype.minimum(), '0');
        }

        int mm = 0;
        int yy = 0;

        for ( int i = 0; i < mmyy.length(); i++ )
        {
            char b = mmyy.charAt(i);

            if ( b < '0' || b > '9' )
                dialect.getEDI().error(62, context, CharHelpers.toError(b), ""+i, ediData);

            if ( i < 2 )
                mm = mm*10 + b - 48;
            else
                yy = yy*10 + b - 48;
        }

        if ( mm == 0 || mm > 12 || yy == 0 )
            dialect.getEDI().error(131, context, (runtype.minimum() == 4) ? "MMYY" : "MMYYYY", ediData);

        // XML output keeps month and year apart: "0325" becomes "03-25" and "122024" becomes
        // "12-2024".
        if ( runtype.minimum() == 4 )
            return new String[] { Numbers.toString(mm, 10, 2) + '-' + Numbers.toString(yy, 10, 2), null };

        return new String[] { Numbers.toString(mm, 10, 2) + '-' + Numbers.toString(yy, 10, 4), null };
    }

    public String sample(Runtype runtype)
    {
        return Sample.randomMMYY(runtype.minimum())[0];
    }
}
