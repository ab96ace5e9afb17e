/*
 * Decodes zoned decimal fields into signed decimal strings. Each field character is first mapped
 * back to the byte it was decoded from, using a per-encoding Cypher. The low nibble of that byte
 * gives a digit, and the zone nibble of the last recognised byte gives the sign. The instance
 * convert keeps its Cypher in a field, so the encoding seen on the first call is reused for that
 * field object. The static String entry point builds a fresh Cypher on every call. Both paths pass
 * their digits through rescaleNumber.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.platform.EbcdicCharset;
import com.ellefen.xmlconverter.platform.RawCharset;
import com.ellefen.xmlconverter.utilities.EBCDIC;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
   The class <code>FZoned</code> implements zoned decimal. The bottom 4
   bits of each byte hold the digit, and the top 4 bits of the last
   digit mark a negative value.
*/

public class FZoned extends Field
{
   /**
    * Built lazily by the shared convert and never reset here, so later calls ignore any change in
    * the document encoding.
    */
   private Cypher m_cypher = null;

   /**
      Convert this zoned decimal field, creating the Cypher for the
      document encoding on first use and reusing it afterwards.
   */
   public String convert(char[] data, int start, int end)
   throws UnsupportedEncodingException
   {
      // Passing this lets the shared convert store the Cypher it builds into m_cypher.
      return convert(data,start,end,m_scale,m_region.getDocument().getIncoding(),this);
   }
   
   /**
      Convert a zoned decimal string in the given encoding to a number.
      Returns an empty string if the encoding is not supported.
   */
   public static String convert(String data, String incoding, int scale)
   {
   String result;

      try
      {
         // A null owner means nothing is cached, so each call pays for building and sorting the
         // tables again.
         result = convert(data.toCharArray(),0,data.length(),scale,incoding,null);
      }
      catch ( java.io.UnsupportedEncodingException uee )
      {
         // Only an unsupported encoding is mapped to an empty result; other exceptions propagate.
         result = "";
      }
      return result;
   }
   
   /**
      Shared zoned decimal conversion.
   */
   private static String convert(char[] data, int start, int end, int scale, String encoding, FZoned zoned)
   throws UnsupportedEncodingException
   {
      StrBuilder sb;
      int     i;
      
      if ( end-start < 1 )
         return "";
         
      // The cached Cypher is used when present; otherwise one is built for the given encoding.
      Cypher cypher = (zoned != null) ? zoned.m_cypher : null;
      
      if ( cypher == null )
      {
         cypher = new Cypher(encoding);
         if ( zoned != null )
            zoned.m_cypher = cypher;
      }
      
      sb = new StrBuilder(end-start);
      boolean negative = false;
      for ( i = start; i < end; i++ )
      {
      char ch;
      char hi, lo;
      
         // A zero from one() means the character is not a zoned byte, so it is skipped and leaves
         // the sign unchanged.
         if ( (ch = cypher.one(data[i])) != 0 )
         {
            negative = false;
            hi = (char) (ch & 0xf0);
            lo = (char) (ch & 0x0f);
            // The flag is overwritten by every recognised byte, so only the last one decides the
            // sign. For example, in class 'a' the text "12J" maps to F1 F2 D1; the final D zone
            // makes it negative, giving "-121" before rescaling.
            negative = (hi == 0xD0) || (hi == 0xB0);    // check for signedness
            // Zero digits are dropped until a non-zero digit has been appended, so F0 F0 F7 yields
            // "7".
            if (sb.length() > 0 || lo > 0)              // skip leading zeros
               sb.append((char)('0' + lo));
         }
      }

      // If every digit was zero or nothing was recognised, the result is returned directly without
      // rescaling, and it keeps a minus sign for a negative zone.
      if (sb.length() == 0)
         return (negative ? "-0" : "0");
      
      if ( negative )
         sb.insert(0,'-');
      return rescaleNumber(sb.toString(),scale);
   }
   
   /**
      Maps characters decoded from the document encoding back to the
      zoned decimal byte values they came from.
   */
   private static class Cypher
   {
      /**
       * The raw class uses identity tables, while other encodings get decoded and sorted tables.
       * Every encoding is then classified, and the class picks the lookup path in one().
       */
      Cypher ( String encoding ) throws UnsupportedEncodingException
      {
         if ( encoding == null || encoding.length() == 0 || encoding.equalsIgnoreCase("raw") )
            identity();
         else
         {
            populate(encoding);
            sort();
         }
         classify(encoding);
      }
      
