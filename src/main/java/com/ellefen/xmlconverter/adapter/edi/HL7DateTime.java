package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Validate and normalize date and date/time "literals" as found in HL7
 * messages. These are fields of content matching one of 3 patterns (date,
 * date/time or time), in formats that depend on the HL7 version.
 * Consequently, the pattern to parse is chosen depending on the HL7 version
 * and the appropriate datatype (DT, DTM or TM).
 */
public class HL7DateTime
{
  /**
   * Sentinel marking a field that was never filled from the input; it lies outside every valid
   * range checked below.
   */
  private static final int NOPE = -99999;
  /**
   * Normalize a date /time instance.
   *
   * @param hl      the HL7 dialect instance
   * @param context the context currently in scope, in case of error
   * @param code    single character "type of field" tag
   * @param data    the date-time "literal", as parsed from the EDI file
   * @param rt      runtype at hand
   * @return Two-element String array containing the field as given or
   *         normalized, and its ISO form (possibly annotated), or null.
   * @throws ConverterException if a fatal error was encountered.
   */
  static String[] doDateTimeImpl(HL7 hl, EDIContext context, char code, String data, Runtype rt)
      throws ConverterException
    {
    DTM dtm;
    // Normalize Whitespace
    String field = AdapterHelpers.trimWhitespace(data);
    if (field == null  ||  field.length() == 0)
      return new String[] {field, null};
    // A lone "L" stands for local system time; how it is handled depends on the EDI setting
    // getHandleHL7LDate.
    boolean literalL = field.length() == 1  &&  field.charAt(0) == 'L';
    // trap the "local system time" forms; otherwise, parse away
    if (! literalL)
      dtm = parseDateTime(hl, context, code, field, rt);
    else switch (hl.getEDI().getHandleHL7LDate())
      {
      case 'e':
        hl.getEDI().error
               (Erc.E14, context, getLabel(hl, code), field, null, null, rt.code());
        return new String[] {"L", null};
      case 'p':
        return new String[] {"L", "(Local System)"};
      case 'c':
        dtm = new DTM(hl, code);
        dtm.setLocalDate(hl);
        dtm.suffix = "Current";
        return twoDates(dtm);
      default:
        // Default handling takes date parts from MSH-7, the message header date, parsed as a DTM;
        // only the parts the field's own pattern allows are copied over.
        dtm = parseDateTime(hl, context, 'm', hl.remember("MSH", 7), rt);
        if (dtm == null)
          {
          // no usable header date: parse the field itself
          dtm = parseDateTime(hl, context, code, field, rt);
          // The field is then parsed as an ordinary literal, so "L" will normally fail that parse
          // and be reported there.
          break;
          }
        DTM newDt = new DTM(hl, code);
        if (newDt.yearFlag) newDt.year = dtm.year;
        if (newDt.monthFlag) newDt.month = dtm.month;
        if (newDt.dayFlag) newDt.day = dtm.day;
        if (newDt.hourFlag) newDt.hour = dtm.hour;
        if (newDt.minuteFlag) newDt.minute = dtm.minute;
        if (newDt.secondFlag) newDt.second = dtm.second;
        if (newDt.fractFlag) {newDt.fract = dtm.fract; newDt.fractLen = dtm.fractLen;}
        if (newDt.zoneFlag) newDt.zone = dtm.zone;
        if (newDt.zoneFlag) newDt.zoneSign = dtm.zoneSign;
        newDt.suffix = "Header";
        return twoDates(newDt);
      }
    // On a parse error the raw field is returned with no ISO form, after the error has been
    // reported.
    if (dtm == null) return new String[] {field, null};
    else return twoDates(dtm);
    }//end doDateTimeImpl


  /**
   * Timestamp consisting of either a date, time or date-time.
   */
  private static class DTM
    {
    int     year, month, day, hour, minute, second, fract, zone;
    int     fractLen;
    char    zoneSign;
    boolean yearFlag, monthFlag, dayFlag,
            hourFlag, minuteFlag, secondFlag, fractFlag, zoneFlag;
    String  suffix;
    /**
     * All-null ctor, called by the parser.
     */
    DTM()
      {
      year = month = day = hour = minute = second = fract = zone = NOPE;
      zoneSign = ' ';
      yearFlag = monthFlag = dayFlag
               =  hourFlag =  minuteFlag
               = secondFlag =  fractFlag = zoneFlag = false;
      suffix = null;
      }//end ctor


