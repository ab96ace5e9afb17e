/*
 * Converts signed numbers whose last digit carries the sign as an overpunch, using a scale fixed
 * per instance. toEDI and toXML delegate to doNumberToEDI and doNumberToXML with signed set, then
 * apply checkLength against rt.maximum(). toEDI also chooses between an empty result and zero
 * padding.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class TelcoSigned extends TelcoProtoType
{
    /**
     * Scale 2, for example, yields internal name "n2", external name "N2" and BigDecimal; scale 0
     * yields "n", "N0" and BigInteger.
     */
    public TelcoSigned(int scale)
    {
                m_scale = scale;
	m_internal    = (scale ==  0 ? "n" : "n" + scale);
	m_external    = "N" + scale;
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
	return "Signed Number";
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
	    cooked = doNumberToEDI(dialect, rt, context, raw, true);

                cooked = checkLength(dialect, rt, context, cooked);

                // An empty value stays empty only for an optional, variable-length field;
                // otherwise it is filled with rt.minimum() zeros. Non-empty values already carry
                // the minimum padding from doNumberToEDI.
                if (cooked.length() == 0 &&
	    !rt.isMandatory() && rt.minimum() != rt.maximum())
	    return "";

                if (cooked.length() < rt.minimum())
	    cooked = Str.lpad(cooked, rt.minimum(), '0');

                return cooked;
    }

    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
    {
	String cooked =
	    (raw == null                           ? "" :
	    (Str.trim(raw, " \t")));

	cooked = doNumberToXML(dialect, rt, context, cooked, true);
                cooked = checkLength(dialect, rt, context, cooked);
                return new String[] { cooked, null };
    }

    private String checkLength(Dialect dialect, Runtype rt, EDIContext context, String cooked) throws ConverterException
    {
	        // Leading zeros are dropped only while the value is over rt.maximum(), stopping at the
	        // first nonzero character. What remains too long raises error 1029 and is returned
	        // uncut.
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
	// For variable fields longer than 50, the sample length is capped at 50, or at rt.minimum() if
	// that is larger: minimum 1 with maximum 200 gives 50, and minimum 60 gives 60.
	int size = rt.maximum();
	if (size > 50 && rt.minimum() != rt.maximum())
	    size = Math.max(rt.minimum(), 50);
	return Sample.randomString(rt.minimum(), size, false, true)[0];
    }

    private String m_internal;
    private String m_external;
    private String m_javatype;
}
