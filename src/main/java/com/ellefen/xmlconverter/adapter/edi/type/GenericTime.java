package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Generic EDI Time Datatype.
 */

public class GenericTime extends ProtoType
{
  //--------------------------------------------------------------------
  //--- Properties
  //--------------------------------------------------------------------

    /** Get the external EDI name for type used in Dialect runtypes. */

  @Override
  public String getExternalName()
  {
    return "TIME";
  }

    /** Get the internal XML name for type used in SCM schema. */

  @Override
  public String getInternalName()
  {
    return "t";
  }

    /** Get the internal Java type for in SCM schema. */

  @Override
  public String getJavaType()
  {
    return "Time";
  }

    /** The datatype description */

  @Override
  public String getDescription()
  {
    return "Time";
  }

    /** The length of this datatype in bytes (EDI internal value). */

  @Override
  public int length()
  {
    // dummy value - not used

    return -1;
  }

    /** The preferred padding values of this datatype. */

  @Override
  public char[] padding()
  {
    // The value (char)-1 stands for "no character" throughout this class, the same way it marks an
    // unset time or decimal separator.
    return new char[] {(char)-1, '0'};
  }

    /** Generate a sample datastring of this datatype for the supplied Runtype. */

  @Override
  public String sample(Runtype rt)
  {
    return "";
  }

    /** Get the extended datatype facets of this datatype. */

  @Override
  public DataTypeFacet[] getFacets()
  {
    return FACETS;
  }

    /** The datatype facets of this datatype. */

  public final static DataTypeFacet[] FACETS =
  {
    DataTypeFacet.TIMESEP, DataTypeFacet.AMPM, DataTypeFacet.TIMESEP, DataTypeFacet.DECIMAL,
    DataTypeFacet.TIMEWARP, DataTypeFacet.RPAD, DataTypeFacet.DECIMAL,
    DataTypeFacet.FORMAT, DataTypeFacet.SAMPLE
  };

  //--------------------------------------------------------------------
  //--- Methods
  //--------------------------------------------------------------------

    /** Convert the XML encoded raw string to an EDI encoded one. */

  @Override
  public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
  throws ConverterException
  {
    GenericRuntype grt = (GenericRuntype)rt;
    // Decoding works on the trimmed text. If decoding fails, the caller gets the untrimmed raw
    // value back unchanged.
    String cooked = raw.trim();
    Unit unit = new Unit(0, cooked.length());

    // decode returns false for empty input or after it has already reported error 11.
    if (!decode(dialect, grt, context, cooked.toCharArray(), unit))
      return (raw);

    char sep = grt.getTimeSeparator();
    String colon = (sep == (char)-1 ? "" : String.valueOf(sep));
    String fmt = null;
    char[] dec = decimals(dialect, grt);

    // The field maximum is negated when no separator is set. So -6 selects "HHmmss" for a
    // 6-character field with no separator, and 8 selects "HH:mm:ss" for an 8-character field with
    // ':'.
    switch (rt.maximum() * (sep == (char)-1 ? -1 : 1))
    {
      case (-6): fmt = "HHmmss"; break;
      case (-4): fmt = "HHmm"; break;
      // For 2- and 3-character fields the unit values are written back as characters. This matches
      // decode, which stores the characters of a 2- or 3-character input as they are.
      case (-3):
      case (3): return ((char)unit.hour+"" + (char)unit.minute+"" + (char)unit.second);
      case (-2):
      case (2): return ((char)unit.hour+"" + (char)unit.minute);
      case (5): fmt = "HH"+colon+"mm"; break;
      case (8): fmt = "HH"+colon+"mm"+colon+"ss"; break;
      // A decimal character is added only when there is a fraction and a time or decimal separator
      // is set. One 'S' is added per fraction digit, and "hh ... a" is used for AM/PM mode.
      default:
      {
      // format time

        fmt = (grt.getMeridianMode() == DataType.AMPM.AMPM? "hh" : "HH") +
        colon + "mm" + colon + "ss" +
        (unit.msv == 0 || !(grt.getTimeSeparator() != (char)-1 ||
                            grt.getDecimalSeparator() != (char)-1)? "" : dec[0]) +
        (unit.msv == 0 ? "" : Str.fill('S', unit.msl)) +
        (grt.getMeridianMode() == DataType.AMPM.AMPM? " a" : "");
      }
    }

    // An explicit format on the runtype replaces any pattern chosen above.
    if (grt.getFormat().length() > 0)
      fmt = grt.getFormat();

    // SimpleDateFormat copies (char)-1 literally because it is not a pattern letter. Each 'S'
    // therefore becomes a placeholder, which is filled below with the decoded fraction digits
    // instead of milliseconds.
    fmt = fmt.replace('S', (char)-1);

    SimpleDateFormat sdf = buildSimpleDateFormat(fmt);
    StrBuilder date = new StrBuilder(sdf.format(new Date(unit.asLong())));

    if (fmt.indexOf((char)-1) > -1)
    {
      // The placeholders are filled left to right with msv written as that many digits. For
      // example "12:30:15.5" gives msv 5, and the one placeholder becomes '5'.
      String mss = Numbers.toString(unit.msv, 10, Str.countChars(date, (char)-1));

      for (int msp=0; msp<mss.length(); msp++)
        date.setCharAt(date.indexOf((char)-1), mss.charAt(msp));
    }

    // Short results are right-padded to the minimum, using the first right-pad character or else a
    // space.
    if (date.length() < rt.minimum())
    {
      char pad;

      if (grt.getRightPadCharacters().length() > 0)
      {
      // use the first internal pad character

        pad = grt.getRightPadCharacters().charAt(0);
      }
      else
        pad = ' ';

      date = date.append(Str.fill(pad, rt.minimum()-date.length()));
    }

    // This check is made on the trimmed input, not on the formatted result. On failure, spaces are
    // removed and the result is cut to the maximum.
    if (!validateCookedSize(dialect, grt, context, cooked))
    {
      date = date.replace(" ", "");
      if (date.length() > rt.maximum())
        date.setLength(rt.maximum());
    }

    return (date.toString());
  }

