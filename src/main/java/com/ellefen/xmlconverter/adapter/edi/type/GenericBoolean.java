/*
 * Maps boolean values between XML text and EDI codes. toEDI asks AdapterHelpers whether the
 * trimmed XML value is true or false and writes the first configured code for that answer, or a
 * default picked from the field's type letter and maximum length; anything else becomes a nil
 * code. toXML trims the EDI text and matches it against the configured true, false and nil lists.
 * When neither true nor false values are configured, it instead uses built-in lists plus a numeric
 * and binary reading, returning true, false, nil or an empty string.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Str;

public class GenericBoolean
  extends ProtoType
{

  public String getExternalName()
  {
    return("BOOLEAN");
  }

  public String getInternalName()
  {
    return("y");
  }

  public String getJavaType()
  {
    return("Boolean");
  }

  public String getDescription()
  {
    return("Boolean");
  }

  public int length()
  {
    return(-1);
  }

  public char[] padding()
  {
    return(new char[] {(char)0xffff, 0x20});
  }

  public String sample(Runtype rt)
  {
    return(Math.random() < 0.5 ? "false" : "true");
  }

  public DataTypeFacet[] getFacets()
  {
    return(FACETS);
  }

  public static final DataTypeFacet FACETS[] =
  {
    DataTypeFacet.TRUE,
    DataTypeFacet.FALSE,
    DataTypeFacet.NIL,
    DataTypeFacet.SAMPLE,
  };

  /////////////////////////////////////////////////////////////////////////////
//  OUTPUT (to EDI)
  /////////////////////////////////////////////////////////////////////////////

  static enum TRILOGIC
  {TRUE
  {
    // The toString of each constant is the XML value that toXML returns, and EMPTY gives an empty
    // string.
    public String toString() { return("true"); }
  },
FALSE
{
  public String toString() { return("false"); }
},
NIL
{
  public String toString() { return("nil"); }
},
EMPTY
{
  public String toString() { return(""); }
}
  }

  /**
   * Built-in lists, matched ignoring case, which toXML uses only when neither true nor false
   * values are configured. toEDI also checks m_NIL to decide whether to report a nil value.
   */
  private static String[] m_TRUE = {"T", "Y", "TRUE", "YES", ".T.", ".Y.", "1"};
  private static String[] m_FALSE = {"F", "N", "FALSE", "NO", ".F.", ".N.", "0"};
  private static String[] m_NIL = {"NIL", "NUL", "NULL", "UNKNOWN", "NA", "N/A", "?"};

  public String toEDI(Dialect dialect, Runtype rt, String str, EDIContext context)
    throws ConverterException
  {
    GenericRuntype grt = (GenericRuntype)rt;
    if (str != null) str = str.trim();
    if (AdapterHelpers.isEmpty(str)) return("");

    // With no configured codes, a type letter n or u gives 1 or 0, a field of maximum 1 gives Y or
    // N, and wider fields give yes or no.
    char type = rt.type().charAt(0);
    if (AdapterHelpers.isTrue(str))
    {
      String values[] = grt.getTrueValues();
      if (values != null && values.length != 0) return(values[0]);
      else if (type == 'n' || type == 'u') return("1");
      else if (rt.maximum() == 1) return("Y");
      else return("yes");
    }
    if (AdapterHelpers.isFalse(str))
    {
      String values[] = grt.getFalseValues();
      if (values != null && values.length != 0) return(values[0]);
      else if (type == 'n' || type == 'u') return("0");
      else if (rt.maximum() == 1) return("N");
      else return("no");
    }
    // Any other value is written as nil, but text outside the built-in nil words, such as maybe,
    // is first reported as error 171.
    if (!arrayMatches(m_NIL, str, false))
      dialect.getEDI().error(171, context, str);

    String values[] = grt.getNilValues();
    if (values != null && values.length != 0) return(values[0]);
    else if (rt.maximum() == 1) return("?");
    else return("nil");
  }

  /////////////////////////////////////////////////////////////////////////////
