/*
 * Defines the TRADACOMS numeric type for a given number of implied decimal places. Conversion in
 * both directions is delegated to the inherited doNumber, with the direction flag choosing between
 * the EDI and XML rules.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;

public class TradacomsNumber
extends TradacomsProtoType
{
  private String    m_internal;
  private String    m_external;

  /**
   * The scale becomes part of both names: scale 0 gives "n" and "NM", and scale 2 gives "n2" and
   * "N2". It is also stored in the inherited m_scale.
   */
  public TradacomsNumber(final int scale)
  {
    m_scale     = scale;
    m_internal  = scale == 0 ? "n" : "n" + scale;
    m_external  = scale == 0 ? "NM" : "N" + scale;
  }

  @Override
  public String     getExternalName()    { return m_external; }
  @Override
  public String     getInternalName()    { return m_internal; }
  @Override
  public String     getJavaType()         { return "BigDecimal"; }
  @Override
  public String     getDescription()     { return "Number"; }
  @Override
  public int        length()           { return -1; }
  @Override
  public char[]     padding()          { return new char[] { '0', '\uffff' }; }
  @Override
  public DataTypeFacet[] getFacets()        { return TradacomsNumber.FACETS; }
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
    return doNumber(dialect.getEDI(), context, true, raw, rt);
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
    // The XML direction yields the decimal form, such as "12.5" from "1250" for a runtype of scale
    // 2, and no second value.
    String  s   = doNumber(dialect.getEDI(), context, false, raw, rt);
    return new String[] {s, null};
  }

  @Override
  public String sample(final Runtype rt)
  {
    return Sample.randomNumber(rt.minimum(), rt.maximum(), rt.scale(), true)[0];
  }
}