    /** Convert the EDI encoded raw string to an XML encoded one (first element). */

  private static char[] m_nodec = new char[] {(char)-1};

  @Override
  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
  throws ConverterException
  {
    GenericRuntype grt = (GenericRuntype)rt;
    Unit unit = new Unit(0, raw.length());

    if (!decode(dialect, grt, context, raw.toCharArray(), unit))
      return (new String[] {"", null});

    // Suppress decimals unless we have obtained a seconds decimal 
    // value (.NNN part) and a time separator is in use.

    char[] dec = m_nodec;

    // A separator found in the data (unit.hint) counts as well as a configured one. Otherwise
    // m_nodec supplies (char)-1, which means no decimal character.
    if (unit.msl > 0 && (grt.getTimeSeparator() != (char)-1 || unit.hint != (char)-1))
      dec = decimals(dialect, grt);

    return (new String[] {format(unit, grt.getTimeSeparator(), dec[0]), null});
  }

  //--------------------------------------------------------------------
  //--- Time unit class
  //--------------------------------------------------------------------

  private static class Unit
  {
      /**
       * These hold numeric values, except after 2- or 3-character input, where they hold character
       * codes.
       */
      int hour;
      int minute;
      int second;

      /**
       * msl is the count of fraction digits read and msv is their value. For ".250", msl is 3 and
       * msv is 250.
       */
      int msl;
      int msv;

      /**
       * hint is the separator found or configured, or (char)-1 if there is none. start and end
       * bound the part of the buffer still to scan.
       */
      char hint;
      int start;
      int end;

      Unit(int s, int e) { start = s; end = e; }

      void noon()      { reset(); hour = 12; }
      void midnight()  { reset(); }

      void reset() { hour = minute = second = msl = msv = 0; hint = (char)-1; }

      /**
       * Milliseconds since midnight. When msv > 0, msl is left at 3 as a side effect. For 01:02:03
       * with msv 5 and msl 1, the result is 3,723,000 + 500.
       */
      long asLong() { int ms = msv;
                      if (ms > 0)
                      {
                        while (msl < 3) { ms *= 10; msl++; }    // scale up to milliseconds
                        while (msl > 3) { ms /= 10; msl--; }    // truncate to milliseconds
                      }
                      return (hour*60l*60*1000 + minute*60l*1000 + second*1000l + ms); }

    /** Scoop up the specified number of digits from the string advancing the position. */

    int pullDigits(char[] data, int most)
    {
      // Reads at most 'most' characters. The first non-digit is consumed, so one separator is
      // skipped. "12:30" gives 12, then start points at '3'. Empty input gives 0.
      int value = 0;

      while (start < end && most-- > 0)
      {
        char c = data[start++];
        if (c < '0' || c > '9')
          break;

        value = value * 10 + c - '0';
      }

      return (value);
    }
  }

