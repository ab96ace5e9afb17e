/*
 * Converts X12 decimal-number elements, which may carry a decimal mark and an E exponent, through
 * one routine shared by both directions. doReal trims whitespace, keeps a leading minus, and
 * collects mantissa and exponent digits separately. It then hands both to Numbers.rescale and
 * zero-fills to the element's minimum length. toXML wraps the result as the first of two slots.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class X12Real extends X12ProtoType
{
  public String getExternalName()
  {
    return "R";
  }

  public String getInternalName()
  {
    return "r";
  }

  public String getJavaType()
  {
    return "BigDecimal";
  }

  public String getDescription()
  {
    return "Decimal Number";
  }

  public int length()
  {
    return -1;
  }

  public char[] padding()
  {
    return new char[] {'0', '\uffff'};
  }

  public DataTypeFacet[] getFacets()
  {
    return FACETS;
  }

  /**
   * Unlike the other X12 types here, this one lists SCALE as a facet.
   */
  public final static DataTypeFacet[] FACETS =
  {
    DataTypeFacet.SAMPLE,
    DataTypeFacet.SCALE,
  };

  public String toEDI(Dialect dialect, Runtype rt, String value, EDIContext context)
    throws ConverterException
  {
    return doReal(dialect, rt, context, value);
  }

  public String[] toXML(Dialect dialect, Runtype rt, String value, EDIContext context)
    throws ConverterException
  {
    return new String[] {doReal(dialect, rt, context, value), null};
  }

  private String doReal(Dialect dialect, Runtype rt, EDIContext context, String value)
    throws ConverterException
  {
    // Strip out LEADING and TRAILING whitespace. Spaces in the
    // MIDDLE of a real should be disallowed.
    value = value == null ? "" : value;
    int pos = 0;
    int len = value.length();
    char punct = decimal(dialect, rt);
    int exp = 0;
    boolean dec = false, expon = false, negative = false;
    StrBuilder sb = new StrBuilder();
    while (pos < len && " \t\r\n".indexOf(value.charAt(pos)) > -1)
      pos++;
    while (pos < len && " \t\r\n".indexOf(value.charAt(len - 1)) > -1)
      len--;
    if (pos < len && value.charAt(pos) == '-')
    {
      sb.append('-');
      pos++;
    }
    boolean posdec = false;
    for (; pos < len; pos++)
    {
      char c = value.charAt(pos);
      // The dialect's decimal character, a point and a comma all count as a decimal mark. A second
      // mark, or one after the exponent, reports error 13.
      if (c == punct || c == '.' || c == ',')
      {
        if (dec || expon)
        {
          dialect.getEDI().error(13, context, value, null, null, null, rt.code());
          posdec = true;
          break;
        }
        dec = true;
        sb.append('.');
      }
      else if (c == 'E')
      {
        // Setting dec as well makes any later decimal mark an error. Only a minus directly after E
        // is consumed as the exponent sign, so a plus falls to error 12.
        dec = true;
        expon = true;
        if (pos + 1 < len && value.charAt(pos + 1) == '-')
        {
          negative = true;
          pos++;
        }
      }
      else if (c < '0' || c > '9')
      {
        dialect.getEDI().error(12, context, value, null, null, null, rt.code());
        posdec = true;
        break;
      }
      else if (expon)
        exp = (exp * 10) + c - '0';
      else
        sb.append(c);
    }
    // For "1.5E-2" the buffer holds "1.5" and exp reaches 2, negated to -2 before the rescale
    // call. An exponent of 0 still goes through rescale.
    if (!posdec && sb.length() > 0)
    {
      if (negative)
        exp = -exp;
      String s = Numbers.rescale(sb.toString(), exp, dialect.getSymbol().charDecimal(), true);
      sb.setLength(0);
      sb.append(s);
    }
    // Leading zeros are kept, unlike in X12Number, so they count toward the minimum. An empty or
    // whitespace-only value skips rescale and zero fill and returns an empty string.
    if (!posdec && rt.minimum() > 0 && sb.length() > 0)
    {
      // zero fill up to the minimum length
      int count = digits(sb);
      while (count < rt.minimum())
      {
        // it could only be a leading minus sign
        if (sb.length() > 0 && sb.charAt(0) == '-')
          sb.insert(1, '0');
        else
          sb.insert(0, '0');
        count++;
      }
    }
    value = sb.toString();
    return value;
  }

  public String sample(Runtype rt)
  {
    // Negative draws from Numbers.random become scale 0, and the draw's upper argument is one less
    // than the maximum length.
    int scale = Math.max(0, Numbers.random(-10, rt.maximum() - 1));
    return Sample.randomNumber(rt.minimum(), rt.maximum(), scale, true)[0];
  }
}
