/*
 * Validates and converts TRADACOMS time elements given as four or six ASCII digits. toEDI and
 * toXML both trim spaces and tabs and pass the value to the private time method. On any bad input,
 * time reports error 19 through the dialect's EDI object and yields null; otherwise it builds a
 * colon-separated hour, minute and second string. toEDI uses time only as a check and returns the
 * trimmed value. toXML returns the built string, placed according to the EDI object's ISO
 * date-time setting.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;

public class TradacomsTime extends TradacomsProtoType
{
  public String getExternalName()
  {
    return "TM";
  }

  public String getInternalName()
  {
    return "t";
  }

  public String getJavaType()
  {
    return "Time";
  }

  public String getDescription()
  {
    return "Time";
  }

  public int length()
  {
    return -1;
  }

  public char[] padding()
  {
    return new char[] {'\uffff', ' '};
  }

  public DataTypeFacet[] getFacets()
  {
    return FACETS;
  }

  public final static DataTypeFacet[] FACETS =
  {
    DataTypeFacet.SAMPLE
  };

  public String toEDI(Dialect dialect, Runtype rt, String value, EDIContext context)
    throws ConverterException
  {
    value = value == null ? null : Str.trim(value, " \t");
    time(dialect.getEDI(), context, value);
    return value;
  }

  public String[] toXML(Dialect dialect, Runtype rt, String value, EDIContext context)
    throws ConverterException
  {
    value = value == null ? null : Str.trim(value, " \t");
    // With ISO date-time on, the first slot carries the built time; otherwise the trimmed source
    // stays first and the built time goes second, null when the value was empty or failed a check.
    String xml = time(dialect.getEDI(), context, value);
    if (dialect.getEDI().useISODateTime())
      return new String[] {xml, null};
    else
      return new String[] {value, xml};
  }

  private String time(EDI edi, EDIContext context, String value)
    throws ConverterException
  {
    if (value == null)
      return null;
    value = Str.trim(value, " \t");
    if (value.length() == 0)
      return null;
    // Only HHMM or HHMMSS lengths pass; a five-digit value fails here before any digit is
    // examined.
    if (value.length() != 4 && value.length() != 6)
    {
      edi.error(19, context, value);
      return null;
    }
    for (int i = 0; i < value.length(); i++)
      if (value.charAt(i) < '0' || value.charAt(i) > '9')
      {
        edi.error(19, context, value);
        return null;
      }
    int h = ((value.charAt(0) - '0') * 10) + (value.charAt(1) - '0');
    if (h < 0 || h > 23)
    {
      edi.error(19, context, value);
      return null;
    }
    int m = ((value.charAt(2) - '0') * 10) + (value.charAt(3) - '0');
    if (m < 0 || m > 59)
    {
      edi.error(19, context, value);
      return null;
    }
    // A four-digit value leaves seconds at zero, so "0930" gives hour 9, minute 30 and second 0,
    // each passed to Numbers.toString with radix 10 and width 2.
    int s = 0;
    if (value.length() == 6)
    {
      s = ((value.charAt(4) - '0') * 10) + (value.charAt(5) - '0');
      if (s < 0 || s > 59)
      {
        edi.error(19, context, value);
        return null;
      }
    }
    return Numbers.toString(h, 10, 2) + ":" + Numbers.toString(m, 10, 2) + ":" + Numbers.toString(s, 10, 2);
  }

  public String sample(Runtype rt)
  {
    return Sample.randomTime(rt.minimum())[0];
  }
}
