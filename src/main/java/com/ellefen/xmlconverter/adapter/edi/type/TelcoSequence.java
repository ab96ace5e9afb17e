/*
 * Converts sequence numbers, which are unsigned values capped at four digits whatever the
 * runtype's maximum. toEDI runs non-empty input through doNumberToEDI and toXML runs it through
 * doNumberToXML. Both then pass the result to checkLength, and toEDI finally zero-pads to
 * rt.minimum().
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;

public class TelcoSequence extends TelcoProtoType
{
    public String getExternalName()
    {
	return "SI";
    }

    public String getInternalName()
    {
	return "q";
    }

    public String getJavaType()
    {
	return "Short";
    }

    public String getDescription()
    {
	return "Sequence";
    }

    public boolean isUnsignedNumeric()
    {
	return true;
    }

    public int length()
    {
	return -1;
    }

    public char[] padding()
    {
	return new char[] { '0', '\uffff' };			    }

    public DataTypeFacet[] getFacets()
    {
	return FACETS;
    }

    static public final DataTypeFacet[] FACETS =
    {
	DataTypeFacet.SAMPLE,
    };

    public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
    {
	String cooked =
	    (raw == null                           ? "" :
	    (Str.trim(raw, " \t")));

                if (cooked.length() > 0)
	    cooked = doNumberToEDI(dialect, rt, context, raw, false);

                cooked = checkLength(dialect, context, cooked);

                if (cooked.length() < rt.minimum())
	    cooked = Str.lpad(cooked, rt.minimum(), '0');

                return cooked;
    }

    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
    {
	String cooked =
	    (raw == null                           ? "" :
	    (Str.trim(raw, " \t")));

	cooked = doNumberToXML(dialect, rt, context, cooked, false);
                cooked = checkLength(dialect, context, cooked);
                return new String[] { cooked, null };
    }

    /**
     * Leading zeros are dropped only while the value exceeds four characters, so "000123" becomes
     * "0123". Anything still longer raises error 1029 but is returned uncut.
     */
    private String checkLength(Dialect dialect, EDIContext context, String cooked) throws ConverterException
    {
	        while (cooked.length() > 4 && cooked.charAt(0) == '0')
	    cooked = cooked.substring(1);

                if (cooked.length() > 4)
	{
	    // L1029
	    dialect.getEDI().error(1029, context,
		Integer.toString(cooked.length()),
		"4");
	}
                return cooked;
    }

    public String sample(Runtype rt)
    {
	// The upper bound 9999 matches the four-digit limit in checkLength.
	return Integer.toString(Numbers.random(1, 9999));
    }
}
