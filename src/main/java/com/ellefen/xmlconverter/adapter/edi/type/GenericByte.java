/*
 * Converts a single 8-bit integer between its XML text, written in the runtype's numeric base and
 * scale, and one EDI character holding the byte. toEDI parses the number and keeps the low 8 bits.
 * toXML reads the first character back as signed or unsigned and formats it through format, which
 * sample also uses.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;

public class GenericByte
  extends ProtoType
{

  public String getExternalName()
  {
    return("BYTE");
  }

  public String getInternalName()
  {
    return("n8");
  }

  public String getJavaType()
  {
    return("Byte");
  }

  public String getDescription()
  {
    return("Byte (8-bit)");
  }

  public int length()
  {
    return(1);
  }

  public char[] padding()
  {
    return(new char[] {'0', (char)0xffff});
  }

  public DataTypeFacet[] getFacets()
  {
    return(FACETS);
  }

  public static final DataTypeFacet FACETS[] =
  {
    DataTypeFacet.SIGNED,
    DataTypeFacet.SCALE,
    DataTypeFacet.BASE,
    DataTypeFacet.EMIT,
    DataTypeFacet.SAMPLE,
  };

  /////////////////////////////////////////////////////////////////////////////
//  OUTPUT (to EDI)
  /////////////////////////////////////////////////////////////////////////////

  public String toEDI(Dialect dialect, Runtype rt, String str, EDIContext context)
    throws ConverterException
  {
    GenericRuntype grt = (GenericRuntype)rt;
    String n = str;
    n = Numbers.rescale(str, rt.scale(), '.', true);
    // A fraction left after rescaling is reported as warning 75 and cut off rather than rounded.
    if (n.indexOf('.') != -1)
    {
      dialect.getEDI().warning(75, context, str);
      n = n.substring(0, n.indexOf('.'));
    }
    int v = Numbers.toInteger(grt.getNumericBase().base(), n);
    char cbuf[] = new char[1];
    // Either way only the low 8 bits are kept: -1 and 255 both give char 255, and 300 gives 44.
    if (grt.getSigned()) cbuf[0] = (char)(v & 255);
    else cbuf[0] = (char)(v & 255);
    return(new String(cbuf));
  }

  /////////////////////////////////////////////////////////////////////////////
//  INPUT (from EDI)
  /////////////////////////////////////////////////////////////////////////////

  public String[] toXML(Dialect dialect, Runtype rt, String str, EDIContext context)
    throws ConverterException
  {
    GenericRuntype grt = (GenericRuntype)rt;
    if (str == null || str.length() == 0) return(new String[] {"", null});
    // Only the first char is read. The byte cast yields -128..127, so char 0xFF reads as -1, or as
    // 255 when unsigned.
    int val = (byte)str.charAt(0);
    if (!grt.getSigned() && val < 0) val = val + 256;
    return(new String[] {format(grt, val), null});
  }// toXML

  public String sample(Runtype rt)
  {
    GenericRuntype grt = (GenericRuntype)rt;
    // Each nested bound is at most the one before, which biases samples toward small values in
    // 0..126; negatives occur only in base ten.
    int b = Numbers.random(0, Numbers.random(0, Numbers.random(0, 126)));
    if (Math.random() < 0.25 && grt.getNumericBase() == DataType.BASE.TEN) b = -b;
    return(format(grt, b));
  }

  private String format(GenericRuntype rt, int i)
  {
// Zero is blank under BLANK_ON_ZERO, and the scale is applied with the sign opposite to the one
// toEDI uses.
if (i == 0 && rt.getEmit() == DataType.EMIT.BLANK_ON_ZERO) return("");
    String n = Numbers.toString(i, rt.getNumericBase().base(), 0);
    if (rt.scale() != 0) n = Numbers.rescale(n, -rt.scale(), '.', true);
    return(n);
  }
}
