/*
 * Reads the rules that follow an item in a SEF definition and rewrites each one into a normalized
 * string. parse consumes rules from the reader for as long as the current character starts one and
 * passes each to format. It then returns the first character it did not use, so the caller carries
 * on reading from there.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.platform.SeekingStringReader;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.List;

public class Ruler
{
  private static enum SYNTAX
  {
    EDIFACT, X12, CUSTOM
  }

  /**
   * Returns the character after the last rule, or -1 at end of input. Rules are still checked when
   * the rules list is null; they are then only validated, not kept.
   */
  public static int parse(SeekingStringReader sr, String name, List<String> rules) throws IOException
  {
    int c = sr.read();
    while (c == 'R' || c == 'C' || c == 'E' || c == 'L' || c == 'P' || c == 'D')
    {
      final StrBuilder sb = new StrBuilder();
      // A D rule carries a digit from 1 to 7 and a bracketed comma list. Round brackets give the
      // EDIFACT form and angle brackets give the custom form.
      if (c == 'D')
      {
        c = sr.read();
        char rule = '-';
        if (c >= '1' && c <= '7')
        {
          rule = (char) c;
          c = sr.read();
        }
        // A missing digit leaves rule as '-', and any opener other than ( or < is rejected. So
        // D3(a,b) passes, while D(a,b) and D3[a,b] both fail.
        if (rule == '-' || (c != '(' && c != '<')) throw new SEFParserException(Translate.format("sef.cont.dont", Character.toString((char) c), sr.toString()));
        {
          char right = (c == '<' ? '>' : ')');
          for (c = sr.read(); c != right && c != -1; c = sr.read())
          {
            sb.append((char) c);
          }
          final String[] sa = Str.split(sb.toString(), ',');
          if (sa.length < 2) throw new SEFParserException(Translate.format("sef.cont.more", Character.toString(rule), name));
          if (rules != null) rules.add(format(name, right == '>' ? SYNTAX.CUSTOM : SYNTAX.EDIFACT, rule, sa));
          // Steps past the closing bracket so the loop test sees the next rule letter; at end of
          // input c stays -1.
          if (c != -1) c = sr.read();
        }
      }
      else
      {
        final char rule = (char) c;
        // The other letters take a run of digits grouped in pairs. even flips after each digit and
        // a comma goes before each new pair, so P0102 collects 01,02.
        boolean even = true;
        for (c = sr.read(); c >= '0' && c <= '9'; c = sr.read(), even = !even)
        {
          if (even && sb.length() > 0) sb.append(',');
          sb.append((char) c);
        }
        // An odd number of digits, as in P010, leaves even false and is rejected. The digit loop
        // has already left c on the next character.
        if (!even) throw new SEFParserException(Translate.format("sef.cont.even", rule + sb.toString().replaceAll(",", "")));
        final String[] sa = Str.split(sb.toString(), ',');
        if (sa.length < 2) throw new SEFParserException(Translate.format("sef.cont.more", Character.toString(rule), name));
        if (rules != null) rules.add(format(name, SYNTAX.X12, rule, sa));
      }
    }
    return c;
  }

  /**
   * Rebuilds a rule from its parts. An X12 rule is its letter followed by the elements with no
   * separator, as in P0102. A D rule becomes D, its digit and the elements joined by commas inside
   * ( ) or < >, as in D3(a,b).
   */
  private static String format(String name, SYNTAX syntax, char rule, String[] elements)
  {
    StrBuilder sb = new StrBuilder(200);
    sb.append(syntax == SYNTAX.X12 ? Character.toString(rule) : (char) 'D' + Character.toString(rule));
    if (syntax == SYNTAX.EDIFACT) sb.append('(');
    else if (syntax == SYNTAX.CUSTOM) sb.append('<');
    for (int i = 0; i < elements.length; ++i)
    { if (i > 0 && syntax != SYNTAX.X12) sb.append(',');
      sb.append(elements[i]);
    }
    if (syntax == SYNTAX.EDIFACT) sb.append(')');
    else if (syntax == SYNTAX.CUSTOM) sb.append('>');
    return sb.toString();
  }
}
