/*
 * Provides the numeric conversion shared by the TRADACOMS numeric types. doNumber trims whitespace
 * by moving start and end indices and handles a leading sign. Toward EDI it accepts a decimal with
 * at most one separator and emits digits with implied decimals. Toward XML it accepts only digits
 * and inserts the point implied by the runtype scale. A bad character is reported through the EDI
 * error call and the original text is returned.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Prototype Data Type containing data type functions
 * common across a single class of EDI implementations (e.g. Tradacoms)
 */
public abstract class TradacomsProtoType
extends ProtoType
{
  protected String doNumber(
    final EDI         edi,
    final EDIContext  context,
    final boolean     toEDI,
    String            raw,
    final Runtype   rt
    )
    throws ConverterException
  {
    // Null to empty
    if (raw == null)
      raw = "";

    int     maxlength = rt.maximum();
    final int   decimals  = rt.scale();
    boolean sign    = false;
    int     left    = 0;
    int     edge    = raw.length();

    // Only the index range shrinks; raw stays intact because error reports and early returns use
    // the original text.
    while (left < edge)
      if (" \t\r\n".indexOf(raw.charAt(left)) != -1)
        ++left;
      else
        break;
    while (left < edge)
      if (" \t\r\n".indexOf(raw.charAt(edge - 1)) != -1)
        --edge;
      else
        break;

    // Leading + or -
    if (!toEDI && left < edge && raw.charAt(left) == '+')
      ++left;
    else if (left < edge && raw.charAt(left) == '-')
    {
      // A leading plus is skipped only for EDI input; toward EDI it stays in place and the loop
      // below rejects it as an invalid character. A minus is accepted in both directions.
      sign = true;
      ++left;
    }

    final StrBuilder  sbInteger   = new StrBuilder(maxlength);
    final StrBuilder  sbFraction      = new StrBuilder(maxlength);

    if (toEDI)
    {
      // Validate digits/punctuation, no scientific notation
      boolean   fraction  = false;
      int       punct   = edi.getSymbol().charDecimal();

      while (left < edge)
      {
        char    c   = raw.charAt(left++);
        // The dialect's decimal character, a comma and a full stop all count as the separator. A
        // second one aborts, so "1.2.3" is reported at the second '.'.
        if (c == punct || c == ',' || c == '.')
          if (fraction)
          {
            edi.error(
              32,
              context,
              raw,
              "" + c,
              "" + (left),
              "" + (raw.length())
            );
            return raw;
          }
          else
            fraction    = true;
        else if (c >= '0' && c <= '9')
        {
          // Leading integer zeros are dropped, so "007.50" keeps integer "7" and fraction "50",
          // which the next step cuts to "5".
          if (fraction)
            sbFraction.append(c);
          else if (sbInteger.length() > 0 || c != '0')
            sbInteger.append(c);
        }
        else
        {
          edi.error(
            32,
            context,
            raw,
            "" + c,
            "" + (left),
            "" + (raw.length())
          );
          return raw;
        }
      }

      // Strip Trailing Zeroes From Fractional Part
      while (sbFraction.length() > 0 && sbFraction.charAt(sbFraction.length() - 1) == '0')
        sbFraction.setLength(sbFraction.length() - 1);

      // Limits apply to significant digits only. With maximum 5 and scale 2, "1234.5" has 4
      // integer digits against an allowance of 3 and is reported.
      if (edi.getCheckLength())
      {
        // Validate digit length
        if (sbFraction.length() > decimals)
          edi.error(
            89,
            context,
            "" + sbFraction.length(),
            "" + decimals
          );
        if (sbInteger.length() > rt.maximum() - decimals)
          edi.error(
            90,
            context,
            "" + sbInteger.length(),
            "" + (rt.maximum() - decimals)
          );
      }

      // Format cooked value; a zero without decimals keeps one digit
      if (sbInteger.length() == 0 && decimals == 0 && raw.indexOf('0') != -1)
        sbInteger.append('0');
      if (sign)
        sbInteger.insert(0, '-');
      while (sbFraction.length() < decimals)
        sbFraction.append('0');

      sbInteger.append(sbFraction);

      // No separator is written; the fraction is padded to the scale and appended, so "-12.5" at
      // scale 2 becomes "-1250" and "000" at scale 0 becomes "0".
      return sbInteger.toString();
    }
    else
    {
      // Validate digits
      while (left < edge)
      {
        final char  c   = raw.charAt(left);
        if (c < '0' || c > '9')
        {
          edi.error(
            32,
            context,
            raw,
            "" + c,
            "" + (1 + left),
            "" + (raw.length())
          );
          return raw;
        }
        else
        {
          sbInteger.append(c);
          ++left;
          --maxlength;
        }
      }

      // Add Leading Zeroes
      if (decimals > 0)
        while (sbInteger.length() < decimals + 1)
          sbInteger.insert(0, '0');

      // Extract Fraction
      if (decimals > 0)
      {
        // Zero-padding first ensures at least one integer digit, then the last scale digits become
        // the fraction. At scale 2, "5" becomes "005" and ends as "0.05", while "1250" ends as
        // "12.5".
        sbFraction.append(sbInteger.substring(sbInteger.length() - decimals));
        sbInteger.setLength(sbInteger.length() - decimals);
      }

      // Remove Leading Zeroes
      while (sbInteger.length() > 0 && sbInteger.charAt(0) == '0')
        sbInteger.deleteCharAt(0);

      // Remove Trailing Zeroes
      while (sbFraction.length() > 0 && sbFraction.charAt(sbFraction.length() - 1) == '0')
        sbFraction.setLength(sbFraction.length() - 1);

      // Format cooked value
      if (sbInteger.length() > 0)
        if (sbFraction.length() > 0)
          return (sign ? "-" : "") + sbInteger.toString() + "." + sbFraction.toString();
        else
          return (sign ? "-" : "") + sbInteger.toString();
      else
        if (sbFraction.length() > 0)
          return (sign ? "-0." : "0.") + sbFraction.toString();
        else
          return "0";
    }
  }
}
