/*
 * Converts telephone numbers without reformatting them on the EDI side. Both directions strip
 * surrounding spaces and tabs and report overlength in fixed-width segments or when length
 * checking is on, without truncating or padding. toXML also builds a bracketed display form as the
 * second array element.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.adapter.edi.telco.TELCO;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class TelcoTelephone extends TelcoProtoType
{
    public String getExternalName()
    {
	return "TN";
    }

    public String getInternalName()
    {
	return "p";
    }

    public String getJavaType()
    {
	return "String";
    }

    public String getDescription()
    {
	return "Telephone";
    }

    public int length()
    {
	return -1;
    }

    public char[] padding()
    {
	return new char[] { '\uffff', ' ' };			                }

    public DataTypeFacet[] getFacets()
    {
	return FACETS;
    }

    static public final DataTypeFacet[] FACETS =
    {
	DataTypeFacet.SAMPLE,
    };

    public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
    {
	String cooked =
	    (raw == null                           ? "" :
	    (Str.trim(raw, " \t")));

                // Unlike doFixed, neither truncation nor padding follows this check, so an
                // overlong value is written as given.
                boolean isFixedWidth = TELCO.isFixedWidth(context.getSegmentName());
                if (rt.maximum() > 0 &&
	    cooked.length() > rt.maximum())
	{
	    //  L0005
	    if (isFixedWidth || dialect.getEDI().getCheckLength())
	    {
		dialect.getEDI().error(5, context,
		    "" + cooked.length(),
		    "" + rt.maximum(),
		    null,
		    context.getElementName(),
		    "" + cooked.length());
	    }
	}

                return cooked;
    }

    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
    {
	String [] cooked = new String [] {
	    (raw == null                           ? "" :
	    (Str.trim(raw, " \t"))),
	    null
	};

                boolean isFixedWidth = TELCO.isFixedWidth(context.getSegmentName());
                if (rt.maximum() > 0 &&
	    cooked[0].length() > rt.maximum())
	{
	    // L0005
	    if (isFixedWidth || dialect.getEDI().getCheckLength())
	    {
		dialect.getEDI().error(5, context,
		    "" + cooked[0].length(),
		    "" + rt.maximum(),
		    null,
		    context.getElementName(),
		    "" + cooked[0].length());
	    }
	}

	// Padding to the maximum first means that any field with a maximum of 10 or more gets the
	// display form, even for a shorter value.
	if (rt.maximum() > 0)
	    cooked[1] = Str.rpad(cooked[0], rt.maximum(), ' ');
        else
	    cooked[1] = cooked[0];
	// Example with maximum 12: "1234567890" is padded to twelve characters and becomes
	// "(123)456-7890" followed by a space and the two padding spaces. Shorter values whose maximum
	// is also below 10 keep their plain form.
	if (cooked[1].length() >= 10)
        {
	    // display form: (AAA)EEE-NNNN followed by any remainder
	    cooked[1] =
		'(' + cooked[1].substring(0,  3) + ')' +
		       cooked[1].substring(3,  6) + '-' +
		       cooked[1].substring(6, 10) +
		       (cooked[1].length() > 10 ? ' ' + cooked[1].substring(10) : "");
        }
	return cooked;
    }

    public String sample(Runtype rt)
    {
                int size = rt.maximum();
	if (size > 50 && rt.minimum() != rt.maximum())
	    size = Math.max(rt.minimum(), 50);
	return Sample.randomString(rt.minimum(), size, false, true)[0];
    }
}
