/*
 * Converts whole-number cargo values between EDI and XML. Both directions turn null into an empty
 * string. toXML also trims surrounding whitespace, while toEDI first enforces the runtype's length
 * bounds and truncates overlong values. For the element with code "113", the value is also checked
 * as an eight-character serial number whose last character is a mod-7 check digit, and this
 * happens before the inherited numeric pattern checks.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Numbers;

public class CargoNumeric extends CargoProtoType
{
    {
        // "Whole" numbers.
        m_scale = SCALE_IS_FIXED;
    }
    
    /**
     * Runtype code that triggers the serial-number check in both conversion directions.
     */
    public static final String AWB_SERIALNUM = "113";
    
    @Override
    public String getExternalName() { return "NM"; }
    @Override
    public String getInternalName() { return "n"; }
    @Override
    public String getJavaType() { return "BigInteger"; }
    @Override
    public String getDescription() { return "Whole Number"; }
    @Override
    public int length() { return -1; } // -1=any
    @Override
    public char [] padding() { return new char [] {'0', '\uffff'}; }
    @Override
    public com.ellefen.xmlconverter.meta.DataTypeFacet[] getFacets() { return FACETS; }
    public final static com.ellefen.xmlconverter.meta.DataTypeFacet[] FACETS =
        {
            com.ellefen.xmlconverter.meta.DataTypeFacet.SAMPLE
        };
    
    @Override
    public String toEDI(Dialect dialect, Runtype rt, String s, EDIContext context)
    throws ConverterException
    {
        if (s == null) s = "";
        
        if (!validateCookedSize(dialect, rt, context, s))
        {
            // A size failure returns early, so neither the serial-number check nor the pattern
            // check runs; Math.min leaves short values unchanged.
            return s.substring(0, Math.min(s.length(), rt.maximum()));
        }
        
        if (rt.code().equals(AWB_SERIALNUM))
            checkAWBSerialNum(dialect, rt, context, s);
        doNumericChecks(dialect, rt, context, s);
        return s;
    }
    
    @Override
    public String [] toXML(Dialect dialect, Runtype rt, String s, EDIContext context)
    throws ConverterException
    {
        if (s == null)
		{
			s = "";
		}
		else
		{
			// Trimming happens only on the XML path, so an EDI value with spaces reaches the
			// checks as it is.
			s = s.trim();
		}
		
		if (rt.code().equals(AWB_SERIALNUM))
			checkAWBSerialNum(dialect, rt, context, s);
        doNumericChecks(dialect, rt, context, s);
        return new String [] {s, null};
    }
    
    @Override
    public String sample(Runtype rt)
    {
        return Sample.randomString(rt.minimum(), rt.maximum(), true, false)[0];
    }

    /**
     * Looks for AWB serial number in 113 tag.
     * Format should be "nnnnnnnc" where c is the check digit
     * It is calculated as the value of nnnnnnn module 7
     * 0 = 0, 1 = 1, . . . 6 = 6
     */
    private void checkAWBSerialNum(Dialect dialect,
                                     Runtype rt,
                                     EDIContext context,
                                     String sBuf)
    throws ConverterException
    {
    	// On failure, error 118 reports the value together with the digit computed by
    	// calcAWBCheckDigit, which for a value that is not eight characters long is computed from
    	// the whole string.
    	if (!checkAWBCheckDigit(sBuf))
    	{
    		dialect.getEDI().error(118, context, sBuf, "" + calcAWBCheckDigit(sBuf));
    	}
    }

	/**
	 * Recalculate the check digit and compare to that one in message
	 */
    private static boolean checkAWBCheckDigit(String sBuf)
    {
    	char desiredCheck;
    	// The length is tested first so that charAt(7) can never go out of range.
    	if (!(sBuf.length() == 8))
    	{
    		return false;
    	}
    	else
    	{
    		desiredCheck = calcAWBCheckDigit(sBuf);
        	return (desiredCheck == sBuf.charAt(7));
    	}
    }

    /**
	 * Calculate check digit which should be the value mod 7 of the first 7 digits
	 */
    private static char calcAWBCheckDigit(String sBuf)
    {
    	int val;
    	if (sBuf.length() >= 8)
    		val = Numbers.toInteger(10, sBuf, 0, 7);
    	else
    		val = Numbers.toInteger(sBuf);
    	// If the leading digits are 1234567, then 1234567 mod 7 is 5, so "12345675" passes and any
    	// other final character is reported.
    	return "0123456".charAt( val % 7 );
    }
}
