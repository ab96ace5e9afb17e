package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
    The class <code>FNumber</code> converts text fields holding numbers
    in any base from 2 to 36.
*/

public class FNumber extends Field
{
   /**
      Convert this field in the array to a number in a string.

      The array must already contain the field itself plus any
      extra characters needed for decoding and trimming. The 
      returned string must contain nothing other than characters
      representing the numeric value with leading zeros and sign.

      @param data the character array containing the field value
      @param start the character at which the field value begins
      @param end the character at which the field value ends
   */
   public String convert(char[] data, int start, int end)
   {
      // Delimiters are trimmed before padding so padding that sits inside the delimiter is also
      // removed.
      end = trimDelim(data,start,end);
      end = trimPadding(data,start,end);
      int scale = m_scale;
      int nbase = m_base;
      // An empty field or an unsupported base yields an empty string rather than a number.
      if (start == end || m_base < 2 || m_base > 36) return "";
      boolean negative = false;
      // A leading 0x switches a base-10 field to base 16; only one sign or money marker is
      // recognized per value, so a hex value cannot also carry a sign.
      if (m_clang && nbase == 10 && end-start > 2 && data[start] == '0' && (data[start+1]=='x' || data[start+1]=='X'))
      {
         start+=2; nbase=16;
      }
      else if (data[start] == '-')
      {
         negative = true;
         start++;
      }
      else if (data[start] == '+')
      {
         start++;
      }
      else if (data[end-1] == '-')
      {
         negative = true;
         end--;
      }
      else if (data[end-1] == '+')
      {
         end--;
      }
      else if (m_money && end-start > 2 && data[start] == '(' && data[end-1] == ')')
      {
         negative = true;
         start++; end--;
      }
      else if (m_money && nbase == 10 && end-start > 2 && (data[end-2] == 'C' || data[end-2] == 'c') && (data[end-1] == 'R' || data[end-1] == 'r'))
      {
         negative = true;
         end--;
      }
      else if (m_money && nbase == 10 && end-start > 2 && (data[end-2] == 'D' || data[end-2] == 'd') && ( data[end-1] == 'B' || data[end-1] == 'b' || data[end-1] == 'R' || data[end-1] == 'r' ))
      {
         end--;
      }
      // A percent sign moves the decimal point two places left, a per-mille sign three, e.g. 5%
      // becomes 0.05.
      if (end-start > 1 && data[end-1] == '%')
         scale -= 2;
      else if (end-start > 1 && (data[end-1] == '\u2030'))
         scale -= 3;
      StrBuilder sb = new StrBuilder();
      boolean adjust = false;
      // The digits are accumulated in decimal in the builder so values longer than any primitive
      // type are converted without overflow.
      for (int pos = start; pos < end; pos++)
      {
         int digit = (int) data[pos];
         if (digit >= '0' && digit <= '9')
            digit -= '0';
         else if (digit >= 'a' && digit <= 'z')
            digit -= 'a' - 10;
         else if (digit >= 'A' && digit <= 'Z')
            digit -= 'A' - 10;
         else if (isThousands((char)digit))
            continue;
         else if (nbase == 10 && isDecimal((char)digit))
         {
            adjust = true;
            continue;
         }
         else
            continue;
         // A digit equal to the base is not skipped by this test, so in base 10 the letter A is
         // accepted as ten.
         if (digit > nbase)
            continue;
         // Each digit after the decimal mark lowers the scale by one, e.g. 12.34 gives 1234 with
         // scale reduced by 2.
         if (adjust)
            scale--;
         int carry = digit;
         // Multiplies the stored decimal string by the base and adds the new digit, working from
         // the least significant place with a carry.
         for (int place = sb.length()-1; place >= 0; place--)
         {
            digit = (int) sb.charAt(place) - '0';
            digit *= nbase;
            digit += carry;
            sb.setCharAt(place,(char) ('0' + digit % 10));
            digit -= digit % 10;
            carry = digit / 10;
         }
         // Any carry left over becomes new leading decimal digits.
         while (carry != 0)
         {
            sb.insert(0,(char)('0'+carry % 10));
            carry -= carry % 10;
            carry /= 10;
         }
      }
      if (negative)
         sb.insert(0,'-');
      return rescaleNumber(sb.toString(),scale);
   }
}
