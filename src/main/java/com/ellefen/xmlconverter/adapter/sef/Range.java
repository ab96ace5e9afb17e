/*
 * Expands a pair of equal-length codes into every code between them, counting each position
 * through digits or uppercase letters like an odometer.
 */
package com.ellefen.xmlconverter.adapter.sef;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.LinkedList;
import java.util.List;

class Range
{
  /**
   * Returns min, each successor and finally max, in order. blob is incremented from the right, and
   * the outer loop stops only when the built string equals max. For example, A8 to B2 gives A8,
   * A9, B0, B1, B2.
   */
  static List<String> range(String _min, String _max) throws SEFParserException
  {
    // Both bounds must be non-null, non-empty and of equal length, and min must not sort after
    // max. Otherwise the pair is rejected before any code is listed.
    if (_min == null || _max == null || _min.length() != _max.length()
        || _min.length() == 0 || _min.compareTo(_max) > 0) throw new SEFParserException(Translate.format("sef.range.codes", _min, _max));
    char[] blob = _min.toCharArray();
    String here = _min;
    List<String> map = new LinkedList<String>();
    while (true)
    {
      map.add(here);
      if (here.equals(_max)) break;
      {
        int p = blob.length - 1;
        boolean carry = true;
        while (p >= 0 && carry)
        {
          carry = false;
          char c = blob[p];
          if (c >= '0' && c < '9')
          {
            c = (char) (c + 1);
          }
          else if (c >= 'A' && c < 'Z')
          {
            c = (char) (c + 1);
          }
          else if (c == '9')
          {
            if (_max.charAt(p) >= '0' && _max.charAt(p) <= '9')
            {
              c = '0';
              carry = true;
            }
            else
            {
              c = 'A';
            }
          }
          else if (c == 'Z')
          {
            if (_min.charAt(p) >= '0' && _min.charAt(p) <= '9')
            {
              c = '0';
            }
            else
            {
              c = 'A';
            }
            carry = true;
          }
          else
          {
            throw new SEFParserException(Translate.format("sef.range.codes", _min, _max));
          }
          blob[p--] = c;
        }
        here = new String(blob);
      }
    }
    return map;
  }

}