  //--------------------------------------------------------------------
  //--- Implementation Methods
  //--------------------------------------------------------------------

    /** Decode the time characters in the data buffer. */

  public static boolean decode(Dialect dialect, GenericRuntype rt, EDIContext context, char[] data, Unit unit)
  throws ConverterException
  {
    // Clears any earlier result, including msl and msv, before decoding.
    unit.reset();

    Unit subunit = new Unit(unit.start, unit.end);

  // determine time components

    int begin = unit.start;

    // Empty input fails without reporting an error.
    if (unit.end - unit.start < 1)
      return (false);

    // The 'N'/'M' shortcuts are not applied to 2- or 3-character input, because those characters
    // are taken as raw values below.
    if (unit.end - unit.start == 1 || unit.end - unit.start > 3)
    {
    // check for noon/midnight

      if (data[unit.start] == 'N' || data[unit.start] == 'n')
      {
          {unit.noon();}
        return (true);
      }

      if (data[unit.start] == 'M' || data[unit.start] == 'm')
      {
          {unit.midnight();}
        return (true);
      }
    }

    // get valid decimal hints (hint value and comma)

    char[] dec = decimals(dialect, rt);

    // search to see if we have a valid time separator

    boolean bColon = false;

    // A configured separator wins. Otherwise the loop takes the first printable non-alphanumeric
    // ASCII character that is not a decimal character.
    unit.hint = rt.getTimeSeparator();

    for(int i = unit.start; i < unit.end && unit.hint == (char)-1; i++)
    {
      if (data[i] == ':')
        bColon = true;

      // don't allow decimal separator or latin alphabet to be a hint.
      
      if ((data[i] != dec[0] && data[i] != dec[1]) &&
          ((data[i] >= '\u0020' && data[i] < '0') ||
          (data[i] > '9' && data[i] < 'A') ||
          (data[i] > 'Z' && data[i] < 'a') ||
          (data[i] > 'z' && data[i] < '\u007f')))
      {
        unit.hint = data[i];
      }
    }

    // use the known defaults here if we weren't required to strip

    if (unit.hint == (char)-1 && bColon)
      unit.hint = ':';

    // With 2 or 3 characters, each character is stored as its code, not as a parsed digit.
    if (unit.end - unit.start == 2)
    {
      unit.hour = data[unit.start++];
      unit.minute = data[unit.start++];
      unit.second = 0;
    }
    else
    if (unit.end - unit.start == 3)
    {
      unit.hour = data[unit.start++];
      unit.minute = data[unit.start++];
      unit.second = data[unit.start++];
    }
    else
    if (unit.hint == (char)-1 && unit.end - unit.start >= 4)
    {
    // fixed length

      subunit.start = unit.start;
      // Fixed layout HHMM[SS]. Each field starts at a fixed offset, so "143005" gives 14, 30, 05.
      unit.hour = subunit.pullDigits(data, 2);
      subunit.start = unit.start + 2;
      unit.minute = subunit.pullDigits(data, 2);

      if (unit.end - unit.start >= 6)
      {
        subunit.start = unit.start + 4;

        unit.second = subunit.pullDigits(data, 2);
      }

      unit.start = subunit.start;
    }
    else
    if (unit.hint == (char)-1 || unit.end - unit.start < 5)
    {
      // Reached for 1-character input that is not N or M, or for separated input shorter than 5
      // characters such as "1:30".
      dialect.getEDI().error(11, context, new String(data));
      return (false);
    }
    else
    {
      // Each call reads a run of digits and skips the following character, so "9:05:30" gives 9,
      // 5, 30.
      subunit.start = unit.start;
      int len = unit.end - unit.start;

      unit.hour = subunit.pullDigits(data, len);
      unit.minute = subunit.pullDigits(data, len);
      unit.second = subunit.pullDigits(data, len);

      unit.start = subunit.start;
    }

    // Skips one decimal character before any fraction digits.
    if (unit.start < unit.end && (data[unit.start] == dec[0] || data[unit.start] == dec[1]))
      unit.start++;

    // check to see if we have a 000 ms element

    if (unit.start > begin && unit.start < unit.end)
      while (unit.start < unit.end && data[unit.start] >= '0' && data[unit.start] <= '9')
      {
        // A fraction is read only if some time digits were consumed.
        unit.msv = unit.msv * 10 + (int)(data[unit.start++] - '0');
        unit.msl++;
      }

    // examine the rest for a.m. or p.m.
    // only do AM/PM if 'am' or 'pm' was specified

    boolean am = false;
    boolean pm = false;
    boolean xm = false;   // 'm' seen after 'a' or 'p'

    // Scanning starts after the first five characters. The first 'a' or 'p' found counts, and only
    // when an 'm' follows it.
    for(int i = begin+5; i < unit.end; i++)
    {
      switch (GenericDate.removeDiacritics(data[i]))
      {
        case 'm': if (!(am || pm) || xm)
                    continue;
                  xm = true;
                  continue;

        case 'p': if (!(am || pm || xm))
                    pm = true;
                  continue;

        case 'a': if (!(am || pm || xm))
                    am = true;
                  continue;
      }
    }

    // Without a following 'm', a lone 'a' or 'p' has no effect.
    if (!xm)
      am = pm = false;

  //----- What to do about invalid times?

    if (rt.getWrapTimeValues() == DataType.TIMEWARP.ERROR &&
        (unit.hour > 24 || unit.minute > 59 || unit.second > 59 ||
         (unit.hour == 24 && (unit.minute != 0 || unit.second != 0))))
    {
      // Exactly 24:00:00 is accepted. In error mode the error is reported, but true is returned
      // with the values left unnormalised.
      String time = Numbers.toString(unit.hour, 10, 2) + ':' + Numbers.toString(unit.minute, 10, 2) + ':' + Numbers.toString(unit.second, 10, 2);

      dialect.getEDI().error(11, context, time);

      return (true);
    }

      // limit seconds to 59

    while (unit.second > 59)
    {
      // Carries overflow upward, so 90 seconds becomes 30 seconds plus 1 minute.
      int n = unit.second;
      unit.second = unit.second % 60;
      unit.minute = unit.minute + (n-unit.second)/60;
    }

      // and minutes too

    while (unit.minute > 59)
    {
      int n = unit.minute;
      unit.minute %= 60;
      unit.hour += (n-unit.minute)/60;
    }

    // Unless the mode is MORE, hours wrap modulo 24, so 25 becomes 1 and 24 becomes 0.
    if (rt.getWrapTimeValues() != DataType.TIMEWARP.MORE)
    unit.hour %= 24;

    // 12 a.m. becomes 0 and 1 p.m. becomes 13. 12 p.m. stays 12.
    if (unit.hour == 12 && am)
      unit.hour -= 12;
    if (unit.hour < 12 && pm)
      unit.hour += 12;

    return (true);
  }

