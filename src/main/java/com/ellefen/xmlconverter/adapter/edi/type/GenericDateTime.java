/*
 * Converts a date/time held as text between its XML form and the text of an EDI field. toEDI and
 * toXML both go through doDate, which parses with one pattern and writes with another. An empty
 * pattern on either side falls back to the ISO 8601 pattern, so toEDI reads ISO and writes the
 * runtype format, and toXML does the reverse. sample writes a random date-time the same way. Every
 * method casts rt to GenericRuntype, so callers must pass that runtype.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Str;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GenericDateTime extends ProtoType
{
	public String getExternalName() { return "DATETIME"; }
	public String getInternalName() { return "e"; }
	public String getJavaType() { return "DateTime"; }
	public String getDescription() { return "Date/Time Stored as Text"; }
	public int    length()         { return -1; } 
	public char[] padding()        { return new char [] { '\uFFFF', ' ' }; }
	public DataTypeFacet[] getFacets() { return FACETS; } 
	
	public static final DataTypeFacet[] FACETS = new DataTypeFacet[] { DataTypeFacet.FORMAT, DataTypeFacet.SAMPLE };
	
	/***************** 
	 * XML to Native EDI Conversion
	 * 
	 */
	
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
	{
		String fmt = ((GenericRuntype)rt).getFormat ();
		// A null read pattern makes doDate parse the XML value as ISO 8601 and write it in the
		// runtype's format.
		String  cooked = doDate ( dialect, rt, context, null, fmt, raw);
		
		// An optional field that ends up empty is returned before padding, so it stays empty. A
		// mandatory one is padded to the minimum and then checked.
		if ( cooked.length () == 0 && !rt.isMandatory ())
			 return ""; 
		
		// Pads with trailing spaces, for example a 6-character result with minimum 8 gains two
		// spaces.
		if (cooked.length() < rt.minimum()) cooked = Str.rpad(cooked, rt.minimum(), ' ');
		
		validateCookedSize(dialect, rt, context, cooked);
					
		return cooked;
		
	}
	
	
	/***************** 
	 * Native EDI to XML Conversion
	 * 
	 */
	
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
	{
		String fmt = ((GenericRuntype)rt).getFormat ();
		// The patterns swap roles here: the field is read with the runtype format and written as
		// ISO. No second value is returned.
		String  cooked = doDate ( dialect, rt, context, fmt, null, raw);

		return new String[] { cooked, null };
	}
	
	public String sample(Runtype rt)
	{
		Calendar cal = Sample.randomDate();
		// Shifts the random calendar day by a random number of seconds so the sample has a time
		// part.
		cal.add(Calendar.SECOND, Sample.randomTime());

		String fmtWrite = ((GenericRuntype)rt).getFormat();
		if (AdapterHelpers.isEmpty (fmtWrite))
			fmtWrite = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		
		SimpleDateFormat sdfWrite = buildSimpleDateFormat(fmtWrite);

		return sdfWrite.format(cal.getTime());	
	}	
	
	
	// Parses raw with fmtRead and reformats it with fmtWrite; empty formats default to ISO 8601.
	private String doDate(Dialect dialect, Runtype rt, EDIContext context, String fmtRead, String fmtWrite, String raw) throws ConverterException
	{
		if (AdapterHelpers.isEmpty (fmtRead))
			 fmtRead = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

		if (AdapterHelpers.isEmpty (fmtWrite))
			fmtWrite = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	
		SimpleDateFormat sdfRead = buildSimpleDateFormat(fmtRead);
		SimpleDateFormat sdfWrite = buildSimpleDateFormat(fmtWrite);
		
		// A null raw value counts as empty. Surrounding spaces, tabs, CR and LF are removed before
		// parsing.
		String cooked  = raw == null ? "" 
				: Str.trim (raw, " \t\r\n");

		Date date = null;
		
		try
		{
			// SimpleDateFormat.parse(String) may stop before the end of the text, so trailing
			// characters after a valid date are ignored.
			if (!AdapterHelpers.isEmpty(cooked))
				 date = sdfRead.parse(cooked);
		}
		catch (ParseException pe)
		{
			// Reports the trimmed text under error 11. If the call returns, date is still null and
			// the result is "".
			dialect.getEDI().error ( 11, context, cooked);
		}
		if (date == null) return "";
		
		return sdfWrite.format ( date );

	}
}
