/*
 * Converts free-form text cargo values between EDI and XML in the same way as the alphanumeric
 * type. Null becomes empty, toEDI enforces the runtype's length bounds and cuts overlong values to
 * the maximum, and both directions run the inherited subset, codelist and character checks.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;

/**
 * Handles Text (s) external data type.
 *
 */
public class CargoText extends CargoProtoType
{
	public String getExternalName() { return "TX"; }
	public String getInternalName() { return "s"; }
	public String getJavaType() { return "String"; }
	public String getDescription() { return "Free-Form Text"; }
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

		// Out-of-bounds values skip the text checks, and Math.min returns a too-short value
		// unchanged.
		if (!validateCookedSize(dialect, rt, context, s))
		{
			return s.substring(0, Math.min(s.length(), rt.maximum()));
		}
		
		doTextChecks(dialect, rt, context, s);
		return s;
	}

	public String [] toXML(Dialect dialect, Runtype rt, String s, EDIContext context)
		throws ConverterException
	{
		if (s == null) s = "";

		// The XML direction does no length check, so when no subset is defined, an overlong value
		// is caught only by the pattern scan, which stops at rt.maximum().
		doTextChecks(dialect, rt, context, s);
		return new String [] {s, null};
	}

	public String sample(Runtype rt)
	{
		return Sample.randomAlpha(rt.minimum(), rt.maximum())[0];
	}
}
