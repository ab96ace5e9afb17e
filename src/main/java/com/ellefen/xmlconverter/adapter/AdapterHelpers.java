/*
 * Static text helpers for the adapter code. They test flag values by their first character, parse
 * and format integers leniently, pull fields out of separator-delimited text with escapes, and
 * trim whitespace or remove characters. They also convert CRLF to LF, do minimal XML escaping and
 * read a length-prefixed block of text. Only toString reads shared state, the fixed zero-padding
 * table. The nth, indexMarker and normalizeCRLF methods each have a CharSequence and a StrBuilder
 * variant with the same logic.
 */
package com.ellefen.xmlconverter.adapter;

import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.BufferedReader;
import java.io.IOException;

public class AdapterHelpers
{

	public static final boolean isEmpty(String string)
	{
		return string == null || string.length() == 0;
	}

	public static final boolean isTrue(String string)
	{
		// Only the first character is checked, so "Yes", "t", "10" and "yellow" all count as true;
		// isFalse works the same way, and a value like "maybe" is neither.
		return !isEmpty(string) && "YyTt1".indexOf(string.charAt(0)) > -1;
	}

	public static final boolean isFalse(String string)
	{
		return !isEmpty(string) && "NnFf0".indexOf(string.charAt(0)) > -1;
	}

	public static final boolean isAlways(String string)
	{
		return !isEmpty(string)
				&& "Aa".indexOf(string.charAt(0)) > -1;
	}

