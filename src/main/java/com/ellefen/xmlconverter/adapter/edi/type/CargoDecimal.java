/*
 * Converts decimal cargo values between EDI and XML. Each direction first reports a value with
 * more than one decimal point and then applies the inherited character pattern checks. Only the
 * EDI direction also enforces the runtype's length bounds and truncates overlong values.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;

public class CargoDecimal extends CargoProtoType
{
	{
	   // Same as numbers.
	   m_scale = SCALE_IS_FIXED;
	}

	public String getExternalName() { return "D"; }
	public String getInternalName() { return "r"; }
	public String getJavaType() { return "BigDecimal"; }
	public String getDescription() { return "Decimal"; }
	public int length() { return -1; } // -1=any
	public char [] padding() { return new char [] {'0', '\uffff'}; }
	public com.ellefen.xmlconverter.meta.DataTypeFacet[] getFacets() { return FACETS; }
	public final static com.ellefen.xmlconverter.meta.DataTypeFacet[] FACETS =
		{
			com.ellefen.xmlconverter.meta.DataTypeFacet.SAMPLE
		};

	public String toEDI(Dialect dialect, Runtype rt, String s, EDIContext context)
		throws ConverterException
	{
		if (s == null) s = "";

		// This runs before the size check, so "1.2.3" is reported even when it is also too long
		// and gets truncated.
		checkDoubleDecimals(dialect, context, s);

		if (!validateCookedSize(dialect, rt, context, s))
		{
			// Math.min leaves a too-short value unchanged and cuts a long one to rt.maximum()
			// characters.
			return s.substring(0, Math.min(s.length(), rt.maximum()));
		}
		doNumericChecks(dialect, rt, context, s);
		return s;
	}

	public String [] toXML(Dialect dialect, Runtype rt, String s, EDIContext context)
		throws ConverterException
	{
		if (s == null) s = "";

		checkDoubleDecimals(dialect, context, s);
		doNumericChecks(dialect, rt, context, s);
		return new String [] {s, null};
	}

	private void checkDoubleDecimals(Dialect dialect, EDIContext context, String s)
		throws ConverterException
	{
		// Two different indexes mean at least two points: for "1.2.3", indexOf gives 1 and
		// lastIndexOf gives 3, so error 94 is raised.
		if (s != null && s.indexOf('.') != s.lastIndexOf('.')) dialect.getEDI().error(94, context, s);
	}

	public String sample(Runtype rt)
	{
		return Sample.randomNumber(rt.minimum(), rt.maximum(), 0, false)[0];
	}
}
