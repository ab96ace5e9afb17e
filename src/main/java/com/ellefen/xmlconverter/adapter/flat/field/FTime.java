package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.adapter.flat.Chars;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
   The class <code>FTime</code> converts time fields written in a number
   of common formats into ISO times without colons.
   <p>
   Internally the time is decoded into an array holding the hour, minute,
   second, the length of the fraction of second and the value of the
   fraction of second.
*/

public class FTime extends Field
{
   /**
      Convert this field in the array to a time in ISO format.
   */
   public String convert(char[] data, int start, int end)
   {
      // Delimiter and padding are removed before decoding so they are not mistaken for separators
      // or suffix letters.
      end = trimDelim(data,start,end);
      end = trimPadding(data,start,end);
      Unit unit = new Unit(start,end);
      if (!decode(data,m_timeSep,true,unit))
         return "";
      // The output has no colons, e.g. 9:05:07 becomes 090507.
      return format(unit,false);
   }

   /**
      Parse a time from the array between unit.start and unit.end. On
      success the hour, minute, second, fraction length and fraction
      value are stored in unit.values. Returns false if no time could
      be recognized.
   */
   public static boolean decode(char[] data, char[] timeSep, boolean wrap, Unit unit)
   {
      int     hh       = 0;
      int     mm       = 0;
      int     ss       = 0;
      int     msl      = 0;
      int     msv      = 0;
      Unit subunit = new Unit(unit.start,unit.end);
      int     begin    = unit.start;

      // A value starting with N means noon and one starting with M means midnight; nothing after
      // the first letter is checked.
      if (unit.end-unit.start < 1)
      {
         return false;
      }
      else if (data[unit.start] == 'N' || data[unit.start] == 'n')
      {
         unit.values = new int[] { 12,0,0,0,0 };
         return true;
      }
      else if (data[unit.start] == 'M' || data[unit.start] == 'm')
      {
         unit.values = new int[] { 0,0,0,0,0 };
         return true;
      }
      // earlier hint about punctuation
      boolean bColon = false;
      // assume a hint...
      int timesephint = 0;
      // scan the input to look for a hint
      for (int i = unit.start; (i < unit.end) && (timesephint == 0); i++)
      {
         if (Chars.isCharIn(timeSep,data[i]))
         {
            timesephint = data[i];
            break;
         }
         else if (data[i] == ':')
         {
            bColon = true;
         }
      }

      // if no configured separator was found, fall back to a colon if one was seen
      if (timesephint == 0 && bColon)
         timesephint = ':';

      // if we still have no hints, assume...
      if (timesephint == 0)
      {
         // detect lenient time flavor here because the colon was not
         // detected
         if (unit.end-unit.start >= 4)
         {
            // pull first two characters from data and map them onto the hour
            // pull second two characters from data and map them onto the
            // minute
            subunit.start = unit.start;
            hh = pullDigits(data,subunit,2);
            subunit.start = unit.start + 2;
            mm = pullDigits(data,subunit,2);

            if ((unit.end - unit.start) >= 6)
            {
               subunit.start = unit.start + 4;
               ss = pullDigits(data,subunit,2);
               if (subunit.start < unit.end && (data[subunit.start] == '.' || data[subunit.start] == ','))
                  subunit.start++;
            }
            unit.start = subunit.start;
         }
         else
         {
            return false;
         }
      }
      else if (timesephint > 0 && unit.end-unit.start >= 4)
      {
         subunit.start = unit.start;
         int len = unit.end - unit.start;
         hh = pullDigits(data,subunit,len);
         mm = pullDigits(data,subunit,len);
         ss = pullDigits(data,subunit,len);
         unit.start = subunit.start;
      }
      else
      {
         return false;
      }

      // ...with fraction of second
      if (unit.start > begin && unit.start < unit.end && (data[unit.start-1] == '.' || data[unit.start-1] == ','))
      {
         while (unit.start<unit.end && data[unit.start]>='0' && data[unit.start]<='9' )
         {
            msv *= 10;
            msv += data[unit.start++] - '0';
            msl++;
         }
      }
      // it's also possible the time ends with xM
      boolean am = false;
      boolean pm = false;
      boolean xm = false;

      // The AM/PM scan begins four characters in so hour and minute digits are never read as
      // suffix letters; the first A or P wins and must be followed by an M.
      for (int i = begin + 4; (i < unit.end); i++)
      {
      char c;

         switch ( c = normalizeChar(data[i]) )
         {
            case 'A':
               if ( !pm && !am && !xm )
                  am = true;
               break;

            case 'P':
               if ( !pm && !am && !xm )
                  pm = true;
               break;

            case 'M':
               if ( (pm || am) && !xm )
                  xm = true;
               break;
         }
      }

      // ignore a.m. or p.m. unless the trailing 'M' was found
      if ( !xm )
         am = pm = false;

      // when wrapping, reject out-of-range values
      if ( wrap )
      {
         if ( hh > 24 || mm > 59 || ss > 59 )
            return false;
         if ( hh == 24 && ((mm != 0) || (ss != 0)) )
            return false;
      }
      
      // carry overflowing seconds and minutes into the next unit
      if ( ss > 59 )
      {
         int n = ss;
         ss %= 60;
         mm += (n - ss) / 60;
      }

      if ( mm > 59 )
      {
         int n = mm;
         mm %= 60;
         hh += (n - mm) / 60;
      }

      hh %= 24;

      // apply A.M. and P.M. to hour
      if ( hh == 12 && am )
         hh -= 12;
      if ( hh < 12 && pm )
         hh += 12;

      // hour, minute, second, fraction length, fraction value
      unit.values = new int[] { hh,mm,ss,msl,msv };
      return true;
   }

   static String format ( Unit unit, boolean colons )
   {
      return format(unit.values[0],unit.values[1],unit.values[2],unit.values[3],unit.values[4],colons);
   }
   
   /**
    * The hour is assumed to be below 30 and minute and second below 100, as decode guarantees.
    */
   static String format( int hour, int minute, int second, int msl, int msv, boolean colons )
   {
   int     m1,m2;
   int     s1,s2;

      // normalize the fraction-of-second, if any
      StrBuilder ms = new StrBuilder(msl);
      // A zero fraction value is not written, so 10:20:30.00 formats without a fraction.
      if ( msv != 0 )
      {
         ms.append(msv);
         while ( ms.length() < msl )
            ms.insert(0,'0');
      }
         
      // format into standard form
      StrBuilder sb = new StrBuilder((colons ? 8 : 6)+msl);
      sb.append((( hour < 10 ) ? '0' : (hour < 20) ? '1' : '2'));
      sb.append((char)('0' + (hour % 10)));

      m1 = minute % 10;
      m2 = (minute - m1) / 10;

      s1 = second % 10;
      s2 = (second - s1) / 10;

      if ( colons )
         sb.append(':');
      sb.append((char)('0' + m2));
      sb.append((char)('0' + m1));
      if ( colons )
         sb.append(':');
      sb.append((char)('0' + s2));
      sb.append((char)('0' + s1));
      if ( msv != 0 && msl > 0 )
         sb.append('.').append(Numbers.toString(msv,10,msl));
      return sb.toString();
   }
   /**
    * Reads at most the given number of digits and stops after the first non-digit, which is
    * consumed, so a separator is skipped for the next call.
    */
   private static int pullDigits(char[] data, Unit unit, int most)
   {
      int num = 0;
      while ((unit.start<unit.end)&&(most-- > 0))
      {
         char c = data[unit.start++];
         if ( c >= '0' && c <= '9' )
            num = num*10 + (c - '0');
         else
            break;
      }
      return num;
   }
}
