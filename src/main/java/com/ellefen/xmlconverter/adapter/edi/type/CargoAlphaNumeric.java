/*
 * Converts alphanumeric cargo values between EDI and XML. Problems are reported through the
 * dialect's EDI error handler, and the value itself is not changed. Both directions turn null into
 * an empty string and run the inherited text checks. Only the EDI direction also checks the length
 * against the runtype's bounds.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * Handles (Capital) Alpha-Numeric A, N, AN data types
 */
public class CargoAlphaNumeric extends CargoProtoType
{
	public String getExternalName() { return "AN"; }
	public String getInternalName() { return "m"; }
	public String getJavaType() { return "String"; }
	public String getDescription() { return "Alphanumeric"; }
	public int length() { return -1; }
	public char [] padding() { return new char [] {'\uffff', ' '}; }
	public com.ellefen.xmlconverter.meta.DataTypeFacet[] getFacets() { return FACETS; }
	public final static com.ellefen.xmlconverter.meta.DataTypeFacet[] FACETS =
		{
			com.ellefen.xmlconverter.meta.DataTypeFacet.SAMPLE
		};

	public String toEDI(Dialect dialect, Runtype rt, String s, EDIContext context)
		throws ConverterException
	{
		if (s == null) s = "";

		// A value outside the bounds skips the text checks. An overlong value is cut to
		// rt.maximum() characters, and a too-short one is returned as is.
		if (!validateCookedSize(dialect, rt, context, s))
		{
			return s.length() > rt.maximum() ? s.substring(0, rt.maximum()) : s;
		}
		
		doTextChecks(dialect, rt, context, s);
		return s;
	}

	public String [] toXML(Dialect dialect, Runtype rt, String s, EDIContext context)
		throws ConverterException
	{
		if (s == null) s = "";

		doTextChecks(dialect, rt, context, s);
		return new String [] {s, null};
	}

	public String sample(Runtype rt)
	{
		return Sample.randomString(rt.minimum(), rt.maximum(), true, false)[0];
	}
}
