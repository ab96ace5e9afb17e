/*
 * Converts date elements between EDI text and XML. Both directions rely on dialect.deduceDate.
 * toEDI keeps only the first entry of its result and passes it through doFixed for trimming,
 * length errors and fixed-width padding, while toXML returns the whole array unchanged.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public class TelcoDate extends TelcoProtoType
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
	return new char[] { '\uffff', ' ' };			                }

    public DataTypeFacet[] getFacets()
    {
	return FACETS;
    }

    /**
     * The only facet offered is SAMPLE.
     */
    static public final DataTypeFacet[] FACETS =
    {
	DataTypeFacet.SAMPLE,
    };

    public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
    {
	// Element 0 of the deduced array is the value that goes on to doFixed; any further entries are
	// discarded on the EDI side.
	String cooked = dialect.deduceDate(raw, true, false, context)[0];
	                return doFixed(dialect, rt, context, cooked);
    }

    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
    {
	return dialect.deduceDate(raw, true, false, context);
    }

    public String sample(Runtype rt)
    {
	return Sample.randomDate(rt.minimum())[0];
    }
}