      /**
       * There are sixty pairs: zones A0, B0, C0, D0, E0 and F0, each with the digits 0 to 9.
       * m_plain holds the byte and m_coded holds the character it decodes to.
       */
      char[] m_plain = new char[60];
      char[] m_coded = new char[60];
      /**
       * The class is 'r' for raw, 'z' for the ebcdic name, 'a' when bytes 30 to 39 decode to the
       * digits, 'e' when bytes F0 to F9 do, and 'x' otherwise.
       */
      char    m_class = ' ';
      
      private void identity()
      {
      int i,j,step = 0;

         for ( i = 160; i <= 240; i += 16 )
         {
            for ( j = 0; j <= 9; j++ )
               m_plain[step++] = (char)(i+j);
         }
         // Codes equal bytes here, and the loop fills them in ascending order, so no sort is
         // needed.
         System.arraycopy(m_plain,0,m_coded,0,m_plain.length);
      }
      
      private void populate ( String encoding ) throws UnsupportedEncodingException
      {
      int      i, j;
      byte[]   bbuf = new byte[1];
      int      step = 0;
      
         for ( i = 160; i <= 240; i += 16 )
         {
            for ( j = 0; j <= 9; j++ )
            {
               m_plain[step] = (char)(i+j);
               // The byte is decoded alone so the table records the character that byte produces
               // in this encoding.
               bbuf[0] = (byte)(i+j);
               try
               {
               Charset     cs;
               Reader      r;
               
                  if ("raw".equalsIgnoreCase(encoding))
                     cs = new RawCharset();
                  else if ("ebcdic".equalsIgnoreCase(encoding))
                     cs = new EbcdicCharset();
                  else
                     cs = java.nio.charset.Charset.forName(encoding);

                  r = new InputStreamReader(new ByteArrayInputStream(bbuf),cs);
                  int c;
                  
                  // Only a byte that decodes to exactly one character is kept; any other result
                  // stores zero.
                  if ((c = r.read()) != -1 && r.read() == -1)
                     m_coded[step] = (char) c;
                  else
                     m_coded[step] = (char) 0;
               }
               catch ( Exception e )
               {
                  // Other exceptions are swallowed and leave the coded entry at its default of
                  // zero.
                  if ( e instanceof UnsupportedEncodingException )
                     throw (UnsupportedEncodingException) e;
               }
               step++;
            }
         }
      }
      /*
         Sort both tables by coded value so they can be binary searched.
      */
      private void sort()
      {
      int      i, j;
      char     swap;
      
         // The exchange sort swaps both arrays together, which keeps each byte beside its
         // character. This ordering is required by Arrays.binarySearch in one().
         for ( i = 0; i < 60; i++ )
         {
            for ( j = i+1; j < 60; j++ )
            {
               if ( m_coded[i] > m_coded[j] )
               {
                  swap = m_coded[i];
                  m_coded[i] = m_coded[j];
                  m_coded[j] = swap;
                  swap = m_plain[i];
                  m_plain[i] = m_plain[j];
                  m_plain[j] = swap;
               }
            }
         }
      }
      
      private void classify ( String encoding ) throws UnsupportedEncodingException
      {
      if (encoding == null || encoding.length() == 0 || encoding.equalsIgnoreCase("raw"))
      {
         m_class = 'r';
         return;
      }
      else if (encoding.equalsIgnoreCase("ebcdic"))
      {
         m_class = 'z';
         return;
      }
      else
      {
      byte[]      bbuf = new byte[10];
      char[]      cbuf = new char[80];
      
         try
         {
         int      i;

            // The byte values 30 to 39 are decoded and compared with the ASCII digit string.
            for ( i = 0; i < 10; i++ )
               bbuf[i] = (byte)('0'|i);
            Reader r = new InputStreamReader(new ByteArrayInputStream(bbuf),encoding);
            String test = new String(cbuf,0,r.read(cbuf));
            if (("0123456789").equals(test))
            {
               m_class = 'a';
               return;
            }
         }
         catch ( Exception e )
         {
            if ( e instanceof UnsupportedEncodingException )
               throw (UnsupportedEncodingException) e;
         }
         try
         {
         int      i;

            // The byte values F0 to F9 are decoded and compared with the digit string; a match
            // means digits sit in the F zone.
            for ( i = 0; i < 10; i++ )
               bbuf[i] = (byte)(0xf0|i);
            Reader r = new InputStreamReader(new ByteArrayInputStream(bbuf),encoding);
            String test = new String(cbuf,0,r.read(cbuf));
            if (("0123456789").equals(test))
            {
               m_class = 'e';
               return;
            }
         }
         catch ( Exception e )
         {
            if ( e instanceof UnsupportedEncodingException )
               throw (UnsupportedEncodingException) e;
         }
         // Reached when neither digit test matched, including when decoding failed with anything
         // other than an unsupported encoding.
         m_class = 'x';
      }
      }
      
