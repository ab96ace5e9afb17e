/*
 * Defines the TRADACOMS sequence type, an unsigned whole number that must be positive. Both
 * directions run the inherited doNumber, then report through the EDI error call any result not
 * above zero, returning the converted text either way.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;

public class TradacomsSequence
extends TradacomsProtoType
{
  public TradacomsSequence()
  {
    // The scale is marked fixed here rather than taken from a constructor argument as in
    // TradacomsNumber.
    m_scale     = SCALE_IS_FIXED;
  }

  @Override
  public String     getExternalName()    { return "SI"; }
  @Override
  public String     getInternalName()    { return "q"; }
  @Override
  public String     getJavaType()         { return "Short"; }
  @Override
  public boolean    isUnsignedNumeric()   { return true; }
  @Override
  public String     getDescription()     { return "Sequence"; }
  @Override
  public int        length()           { return -1; }
  @Override
  public char[]     padding()          { return new char[] { '0', '\uffff' }; }
  @Override
  public DataTypeFacet[] getFacets()        { return TradacomsSequence.FACETS; }
  public static final DataTypeFacet[] FACETS = new DataTypeFacet[] { DataTypeFacet.SAMPLE };

  @Override
  public String toEDI(
    final Dialect     dialect,
    final Runtype   rt,
    final String      raw,
    final EDIContext  context
  )
  throws ConverterException
  {
    final String s  = doNumber(dialect.getEDI(), context, true, raw, rt);
    // A zero count is caught here: toward EDI at scale 0, "000" converts to "0", which is then
    // reported.
    if (Numbers.toInteger(s) <= 0)
      dialect.getEDI().error(
        74,
        context,
        s,
        null,
        null,
        null,
        rt.code()
      );
    return s;
  }

  @Override
  public String[] toXML(
    final Dialect     dialect,
    final Runtype   rt,
    final String      raw,
    final EDIContext  context
  )
  throws ConverterException
  {
    final String s  = doNumber(dialect.getEDI(), context, false, raw, rt);
    if (Numbers.toInteger(s) <= 0)
      dialect.getEDI().error(
        74,
        context,
        s,
        null,
        null,
        null,
        rt.code()
      );
    return new String[] {s, null};
  }

  @Override
  public String sample(final Runtype rt)
  {
    // The sample is drawn with no decimals and no sign. A drawn "0" is replaced by "1" so samples
    // pass the positive check in toEDI and toXML.
    final String  s   = Sample.randomNumber(rt.minimum(), rt.maximum(), 0, false)[0];
    if (s.equals("0"))
      return "1";
    else
      return s;
  }
}