	/**
	 * With hasSign, a single sign is allowed either in front or, if not there, at the end: "-12"
	 * and "12-" pass, but "+5" fails when hasSign is false.
	 */
	public static final boolean isNumber(String string, boolean hasSign)
	{
		if (string == null || string.length() == 0)
			return false;
		int start = 0;
		int end = string.length();
		if (hasSign)
		{
			if (string.charAt(start) == '+' || string.charAt(start) == '-')
				start++;
			else if (string.charAt(end-1) == '-' || string.charAt(end-1) == '+')
				end--;
		}
		for (int i = start; i < end; ++i)
		{
		    char c = string.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return true;
	}

	/**
	 * Returns the digit's value, 0 to 15, rather than a boolean: 'c' gives 12, '7' gives 7, and
	 * any non-hex character gives -1.
	 */
	public static final int isHexChar(char ch)
	{
	    if (ch >= '0' && ch <='9')
	        return ch - '0';
	    if (ch >= 'A' && ch <= 'F')
	        return ch - 'A' + 10;
	        if (ch >= 'a' && ch <= 'f')
	            return ch - 'a' + 10;
	    return -1;
	}

	/**
	 * Stricter than isTrue: only the whole value "1", "yes" or "true" (case-insensitive) gives
	 * true, so "y" or "t" give false.
	 */
	public static final boolean toBoolean(String string)
	{
		return string != null &&
		(string.equals("1") || string.equalsIgnoreCase("yes") || string.equalsIgnoreCase("true"));
	}

	public static final int toInteger(String string)
	{
		if (string == null)
			return 0;
		return toInteger(10, string, 0, string.length());
	}

	public static final int toInteger(int base, String string)
	{
		if (string == null)
			return 0;
		return toInteger(base, string, 0, string.length());
	}

	/**
	 * The count is the rest of the string, so an offset at or past the end leaves no characters to
	 * examine and returns 0.
	 */
	public static final int toInteger(String string, int offset)
	{
		if (string == null)
			return 0;
		return toInteger(10, string, offset, string.length() - offset);
	}

	/**
	 * Skips leading spaces and tabs, takes one optional sign, then accumulates digits until a
	 * character whose value is not below base; letters carry values 10 to 35. The count limits
	 * every character examined, skipped whitespace included. Example in base 16 for " -1fz": the
	 * space is skipped, the sign is -1, then 1 and f give 31, z (35) stops the loop, and the
	 * result is -31. Input with no digits gives 0.
	 */
	public static final int toInteger(int base, String string, int offset, int count)
	{
		if (string == null)
			return 0;
		int i;
		int countLeft = count;
		for (i = offset; countLeft > 0 && i < string.length() &&
				(string.charAt(i) == ' ' || string.charAt(i) == '\t');
			i++, countLeft--)
			;
		int sign = 0;
		if (countLeft > 0 && i < string.length())
		{
			char ch = string.charAt(i);
			if (ch == '+' || ch == '-')
			{
			sign = (ch == '-') ? -1 : 1;
			i++;
			countLeft--;
			}
		}
		int number = 0;
        for (; countLeft > 0 && i < string.length(); i++, countLeft--)
		{
			int digit;
            char ch = string.charAt(i);

			if (ch >='0' && ch <='9')
			    digit = ch - '0';
			else if (ch >= 'A' && ch <= 'Z')
			    digit = ch - 'A' + 10;
			else if (ch >= 'a' && ch <= 'z')
			    digit = ch - 'a' + 10;
			else
				digit = -1;
			if (digit < 0 || digit >= base)
                break;
            number *= base;
            number += digit;
		}
		return (sign == -1) ? -number : number;
	}

	public static final String toHexPair(byte b)
	{
	    // Masking with 0xF after the shift drops sign extension, so byte -1 gives "FF" and 10
	    // gives "0A".
	    char n []= {  "0123456789ABCDEF".charAt((b >> 4) & 0xF),
	                    "0123456789ABCDEF".charAt(b & 0xF) };

	    return new String(n);
	}

	/**
	 * Indexed by ndigits; entries 0 and 1 are both "0", so zero always prints at least one digit.
	 */
	static String [] s_paddedZero = {"0","0","00","000","0000","00000","000000","0000000","00000000"};

	/**
	 * A negative radix selects uppercase digits. Digits are filled right to left in a 33-char
	 * buffer, then left-padded with zeros to ndigits, then prefixed with the minus sign. Example:
	 * toString(-255, -16, 4) gives "FF", pads to "00FF" and returns "-00FF". Zero with ndigits of
	 * 9 or more skips the table; the digit loop adds nothing, and padding alone produces ndigits
	 * zeros.
	 */
	public static String toString(int number, int radix, int ndigits)
	{
	    if (number == 0 && ndigits < s_paddedZero.length) {
	        return s_paddedZero[ ndigits ];
	    }
		char buf[] = new char[33];
		int pos = 33;
		boolean neg = (number < 0);
		if (neg)
			number = -number;
		String source;
		if (radix < 0) {
			source = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			radix = -radix;
		} else {
			source = "0123456789abcdefghijklmnopqrstuvwxyz";
		}

		while (number > 0)
		{
			int digit;
			digit = number % radix;
			number = (number - digit) / radix;
			pos--;
			buf[pos] = source.charAt(digit);
		}

		while (33 - pos  < ndigits)
		{
			pos--;
			buf[pos] = '0';
		}

		if (neg)
		{
			pos--;
			buf[pos] = '-';
		}
		return new String(buf, pos, 33 - pos);
	}

	/**
	 * With always set, 0 to 10 are spelled as words; other values get numeric suffixes. 11, 12 and
	 * 13 take "th"; the rest go by last digit, so 22 gives "22nd" and 40 gives "40th".
	 */
	public static String ordinal(int d, boolean always)
    {
    	if (always)
    	 switch (d)
    	 {
    	 case 0: return "zeroth";
    	 case 1: return "first";
    	 case 2: return "second";
    	 case 3: return "third";
    	 case 4: return "fourth";
    	 case 5: return "fifth";
    	 case 6: return "sixth";
    	 case 7: return "seventh";
    	 case 8: return "eighth";
    	 case 9: return "nineth";
    	 case 10: return "tenth";
    	 }
    	switch (d)
    	{
    	case 11: return "11th";
    	case 12: return "12th";
    	case 13: return "13th";
    	}
    	switch (d % 10)
    	{
    	case 1: return Integer.toString(d) + "st";
    	case 2: return Integer.toString(d) + "nd";
    	case 3: return Integer.toString(d) + "rd";
    	default: return Integer.toString(d) + "th";
    	}
    }

    /**
     * 1 to 9 are padded to two characters (7 gives "07"), 10 upward are returned as is, and zero
     * or negatives give the empty string.
     */
    public static String twoTagDigits(int d)
    {
       if (d <= 0)
           return "";
       if (d > 9)
           return Integer.toString(d);
       char [] tmp = new char[2];
       tmp[0] = '0';
       tmp[1] = (char)('0' + d);

       return new String(tmp);

    }

    /**
     * Null-aware inequality: two nulls count as unchanged, and exactly one null counts as changed.
     */
    public static boolean changed(String a, String b)
    {
    	if (a==null && b==null)
    		return false;
    	if (a == null || b == null)
    		return true;
    	return !a.equals(b);
    }

    /**
     * Returns the n-th field (1-based) between sep characters. An esc character makes the next
     * character literal but stays in the result, so field 2 of "a,b\,c,d" with esc '\' is "b\,c".
     * An empty middle field, as in "a,,b", gives "". A missing field gives null, and so does an
     * empty field after a trailing separator.
     */
    public static String nth(CharSequence string, int n, char sep, char esc)
    {
    	if (string==null)
    		return null;
		int left = n-1;
		if (n <= 0)
			throw new IndexOutOfBoundsException("nth argument must be >0");
		int p = 0;
		while (left >= 0 && p < string.length())
		{
			int start = p;
			while (p < string.length())
			{
				if (string.charAt(p) == esc)
					p += 1;
				else if (string.charAt(p) == sep)
					break;
				p += 1;
			}
			if (left == 0) {
				return string.subSequence(start, p).toString();
			}
			// Steps over the separator so the next field starts after it.
			p += 1;
			left--;
		}
		return null;
    }

    public static String nth(StrBuilder builder, int n, char sep, char esc)
    {
    	if (builder==null)
    		return null;
		int left = n-1;
		if (n <= 0)
			throw new IndexOutOfBoundsException("nth argument must be >0");
		int p = 0;
		while (left >= 0 && p < builder.length())
		{
			int start = p;
			while (p < builder.length())
			{
				if (builder.charAt(p) == esc)
					p += 1;
				else if (builder.charAt(p) == sep)
					break;
				p += 1;
			}
			if (left == 0) {
				return builder.substring(start, p);
			}
			p += 1;
			left--;
		}
		return null;
    }


    /**
     * Returns everything after the fourth comma, later commas included: "a,b,c,d,e,f" gives "e,f".
     * Four commas with nothing after give "", and fewer than four commas give null.
     */
    public static String fifth(CharSequence commaSeparated)
    {
    	if (commaSeparated==null)
    		return null;
		int p = 0;
		int left = 4;
		while (p < commaSeparated.length())
		{
			if (commaSeparated.charAt(p) == ',')
				--left;
			// The break leaves p on the fourth comma, which the substring below then skips.
			if (left == 0)
				break;
			++p;
		}
		if (p < commaSeparated.length()) 
			return commaSeparated.subSequence(p+1, commaSeparated.length()).toString();
		return null;
    }
    
    /**
     * Returns the index of the first '?', '!' or '~', or -1 when none occurs.
     */
    public static int indexMarker(CharSequence string)
    {
    	int end = string.length();
    	for (int i = 0; i < end; i++)
    	{
    		char ch = string.charAt(i);
    		if (ch == '?' || ch == '!' || ch == '~')
    			return i;
    	}
    	return -1;
    }
    
    public static int indexMarker(StrBuilder string)
    {
    	int end = string.length();
    	for (int i = 0; i < end; i++)
    	{
    		char ch = string.charAt(i);
    		if (ch == '?' || ch == '!' || ch == '~')
    			return i;
    	}
    	return -1;
    }
     
	/**
	 * True only if every character is a space, tab, CR or LF; so the empty string gives true,
	 * while null gives false.
	 */
	public static boolean isWhitespace(CharSequence string)
    {				
        if (string == null)
	    	return false;
        for (int i = string.length()-1; i >= 0; i --)
        {
	   		switch (string.charAt(i))
	   		{
	     	case ' ':
	     	case '\t':
  	 		case '\r':
  	 		case '\n':
  	 			break;
	     	default:
	     		return false;
	   		}//case
  		} //for	
	   		  
  		return true;
     }
     
    public static String trimWhitespace(CharSequence string)
    {	
    	// Returns the original String when nothing needs trimming, to avoid an extra allocation.
    	if (string == null)
    		return null;
    	
    	if (string.length() == 0) {
    		if (string instanceof String) {
    			return (String) string;
    		}
    		
    		return "";
    	}
    	
    	int start;
    	for (start = 0 ; start < string.length() ;)
    	{
    		int ch = string.charAt(start);
    		switch (ch) {
    		case ' ':
    		case '\t':
    		case '\r':
    		case '\n':
    			start++;
    			continue;
    		default:
    		}
    		break;
    	}

    	int end;

    	// The scan stops at start, so an all-whitespace input yields an empty string rather than
    	// crossing indexes.
    	for (end = string.length() ; end > start ; )
    	{
    		int ch = string.charAt(end - 1);
    		switch (ch) {
    		case ' ':
    		case '\t':
    		case '\r':
    		case '\n':
    			--end;
    			continue;
    		default:
    		}
    		break;
    	}
    	
    	if (string instanceof String) {
    		if (start == 0 && end == string.length()) {
    			return (String) string;
    		}
    		
    		return ((String) string).substring(start, end);
    	}

    	return string.subSequence(start, end).toString();
    }
    
    /**
     * The buffer is sized for the full length; if no character was dropped (count == n), the
     * original instance is returned.
     */
    public static String remove(String string, char c)
    {
      int n = string.length();
      char [] chars = new char[n];
      int count = 0;
      for (int i = 0; i < n; ++i)
      {
          char x = string.charAt(i);
          if (x != c)
            chars[count++] = x;
      }
      if (count == n)
          return string;
      return new String(chars, 0, count);
    }

    /**
     * Drops every character that appears anywhere in chars: remove("a-b c", "- ") gives "abc".
     */
    public static String remove(String string, String chars)
    {
        if (chars.length() == 0)
            return string;
        if (chars.length() == 1)
            return remove(string, chars.charAt(0));

        int n = string.length();
        char [] outch = new char[n];
        int count = 0;
        for (int i = 0; i < n; ++i)
        {
            char x = string.charAt(i);
            if (chars.indexOf(x) == -1)
              outch[count++] = x;
        }
        if (count == n)
            return string;
        return new String(outch, 0, count);
      }

    public static String normalizeCRLF(String string)
    {
		// Skip the regex replacement when there is no CRLF
		int crlfIndex = string.indexOf("\r\n"); 
		if (crlfIndex < 0) {
			return string;
		}
		
		// The pattern has no regex metacharacters, so it matches literally; lone CRs are kept, so
		// "a\rb\r\n" becomes "a\rb\n".
		return string.replaceAll("\r\n", "\n");
    }
    
    public static String normalizeCRLF(StrBuilder builder)
    {
		// Skip the regex replacement when there is no CRLF
		int crlfIndex = builder.indexOf("\r\n"); 
		if (crlfIndex < 0) {
			return builder.toString();
		}

		return builder.toString().replaceAll("\r\n", "\n");
   }
	
    /**
     * Digits only, with no sign allowed; unlike isNumber(String, boolean), an empty sequence gives
     * true because the loop never runs.
     */
    public static boolean isNumber(CharSequence string)
    {
    	return isNumber(string, 0, string.length());
    }

    public static boolean isNumber(CharSequence string, int index)
    {
    	return isNumber(string, index, string.length());
    }


    /**
     * Examines at most length characters from index and stops quietly at the end of the sequence,
     * so isNumber("12ab", 0, 2) is true.
     */
    public static boolean isNumber(CharSequence string, int index, int length)
    {
    	for (int i = index; i < string.length() && length --  > 0; i++ )
    	{
    		if (string.charAt(i) < '0' || string.charAt(i) > '9' )
    			return false;
    	}
    	
    	return true;
    }
    
    /**
     * Checks ASCII A to Z only; an empty sequence gives true.
     */
    public static boolean isCapsLetter(CharSequence string)
    {
    	for (int i = 0; i < string.length(); i++)
    	{
    		if (string.charAt(i) < 'A' || string.charAt(i) > 'Z')
    			return false;
    	}
    	
    	return true;
    }
    
    public static boolean isCapsLetter(char character)
    {
    	return character >= 'A' && character <= 'Z';
    }
    
    public static boolean isLetter(char character)
    {
    	return (character >= 'A' && character <= 'Z') || (character >= 'a' && character <= 'z');
    }
    
    public static boolean isDigit(char character)
    {
    	return (character >= '0' && character <= '9');
    }
    
    /**
     * Returns the first position in string whose character appears in characters, or -1 when none
     * does or characters is empty.
     */
    public static int indexOfAny(CharSequence string, CharSequence characters)
    {
    	int stringLength = string.length();
    	
    	for (int i = 0; i < stringLength; i++)
    	{
    		char search = string.charAt(i);
    		
    		for (int chari = 0; chari < characters.length(); chari++)
    		{
    			if (search == characters.charAt(chari))
    				return i;
    		}
    	}
    	
    	return -1;
    }

    /**
     * Escapes only <, & and the double quote, which covers a double-quoted attribute; > and ' pass
     * through unchanged. The first check returns the input instance when none of the three is
     * present.
     */
    public static String escapeForXmlAttribute(String value)
    {
    	if (value.indexOf("\"") < 0 && value.indexOf("<") < 0 && value.indexOf("&") < 0)
    		return value;
   		StrBuilder s = new StrBuilder();
   		for (int i = 0; i < value.length(); ++i)
   		{
   			char c = value.charAt(i);
   			switch (c) {
   			case '<':
   				s.append("&lt;");
   				break;
   			case '&':
   				s.append("&amp;");
   				break;
   			case '"':
   				s.append("&quot;");
   				break;
   			default:
   				s.append(c);
   				break;
   			}
   		}
   		return s.toString();
    	
    }
    /**
     * Escapes only < and &, since quotes are allowed in element text.
     */
    public static String escapeForXmlValue(String value)
    {
    	if (value.indexOf("<") < 0 && value.indexOf("&") < 0)
    		return value;
    	
   		StrBuilder s = new StrBuilder();
   		for (int i = 0; i < value.length(); ++i)
   		{
   			char c = value.charAt(i);
   			switch (c)
   			{
   			case '<':
   				s.append("&lt;");
   				break;
   			case '&':
   				s.append("&amp;");
   				break;
   			default:
   				s.append(c);
   				break;
   			}
   		}
   		return s.toString();
    }

    /** Reads a text spooled with its length: the length on one line, then that many characters. */
    public static String readSpooledText(BufferedReader in) throws IOException
    {
        // A missing or non-numeric length line makes parseInt throw NumberFormatException.
        char[] buf = new char[Integer.parseInt(in.readLine())];
        int off = 0, r;
        // read may return fewer characters than asked, so the loop repeats. It stops at end of
        // stream, and a short stream yields only the characters actually read.
        while (off < buf.length && (r = in.read(buf, off, buf.length - off)) > 0)
            off += r;
        return new String(buf, 0, off);
    }
}
