/*
 * Converts X12 numeric elements with an implied decimal scale. Both directions trim whitespace,
 * keep a leading minus and drop leading zeros. Each accepts one decimal character from the
 * dialect's symbol set, reports error 12 on other non-digits, and passes the digits to
 * Numbers.rescale when the scale is non-zero. toEDI passes the negated scale, then cuts any
 * fractional part and zero-fills to the minimum length. toXML passes the scale unchanged and
 * returns its result in the first slot of a two-element array.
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

/**
 * Numeric element type with an implied decimal scale; the no-argument form uses SCALE_IS_FIXED as its
 * scale marker.
 */
public class X12Number extends X12ProtoType
{
  public X12Number()
  {
    m_scale = SCALE_IS_FIXED;
    m_internal = "n";
    m_external = "N";
    m_javatype = "BigDecimal";
  }

  /**
   * The scale is folded into both names, so scale 2 gives "n2" and "N2", and only scale 0 maps to
   * BigInteger.
   */
  public X12Number(int scale)
  {
    m_scale = scale;
    m_internal = "n" + scale;
    m_external = "N" + scale;
    m_javatype = scale == 0 ? "BigInteger" : "BigDecimal";
  }

  public String getExternalName()
  {
    return m_external;
  }

  public String getInternalName()
  {
    return m_internal;
  }

  public String getJavaType()
  {
    return m_javatype;
  }

