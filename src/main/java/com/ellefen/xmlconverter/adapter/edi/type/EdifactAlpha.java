/*
 * Converts EDIFACT alphabetic values between EDI and XML through one cleaning pass. cleanText
 * drops trailing whitespace, reports and removes every digit, and in the EDI direction pads with
 * spaces up to the runtype's minimum. toEDI then applies the inherited length check and truncates
 * on failure, while toXML returns the cleaned value with no length check.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Handles Edifact (Lower-Case) Alphabetic (a) data type.
 */
public class EdifactAlpha extends ProtoType
{
	public String getExternalName() { return "A"; }
	public String getInternalName() { return "a"; }
	public String getJavaType() { return "String"; }
	public String getDescription() { return "Alphabetic"; }
	public int length() { return -1; }
	public char [] padding() { return new char [] {'\uffff', ' '}; }
	public com.ellefen.xmlconverter.meta.DataTypeFacet[] getFacets() { return FACETS; }
	public final static com.ellefen.xmlconverter.meta.DataTypeFacet[] FACETS =
		{
			com.ellefen.xmlconverter.meta.DataTypeFacet.SAMPLE
		};

	public EdifactAlpha()
	{
	}

	public String toEDI(Dialect dialect, Runtype rt, String s, EDIContext context)
		throws ConverterException
	{
		if (s == null) s = "";
		s =  cleanText(true, dialect, rt, context, s);
		// An empty cleaned value skips the size check; cleanText has already padded shorter values
		// up to rt.minimum().
		if (s.length() > 0 && !validateCookedSize(dialect, rt, context, s))
		{
			return s.substring(0, rt.maximum());
		}
		return s;
	}

	public String [] toXML(Dialect dialect, Runtype rt, String s, EDIContext context)
		throws ConverterException
	{
		if (s == null) s = "";
		return new String [] {cleanText(false, dialect, rt, context, s), null};
	}

	public String sample(Runtype rt)
	{
		return Sample.randomAlpha(rt.minimum(), rt.maximum())[0];
	}

	/**
	 * Trims trailing whitespace, reports digits as errors and, when writing EDI,
	 * pads with spaces up to the minimum length.
	 */
	private String cleanText(boolean toEDI, Dialect dialect, Runtype rt, EDIContext context, String raw)
		throws ConverterException
	{
		int pos = 0;
		int len = raw.length();
		int count = 0;

		StrBuilder sb = new StrBuilder(len);
		// Carriage return and newline are trimmed only when the EDI settings ask for cleaning, and
		// only trailing characters are removed.
		String trim = (dialect.getEDI().getClean()) ? " \t\r\n" : " \t";
		while (pos < len && trim.indexOf(raw.charAt(len-1)) != -1) len--;
		// An optional value that is empty or only trailing whitespace becomes "" with no padding,
		// while a mandatory one goes on to be padded.
		if (!rt.isMandatory() && pos == len) return "";
		for (; pos < len; pos++)
		{
			char c = raw.charAt(pos);
			if (c >= '0' && c <= '9') dialect.getEDI().error(80, context, CharHelpers.toError(c), "alpha", raw, null, rt.code());
			else
			{
				sb.append(c);
				count++;
			}
		}

		// count covers only the kept characters. With a minimum of 3, "A1 " trims to "A1", '1' is
		// reported and dropped, and "A" is padded to "A  ".
		if (toEDI) while (count++ < rt.minimum()) sb.append(' ');
		return sb.toString();
	}
}
