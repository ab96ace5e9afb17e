/*
 * Converts TRADACOMS six-digit YYMMDD dates in both directions by parsing each value once with the
 * nested TDate. TDate checks the digit layout, expands the two-digit year against the dialect
 * year, and validates the day against the month and the leap-year rules. A valid value is rendered
 * either as yyyy-MM-dd or in six-digit form, depending on the EDI setting useISODateTime. Null or
 * blank input counts as valid and renders as an empty string. Invalid input is reported through
 * the EDI error call, and the original text is handed back.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;

public class TradacomsDate
extends TradacomsProtoType
{
  @Override
  public String     getExternalName()    { return "DT"; }
  @Override
  public String     getInternalName()    { return "d"; }
  @Override
  public String     getJavaType()         { return "Date"; }
  @Override
  public String     getDescription()     { return "Date"; }
  @Override
  public int        length()           { return -1; }
  @Override
  public char[]     padding()          { return new char[] { '\uffff', ' ' }; }
  @Override
  public DataTypeFacet[] getFacets()        { return TradacomsDate.FACETS; }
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
    final TDate       td    = new TDate(dialect, raw);
    if ( td.good() )
      return dialect.getEDI().useISODateTime() ? td.iso() : td.plain();
    else
    {
      dialect.getEDI().error(
        11,
        context,
        raw
      );
      // Reached only if error returns; the input goes back untrimmed and unchanged.
      return raw;
    }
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
    final TDate       td    = new TDate(dialect, raw);
    // The second slot carries the ISO form only when the first holds the six-digit form, and it is
    // null in ISO mode. For example, "240229" with dialect year 2024 gives {"240229",
    // "2024-02-29"} with ISO off and {"2024-02-29", null} with ISO on.
    if ( td.good() )
      return new String[] {dialect.getEDI().useISODateTime() ? td.iso() : td.plain(), dialect.getEDI().useISODateTime() ? null : td.iso()};
    else
    {
      dialect.getEDI().error(
        11,
        context,
        raw
      );
      return new String[] {raw, null};
    }
  }

  @Override
  public String sample(final Runtype rt)
  {
    return Sample.randomDate(6)[0];
  }

  private static class TDate
  {
    private boolean   m_good    = false;
    private int       m_yy      = 0;
    private int       m_mm      = 0;
    private int       m_dd      = 0;
    /**
     * Four-digit year produced by y2k; it is not set for blank input, where m_dd stays 0 and both
     * renderers return an empty string.
     */
    private int       m_year;

    TDate(Dialect dialect, String raw)
    {
      String cooked = raw == null ? "" : Str.trim(raw, " \t");
      if ( cooked.length() == 0 )
      {
        m_good    = true;
      }
      else
      {
        // The range checks follow YYMMDD, and the first digit of the month may only be 0 or 1 and
        // that of the day only 0 to 3. So "242005" fails here, while "241331" gets through and is
        // then rejected by ymd for month 13.
        if ( raw.length() != 6) return;
        if ( (raw.charAt(0) < '0') || (raw.charAt(0) > '9') ) return;
        if ( (raw.charAt(1) < '0') || (raw.charAt(1) > '9') ) return;
        if ( (raw.charAt(2) < '0') || (raw.charAt(2) > '1') ) return;
        if ( (raw.charAt(3) < '0') || (raw.charAt(3) > '9') ) return;
        if ( (raw.charAt(4) < '0') || (raw.charAt(4) > '3') ) return;
        if ( (raw.charAt(5) < '0') || (raw.charAt(5) > '9') ) return;
        m_yy      = (raw.charAt(0) - '0') * 10 + raw.charAt(1) - '0';
        m_mm      = (raw.charAt(2) - '0') * 10 + raw.charAt(3) - '0';
        m_dd      = (raw.charAt(4) - '0') * 10 + raw.charAt(5) - '0';
        // The year must be expanded before ymd runs, because the February limit depends on the
        // full year.
        m_year    = y2k(dialect);
        m_good    = ymd();
        if ( !m_good ) return;
      }
    }

    boolean good()
    {
      return m_good;
    }

    String iso()
    {
      if ( !m_good ) return null;
      if ( m_dd == 0 ) return "";
      return Numbers.toString(m_year, 10, 4) + '-' + Numbers.toString(m_mm, 10, 2) + '-' + Numbers.toString(m_dd, 10, 2);
    }

    String plain()
    {
      if ( !m_good ) return null;
      if ( m_dd == 0 ) return "";
      // Rebuilds YYMMDD from the expanded year, with padding to six digits keeping leading zeros:
      // 2003-01-05 gives 30105, padded to "030105".
      return Numbers.toString(((m_year % 100) * 10000 + m_mm * 100 + m_dd), 10, 6);
    }

    private boolean ymd()
    {
      // Allows months 1-12 and a day within that month's length; February takes 29 only in
      // Gregorian leap years, so 2000 accepts it and 1900 does not.
      if ( (m_yy == 0) && (m_mm == 0) && (m_dd == 0) ) return false;
      if ( (m_mm == 0) || (m_mm > 12) ) return false;
      if ( (m_dd == 0) || (m_dd > 31) ) return false;
      if ( ((m_mm == 4) || (m_mm == 6) || (m_mm == 9) || (m_mm == 11)) && (m_dd > 30) ) return false;
      if ( m_mm == 2)
      {
        int limit   = 28;
        if (m_year % 4 == 0)    limit = 29;
        if (m_year % 100 == 0)  limit = 28;
        if (m_year % 400 == 0)  limit = 29;
        if ( m_dd > limit) return false;
      }
      return true;
    }

    /**
     * Maps the two-digit year into a century window around the dialect year. For example, with
     * dialect year 2024 and the default century 80, p20 is 20 and n80 is -80, so "99" gives 1999,
     * "03" gives 2003 and "50" gives 1950.
     */
    private int y2k(final Dialect dialect)
    {
      final int     xx    = dialect.year() % 100;
      final int     cc    = dialect.year() - xx;
      final int     p20   = 100 - dialect.getEDI().getCentury();
      final int     n80   = 0 - dialect.getEDI().getCentury();
      // With dialect year 2024 and century 80, "44" is exactly 20 ahead and becomes 1944, while
      // "43" stays 2043. With dialect year 2095, "10" is 85 behind and becomes 2110.
      return (m_yy - xx) >= p20 ? cc - 100 + m_yy : ((m_yy - xx) < n80 ? cc + 100 + m_yy : cc + m_yy);
    }
  }
}
