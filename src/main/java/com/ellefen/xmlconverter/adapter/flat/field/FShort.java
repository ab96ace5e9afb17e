package com.ellefen.xmlconverter.adapter.flat.field;

/**
   The class <code>FShort</code> converts binary short integers.

*/

public class FShort extends Field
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
      // A binary short needs two characters; shorter fields give an empty string.
      if (end - start < 2) return "";
      int s;
      // Only the low 8 bits of each char are used, so each char holds one byte; m_endian selects
      // the first byte as the high one.
      if (m_endian)
         s = ((int)data[start]&0xff)*256+((int)data[start+1]&0xff);
      else
         s = ((int)data[start+1]&0xff)*256+((int)data[start]&0xff);
      // Two's complement: 65535 becomes -1 for signed fields.
      if (m_signed && s > 32767)
         s -= 65536;
      String v = new String();
      v += s;
      return rescaleNumber(v,m_scale);
   }  
}