    /**
     * Pattern-based ctor.
     */
    DTM(HL7 hl, char code)
      {
      // The flags record which parts the pattern allows; the values stay NOPE.
      this();
      String pattern = getPattern(hl, code);
      int z = 0;
      while (z < pattern.length())
        {
        switch (pattern.charAt(z++))
          {
          case 'Y' : yearFlag = true; break;
          // M before any H is month, after H is minute, so the "MM" in "YYYYMMDDHHMM" fills both
          // in turn.
          case 'M' : if (hourFlag) minuteFlag = true;
                     else monthFlag = true;
                     break;
          case 'D' : dayFlag = true; break;
          case 'H' : hourFlag = true; break;
          // S after '.' marks fraction digits, which are not seconds.
          case 'S' : if (! fractFlag) secondFlag = true; break;
          case '.' : fractFlag = true; break;
          case '+' : zoneFlag = true; break;
          default  : break;
          }
        }
      }//end ctor on pattern


    /**
     * Fill in the local date and time as known to the dialect.
     */
    void setLocalDate(HL7 hl)
      {
      year = hl. year();
      month = hl.month();
      day = hl.day();
      hour = hl.hour();
      minute = hl.minute();
      second = hl.second();
      fract = hl.fract();
      // The sign is stored apart from the magnitude, so zone always holds a non-negative HHMM
      // value.
      zoneSign = hl.zone() < 0 ? '-' : '+';
      zone = hl.zone() < 0 ? -hl.zone() : hl.zone();
      }//end setLocalDate


    }//end class DTM


  /**
   * The displayable description of the field type
   */
  private static String getLabel(HL7 hl, char code)
    {
    switch (code)
      {
      case 'd' : return "DT(date)";
      case 't' : return "TM(time)";
      case 'm' : return "DTM(datetime)";
      default  : return null;
      }
    }//end getLabel


  /**
   * The specific pattern to parse.
   */
  private static String getPattern(HL7 hl, char code)
    {
    switch (code)
      {
      case 'd' : // fall into...
      // 'd' falls into the same version tests as 'm', then chooses its own pattern. Higher HL7
      // versions allow more trailing parts to be optional.
      case 'm' : if (hl.getHL7Version() <= 210)
                   if (code == 'd') return "YYYYMMDD";
                   else return "YYYYMMDDHHMM[SS][+/ZZZZ]";
                 else if (hl.getHL7Version() <= 220)
                   if (code == 'd') return "YYYYMMDD";
                   else return "YYYYMMDD[HHMM[SS[.SSSS]]][+/-ZZZZ]";
                 else if (hl.getHL7Version() <= 240)
                   if (code == 'd') return "YYYY[MM[DD]]";
                   else return "YYYY[MM[DD[HHMM[SS[.S[S[S[S]]]]]]]][+/-ZZZZ]";
                 else
                   if (code == 'd') return "YYYY[MM[DD]]";
                   else return "YYYY[MM[DD[HH[MM[SS[.S[S[S[S]]]]]]]]][+/-ZZZZ]";
      case 't' : if (hl.getHL7Version() <= 210)
                   return "HHMM[SS][+/-ZZZZ]";
                 else if (hl.getHL7Version() <= 220)
                   return "HHMM[SS[.SSSS]][+/-ZZZZ]";
                 else
                   return "HH[MM[SS[.S[S[S[S]]]]]][+/-ZZZZ]";
      // Unknown codes return null; a caller would then fail on patt.length().
      default  : return null;
      }
    }//end getPattern


