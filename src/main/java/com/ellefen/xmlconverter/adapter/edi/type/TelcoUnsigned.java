/*
 * Converts unsigned numbers with implied decimals at a scale fixed per instance. toEDI runs
 * non-empty input through doNumberToEDI without sign handling, so a '-' is reported as error 1036.
 * It then limits the length and either leaves an optional empty value empty or zero-pads it. toXML
 * decodes through doNumberToXML and applies the same length check.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class TelcoUnsigned extends TelcoProtoType
{
    /**
     * Scale 0 yields "u", "U0" and BigInteger; scale 3, for example, yields "u3", "U3" and
     * BigDecimal.
     */
    public TelcoUnsigned(int scale)
    {
                m_scale = scale;
	m_internal    = (scale ==  0 ? "u" : "u" + scale);
	m_external    = "U" + scale;
	m_javatype    = (scale ==  0 ? "BigInteger" : "BigDecimal");
    }

    public String getExternalName()
    {
	return m_external;
    }

    public String getInternalName()
    {
	return m_internal;
    }

    public String getJavaType()
    {
	return m_javatype;
    }

    public String getDescription()
    {
	return "Unsigned Number";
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

                cooked = checkLength(dialect, rt, context, cooked);

                // A field that is optional and variable in length, with a minimum that differs
                // from its maximum, keeps an empty value empty. Any other empty value becomes
                // rt.minimum() zeros.
                if (cooked.length() == 0 &&
	    !rt.isMandatory() && rt.minimum() != rt.maximum())
	    return "";             if (cooked.length() < rt.minimum())
	    cooked = Str.lpad(cooked, rt.minimum(), '0');

                return cooked;
    }

    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
    {
	String cooked =
	    (raw == null                           ? "" :
	    (Str.trim(raw, " \t")));

	cooked = doNumberToXML(dialect, rt, context, cooked, false);
                cooked = checkLength(dialect, rt, context, cooked);
                return new String[] { cooked, null };
    }

    private String checkLength(Dialect dialect, Runtype rt, EDIContext context, String cooked) throws ConverterException
    {
	        // Only excess leading zeros are removed: with maximum 4, "000056" shrinks to "0056". A
	        // value still over the maximum, such as "12345", raises error 1029 and is kept.
	        while (cooked.length() > rt.maximum() && cooked.charAt(0) == '0')
	    cooked = cooked.substring(1);

                if (cooked.length() > rt.maximum())
	{
	    // L1029
	    dialect.getEDI().error(1029, context,
		Integer.toString(cooked.length()),
		Integer.toString(rt.maximum()));
	}
                return cooked;
    }

    public String sample(Runtype rt)
    {
                int size = rt.maximum();
	// The sample length is capped at 50, or at rt.minimum() when that is larger, but only for
	// variable fields with a maximum over 50.
	if (size > 50 && rt.minimum() != rt.maximum())
            size = Math.max(rt.minimum(), 50);
	return Sample.randomString(rt.minimum(), size, false, true)[0];
    }

    private String m_internal;
    private String m_external;
    private String m_javatype;
}
