/*
 * Converts X12 date elements through the dialect's deduceDate, with a flag from eight that picks
 * the eight- or six-digit form. toEDI keeps only the first string of the result and checks its
 * length with validateCookedSize; toXML returns the whole array without that check.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class X12Date extends X12ProtoType
{
  public String getExternalName()
  {
    return "DT";
  }

  public String getInternalName()
  {
    return "d";
  }

  public String getJavaType()
  {
    return "Date";
  }

  public String getDescription()
  {
    return "Date";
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
    String cleaned = value == null ? "" : Str.trim(value, " \t\r\n");
    // deduceDate receives the untrimmed value; the trimmed copy only chooses the form.
    value = dialect.deduceDate(value, eight(dialect.getEDI(), rt, cleaned), false, context)[0];
    validateCookedSize(dialect, rt, context, value);
    return value;
  }

  public String[] toXML(Dialect dialect, Runtype rt, String value, EDIContext context)
    throws ConverterException
  {
    String cleaned = value == null ? "" : Str.trim(value, " \t\r\n");
    return dialect.deduceDate(value, eight(dialect.getEDI(), rt, cleaned), false, context);
  }

  private boolean eight(EDI edi, Runtype rt, String value)
  {
    // With length checks on, the element's maximum decides, and a maximum of 6 selects six digits.
    // With checks off, size is -1 and the trimmed value's own length decides: six characters
    // select six digits, any other length selects eight.
    int size = edi.getCheckLength() ? rt.maximum() : -1;
    return !(size == 6 || (size == -1 && value.length() == 6));
  }

  public String sample(Runtype rt)
  {
    return Sample.randomDate(rt.minimum())[0];
  }
}
