/*
 * Handles free-text values. Both directions trim surrounding spaces and tabs but leave CR and LF
 * in place. When length checking is on, text longer than the runtype maximum is reported but not
 * shortened. The sample method generates random text within the runtype bounds.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;

public class TradacomsString
extends TradacomsProtoType
{
  @Override
  public String     getExternalName()    { return "AN"; }
  @Override
  public String     getInternalName()    { return "s"; }
  @Override
  public String     getJavaType()         { return "String"; }
  @Override
  public String     getDescription()     { return "String"; }
  @Override
  public int        length()           { return -1; }
  @Override
  public char[]     padding()          { return new char[] { '\uffff', ' ' }; }
  @Override
  public DataTypeFacet[] getFacets()        { return TradacomsString.FACETS; }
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
    final String      cooked      = raw == null ? "" : Str.trim(raw, " \t");
    final int         count       = cooked.length();
    // A maximum of zero or less means no limit, and the count is taken after trimming, so "  ABC
    // " counts as 3.
    if (rt.maximum() > 0 && count > rt.maximum() && dialect.getEDI().getCheckLength())
      dialect.getEDI().error(
        5,
        context,
        "" + count,
        "" + (rt.maximum()),
        null,
        context.getElementName(),
        "" + count
      );
    return cooked;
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
    final String      cooked      = raw == null ? "" : Str.trim(raw, " \t");
    final int         count       = cooked.length();
    if (rt.maximum() > 0 && count > rt.maximum() && dialect.getEDI().getCheckLength())
      dialect.getEDI().error(
        5,
        context,
        "" + count,
        "" + (rt.maximum()),
        null,
        context.getElementName(),
        "" + count
      );
    // The XML side receives the same trimmed text and no second value.
    return new String[] {cooked, null};
  }

  @Override
  public String sample(final Runtype rt)
  {
    int scale = rt.maximum();
    // Caps the sample length at 50 unless the minimum is higher: minimum 10 with maximum 200 gives
    // 50, while minimum 60 with maximum 200 gives 60.
    if ( scale > 50 ) scale = Math.max(rt.minimum(), 50);
    return Sample.randomString(rt.minimum(), scale, true, true)[0];
  }
}
