/*
 * Shared conversion steps for the Telco field types. doFixed fits an already formatted value to
 * rt.maximum(): it trims filler and reports overlength, and in fixed-width segments it also
 * truncates and pads. doNumberToEDI turns a decimal string into implied-decimal digits, optionally
 * with the sign overpunched into the last character, and doNumberToXML reverses that encoding.
 * Problems are reported through dialect.getEDI().error with a numeric code and the context.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.telco.TELCO;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Prototype class from which you can derive a new "type".
 * You should usually use the methods doFixed(), doNumberToEDI()
 * and doNumberToXML() to do the conversion steps.
 * 
 */
public abstract class TelcoProtoType extends ProtoType
{
    /**
     * rt.type() is tested by its first letter. The letters u and n, which are the internal-name
     * letters of the unsigned and signed types, get zero handling, and s and p get space handling;
     * any other letter is neither trimmed nor padded. Example: type s, maximum 5, "AB" in a
     * fixed-width segment returns "AB   ".
     */
    protected String doFixed(Dialect dialect, Runtype rt, EDIContext context, String cooked) throws ConverterException
    {
                if (cooked.length() > rt.maximum())
	{
	    if (rt.type().charAt(0) == 'u' || rt.type().charAt(0) == 'n')
	    {
		cooked = Str.ltrim(cooked, '0');
	    }
	    else if (rt.type().charAt(0) == 's' || rt.type().charAt(0) == 'p')
	    {
		cooked = Str.rtrim(cooked, ' ');
	    }
	}

                boolean isFixedWidth = TELCO.isFixedWidth(context.getSegmentName());

                if (rt.maximum() > 0 &&
	    cooked.length() > rt.maximum())
	{
	    // Overlength is reported in fixed-width segments or when length checking is on, but only
	    // fixed-width segments truncate to the maximum.
	    if (isFixedWidth || dialect.getEDI().getCheckLength())
	    {
		dialect.getEDI().error(5, context,
		    "" + cooked.length(),
		    "" + rt.maximum());

				    if (isFixedWidth)
		    cooked = cooked.substring(0, rt.maximum());
	    }
	}

                if (isFixedWidth)
	{
	    if (rt.type().charAt(0) == 'u' || rt.type().charAt(0) == 'n')
	    {
		cooked = Str.lpad(cooked, rt.maximum(), '0');
	    }
	    else if (rt.type().charAt(0) == 's' || rt.type().charAt(0) == 'p')
	    {
		cooked = Str.rpad(cooked, rt.maximum(), ' ');
	    }
	}

                return cooked;
    }

    /**
     * Example with scale 2: "12.3" gives "1230" and "0.05" gives "5", because leading zeros are
     * skipped while the output is empty yet still count down the decimal places. A second '.', a
     * stray sign or any other non-digit raises error 1036. A nonzero digit past the scale raises
     * error 75 and is dropped, while surplus zeros there are skipped silently.
     */
    protected String doNumberToEDI(Dialect dialect, Runtype rt, EDIContext context, String raw, boolean signed) throws ConverterException
    {
	String cooked = (raw == null ? "" : raw.trim());
	StrBuilder sb = new StrBuilder();
	        // dot is -1 until a '.' is seen, then holds the number of decimal places still to be
	        // filled.
	        int dot       = -1;         boolean negative = (signed && cooked.length() > 0 && cooked.charAt(0) == '-');

                for (int i = negative ? 1 : 0; i < cooked.length(); i++)
	{
	    char c = cooked.charAt(i);
	    if (sb.length() == 0 && c == '0')
	    {
		if (dot > 0)
		    dot--;
		continue;
	    }
	    if (dot == 0 && c == '0')
		continue;
	    if (dot == 0 || c < '0' || c > '9')
	    {
		if (c < '1' || c > '9')
		{
		    if (dot == -1 && c == '.')
		    {
			dot = rt.scale();
		    }
		    else
		    {
			dialect.getEDI().error(1036, context, cooked,
			    null, null, null, rt.code());
		    }
		}
		else
		{
		    // L0075
		    dialect.getEDI().error(75, context, sb.toString(),
			null, null, null, rt.code());
		}
	    }
	    else
	    {
		sb.append(c);
		if (dot > 0)
		    dot--;
	    }
	}
	if (dot == -1)
	    dot = rt.scale();
	while (dot > 0)
	{
	    dot--;
	    sb.append('0');
	}
                if (sb.length() > rt.maximum())
	{
	    dialect.getEDI().error(5, context,
		"" + sb.length(),
		"" + rt.maximum(),
		null,
		context.getElementName(),
		"" + sb.length());
	}
                // The value is left-padded with zeros up to rt.minimum(), and to at least one digit
                // when signed, so a sign overpunch always has a digit to replace.
                while (sb.length() < rt.minimum() || (signed && sb.length() == 0))
	{
	    sb.insert(0, '0');
	}
	if (signed)
	{
	    // encode the sign into the last digit
	    int o = sb.charAt(sb.length()-1)-'0';
	    // Example: negative 123 ends in 3, which becomes 'L', giving "12L"; a positive zero
	    // becomes "{".
	    char c = (negative ? "}JKLMNOPQR" : "{ABCDEFGHI").charAt(o);
	    sb.setCharAt(sb.length()-1, c);
	}
	return sb.toString();
    }

    /**
     * Example: signed "12L" decodes to "-123". Leading zeros are removed only while the value is
     * longer than rt.minimum() and longer than one character, and the digits are then handed to
     * Numbers.rescale with rt.scale().
     */
    protected String doNumberToXML(Dialect dialect, Runtype rt, EDIContext context, String raw, boolean signed) throws ConverterException
    {
	String cooked = (raw == null ? "" : raw.trim());
	StrBuilder sb = new StrBuilder();
	        boolean negative = false;

                for (int i = 0; i < cooked.length(); i++)
	{
	    char c = cooked.charAt(i);

		        if (signed && i == cooked.length()-1)
	    {
		// decode the sign from the last digit
		int o = "{ABCDEFGHI".indexOf(c);
		if (o != -1)
		{
		    c = (char)('0' + o);
		}
		else
		{
		    o = "}JKLMNOPQR".indexOf(c);
		    if (o != -1)
		    {
			c = (char)('0' + o);
			negative = true;
		    }
		    else
		    {
			// L0129
			dialect.getEDI().error(129, context, cooked,
			    null, null, null, rt.code());
		    }
		}
	    }
	    sb.append(c);
	}
		while (sb.length() > rt.minimum() && sb.length() > 1 && sb.charAt(0) == '0')
	    sb.deleteCharAt(0);
	if (negative)
	    sb.insert(0, '-');
	return Numbers.rescale(sb.toString(), rt.scale(), '.', true);
    }
}