    /** Get the decimal character hint and comma value. */

  private static char[] decimals(Dialect dialect, GenericRuntype rt)
  {
    // Returns {primary, alternate}. The order is the runtype's decimal separator, then the
    // dialect's, then '.' (or ',' when the time separator is '.'). The ',' alternate is kept only
    // in that last case.
    char[] dec = {rt.getDecimalSeparator(), ','};

    if (dec[0] == (char)-1)
      dec[0] = dialect.getSymbol().peekDecimal();

    if (dec[0] == (char)-1)
      dec[0] = rt.getTimeSeparator() == '.' ? ',' : '.';
    else
      dec[1] = (char)-1;

    return (dec);
  }

    /** Fill the buffer with the specified format. */

  private static String format(Unit unit, char colons, char dec)
  {
    // Always writes two digits each for hours, minutes and seconds, with the separator between
    // fields when one is given.
    StrBuilder sb = new StrBuilder();

      // fill hours

    sb.append(unit.hour < 10? '0' : unit.hour < 20? '1' : '2');
    sb.append((char)(unit.hour%10 + '0'));

      // fill minutes and seconds

    int m1 = unit.minute % 10;
    int m2 = (unit.minute - m1)/10;

    int s1 = unit.second % 10;
    int s2 = (unit.second - s1)/10;

        // separate if necessary

    if (colons != (char)-1)
      sb.append(colons);

    sb.append((char)(m2 + '0'));
    sb.append((char)(m1 + '0'));

    // separate if necessary

    if (colons != (char)-1)
      sb.append(colons);

    sb.append((char)(s2 + '0'));
    sb.append((char)(s1 + '0'));

    // A zero fraction is dropped. The decimal character appears only when one is given and a
    // separator was seen, and the fraction is written as msl digits.
    if (unit.msv != 0 && unit.msl > 0)
    {
      if (dec != (char)-1 && unit.hint != (char)-1)
        sb.append(dec);

      sb.append(Numbers.toString(unit.msv, 10, unit.msl));
    }

    return (sb.toString());
  }
}
