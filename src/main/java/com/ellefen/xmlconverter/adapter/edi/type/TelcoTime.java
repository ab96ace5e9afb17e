/*
 * Converts time elements between EDI text and XML using dialect.deduceTime, with rt.minimum() as
 * its second argument. toEDI keeps element 0 and fits it with doFixed, while toXML returns the
 * deduced array as it is. sample() likewise passes rt.minimum() to Sample.randomTime.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public class TelcoTime extends TelcoProtoType
{
    public String getExternalName()
    {
	return "TM";
    }

    public String getInternalName()
    {
	return "t";
    }

    public String getJavaType()
    {
	return "Time";
    }

    public String getDescription()
    {
	return "Time";
    }

    public int length()
    {
	return -1;
    }

    public char[] padding()
    {
	return new char[] { '\uffff', ' ' };			                }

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
	// Any further deduced entries are not used on the EDI side.
	String cooked = dialect.deduceTime(raw, rt.minimum(), false, context)[0];
	                return doFixed(dialect, rt, context, cooked);
    }

    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
    {
	return dialect.deduceTime(raw, rt.minimum(), false, context);
    }

    public String sample(Runtype rt)
    {
	return Sample.randomTime(rt.minimum())[0];
    }
}
