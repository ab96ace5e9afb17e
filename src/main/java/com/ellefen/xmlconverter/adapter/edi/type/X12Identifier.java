/*
 * Normalises X12 identifier elements, which may hold only digits and upper-case letters. toEDI and
 * toXML share doID, which copies valid characters and pads the result to the element's minimum
 * length. Both then run the inherited validateCookedSize on that result.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class X12Identifier extends X12ProtoType
{
  public String getExternalName()
  {
    return "ID";
  }

  public String getInternalName()
  {
    return "i";
  }

  public String getJavaType()
  {
    return "String";
  }

  public String getDescription()
  {
    return "Identifier";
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
    value = doID(dialect, rt, context, value);
    validateCookedSize(dialect, rt, context, value);
    return value;
  }

  public String[] toXML(Dialect dialect, Runtype rt, String value, EDIContext context)
    throws ConverterException
  {
    value = doID(dialect, rt, context, value);
    validateCookedSize(dialect, rt, context, value);
    return new String[] {value, null};
  }

  private String doID(Dialect dialect, Runtype rt, EDIContext context, String value)
    throws ConverterException
  {
    String cooked = value == null ? "" : Str.trim(value, " \t\r\n");
    int i;
    boolean nondigit = false;
    StrBuilder sb = new StrBuilder();
    for (i = 0; i < cooked.length(); i++)
    {
      char c = cooked.charAt(i);
      // Lower-case letters and punctuation land here. Error 80 is reported with the offending
      // character and the loop stops, so only the characters before it are kept.
      if (c < '0' || (c > '9' && c < 'A') || c > 'Z')
      { // valid chars 0-9A-Z
        dialect.getEDI().error(80, context,
          "" + c, "ID", value, null, rt.code());
        break;
      }
      // nondigit turns true once any letter is kept, and it decides which side the padding goes
      // on.
      nondigit |= c < '0' || c > '9';
      sb.append(c);
    }
    // pad to the minimum: identifiers with letters on the right, pure digits on the left
    if (rt.minimum() > 0)
      while (sb.length() < rt.minimum())
        if (nondigit)
          sb.append(' ');
        else
          sb.insert(0, ' ');
    // With minimum 4, "AB" becomes "AB  " and "12" becomes "  12". An empty value has no letters,
    // so it is padded on the left into all spaces.
    value = sb.toString();
    return value;
  }

  public String sample(Runtype rt)
  {
    return Sample.randomString(rt.minimum(), rt.maximum(), true, false)[0];
  }
}
