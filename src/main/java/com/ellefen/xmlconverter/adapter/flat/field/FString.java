package com.ellefen.xmlconverter.adapter.flat.field;

/**
   The class <code>FString</code> converts fields whose data
   represents a string.

*/

public class FString extends Field
{
   /**
      Convert this field in the array to a string.

      The array must already contain the field itself plus any
      extra characters needed for decoding and trimming. Delimiters
      and padding are trimmed from the end of the value, and white
      space is normalized if requested.
      
      @param data the character array containing the field value
      @param start the character at which the field value begins
      @param end the character at which the field value ends
   */
   public String convert(char[] data, int start, int end)
   {
      // Delimiters are trimmed first so padding before the delimiter is then exposed and removed.
      end = trimDelim(data,start,end);
      end = trimPadding(data,start,end);

      // Whitespace normalization may only shorten the value, so it returns a new end.
      if (m_white)
         end = normalizeSpace(data,start,end);

      return String.copyValueOf(data,start,end-start);
   }
}
