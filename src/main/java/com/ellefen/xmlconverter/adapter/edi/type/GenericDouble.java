/*
 * Encodes a decimal text as the eight bytes of an IEEE 754 double, one byte per char in the range
 * 0 to 255, and decodes such bytes back to plain decimal text. The runtype's NUXI value picks the
 * byte order: LSB puts the lowest byte first, and any other value puts the highest first. The
 * runtype scale shifts the decimal point through Numbers.rescale, with opposite signs in the two
 * directions. toXML also folds the exponent of Double.toString into the scale, so the output never
 * contains an exponent.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;

public class GenericDouble extends ProtoType
{
	public String getExternalName() { return "DOUBLE"; }
	public String getInternalName() { return "nd"; }
	public String getJavaType() { return "Double"; }
	public String getDescription() { return "IEEE Double Precision Floating Point (64-bit)"; }
	public int    length()      { return 8; }  // bytes
	public char[] padding() { return new char [] { '0', '\uFFFF' }; }		// if less than length or width, pad ( right or left ).
	
	public String sample(Runtype rt) { return ""; }

	public DataTypeFacet[] getFacets() { return FACETS; }
	public static final DataTypeFacet[] FACETS = new DataTypeFacet [] { DataTypeFacet.SCALE, DataTypeFacet.NUXI, DataTypeFacet.SAMPLE };
	
	/***************** 
	 * XML to Native EDI Conversion
	 * 
	 */
	
	public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
	{
		GenericRuntype grt = (GenericRuntype)rt;

		// Lower-casing lets "INF", "Infinity" and "NaN" match the literals tested below.
		String norm = Str.trim ( raw, " \t" ).toLowerCase();

		double num = 0;
		long   bits;
		
		// Blank input encodes 0.0. Any text starting with "inf" or "+inf", such as "infinity",
		// gives positive infinity, and "-inf" gives negative infinity. Only the exact text "nan"
		// gives NaN.
		if (norm.trim().length() == 0)
			num = 0.0d;
		else if (norm.trim().startsWith("inf") || norm.trim().startsWith("+inf"))
			num = Double.POSITIVE_INFINITY;
		else if (norm.trim().startsWith("-inf"))
			num = Double.NEGATIVE_INFINITY;
		else if (norm.trim().equals("nan"))
			num = Double.NaN;
		else
		{
			try
			{
				if (rt.scale() != 0)
				{
					// The scale is applied to the text before parsing, so the encoded double
					// already carries the shifted value.
					norm = Numbers.rescale(norm, rt.scale(),'.',true);
				}
				num = Double.parseDouble (norm );									
			}
			catch (NumberFormatException nfe)
			{
				// If error 12 returns instead of throwing, the field is still written, encoded as
				// NaN.
				dialect.getEDI().error ( 12, nfe, context, raw );
				num = Double.NaN;
			}
		}

		// doubleToLongBits maps every NaN to one bit pattern, so all NaN inputs produce the same
		// eight bytes.
		bits = Double.doubleToLongBits(num);

		char[] cbuf = new char[8];

		// For example 1.0 has bits 0x3FF0000000000000. The default order writes chars 0x3F, 0xF0
		// and then six zero chars. LSB writes the same bytes reversed.
		switch ( grt.getNuxi () )
		{
		case LSB: 
			cbuf[0] = (char)((bits >>  0) & 0xFF);
			cbuf[1] = (char)((bits >>  8) & 0xFF);
			cbuf[2] = (char)((bits >> 16) & 0xFF);
			cbuf[3] = (char)((bits >> 24) & 0xFF);
			cbuf[4] = (char)((bits >> 32) & 0xFF);
			cbuf[5] = (char)((bits >> 40) & 0xFF);
			cbuf[6] = (char)((bits >> 48) & 0xFF);
			cbuf[7] = (char)((bits >> 56) & 0xFF);
			break;
		default:
			cbuf[0] = (char)((bits >> 56) & 0xFF);
			cbuf[1] = (char)((bits >> 48) & 0xFF);
			cbuf[2] = (char)((bits >> 40) & 0xFF);
			cbuf[3] = (char)((bits >> 32) & 0xFF);
			cbuf[4] = (char)((bits >> 24) & 0xFF);
			cbuf[5] = (char)((bits >> 16) & 0xFF);
			cbuf[6] = (char)((bits >>  8) & 0xFF);
			cbuf[7] = (char)((bits >>  0) & 0xFF);
			break;
		}
		
		return new String (cbuf);		
	}
	
	
	/***************** 
	 * Native EDI to XML Conversion
	 * 
	 */
	
	public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
	{
		// A non-null result from the size check is returned unchanged as the XML value, and no
		// bytes are decoded.
		String[] enough = validateRawSize (dialect, rt, context, raw);
		if (enough != null) return enough;
		
		GenericRuntype grt = (GenericRuntype)rt;
		
		long bits 	 = 0L;
		long b1   	 = 0L;
		long b2   	 = 0L;
		long b3    = 0L;
		long b4    = 0L;
		long b5    = 0L;
		long b6    = 0L;
		long b7    = 0L;
		long b8    = 0L;
	
		switch ( grt.getNuxi () )
		{
		// LSB reads the chars in reverse, so b1 always holds the most significant byte. Masking
		// keeps only the low 8 bits of each char.
		case LSB: 
			b1 = raw.charAt(7) & 0xFF;
			b2 = raw.charAt(6) & 0xFF;
			b3 = raw.charAt(5) & 0xFF;
			b4 = raw.charAt(4) & 0xFF;
			b5 = raw.charAt(3) & 0xFF;
			b6 = raw.charAt(2) & 0xFF;
			b7 = raw.charAt(1) & 0xFF;
			b8 = raw.charAt(0) & 0xFF;
			break;
		default:
			b1 = raw.charAt(0) & 0xFF;
			b2 = raw.charAt(1) & 0xFF;
			b3 = raw.charAt(2) & 0xFF;
			b4 = raw.charAt(3) & 0xFF;
			b5 = raw.charAt(4) & 0xFF;
			b6 = raw.charAt(5) & 0xFF;
			b7 = raw.charAt(6) & 0xFF;
			b8 = raw.charAt(7) & 0xFF;
			break;
		}
		
		bits = (( b1   << 56) |
				    ( b2   << 48) |
				    ( b3   << 40) |
				    ( b4   << 32) |
				    ( b5   << 24) |
				    ( b6   << 16) |
				    ( b7   << 8 ) |
				    ( b8   << 0 )  );;
        
        
		// The special values are written as "Infinity", "-Infinity" and "NaN", which toEDI reads
		// back through its lower-cased prefix checks.
		double num = Double.longBitsToDouble(bits);
		
		if (num == Double.POSITIVE_INFINITY)
        	return new String[] { "Infinity", null };
        else if (num == Double.NEGATIVE_INFINITY)
        	return new String[] { "-Infinity", null };
        else if (Double.isNaN(num))
        	return new String[] { "NaN", null };

		String sdbl = Double.toString(num);
				
		// Fold the exponent of Double.toString into the scale and write the number without exponent.
		int epos = sdbl.indexOf('E');
		int exp = rt.scale();
		if (epos != -1)
		{
			// For example "1.5E10" with scale 2 leaves "1.5" and exp 12, and the rescale by -12
			// then moves the point.
			exp += Numbers.toInteger(sdbl, epos+1);
			sdbl = sdbl.substring(0, epos);
		}
		if (exp != 0)
			sdbl = Numbers.rescale(sdbl, -exp, '.', true);
			
		int ibegpos = 0;
		int iendpos = sdbl.length();
		
		// Leading zeros are always stripped. Trailing zeros and a final point are stripped only
		// when a point is present, so "100" keeps its zeros. For example "1.0" becomes "1", and
		// "0.5" becomes ".5".
		while (ibegpos < iendpos && sdbl.charAt(ibegpos) =='0')
			ibegpos++;
		
		if (sdbl.indexOf('.') != -1)
		{
			while (ibegpos < iendpos && sdbl.charAt(iendpos-1) == '0')
				iendpos--;
			if (sdbl.charAt(iendpos-1) == '.')
				iendpos--;
		}
		sdbl = sdbl.substring(ibegpos, iendpos);
		// "0.0" strips down to nothing: the leading zero, the trailing zero and the point all go.
		// The result is then "0".
		if (sdbl.length() == 0)
			sdbl = "0";
		
		return new String[] { sdbl, null };
	}
}