//  INPUT (from EDI)
  /////////////////////////////////////////////////////////////////////////////

  public String[] toXML(Dialect dialect, Runtype rt, String str, EDIContext context)
    throws ConverterException
  {
    GenericRuntype grt = (GenericRuntype)rt;
    boolean caseSensitive = true;
    String[] trueArray = grt.getTrueValues();
    String[] falseArray = grt.getFalseValues();
    String[] nilArray = grt.getNilValues();
    // Configured lists are matched exactly, and a null list never matches. Using the defaults
    // replaces the nil list as well.
    if (trueArray == null && falseArray == null)
    {
      trueArray = m_TRUE;
      falseArray = m_FALSE;
      nilArray = m_NIL;
      caseSensitive = false;
    }
    String cooked = Str.trim(str, " \t\r\n\f");
    if (arrayMatches(trueArray, cooked, caseSensitive)) return(new String[] {TRILOGIC.TRUE.toString(), null});
    if (arrayMatches(falseArray, cooked, caseSensitive)) return(new String[] {TRILOGIC.FALSE.toString(), null});
    if (arrayMatches(nilArray, cooked, caseSensitive)) return(new String[] {TRILOGIC.NIL.toString(), null});
    if (!caseSensitive)
    {
      // The numeric and binary readings are tried only with the defaults, and on the untrimmed
      // text.
      TRILOGIC t = binaryMatches(str);
      if (t != null) return(new String[] {t.toString(), null});
    }
    // Blank input gives an empty value without an error.
    if (cooked.length() > 0)
    {
      dialect.getEDI().error(171, context, str);
    }
    return(new String[] {"", null});
  }

  private boolean arrayMatches(String[] matchArray, String str, boolean caseSensitive)
  {
    if (matchArray == null || matchArray.length == 0) return(false);
    if (str == null || str.length() == 0) return(false);
    for (String element : matchArray)
    {
      if (caseSensitive)
      {
        if (element.equals(str)) return(true);
      }
      else if (element.equalsIgnoreCase(str))
      {
        return(true);
      }
    }
    return(false);
  }

  // Interprets binary or numeric content as a boolean; null when it cannot.
  private TRILOGIC binaryMatches(String str)
  {
    // A sign counts only once, at the first or last position, so -5 and 5+ are numeric and true,
    // 000 and +0 are false, and 1x returns null.
    boolean numSign = false;
    boolean numDigits = false;
    boolean numOther = false;
    int length = str.length();
    if (length == 0) return(TRILOGIC.EMPTY);
    for (int i = 0; i < length; i++)
      if (str.charAt(i) == '0') ;
      else if (str.charAt(i) >= '1' && str.charAt(i) <= '9') numDigits = true;
      else if ((i == 0 || i == length - 1)
               && (str.charAt(i) == '-' || str.charAt(i) == '+')
               && !numSign)
        numSign = true;
      else numOther = true;

    // All nulls (0x00) is false.  All 0xFF is true.
    if (((str.charAt(0) == 0) || (str.charAt(0) == 0xFF)) && allOneValue(str, 0, length))
      return(str.charAt(0) == 0 ? TRILOGIC.FALSE : TRILOGIC.TRUE);

    // Boolean true can be (0x01), or (0x01 0x00 0x00 0x00) or (0x00 0x00 0x00 0x01)
    if ((str.charAt(0) == 1) && (length == 1))
      return(TRILOGIC.TRUE);
    if ((str.charAt(0) == 1) && (length > 1) &&
      (str.charAt(1) == 0) && allOneValue(str, 1, length))
      return(TRILOGIC.TRUE);
    // Trailing 0x01 after only 0x00 bytes, e.g. 00 00 00 01. These bytes count as numOther, so
    // these checks must come before the numeric fallback.
    if ((str.charAt(length - 1) == 1) && (length > 1) &&
      (str.charAt(0) == 0) && allOneValue(str, 0, length - 1))
      return(TRILOGIC.TRUE);

    // Otherwise a signed number: any non-zero digit is true
    if (numOther) return(null);
    else return(numDigits ? TRILOGIC.TRUE : TRILOGIC.FALSE);
  }// binaryMatches

  /**
   * True when every char in [startIndex, endIndex) equals the first; a one-char range is true and
   * an empty range is false.
   */
  public static boolean allOneValue(String str, int startIndex, int endIndex)
  {
    if (endIndex - startIndex < 2) return(startIndex == endIndex - 1);
    for (int i = startIndex + 1; i < endIndex; i++)
      if (str.charAt(i) != str.charAt(startIndex)) return(false);
    return(true);
  }
}