  /**
   * The actual parser.
   */
  private static DTM parseDateTime(HL7 hl, EDIContext context,
      char code, String data, Runtype rt) throws ConverterException
    {
    String label = getLabel(hl, code);
    String patt = getPattern(hl, code);
    DTM dtm = new DTM();
    int i = 0;
    int k = 0;
    // k is the current bracket depth; rly is the depth at which input was last matched. k > rly
    // means the parser is inside an optional section with nothing matched yet, so it may skip
    // forward.
    int rly = 0;
    int pos = 0;
    while (i < patt.length())
      {
      char c = patt.charAt(i++);
      switch (c)
        {
        case 'Y' : dtm.yearFlag = true; break;
        // Month digits are tagged 'L' so they collect apart from minute digits, which keep 'M'.
        case 'M' : if (! dtm.hourFlag)  {c = 'L'; dtm.monthFlag = true;}
                   else dtm.minuteFlag = true;
                   break;
        case 'D' : dtm.dayFlag = true; break;
        case 'H' : dtm.hourFlag = true; break;
        // Fraction digits are tagged 'F'; each pattern S after '.' takes one digit.
        case 'S' : if (dtm.fractFlag) c = 'F';
                   else dtm.secondFlag = true;
                   break;
        case '.' : dtm.fractFlag = true; break;
        case '-' : // fall through ...
        // '+' is not consumed here; '-' and '/' only mark the zone as allowed, and the following
        // '+' alternative reads the sign. ZZZZ then falls to the default digit case as 'Z'.
        case '/' : dtm.zoneFlag = true; continue;
        case '[' : ++k; continue;
        // After a closing bracket, the matched depth becomes the enclosing depth, so a later
        // missing part counts as required there.
        case ']' : --k; rly = k; continue;
        default  : break;
        }//end switch
      if (pos >= data.length())
        {
        // The pattern is not finished, but we either passed an optional section
        // or the input data is not complete
        if (k > rly)
          for (; i < patt.length() && patt.charAt(i) != ']'; ++i);
        else
          {
          hl.getEDI().error(Erc.E71, context, data, label, patt, null, rt.code());
          return null;
          }//end if not already skipping optional part
        }//end if input too short
      else if (c == '+')
        {
        char e = data.charAt(pos);
        if (e == '-' || e == '+') {dtm.zoneSign = e;  ++pos; rly = k;}
        else if (k > rly)
          {
          // If no sign is present inside an optional zone, the zone is skipped.
          for (; i < patt.length() && patt.charAt(i) != ']'; ++i);
          }
        else
          {
          hl.getEDI().error(Erc.E22, context,
              Character.toString(e), highlight(data, pos), label, patt, rt.code());
          return null;
          }//end if light
        }//end if +-
      else if (c == '.')
        {
        char e = data.charAt(pos);
        if (e == '.') {++pos; rly = k;}
        else if (k > rly)
          continue;
        else
          {
          hl.getEDI().error(Erc.E23, context,
              Character.toString(e), highlight(data, pos), label, patt, rt.code());
          return null;
          }//end if light
        }//end if point
      else  //it's not + or .
        {                               // c is Y, L, D, H, M, S, F or Z at this point
        char e = data.charAt(pos);
        if (e >= '0' && e <= '9')
          {
          rly = k;
          switch (c)
            {
            // Digits accumulate left to right; "2007" becomes 2, 20, 200, 2007.
            case 'Y': dtm.year = dtm.year == NOPE ? e - '0' : dtm.year*10 + (e-'0'); break;
            case 'L': dtm.month = dtm.month == NOPE ? e - '0' : dtm.month*10 + (e-'0'); break;
            case 'D': dtm.day = dtm.day == NOPE ? e - '0' : dtm.day*10 + (e-'0'); break;
            case 'H': dtm.hour = dtm.hour == NOPE ? e - '0' : dtm.hour*10 + (e-'0'); break;
            case 'M': dtm.minute = dtm.minute == NOPE ? e - '0' : dtm.minute*10 + (e-'0'); break;
            case 'S': dtm.second = dtm.second == NOPE ? e - '0' : dtm.second*10 + (e-'0'); break;
            case 'F': dtm.fract = dtm.fract == NOPE ? e - '0' : dtm.fract*10 + (e-'0'); ++dtm.fractLen; break;
            case 'Z': dtm.zone = dtm.zone == NOPE ? e - '0' : dtm.zone*10 + (e-'0'); break;
            }//end switch
          ++pos;
          }//end if digit
        else if (k > rly)
          continue;
        else
          {
          hl.getEDI().error(Erc.E72, context,
              Character.toString(e), highlight(data, pos), label, patt, rt.code());
          return null;
          }//end if unexpected
        }//end if else  normal matchmaking
      }//end while
    // Input left over after the whole pattern is an error, E77 if the pattern ends in fraction or
    // zone parts and E33 otherwise.
    if (pos < data.length() && i == patt.length())
      {
      if (dtm.fractFlag  ||  dtm.zoneFlag)
        hl.getEDI().error
               (Erc.E77, context, data, label, patt, null, rt.code());
      else
        hl.getEDI().error(Erc.E33, context, data,  label, patt, null, rt.code());
      return null;
      }//end if didn't finish
    // sanity checks
    if (dtm.year != NOPE)
      {
      if (dtm.year == 0)
        {
        hl.getEDI().error(Erc.E24, context, label, data, null, null, rt.code());
        return null;
        }//end if
      else if (dtm.year < 0 || dtm.year > 9999)
        {
        hl.getEDI().error
               (Erc.E70, context, label, data, fourDigits(dtm.year), null, rt.code());
        return null;
        }//end if year
      }//end if has year
    if (dtm.month != NOPE)
      {
      if (dtm.month < 1 || dtm.month > 12)
        {
        hl.getEDI().error
               (Erc.E25, context, label, data, twoDigits(dtm.month), null, rt.code());
        return null;
        }//end if
      }//end if has month
    if (dtm.day != NOPE)
      {
      int maxDays = (dtm.month == 4  ||  dtm.month == 6
                  || dtm.month == 9  ||  dtm.month == 11) ? 30 : 31;
      // Leap years follow the Gregorian rules: divisible by 4, except centuries unless divisible
      // by 400, so 1900 gives 28 and 2000 gives 29. Without a year, February allows 29 by the
      // 31-day default... no: it keeps 31.
      if (dtm.month == 2  &&  dtm.year != NOPE)
        maxDays = dtm.year % 4 == 0 ? 29 : 28;
      if (dtm.month == 2  &&  dtm.year != NOPE  &&  dtm.year % 100 == 0)
        maxDays = dtm.year % 400 == 0 ? 29 : 28;
      if (dtm.day < 1 || dtm.day > maxDays)
        {
        hl.getEDI().error(Erc.E26, context,
            twoDigits(dtm.day), twoDigits(maxDays), twoDigits(dtm.month), label, data);
        return null;
        }//end if day
      }//end if day
    if (dtm.hour != NOPE)
      {
      // 24:00:00 with no nonzero minute, second or fraction is accepted as midnight and stored as
      // hour 0.
      if (dtm.hour == 24
          && (dtm.minute == NOPE || dtm.minute == 0)
          && (dtm.second == NOPE || dtm.second == 0)
          && (dtm.fract  == NOPE || dtm.fract  == 0))
        dtm.hour = 0;
      if (dtm.hour < 0 || dtm.hour > 23)
        {
        hl.getEDI().error
               (Erc.E27, context, data, twoDigits(dtm.hour), label, null, rt.code());
        return null;
        }//end if hour s.b. 00-23
      }//end if hour
    if (dtm.minute != NOPE)
      {
      if (dtm.minute < 0 || dtm.minute > 59)
        {
        hl.getEDI().error
               (Erc.E28, context, data, twoDigits(dtm.minute), label, null, rt.code());
        return null;
        }//end if minute s.b. 00-59
      }//end if minute
    if (dtm.second != NOPE)
      {
      if (dtm.second < 0 || dtm.second > 59)
        {
        hl.getEDI().error
               (Erc.E29, context, data, twoDigits(dtm.second), label, null, rt.code());
        return null;
        }//end if second s.b. 00-59
      }//end if second
    if (dtm.zone != NOPE)
      {
      // zone%100 is the minutes of the offset; 0530 gives 30.
      if (dtm.zone%100 < 0 || dtm.zone%100 > 59)
        {
        hl.getEDI().error
               (Erc.E31, context, label, data, twoDigits(dtm.zone%100), null, rt.code());
        return null;
        }//end if minutes of zone s.b. 00-59
      if (dtm.zone < 0 || dtm.zone > 1259)
        {
        hl.getEDI().error
               (Erc.E30, context, label, data,
                Character.toString(dtm.zoneSign), fourDigits(dtm.zone), rt.code());
        return null;
        }//end if zone s.b. 0000-1259
      }//end if zone
    return dtm;
  }//end parseDateTime


