/*
 * Converts free-text elements. toEDI strips surrounding spaces and tabs and hands the value to
 * doFixed, which reports or truncates overlength and, when the runtype letter is s, pads with
 * spaces in fixed-width segments. toXML only strips the value and supplies no second element.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class TelcoString extends TelcoProtoType
{
    public String getExternalName()
    {
	return "AN";
    }

    public String getInternalName()
    {
	return "s";
    }

    public String getJavaType()
    {
	return "String";
    }

    public String getDescription()
    {
	return "String";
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
	String cooked =
	    (raw == null                           ? "" :
	    (Str.trim(raw, " \t")));

                return doFixed(dialect, rt, context, cooked);
    }

    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
    {
	String cooked =
	    (raw == null                           ? "" :
	    (Str.trim(raw, " \t")));

                // Element 1 stays null here, whereas TelcoTelephone fills it with a display form.
                return new String[] { cooked, null };
    }

    public String sample(Runtype rt)
    {
                // Variable fields longer than 50 get samples of at most 50 characters, or
                // rt.minimum() if that is larger; fixed-length fields keep their full size.
                int size = rt.maximum();
	if (size > 50 && rt.minimum() != rt.maximum())
	    size = Math.max(rt.minimum(), 50);
	return Sample.randomString(rt.minimum(), size, false, true)[0];
    }
}
