/*
 * Validates European Article Numbers in both directions through the shared static ean method,
 * which trims spaces and tabs and then checks the layout. That layout is twelve digits, then a
 * digit or X, then optionally a fourteenth digit, or a space followed by a digit or capital
 * letter. Blank input yields an empty string. A failed check is reported through the EDI error
 * call and checking carries on, so the trimmed text is returned regardless. The sample method
 * builds a random thirteen-digit code with a valid check digit.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;

public class TradacomsEAN
extends TradacomsProtoType
{
  @Override
  public String     getExternalName()    { return "EAN"; }
  @Override
  public String     getInternalName()    { return "e"; }
  @Override
  public String     getJavaType()         { return "String"; }
  @Override
  public String     getDescription()     { return "European Article Number"; }
  @Override
  public int        length()           { return -1; }
  @Override
  public char[]     padding()          { return new char[] { '\uffff', ' ' }; }
  @Override
  public DataTypeFacet[] getFacets()        { return TradacomsEAN.FACETS; }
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
    return ean(dialect.getEDI(), context, rt, raw);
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
    String cooked = ean(dialect.getEDI(), context, rt, raw);
    return new String[] {cooked, null};
  }

  static String ean(
    final EDI         edi,
    final EDIContext  context,
    final Runtype   rt,
    final String      raw
  )
  throws ConverterException
  {
    String cooked = raw == null ? "" : Str.trim(raw, " \t");
    if (cooked.length() == 0)
      return "";

    // Lengths outside 13 to 15 are reported here. Longer values still go through the character
    // checks below, but only on their first 13 positions.
    if ((cooked.length() < 13) || (cooked.length() > 15))
      edi.error(
        12,
        context,
        cooked,
        null,
        null,
        null,
        rt.code()
      );
    // If error() returns rather than throws, input shorter than 13 characters is returned here
    // before any charAt past its end.
    if (cooked.length() < 13)
      return cooked;
    for (int i = 0; i <= 11; i++)
      if ((cooked.charAt(i) < '0') || (cooked.charAt(i) > '9'))
        edi.error(
          12,
          context,
          cooked,
          null,
          null,
          null,
          rt.code()
        );
    // The thirteenth character may be a digit or an uppercase X, so "123456789012X" passes.
    if (((cooked.charAt(12) < '0') || (cooked.charAt(12) > '9')) && (cooked.charAt(12) != 'X'))
      edi.error(
        12,
        context,
        cooked,
        null,
        null,
        null,
        rt.code()
      );
    // A 14-character code must end in a digit.
    if (cooked.length() == 14 && ((cooked.charAt(13) < '0') || (cooked.charAt(13) > '9')))
      edi.error(
        12,
        context,
        cooked,
        null,
        null,
        null,
        rt.code()
      );
    // A 15-character code needs a space in fourteenth place and a digit or capital letter last, as
    // in "1234567890123 A".
    if (cooked.length() == 15)
    {
      if (cooked.charAt(13) != ' ')
        edi.error(
          12,
          context,
          cooked,
          null,
          null,
          null,
          rt.code()
        );
      if
      (
        ((cooked.charAt(14) < '0') || (cooked.charAt(14) > '9')) &&
        ((cooked.charAt(14) < 'A') || (cooked.charAt(14) > 'Z'))
      )
        edi.error(
          12,
          context,
          cooked,
          null,
          null,
          null,
          rt.code()
        );
    }
    return cooked;
  }

  @Override
  public String sample(final Runtype rt)
  {
    // Builds a 13-digit code with a mod-10 check digit. Even positions have weight 3, for example
    // the digits 000000000001 sum to 3, giving check digit 7.
    final char[]    cbuf  = new char[13];
    int             checksum  = 0;
    for (int i = 0; i < 12; ++i)
    {
      final int   d   = Numbers.random(0, 9);
      cbuf[i] = (char)('0' + d);
      checksum += ((i % 2) == 1 ? 3 * d : d);
    }
    // A sum already divisible by 10, such as 30, yields 10 here, which the next step maps to 0.
    checksum  = 10 - checksum % 10;
    if ( checksum == 10 ) checksum = 0;
    cbuf[12]  = (char)('0' + checksum);
    return new String(cbuf);
  }
}
