/*
 * Converts HL7 date/time values between EDI text and XML. toEDI and toXML both hand the value to
 * doDateTimeImpl, which trims it and handles the single-character "L" value according to the EDI
 * settings. Any other value goes to parseDateTime, which walks an HL7-version-dependent pattern
 * and the input side by side, fills a DTM and range-checks each field, reporting failures through
 * the EDI error calls. twoDates then renders the DTM as a compact HL7 string and as an ISO-style
 * string. toXML returns only the ISO form when ISO date/times are configured.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class HL7DateTime extends HL7ProtoType {

  @Override
  public String getExternalName() {
    return "DTM";
  }

  @Override
  public String getInternalName() {
    return "m";
  }

  @Override
  public String getJavaType() {
    return "DateTime";
  }

  @Override
  public String getDescription() {
    return "Date/Time";
  }

  @Override
  public int length() {
    return -1;
  }

  @Override
  public char[] padding() {
    return new char[] { (char) -1, ' ' };
  }

  @Override
  public DataTypeFacet[] getFacets() { return FACETS; }
  public static final DataTypeFacet[] FACETS = new DataTypeFacet[] {
  };

  /**
   * Sentinel for a field that was not supplied; every range check and rendering step tests for it
   * first.
   */
  private static final int NOPE = -99999;

  @Override
  public String toEDI(Dialect dialect, Runtype rt, String cooked, EDIContext context) throws ConverterException {
    cooked = cooked == null ? "" : cooked;
    // Element 0 is the HL7 form, or the trimmed input itself when parsing failed.
    return doDateTimeImpl((HL7) dialect, context, 'm', cooked, rt)[0];
  }

  @Override
  public String[] toXML(Dialect dialect, Runtype rt, String cooked, EDIContext context) throws ConverterException {
    cooked = cooked == null ? "" : cooked;
    String[] out = doDateTimeImpl((HL7) dialect, context, 'm', cooked, rt);
    // With ISO output the XML value is the ISO form with a null second element; otherwise both
    // forms are returned.
    if (dialect.getEDI().useISODateTime())
      return new String[] { out[1], null };
    else
      return out;
  }

  @Override
  public String sample(Runtype rt) {
    return "";
  }

  /** Internal Representation of Date/Time
   *  Date_or_Time     = year month day hour min sec, fract zone
   *  Fields that were not supplied hold NOPE.
   */
  private static class DTM {
    int year=NOPE;
    int month=NOPE;
    int day=NOPE;
    int hour=NOPE;
    int minute=NOPE;
    int second=NOPE;
    int fract=NOPE;
    int fractDigits=0;
    int zone=NOPE;
    char zoneSign=' ';
    boolean yearFlag=false;
    boolean monthFlag=false;
    boolean dayFlag=false;
    boolean hourFlag=false;
    boolean minuteFlag=false;
    boolean secondFlag=false;
    boolean fractFlag=false;
    boolean zoneFlag=false;
    String suffix = null;
    /**
     * Used by parseDateTime, which sets the flags itself while it walks the pattern.
     */
    DTM() {
    }
    /**
     * Flags record which fields the pattern for this type admits: an 'M' seen after 'H' is minutes
     * rather than month, and 'S' after '.' is a fraction digit, so secondFlag is left alone.
     */
    DTM(HL7 dialect, char type) {
      String p = getPattern(dialect,type);
      int pp=0;
      while (pp<p.length()) {
        char pc = p.charAt(pp++);
        switch (pc) {
          case 'Y':
            yearFlag = true;
            break;
          case 'M':
            if (hourFlag) minuteFlag=true;
            else monthFlag=true;
            break;
          case 'D':
            dayFlag = true;
            break;
          case 'H':
            hourFlag = true;
            break;
          case 'S':
            if (!fractFlag) secondFlag = true;
            break;
          case '.':
            fractFlag=true;
            break;
          case '+':
            zoneFlag = true;
            break;
        }
      }
    }
    /**
     * Fills every field from the dialect clock; the zone is kept as a magnitude with a separate
     * sign, and fractDigits of 3 makes fractText pad the fraction to three digits.
     */
    void setLocalDate(Dialect dialect) {
      year = dialect.year();
      month = dialect.month();
      day = dialect.day();
      hour = dialect.hour();
      minute = dialect.minute();
      second = dialect.second();
      fract = dialect.fract();
      fractDigits = 3;
      zoneSign = dialect.zone()<0 ? '-' : '+';
      zone = dialect.zone()<0 ? -dialect.zone() : dialect.zone();
    }
  }

  /**
   * Type name used in error messages; null for an unknown type code.
   */
  private static String getLabel(char type) {
    switch (type) {
      case 'd': return "DT(date)";
      case 'm': return "DTM(datetime)";
      case 't': return "TM(time)";
      default: return null;
    }
  }

  /**
   * Pattern grammar: Y, M, D, H, S and Z are digit slots; '_', ':' and 'T' are optional
   * separators; '.' is the fraction point; brackets enclose optional groups. Thresholds 210, 220
   * and 240 pick the grammar.
   */
  private static String getPattern(HL7 dialect, char type) {
    int version = dialect.getHL7Version();
    switch (type) {
      case 'd':
        if (version<=220)   return "YYYY_MM_DD";
        else                return "YYYY[_MM[_DD]]";
      case 't':
        if (version<=210)   return "HH:MM[:SS][+/-ZZZZ]";
        if (version<=220)   return "HH:MM[:SS[.SSSS]][+/-ZZZZ]";
        else                return "HH[:MM[:SS[.S[S[S[S]]]]]][+/-ZZZZ]";
      case 'm':
        if (version<=210)   return "YYYY_MM_DDTHH:MM[:SS][+/-ZZZZ]";
        if (version<=220)   return "YYYY_MM_DD[THH:MM[:SS[.SSSS]]][+/-ZZZZ]";
        if (version<=240)   return "YYYY[_MM[_DD[THH:MM[:SS[.S[S[S[S]]]]]]]][+/-ZZZZ]";
        else                return "YYYY[_MM[_DD[THH[:MM[:SS[.S[S[S[S]]]]]]]]][+/-ZZZZ]";
      default: return null;
    }
  }

  /**
   * Check a date/time string for validity
   * @param dialect The HL7 dialect, for version and locale info.
   * @param context The java-edi context, for locator info.
   * @param type The date/time type. This dictates the shape of the input string and output string.
   * @param datetime The date/time input string, as EDI.
   * @param edi The rules.
   * @return An array of two strings. The first the HL7 form (or the input if it could not be parsed). The second the ISO form, or null.
   * @throws ConverterException In case of reporting error
   */
  public static String[] doDateTimeImpl( HL7 dialect, EDIContext context, char type, String datetime, Runtype edi ) throws ConverterException {
    // Null or empty input is returned as is, with no ISO form.
    datetime = Str.trimWhitespace(datetime);
    if (datetime==null || datetime.length()==0)
      return new String[]{datetime,null};

    // A lone "L" is resolved by the configured mode: 'p' passes it through, 'e' reports error 14
    // and keeps "L", 'c' uses the current local clock, and any other mode copies from the
    // remembered MSH-7 value. If that copy cannot be parsed, control leaves the switch and "L"
    // goes through the ordinary parse below.
    boolean ldate = (datetime.length()==1 && datetime.charAt(0)=='L');
    if (ldate)
      switch (dialect.getEDI().getHandleHL7LDate()) {
        case 'p':
          return new String[]{"L","(Local System)"};
        case 'e':
          dialect.getEDI().error(14,context,getLabel(type),datetime,null,null,edi.code());
          return new String[]{"L",null};
        case 'c':
          DTM dtm = new DTM( dialect, type );
          dtm.setLocalDate(dialect);
          dtm.suffix="Current";
          return twoDates(dtm);
        default:
          // MSH-7 is always parsed as a full date/time, then only the fields this type's pattern
          // admits are copied; for type 't' that is hour, minute, second, fraction and zone, never
          // the date.
          DTM copy = parseDateTime(dialect, context, 'm', dialect.memoryRecall("MSH",7), edi );
          if (copy!=null) {
            dtm = new DTM(dialect,type);
            if (dtm.yearFlag)   dtm.year=copy.year;
            if (dtm.monthFlag)  dtm.month=copy.month;
            if (dtm.dayFlag)    dtm.day=copy.day;
            if (dtm.hourFlag)   dtm.hour=copy.hour;
            if (dtm.minuteFlag) dtm.minute=copy.minute;
            if (dtm.secondFlag) dtm.second=copy.second;
            if (dtm.fractFlag)  { dtm.fract=copy.fract; dtm.fractDigits=copy.fractDigits; }
            if (dtm.zoneFlag)   dtm.zone=copy.zone;
            if (dtm.zoneFlag)   dtm.zoneSign=copy.zoneSign;
            dtm.suffix="Header";
            return twoDates(dtm);
          }
      }

    // Parse errors have already been reported, so a null result just echoes the input.
    DTM dtm = parseDateTime(dialect, context, type, datetime, edi );
    if (dtm==null)
      return new String[]{datetime,null};

    return twoDates(dtm);
  }

  /* A pattern is taken in order to determine the grammar rules. Then the datetime
   * input is parsed based on the grammar. Each recognised value is stored in dtm. */

  private static DTM parseDateTime( HL7 dialect, EDIContext context, char type, String datetime, Runtype edi ) throws ConverterException {
    String label = getLabel(type);
    String pattern = getPattern(dialect,type);
    DTM dtm = new DTM();
    // optional is the bracket depth at the current pattern position, and started is the depth at
    // which input was last consumed. optional>started therefore means the current optional group
    // has not begun, so missing or mismatched input there is tolerated rather than reported.
    int optional=0, started=0;
    datetime = Str.remove(datetime, ":T/");

    int ip=0,pp=0;

    while (pp<pattern.length()) {
      char pc = pattern.charAt(pp++);
      switch (pc) {
        case 'Y':
          dtm.yearFlag = true;
          break;
        case 'M':
          if (dtm.hourFlag) dtm.minuteFlag=true;
          else {
            // Month digits are relabelled 'L' so the digit switch can tell them from minutes,
            // which share 'M'.
            pc='L';
            dtm.monthFlag=true;
          }
          break;
        case 'D':
          dtm.dayFlag = true;
          break;
        case 'H':
          dtm.hourFlag = true;
          break;
        case 'S':
          // Digits after '.' are relabelled 'F' and accumulate into the fraction.
          if (dtm.fractFlag) pc='F';
          else dtm.secondFlag = true;
          break;
        case '.': dtm.fractFlag=true; break;
        // The '/' and '-' of "+/-ZZZZ" only mark the zone as present; the '+' is handled below as
        // the sign slot.
        case '-':
        case '/':
          dtm.zoneFlag = true; continue;
        // We need to keep going in order to verify any optional tail.
        case '[': optional++;  continue;
        case ']': optional--; started=optional;continue;
      }

      // Input is exhausted. Inside a group not yet begun, the pattern skips forward to the next
      // ']', which the bracket case then processes, so the rest of that group needs no input.
      // Otherwise the input is too short and error 71 is reported.
      if (ip>=datetime.length()) {
        if (optional>started) {
          while (pp<pattern.length()) {
            pc = pattern.charAt(pp);
            if (pc==']') break;
            pp++;
          }
          continue;
        }
        else {
          dialect.getEDI().error(71, context, datetime, label, pattern, null, edi.code());
          return null;
        }
      }

      char ic = datetime.charAt(ip);

      // '_' accepts an optional '-', so "2024-05-17" and "20240517" parse alike.
      if (pc=='_') {
        if (ic=='-') ip++;
        continue;
      }

      // ':' and 'T' are likewise optional, and a space may stand in for 'T'.
      if (pc==':' || pc=='T') {
        if (ic==pc || (ic==' ' && pc=='T')) {
          ip++;
        }
        continue;
      }

      // A '-' met where a date digit is expected is stepped over, unless it is the last character.
      if ((pc=='Y'||pc=='L'||pc=='D') && ic=='-' && ip<datetime.length()-1) {
        ip++;
        ic = datetime.charAt(ip);
      }

      // Sign slot: '+' or '-' is recorded and the zone group counts as begun. Any other character
      // skips the group if it has not begun, otherwise error 22 is reported with the character
      // marked.
      if (pc=='+') {
        if (ic=='+' || ic=='-') {
          dtm.zoneSign = ic;
          ip++;
          started=optional;
        }
        else {
          if (optional>started) {
            while (pp<pattern.length()) {
              pc = pattern.charAt(pp);
              if (pc==']') break;
              pp++;
            }
            continue;
          }
          else {
            dialect.getEDI().error(22, context, Character.toString(ic), highlight(datetime, ip), label, pattern, edi.code());
            return null;
          }
        }
      }
      else if (pc=='.') {
        if (ic=='.') {
          ip++;
          started=optional;
        }
        else {
          if (optional>started) {}
          else {
            dialect.getEDI().error(23, context, Character.toString(ic), highlight(datetime, ip), label, pattern, edi.code());
            return null;
          }
        }
      }
      else if (ic>='0' && ic<='9') {
        started=optional;
        switch (pc) {
          case 'Y': dtm.year=dtm.year==NOPE?(ic-'0'):dtm.year*10+(ic-'0'); break;
          case 'L':dtm.month=dtm.month==NOPE?(ic-'0'):dtm.month*10+(ic-'0'); break;
          case 'D':dtm.day=dtm.day==NOPE?(ic-'0'):dtm.day*10+(ic-'0'); break;
          case 'H':dtm.hour=dtm.hour==NOPE?(ic-'0'):dtm.hour*10+(ic-'0'); break;
          case 'M':dtm.minute=dtm.minute==NOPE?(ic-'0'):dtm.minute*10+(ic-'0'); break;
          case 'S':dtm.second=dtm.second==NOPE?(ic-'0'):dtm.second*10+(ic-'0'); break;
          case 'F':dtm.fract=dtm.fract==NOPE?(ic-'0'):dtm.fract*10+(ic-'0'); dtm.fractDigits++; break;
          case 'Z':dtm.zone=dtm.zone==NOPE?(ic-'0'):dtm.zone*10+(ic-'0'); break;
        }
        ip++;
      }
      else {
        if (optional>started) {}
        else {
          dialect.getEDI().error(72, context, Character.toString(ic), highlight(datetime, ip), label, pattern, edi.code());
          return null;
        }
      }
    }

    // The pattern is finished but input remains: error 77 when the pattern allows a fraction or
    // zone, else error 33.
    if (ip<datetime.length() && pp==pattern.length()) {
      if (dtm.fractFlag || dtm.zoneFlag) dialect.getEDI().error(77,context,datetime,label,pattern,null,edi.code());
      else dialect.getEDI().error(33,context,datetime,label,pattern,null,edi.code());
      return null;
    }

    if (dtm.year!=NOPE) {
      if (dtm.year==0) {
        dialect.getEDI().error(24,context,label,datetime,null,null,edi.code());
        return null;
      }
      else if (dtm.year<0 || dtm.year>9999) {
        dialect.getEDI().error(70,context,label,datetime,fourDigits(dtm.year),null,edi.code());
        return null;
      }
    }

    if (dtm.month!=NOPE && (dtm.month<1||dtm.month>12)) {
      dialect.getEDI().error(25,context,label,datetime,twoDigits(dtm.month),null,edi.code());
      return null;
    }
    // The month limit is 30 for April, June, September and November and 31 otherwise. February
    // with a year uses the Gregorian leap rule, so 2024 and 2000 allow 29 days and 1900 allows 28.
    if (dtm.day!=NOPE) {
      int size = (dtm.month==4||dtm.month==6||dtm.month==9||dtm.month==11) ? 30 : 31;
      if (dtm.month==2 && dtm.year!=NOPE) {
        size = (dtm.year%4==0) ? 29:28;
      }
      if (dtm.month==2 && dtm.year!=NOPE && (dtm.year%100)==0) {
        size = (dtm.year%400==0) ? 29:28;
      }
      if (dtm.day<1 || dtm.day>size) {
        dialect.getEDI().error(26,context,twoDigits(dtm.day),twoDigits(size),twoDigits(dtm.month),label,datetime);
        return null;
      }
    }

    if (dtm.hour!=NOPE) {
      // An hour of 24 is accepted only when minute, second and fraction are absent or zero; it
      // becomes 0, so "2400" parses as hour 0.
      if (dtm.hour==24 && (dtm.minute==NOPE||dtm.minute==0) && (dtm.second==NOPE||dtm.second==0) && (dtm.fract==NOPE||dtm.fract==0)) {
        dtm.hour=0;
      }
      if (dtm.hour<0 || dtm.hour>23) {
        dialect.getEDI().error(27,context,datetime,twoDigits(dtm.hour),label,null,edi.code());
        return null;
      }
    }
    if (dtm.minute!=NOPE && (dtm.minute<0 || dtm.minute>59)) {
      dialect.getEDI().error(28,context,datetime,twoDigits(dtm.minute),label,null,edi.code());
      return null;
    }
    if (dtm.second!=NOPE && (dtm.second<0 || dtm.second>59)) {
      dialect.getEDI().error(29,context,datetime,twoDigits(dtm.second),label,null,edi.code());
      return null;
    }

    // The zone is hhmm: the minutes part must be at most 59 and the whole at most 1259, so 0560
    // fails with error 31 and 1400 with error 30.
    if (dtm.zone!=NOPE) {
      if (((dtm.zone%100)<0) || ((dtm.zone%100)>59)) {
        dialect.getEDI().error(31,context,label,datetime,twoDigits(dtm.zone%100),null,edi.code());
        return null;
      }
      else if (dtm.zone<0 || dtm.zone>1259) {
        dialect.getEDI().error(30,context,label,datetime,Character.toString(dtm.zoneSign),fourDigits(dtm.zone),edi.code());
        return null;
      }
    }

    return dtm;
  }

  /**
   * The HL7 form joins the admitted, supplied fields zero-padded, with the fraction only after
   * seconds and only when non-zero. Example: 2024, 5, 17, 13, 45 gives "202405171345".
   */
  private static String[] twoDates(DTM dtm) {
    StrBuilder sbHL7 = new StrBuilder();
    if (dtm.yearFlag && dtm.year!=NOPE)     sbHL7.append(fourDigits(dtm.year));
    if (dtm.monthFlag && dtm.month!=NOPE)   sbHL7.append(twoDigits(dtm.month));
    if (dtm.dayFlag && dtm.day!=NOPE)       sbHL7.append(twoDigits(dtm.day));
    if (dtm.hourFlag && dtm.hour!=NOPE)     sbHL7.append(twoDigits(dtm.hour));
    if (dtm.minuteFlag && dtm.minute!=NOPE) sbHL7.append(twoDigits(dtm.minute));
    if (dtm.secondFlag && dtm.second!=NOPE) {
      sbHL7.append(twoDigits(dtm.second));
      if (dtm.fractFlag && dtm.fract!=NOPE && dtm.fract!=0) {
        sbHL7.append('.');
        sbHL7.append(fractText(dtm));
      }
    }
    if (dtm.zoneFlag && dtm.zone!=NOPE)     sbHL7.append(dtm.zoneSign+fourDigits(dtm.zone));

    StrBuilder sbISO = new StrBuilder();
    boolean ymd, hms;
    // The date part is emitted when any of year, month or day is non-zero, and the time part
    // likewise for hour, minute or second, with absent fields written as zeros. The example above
    // gives "2024-05-17T13:45:00", while a time of exactly 00:00:00 produces no time part.
    ymd = (
        ( dtm.yearFlag && dtm.year!=0 && dtm.year!=NOPE ) ||
        ( dtm.monthFlag && dtm.month!=0 && dtm.month!=NOPE ) ||
        ( dtm.dayFlag && dtm.day!=0 && dtm.day!=NOPE )
      );
    hms = (
        ( dtm.hourFlag && dtm.hour!=0 && dtm.hour!=NOPE ) ||
        ( dtm.minuteFlag && dtm.minute!=0 && dtm.minute!=NOPE ) ||
        ( dtm.secondFlag && dtm.second!=0 && dtm.second!=NOPE )
      );
    if (ymd) {
      sbISO.append(fourDigits(dtm.year==NOPE?0:dtm.year));
      sbISO.append('-');
      sbISO.append(twoDigits(dtm.month==NOPE?0:dtm.month));
      sbISO.append('-');
      sbISO.append(twoDigits(dtm.day==NOPE?0:dtm.day));
    }
    if (ymd && hms) sbISO.append('T');
    if (hms) {
      sbISO.append(twoDigits(dtm.hour==NOPE?0:dtm.hour));
      sbISO.append(':');
      sbISO.append(twoDigits(dtm.minute==NOPE?0:dtm.minute));
      sbISO.append(':');
      sbISO.append(twoDigits(dtm.second==NOPE?0:dtm.second));
      if (dtm.fract!=NOPE && dtm.fract!=0) {
        sbISO.append('.');
        sbISO.append(fractText(dtm));
      }
    }
    // The zone is written as sign plus four digits with no colon; a zero zone on an otherwise
    // empty value is omitted.
    if (dtm.zoneFlag && dtm.zone!=NOPE && (ymd||hms||dtm.zone!=0))
      sbISO.append(dtm.zoneSign+fourDigits(dtm.zone));

    // The suffix marks values resolved from "L": "(Current)" or "(Header)".
    if (dtm.suffix!=null) {
      if (sbISO.length()>0) sbISO.append(' ');
      sbISO.append('(');
      sbISO.append(dtm.suffix);
      sbISO.append(')');
    }
    
    return new String[] { sbHL7.toString(), sbISO.toString() };
  }

  /**
   * Wraps the nth character in angle brackets for error messages, e.g. ("2024x", 4) gives
   * "2024<x>".
   */
  private static String highlight(String s, int n) {
    if (s==null || s.length()==0) return "<>";
    // apply <> around nth character
    String out="<"+s.charAt(n)+">";
    if (s.length()==1) return out;
    if (n==0) return out+s.substring(1);
    else if (n==s.length()-1) return s.substring(0,n)+out;
    else if (n>=0 && n<s.length()) return s.substring(0,n)+out+s.substring(n+1);
    else return s;
  }

  /**
   * Zero-pads to four digits, e.g. 5 gives "0005"; values outside 0..9999 are rendered plainly,
   * e.g. -3 gives "-3".
   */
  private static String fourDigits(int n) {
    if (n<0 || n>9999) return Integer.toString(n);
	char[] out = new char[4];
	int m=n%10; out[3]=(char)('0'+m); n=(n-m)/10;
	m=n%10; out[2]=(char)('0'+m); n=(n-m)/10;
    m=n%10; out[1]=(char)('0'+m); n=(n-m)/10;
	m=n%10; out[0]=(char)('0'+m);
    return new String(out);
  }

  /**
   * Renders the fraction with the leading zeros of its parsed digits restored.
   */
  private static String fractText(DTM dtm) {
    // Example: input ".05" leaves fract 5 with fractDigits 2, which renders as "05".
    String s = Integer.toString(dtm.fract);
    while (s.length()<dtm.fractDigits) s="0"+s;
    return s;
  }

  /**
   * Zero-pads to two digits, e.g. 7 gives "07"; values outside 0..99 are rendered plainly.
   */
  private static String twoDigits(int n) {
    if (n<0 || n>99) return Integer.toString(n);
    char[] out = new char[2];
    int m=n%10; out[1]=(char)('0'+m);
    out[0]=(char)('0'+(n-m)/10);
    return new String(out);
  }

}
