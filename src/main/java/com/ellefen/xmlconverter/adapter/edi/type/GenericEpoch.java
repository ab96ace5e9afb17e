/*
 * Stores a date/time as a signed integer count from an epoch, either as decimal text or as a 2-,
 * 4- or 8-byte binary integer in the runtype's NUXI byte order. toEDI parses the XML date through
 * GenericRuntype.parseTime, subtracts the epoch offset, divides by the clock-tick factor and
 * encodes the result for the footprint. toXML reverses these steps: it decodes, multiplies by the
 * factor, adds the offset and builds a Date. The paired from/to helpers do the byte packing, with
 * the NUXI value deciding the order.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GenericEpoch extends ProtoType
{
	public String getExternalName() { return "EPOCH"; }
	public String getInternalName() { return "ne"; }
	public String getJavaType() { return "DateTime"; }
	public String getDescription() { return "Date/Time Stored as Integer Offset"; }

	/**
	 * These are the signed 16-, 32- and 64-bit limits, checked before a BigInteger is narrowed to
	 * the footprint.
	 */
	private static final BigInteger MAX16 = BigInteger.valueOf ( 32767 );
	private static final BigInteger MIN16 = BigInteger.valueOf ( -32768 );
	private static final BigInteger MAX32 = BigInteger.valueOf ( 2147483647 );
	private static final BigInteger MIN32 = BigInteger.valueOf ( -2147483648 );
	private static final BigInteger MAX64 = BigInteger.valueOf ( 9223372036854775807L );
	private static final BigInteger MIN64 = BigInteger.valueOf ( -9223372036854775808L );
	/**
	 * A long mask makes each char widen to long before the shift. On an int, shifts of 32 or more
	 * would wrap modulo 32.
	 */
	private static final long xFF = 255L;

	public int    length()      { return -1; }
	public char[] padding() { return new char [] { '\uFFFF', ' ' }; }		// if less than length or width, pad ( right or left ).

	public String sample (Runtype rt)
	{
		SimpleDateFormat sdf = buildSimpleDateFormat ( "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );

		// random offset from now, into the past or the future
		Date now = new Date ();
		
		return sdf.format ( new Date(now.getTime() + Numbers.random (-15768000,3153600) * 100000l) );
	}

	public DataTypeFacet[] getFacets () { return FACETS; }
	public static final DataTypeFacet[] FACETS = new DataTypeFacet [] { DataTypeFacet.EPOCH, DataTypeFacet.TIC, DataTypeFacet.SAMPLE, DataTypeFacet.FOOTPRINT, DataTypeFacet.NUXI };

	/**
	 * The high byte sits at index 0, or at index 1 for LSB. The cast to short keeps the sign, so
	 * chars 0xFF 0xFF give -1.
	 */
	private short fromTwoByte ( DataType.NUXI nuxi, String raw)
	{
		int swap = nuxi == DataType.NUXI.LSB ? 1 : 0;
		return  (short)(((raw.charAt(  swap)&0xFF)<<8) | (raw.charAt(1-swap)&0xFF));
	}

	private String toTwoByte( DataType.NUXI nuxi, short epoch)
	{
		int swap = nuxi == DataType.NUXI.LSB ? 1 : 0;
		char[] cbuf = new char[2];
		cbuf[1-swap] = (char)((epoch>>0)&0xFF);
		cbuf[  swap] = (char)((epoch>>8)&0xFF);
		return new String(cbuf);
	}

	/**
	 * The top byte's high bit becomes the int sign bit, so four 0xFF chars give -1.
	 */
	private int fromFourByte (DataType.NUXI nuxi, String raw)
	{
		if (nuxi == DataType.NUXI.LSB)
			 return  ((raw.charAt(3)&0xFF)<<24) | ((raw.charAt(2)&0xFF)<<16) | ((raw.charAt(1)&0xFF)<<8) | (raw.charAt(0)&0xFF);
		else return  ((raw.charAt(0)&0xFF)<<24) | ((raw.charAt(1)&0xFF)<<16) | ((raw.charAt(2)&0xFF)<<8) | (raw.charAt(3)&0xFF);
	}

	private String toFourByte (DataType.NUXI nuxi, int epoch)
	{
		char[] cbuf = new char[4];
		switch (nuxi)
		{
		case LSB: cbuf[0] = (char)((epoch>> 0)&0xFF);
		cbuf[1] = (char)((epoch>> 8)&0xFF);
		cbuf[2] = (char)((epoch>>16)&0xFF);
		cbuf[3] = (char)((epoch>>24)&0xFF);
		break;
		default : cbuf[0] = (char)((epoch>>24)&0xFF);
		cbuf[1] = (char)((epoch>>16)&0xFF);
		cbuf[2] = (char)((epoch>> 8)&0xFF);
		cbuf[3] = (char)((epoch>> 0)&0xFF);
		break;
		}
		return new String(cbuf);
	}
	
	private long fromEightByte (DataType.NUXI nuxi, String raw)
	{
		if (nuxi == DataType.NUXI.LSB)
			 return  ((raw.charAt(7)&xFF)<<56) | ((raw.charAt(6)&xFF)<<48) | ((raw.charAt(5)&xFF)<<40) | ((raw.charAt(4)&xFF)<<32) | ((raw.charAt(3)&xFF)<<24) | ((raw.charAt(2)&xFF)<<16) | ((raw.charAt(1)&xFF)<< 8) | (raw.charAt(0)&xFF);
		else return  ((raw.charAt(0)&xFF)<<56) | ((raw.charAt(1)&xFF)<<48) | ((raw.charAt(2)&xFF)<<40) | ((raw.charAt(3)&xFF)<<32) | ((raw.charAt(4)&xFF)<<24) | ((raw.charAt(5)&xFF)<<16) | ((raw.charAt(6)&xFF)<< 8) | (raw.charAt(7)&xFF);
	}
	
	private String toEightByte (DataType.NUXI nuxi, long epoch)
	{
		char[] cbuf = new char[8];
		switch (nuxi)
		{
		case LSB: cbuf[0] = (char)((epoch>> 0)&xFF);
		cbuf[1] = (char)((epoch>> 8)&xFF);
		cbuf[2] = (char)((epoch>>16)&xFF);
		cbuf[3] = (char)((epoch>>24)&xFF);
		cbuf[4] = (char)((epoch>>32)&xFF);
		cbuf[5] = (char)((epoch>>40)&xFF);
		cbuf[6] = (char)((epoch>>48)&xFF);
		cbuf[7] = (char)((epoch>>56)&xFF);
		break;
		default : cbuf[0] = (char)((epoch>>56)&xFF);
		cbuf[1] = (char)((epoch>>48)&xFF);
		cbuf[2] = (char)((epoch>>40)&xFF);
		cbuf[3] = (char)((epoch>>32)&xFF);
		cbuf[4] = (char)((epoch>>24)&xFF);
		cbuf[5] = (char)((epoch>>16)&xFF);
		cbuf[6] = (char)((epoch>> 8)&xFF);
		cbuf[7] = (char)((epoch>> 0)&xFF);
		break;
		}
		return new String(cbuf);
	}

	/***************** 
	 * XML to Native EDI Conversion
	 * 
	 */
	
	public String toEDI ( Dialect dialect, Runtype rt, String raw, EDIContext context)
	throws ConverterException
	{
		GenericRuntype grt = (GenericRuntype)rt;
		// Text without a 'T' is parsed as a date only, otherwise as a full ISO date-time with
		// milliseconds and zone.
		String format = raw.indexOf('T') == -1 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

		long epoch = 0L;
		try
		{
			epoch = GenericRuntype.parseTime(raw.trim(), format);
		}
		catch (ParseException pe)
		{
			// If error 11 returns, epoch stays 0 and that value is still offset, scaled and
			// encoded.
			dialect.getEDI().error ( 11, context, raw );
		}
		catch (IllegalArgumentException iae)
		{
			dialect.getEDI().error ( 176, iae, context, 
					dialect.translateInternalToExternalType(rt.type()),
					grt.getFormat(), "\n" + iae.getMessage() );
		}
		
		// BigInteger keeps the subtraction and division from overflowing before the range checks
		// below.
		BigInteger bi = BigInteger.valueOf(epoch);;

		if (grt.getEpochOffset() != 0)
			bi = bi.subtract(BigInteger.valueOf(grt.getEpochOffset()));

		// BigInteger.divide truncates toward zero. For example 5500 with offset 1000 and factor
		// 1000 gives 4500, then 4.
		if (grt.getClockTick().factor() != 1)
			bi = bi.divide(BigInteger.valueOf(grt.getClockTick().factor()));

		switch ( grt.getEpochFootprint() )
		{
		case TWO:
			// When the value is out of range and the error returns, shortValue keeps only the low
			// 16 bits. The int and long cases behave the same way for their widths.
			if (bi.compareTo(MIN16) < 0 || bi.compareTo(MAX16) > 0)
				dialect.getEDI().error ( 170, context, bi.toString(), "int16");
			return toTwoByte ( grt.getNuxi(), bi.shortValue());
		case FOUR:
			if (bi.compareTo(MIN32) < 0 || bi.compareTo(MAX32) > 0)
				dialect.getEDI().error ( 170, context, bi.toString(), "int32");
			return toFourByte( grt.getNuxi(), (int)bi.intValue());
		case EIGHT:
			if (bi.compareTo(MIN64) < 0 || bi.compareTo(MAX64) > 0)
				dialect.getEDI().error ( 170, context, bi.toString(), "int64");
			return toEightByte( grt.getNuxi(), bi.longValue());
		// Any other footprint is written as decimal text with no byte packing.
		default :
			return bi.toString();
		}
	}


	/***************** 
	 * Native EDI to XML Conversion
	 * 
	 */
	
	public String[] toXML ( Dialect dialect, Runtype rt, String raw, EDIContext context)
	throws ConverterException
	{
		GenericRuntype grt = (GenericRuntype)rt;
		long epoch;

		switch ( grt.getEpochFootprint() )
		{
		case TWO:
			validateRawSize ( dialect, rt, context, raw, 2 );
			epoch = (long)fromTwoByte ( grt.getNuxi(), raw );
			break;
		case FOUR:
			validateRawSize ( dialect, rt, context, raw, 4 );
			epoch = (long)fromFourByte ( grt.getNuxi(), raw );
			break;
		case EIGHT:
			validateRawSize ( dialect, rt, context, raw, 8 );
			epoch = fromEightByte ( grt.getNuxi(), raw );
			break;
		default :
			// A text footprint is read as a base-10 integer after trimming.
			epoch = Numbers.toLong(10, raw.trim());
			break;
		}

		BigInteger bi = BigInteger.valueOf(epoch);

		// The steps run in the reverse order of toEDI. A stored 4 with factor 1000 and offset 1000
		// gives 5000, so the 500 lost to truncation does not come back.
		if (grt.getClockTick().factor() != 1)
			bi = bi.multiply(BigInteger.valueOf(grt.getClockTick().factor()));

		if (grt.getEpochOffset() != 0)
			bi = bi.add(BigInteger.valueOf(grt.getEpochOffset()));

		if (bi.compareTo(MIN64) < 0 || bi.compareTo(MAX64) > 0)
			dialect.getEDI().error ( 170, context, "" + bi.toString() );

		// The adjusted value is read as milliseconds since 1970, as Date expects.
		Date date = new Date (bi.longValue());
		String iso = buildSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format ( date );

		// With a runtype format, the formatted text comes first and the ISO text second. A bad
		// pattern reports error 176 and falls back to the ISO text alone.
		if (grt.getFormat().length() > 0)
		{
			try
			{
				SimpleDateFormat sdf = buildSimpleDateFormat(grt.getFormat());
				return new String[] { sdf.format ( date ), iso } ;
			}
			catch (IllegalArgumentException iae)
			{
				dialect.getEDI().error ( 176, iae, context, 
						dialect.translateInternalToExternalType(rt.type()),
						grt.getFormat(), "\n" + iae.getMessage() );
			}
			
		}

		return new String[] { iso, null };
	}

	/**
	 * Checks that a binary field has exactly the footprint's byte count. It returns null when it
	 * fits or when the footprint is variable. Otherwise it reports error 166 and returns that many
	 * zero chars.
	 */
	protected String validateSize( GENERIC dialect, EDIContext context, GenericRuntype rt, String raw )
	throws ConverterException
	{
		int length = 0;
		switch ( rt.getEpochFootprint() )
		{
		case TWO:    length = 2; break;
		case FOUR:   length = 4; break;
		case EIGHT:  length = 8; break;
		case VARIABLE: return null;
		}

		if (raw.length() == length)
			return null;

		dialect.getEDI().error( 166,
				context,
				dialect.translateInternalToExternalType(rt.type()),
				""+length, ""+raw.length());

		return Str.fill ( (char)0, length );
	}

}
