/*
 * Carries X12 binary elements as Base64 text on the XML side and as one character per byte on the
 * EDI side. toEDI decodes and toXML encodes, and each checks the length of its own result with the
 * inherited validateCookedSize.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Base64;
import com.ellefen.xmlconverter.utilities.Str;

import java.io.IOException;

public class X12Binary extends X12ProtoType
{
  public String getExternalName()
  {
    return "B";
  }

  public String getInternalName()
  {
    return "b";
  }

  public String getJavaType()
  {
    return "String";
  }

  public String getDescription()
  {
    return "Binary";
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
    // Null is treated as empty, and carriage returns and line feeds are trimmed along with spaces
    // and tabs.
    value = value == null ? "" : Str.trim(value, " \t\r\n");
    try
    {
      byte[] bbuf = Base64.fromBase64(value.toCharArray(), 0, value.length());
      char[] cbuf = new char[bbuf.length];
      for (int i = 0; i < bbuf.length; i++)
        cbuf[i] = (char) ((bbuf[i] + 256) & 0xff);
      bbuf = null;
      value = new String(cbuf);
      cbuf = null;
    }
    catch (IOException ioe)
    {
      // A decoding failure reports error 15 naming Base-64 and the element code, and returns an
      // empty string without the size check.
      dialect.getEDI().error(15, context, "Base-64", null, null, null, rt.code());
      return "";
    }
    validateCookedSize(dialect, rt, context, value);
    return value;
  }

  public String[] toXML(Dialect dialect, Runtype rt, String value, EDIContext context)
    throws ConverterException
  {
    if (value == null || value.length() == 0)
      return new String[] {"", null};
    byte[] bbuf = new byte[value.length()];
    // The cast keeps only the low eight bits of each char, reversing the mapping used in toEDI.
    for (int i = 0; i < bbuf.length; i++)
      bbuf[i] = (byte) value.charAt(i);
    value = new String(Base64.toBase64(bbuf, 0, bbuf.length));
    // The length checked here is that of the Base64 text, not of the bytes.
    validateCookedSize(dialect, rt, context, value);
    return new String[] {value, null};
  }

  public String sample(Runtype rt)
  {
    return "RERYQw==";
  }
}