  public String getDescription()
  {
    return "Numeric";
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

  public final static DataTypeFacet[] FACETS =
  {
    DataTypeFacet.SAMPLE
  };

  public String toEDI(Dialect dialect, Runtype rt, String value, EDIContext context)
    throws ConverterException
  {
    // Strip out LEADING and TRAILING whitespace. Spaces in the
    // MIDDLE of a decimal should be disallowed.
    int pos = 0;
    if (value == null)
      value = "";
    int len = value.length();
    int count = 0;
    StrBuilder sb = new StrBuilder(len);
    while (pos < len && " \t\r\n".indexOf(value.charAt(pos)) != -1)
      pos++;
    while (pos < len && " \t\r\n".indexOf(value.charAt(len - 1)) != -1)
      len--;
    // An optional element that is empty or all whitespace becomes an empty string. A mandatory one
    // goes on with an empty buffer and ends as "0" or as zeros filling the minimum.
    if (!rt.isMandatory() && pos == len)
      return "";
    char punct = dialect.getSymbol().charDecimal();
    boolean posdec = false;
    if (pos < len && value.charAt(pos) == '-')
    {
      sb.append('-');
      pos++;
    }
    // Leading zeros are dropped here and rebuilt later by the zero fill to exactly the minimum.
    while (pos < len && value.charAt(pos) == '0')
      pos++;
    boolean dec = false;
    for (; pos < len; pos++)
    {
      char c = value.charAt(pos);
      // Only the first decimal character is taken; a second one counts as a non-digit and reports
      // error 12.
      if (!dec && c == punct)
      {
        dec = true;
        sb.append('.');
        continue;
      }
      if (c < '0' || c > '9')
      {
        dialect.getEDI().error(12, context, value, null, null, null, rt.code());
        // posdec marks the value as invalid, which skips the rescale and the zero fill below.
        posdec = true;
        break;
      }
      sb.append(c);
    }
    if (!posdec && sb.length() > 0)
      if (rt.scale() != 0)
      {
        String s = Numbers.rescale(sb.toString(), -rt.scale(), dialect.getSymbol().charDecimal(), true);
        sb.setLength(0);
        sb.append(s);
      }
    // Trim trailing zeros after decimal
    int i, dot = -1;
    // Scanning from the end finds the last decimal mark, whether it is the dialect's character, a
    // point or a comma.
    for (i = sb.length() - 1; dot == -1 && i >= 0; i--)
      if (sb.charAt(i) == punct || sb.charAt(i) == '.' || sb.charAt(i) == ',')
        dot = i;
    if (dot > -1)
    {
      while (sb.charAt(sb.length() - 1) == '0')
        sb.deleteCharAt(sb.length() - 1);
      // Any fractional digit left after trimming zeros raises error 75, and setLength then drops
      // the fraction. With a point as decimal character, "0.50" collects ".50", trims to ".5",
      // reports error 75 and empties the buffer, which the zero fill turns into "0".
      if (sb.length() - 1 != dot)
        dialect.getEDI().error(75, context, sb.toString(), null, null, null, rt.code());
      sb.setLength(dot);
    }
    if (!posdec && rt.minimum() > 0)
    {
      // zero fill up to the minimum length
      count = digits(sb);
      // count holds digits only, so the sign is not counted: with minimum 3, "-7" gains zeros
      // after the minus to become "-007".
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
    String s;
    if (sb.length() == 0)
      s = "0";
    else
      s = sb.toString();
    if ((rt.minimum() == rt.maximum()  || dialect.getEDI().getCheckLength()) &&
      rt.maximum() > 0 && count > rt.maximum())
    {
      // the digit count includes the zero fill
      dialect.getEDI().error(5, context, "" + count,
        "" + rt.maximum(), null, context.getElementName(), "" + count);
    }
    return s;
  }

  public String[] toXML(Dialect dialect, Runtype rt, String value, EDIContext context)
    throws ConverterException
  {
    // Strip out LEADING and TRAILING whitespace. Spaces in the
    // MIDDLE of a decimal should be disallowed.
    int pos = 0;
    if (value == null)
      value = "";
    int len = value.length();
    int count = 0;
    StrBuilder sb = new StrBuilder(len);
    while (pos < len && " \t\r\n".indexOf(value.charAt(pos)) != -1)
      pos++;
    while (pos < len && " \t\r\n".indexOf(value.charAt(len - 1)) != -1)
      len--;
    // Unlike toEDI, a mandatory empty value also returns early here, as "0"; an optional one
    // returns as an empty string.
    if (pos == len)
      return new String[] {rt.isMandatory() ? "0" : "", null};
    char punct = dialect.getSymbol().charDecimal();
    boolean posdec = false;
    if (pos < len && value.charAt(pos) == '-')
    {
      sb.append('-');
      pos++;
    }
    while (pos < len && value.charAt(pos) == '0')
      pos++;
    boolean dec = false;
    for (; pos < len; pos++)
    {
      char c = value.charAt(pos);
      if (!dec && c == punct)
      {
        // The decimal character is still appended after error 1036 is reported, and a second one
        // falls to error 12.
        dialect.getEDI().error(1036, context, value, null, null, null, rt.code());
        dec = true;
        sb.append('.');
        continue;
      }
      if (c < '0' || c > '9')
      {
        dialect.getEDI().error(12, context, value, null, null, null, rt.code());
        posdec = true;
        break;
      }
      sb.append(c);
    }
    if (!posdec && sb.length() > 0)
      if (rt.scale() != 0)
      {
        // The two directions pass opposite exponents to rescale: here the scale, in toEDI its
        // negation.
        String s = Numbers.rescale(sb.toString(), rt.scale(), dialect.getSymbol().charDecimal(), true);
        sb.setLength(0);
        sb.append(s);
      }
    String s;
    if (sb.length() == 0)
      s = "0";
    else
      s = sb.toString();
    if ((rt.minimum() == rt.maximum()  || dialect.getEDI().getCheckLength()) &&
      rt.maximum() > 0 && count > rt.maximum())
    {
      dialect.getEDI().error(5, context, "" + count,
        "" + rt.maximum(), null, context.getElementName(), "" + count);
    }
    return new String[] {s, null};
  }

  private String m_internal;
  private String m_external;
  private String m_javatype;

  public String sample(Runtype rt)
  {
    return Sample.randomNumber(rt.minimum(), rt.maximum(), rt.scale(), true)[0];
  }
}