  /**
   * Populate a 2-element String array with two different annotated and
   * formatted versions of the date.
   */
  private static String[] twoDates(DTM dtm)
    {
    // display date
    StrBuilder disp = new StrBuilder();
    if (dtm.yearFlag  &&  dtm.year != NOPE)
      disp.append(fourDigits(dtm.year));
    if (dtm.monthFlag  &&  dtm.month != NOPE)
      disp.append(twoDigits(dtm.month));
    if (dtm.dayFlag  &&  dtm.day != NOPE)
      disp.append(twoDigits(dtm.day));
    if (dtm.hourFlag  &&  dtm.hour != NOPE)
      disp.append(twoDigits(dtm.hour));
    if (dtm.minuteFlag  &&  dtm.minute!= NOPE)
      disp.append(twoDigits(dtm.minute));
    if (dtm.secondFlag  &&  dtm.second != NOPE)
      {
      disp.append(twoDigits(dtm.second));
      // A zero fraction is not shown; the fraction is printed with the leading zeros of the
      // input kept ("05" stays 05).
      if (dtm.fractFlag  &&  dtm.fract != NOPE  &&  dtm.fract != 0)
        {
        disp.append('.');
        disp.append(fractText(dtm));
        }//end if
      }//end if fract
    if (dtm.zoneFlag  &&  dtm.zone != NOPE)
      disp.append(dtm.zoneSign + fourDigits(dtm.zone));
    // ISO date
    StrBuilder iso = new StrBuilder();
    // A part that is zero counts as absent, so all-zero dates or times produce no ISO section.
    boolean datePresent =   (dtm.yearFlag  && dtm.year  != 0 && dtm.year  != NOPE)
                         || (dtm.monthFlag && dtm.month != 0 && dtm.month != NOPE)
                         || (dtm.dayFlag   && dtm.day   != 0 && dtm.day   != NOPE);
    boolean timePresent =   (dtm.hourFlag   && dtm.hour   != 0 && dtm.hour   != NOPE)
                         || (dtm.minuteFlag && dtm.minute != 0 && dtm.minute != NOPE)
                         || (dtm.secondFlag && dtm.second != 0 && dtm.second != NOPE);
    if (datePresent)
      {
      // Missing parts print as zeros, so "2007" becomes "2007-00-00".
      iso.append(fourDigits(dtm.year == NOPE ? 0 : dtm.year));
      iso.append('-');
      iso.append(twoDigits(dtm.month == NOPE ? 0 : dtm.month));
      iso.append('-');
      iso.append(twoDigits(dtm.day == NOPE ? 0 : dtm.day));
      }//end if date part
    if (datePresent  &&  timePresent)
      iso.append('T');
    if (timePresent)
      {
      iso.append(twoDigits(dtm.hour == NOPE ? 0 : dtm.hour));
      iso.append(':');
      iso.append(twoDigits(dtm.minute == NOPE ? 0 : dtm.minute));
      iso.append(':');
      iso.append(twoDigits(dtm.second == NOPE ? 0 : dtm.second));
      if (dtm.fract != NOPE  &&  dtm.fract != 0)
        {
        iso.append('.');
        iso.append(fractText(dtm));
        }//end if
      }//end if time part
    // A zone alone is printed only when it is nonzero.
    if (dtm.zoneFlag  &&  dtm.zone != NOPE  &&  (datePresent || timePresent || dtm.zone != 0))
      iso.append(dtm.zoneSign + fourDigits(dtm.zone));
    // Suffix
    if (dtm.suffix != null)
      {
      if (iso.length() > 0) iso.append(' ');
      iso.append('(');
      iso.append(dtm.suffix);
      iso.append(')');
      }//end if suffix present
    return new String[] {disp.toString(), iso.toString()};
    }//end twoDates


