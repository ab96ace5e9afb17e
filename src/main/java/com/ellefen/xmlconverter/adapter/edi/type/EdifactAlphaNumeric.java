/*
 * Converts EDIFACT alphanumeric values between EDI and XML through one cleaning pass. cleanText
 * strips trailing whitespace, drops carriage returns, keeps every other character and, for EDI
 * output, pads with spaces to the runtype's minimum. toEDI then truncates values that fail the
 * inherited length check. No character is reported as an error here.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Handles Edifact generic AlphaNumeric (s) data type.
 */
public class EdifactAlphaNumeric extends ProtoType
{
	public String getExternalName() { return "AN"; }
	public String getInternalName() { return "s"; }
	public String getJavaType() { return "String"; }
	public String getDescription() { return "AlphaNumeric"; }
	public int length() { return -1; }
	public char [] padding() { return new char [] {'\uffff', ' '}; }
	public com.ellefen.xmlconverter.meta.DataTypeFacet[] getFacets() { return FACETS; }
	public final static com.ellefen.xmlconverter.meta.DataTypeFacet[] FACETS =
		{
			com.ellefen.xmlconverter.meta.DataTypeFacet.SAMPLE
		};

	public EdifactAlphaNumeric()
	{
	}

	public String toEDI(Dialect dialect, Runtype rt, String s, EDIContext context)
		throws ConverterException
	{
		if (s == null) s = "";
		s = cleanText(true, dialect, rt, context, s);
		// An empty result skips the size check, and shorter values have already been padded up to
		// rt.minimum().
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
		// Cap the sample length at 50 characters.
		int hi = rt.maximum();
		// hi never drops below the minimum: a maximum of 70 with a minimum of 10 samples up to 50,
		// and with a minimum of 60 up to 60.
		if (hi > 50) hi = Math.max(rt.minimum(), 50);
		return Sample.randomString(rt.minimum(), hi, true, true)[0];
	}

	private String cleanText(boolean toEDI, Dialect dialect, Runtype rt, EDIContext context, String raw)
		throws ConverterException
	{
		int pos = 0;
		int len = raw.length();
		int count = 0;

		StrBuilder sb = new StrBuilder(len);
		// Trailing CR and LF count as whitespace only when the EDI settings ask for cleaning.
		String trim = (dialect.getEDI().getClean()) ? " \t\r\n" : " \t";
		while (pos < len && trim.indexOf(raw.charAt(len-1)) != -1) len--;
		// An optional value that is blank after trimming returns "" without padding.
		if (!rt.isMandatory() && pos == len) return "";
		for (; pos < len; pos++)
		{
			char c = raw.charAt(pos);
			switch (c)
			{
				// Dropped carriage returns are not counted, so "A\r\nB" yields "A\nB" with a count
				// of 3 toward the minimum.
				case '\r':
					// Carriage returns are dropped.
					break;

				case '\n':
					sb.append('\n');
					count++;
					break;

				default:
				{
					sb.append(c);
					count++;
					break;
				}
			}
		}

		if (toEDI) while (count++ < rt.minimum()) sb.append(' ');
		return sb.toString();
	}

}