      char one (char c)
      {
         if ( m_class == 'a' || m_class == 'e' || m_class == 'r' )
         {
         int j = Arrays.binarySearch(m_coded,c);
         
            // A hit returns the byte that decodes to c, whose nibbles give the zone and the digit.
            if ( j >= 0 && m_plain[j] != 0 )
               return m_plain[j];
         }

         // In class 'e' a miss yields zero, which makes convert skip the character. In class 'z'
         // the low eight bits of c index the EBCDIC table.
         if ( m_class == 'e' )
            return 0;
         else if ( m_class == 'z' )
            return (char) EBCDIC.m_ansi2ebcdic[c & 0xff];
         else switch ( c )
         {
            // This is the fallback for classes 'a', 'r' and 'x'. The digits map to zone F bytes,
            // which read as positive.
            case '0': return '\u00f0';
            case '1': return '\u00f1';
            case '2': return '\u00f2';
            case '3': return '\u00f3';
            case '4': return '\u00f4';
            case '5': return '\u00f5';
            case '6': return '\u00f6';
            case '7': return '\u00f7';
            case '8': return '\u00f8';
            case '9': return '\u00f9';
            case 'A': return '\u00c1';
            case 'B': return '\u00c2';
            case 'C': return '\u00c3';
            case 'D': return '\u00c4';
            case 'E': return '\u00c5';
            case 'F': return '\u00c6';
            case 'G': return '\u00c7';
            case 'H': return '\u00c8';
            case 'I': return '\u00c9';
            case 'J': return '\u00d1';
            case 'K': return '\u00d2';
            case 'L': return '\u00d3';
            case 'M': return '\u00d4';
            case 'N': return '\u00d5';
            case 'O': return '\u00d6';
            case 'P': return '\u00d7';
            case 'Q': return '\u00d8';
            case 'R': return '\u00d9';
            case 'S': return '\u00e2';
            case 'T': return '\u00e3';
            case 'U': return '\u00e4';
            case 'V': return '\u00e5';
            case 'W': return '\u00e6';
            case 'X': return '\u00e7';
            case 'Y': return '\u00e8';
            case 'Z': return '\u00e9';
            // The braces give digit zero in zone C and zone D; other symbols cover the remaining
            // zone A, B and E bytes.
            case '{': return '\u00c0';
            case '\\':return '\u00e0';
            case '}': return '\u00d0';
            case '~': return '\u00a1';
            case '^': return '\u00b0';
            case '\u00b5': return '\u00a0';
            case '\u00a3': return '\u00b1';
            case '\u00a5': return '\u00b2';
            case '\u00a7': return '\u00b5';
            case '\u00a9': return '\u00b4';
            case '\u00bc': return '\u00b7';
            case '\u00bd': return '\u00b8';
            case '\u00be': return '\u00b9';
            case '\u00f7': return '\u00e1';
            case 's': return '\u00a2';
            case 't': return '\u00a3';
            case 'u': return '\u00a4';
            case 'v': return '\u00a5';
            case 'w': return '\u00a6';
            case 'x': return '\u00a7';
            case 'y': return '\u00a8';
            case 'z': return '\u00a9';
            case '\u00b6': return '\u00b6';
            case '\u00b7': return '\u00b3';
            // A character with no mapping returns zero, so convert ignores it.
            default:  return 0;
         }
      }
   }
}
