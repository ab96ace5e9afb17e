/*
 * Converts AL3 time fields written as HHMM, HHMMSS, or HHMMSS followed by more digits. doTime
 * checks that every character is a digit and that hours, minutes and seconds are in range, and
 * returns either the colon form or null. toEDI sends the digits on, padded with zeros. toXML
 * returns either the colon form alone or the raw digits followed by the colon form, depending on
 * the dialect's ISO setting.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

public class AL3Time extends AL3ProtoType
{
  public String getExternalName() { return "TM";     }
  public String getInternalName() { return "t";      }
  public String getJavaType()     { return "Time"; }
  public String getDescription()  { return "Time"; }
  public int    length()          { return -1;       }
  public char[] padding()         { return new char[] {'\uffff', ' '}; }

  public DataTypeFacet[] getFacets()         { return FACETS;                         }
  public static final DataTypeFacet[] FACETS = { DataTypeFacet.SAMPLE }; 

  public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
  {
    String move = doMove(true, dialect, rt, raw);
    if (move != null)
    {
      // A moved value that fails validation becomes spaces of the minimum length instead of being
      // passed on.
      return (doTime(Str.trim(move, " \t")) == null ? Str.fill(' ', rt.minimum()) : move);
    }
    String cleaned = (raw == null ? "" : Str.trim(raw, " \t"));
    String cooked = doTime(cleaned);
    // An invalid time, including an empty one, is reported as error 11 and replaced by zeros of
    // the minimum length.
    if (cooked == null) 
    {
      dialect.getEDI().error(11, context, cleaned);
      return Str.fill('0', rt.minimum());
    }
    // The validated digits are sent, not the colon form, so "1430" with minimum 6 becomes
    // "143000".
    cleaned = Str.rpad(cleaned, rt.minimum(), '0');
    return cleaned;
  }

  public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context) throws ConverterException
  {
    String move = doMove(false, dialect, rt, raw);
    if (move != null)
    {
      String cleaned = Str.trim(move, " \t");
      String cooked, ret[];
      // A moved value that is not a valid time becomes an empty string, and no error is reported.
      if ((cooked = doTime(cleaned)) == null) return new String[] { "", null };
      ret = (dialect.getEDI().useISODateTime() ? new String[] {cooked, null} : new String[] { cleaned, cooked });
      return ret;
    }
    String cleaned = (raw == null ? "" : Str.trim(raw, " \t"));
    String cooked = doTime(cleaned);
    String[] ret;
    // Invalid input is reported and passed through unchanged, with no formatted form.
    if (cooked == null)
    {
      dialect.getEDI().error(11, context, cleaned);
      ret = new String[] { cleaned, null };
    }
    else
    {
      ret = (dialect.getEDI().useISODateTime() ? new String[] {cooked, null} : new String[] { cleaned, cooked });
    }
    return ret;
  }

  /*-------------------------------------------------------------*/

  private String doTime(String cooked)
  {
    int i = 0;
    StrBuilder sb = new StrBuilder();
    boolean bad = false;
    for (i = 0; !bad && i < cooked.length(); i++)
      bad = (cooked.charAt(i) < '0' || cooked.charAt(i) > '9');
    // Fewer than four digits, or exactly five, are rejected because neither fits HHMM or HHMMSS.
    bad |= cooked.length() < 4 || cooked.length() == 5;
    if (!bad)
    {
      i = (cooked.charAt(0) - '0') * 10 + cooked.charAt(1) - '0';
      bad = (i < 0 || i > 23);
    }
    if (!bad)
    {
      i = (cooked.charAt(2) - '0') * 10 + cooked.charAt(3) - '0';
      bad = (i < 0 || i > 59);
    }
    if (!bad && cooked.length() >= 6)
    {
      i = (cooked.charAt(4) - '0') * 10 + cooked.charAt(5) - '0';
      bad = (i < 0 || i > 59);
    }
    if (bad) return null;
    sb.append(cooked.charAt(0));
    sb.append(cooked.charAt(1));
    sb.append(':');
    sb.append(cooked.charAt(2));
    sb.append(cooked.charAt(3));
    if (cooked.length() > 4)
    {
      sb.append(':');
      sb.append(cooked.charAt(4));
      sb.append(cooked.charAt(5));
    }
    // Digits past the sixth become a fraction, so "14300512" gives "14:30:05.12", while "1430"
    // gives "14:30".
    if (cooked.length() > 6)
    {
      sb.append('.');
      sb.append(cooked.substring(6));
    }
    return sb.toString();
  }

  public String sample(Runtype rt)
  {
    return Sample.randomTime(rt.minimum())[0];
  }
}