  /**
   * Mark one character of a string.
   *
   * @param s the string
   * @param p the position to flank highlight
   * @return String with the character at p enclosed in angle brackets
   */
  private static String highlight(String s, int p)
    {
    if (s == null  ||  s.length() == 0)
      return "<>";
    // Callers pass a p inside the string; p out of range would throw at charAt before the range
    // check below.
    String st = "<" + s.charAt(p) + ">";
    if (s.length() == 1)
      return st;
    else if (p == 0)
      return st + s.substring(1);
    else if (p == s.length()-1)
      return s.substring(0, p) + st;
    else if (p >= 0 && p < s.length())
      return s.substring(0, p) + st + s.substring(p+1);
    else
      return s;
    }//end highlight


  /** 4-digit integer */
  private static String fourDigits(int i)
    {
    // Out-of-range values are printed unpadded, so error messages still show them.
    if (i < 0 || i > 9999) return Integer.toString(i);
    char [] t = new char [4];
    t[3] = (char)((i % 10) + '0');
    i = (i - (i % 10))/10;
    t[2] = (char)((i % 10) + '0');
    i = (i - (i % 10))/10;
    t[1] = (char)((i % 10) + '0');
    i = (i - (i % 10))/10;
    t[0] = (char)((i % 10) + '0');
    return new String(t);
    }//end fourDigits


  /** 2-digit integer */
  private static String twoDigits(int i)
    {
    if (i < 0 || i > 99) return Integer.toString(i);
    char [] t = new char [2];
    t[1] = (char)((i % 10) + '0');
    i = (i - (i % 10))/10;
    t[0] = (char)((i % 10) + '0');
    return new String(t);
    }//end twoDigits


  /** Fraction digits, padded with leading zeros to the number of digits parsed */
  private static String fractText(DTM dtm)
    {
    String s = Integer.toString(dtm.fract);
    while (s.length() < dtm.fractLen) s = "0" + s;
    return s;
    }//end fractText

}
