package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import java.util.Arrays;

/**
 * A bunch of string-related utilities.
 *
 */
public class Str {

    /**
     * Returns the Nth token using the given character as a token delimiter.
     * Starts counting from 1.
     */
    public static String nth(String str, int position, char delim) {
        if(str == null)
            return null;

        // Post-decrement: the check uses the 1-based argument, and the loop then works with a
        // 0-based count.
        if(position-- <= 0)
            throw new IndexOutOfBoundsException("count argument must be >0");

        // The loop stops once start reaches the end, so an empty string, or the empty token after
        // a trailing delimiter, yields null rather than "": nth("a,", 2, ',') is null.
        for(int start = 0; position >=0 && start < str.length();) {
            int end = start;
            while(end < str.length() && str.charAt(end) != delim)
                end++;

            if(position == 0)
                return str.subSequence(start, end).toString();

            start = end+1;
            position--;
        }
        return null;
    }

    /**
     * Returns the Nth token using the given character as a token delimiter.
     * Starts counting from 1.
     * <p>Handle escape characters (only for delimiters)</p>
     */
    public static String nth(String str, int position, char delim, char esc) {
        if(str == null)
            return null;

        if(position-- <= 0)
            throw new IndexOutOfBoundsException("count argument must be >0");

        for(int start = 0; position >=0 && start < str.length();) {
            int end = start;
            while(end < str.length()) {
                // A delimiter directly preceded by esc does not end the token, and the escape
                // character stays in the returned text. For the input a\,b,c with esc '\' the
                // first token is a\,b. Only the single preceding character is checked.
                if(str.charAt(end) == delim) {
                    //check escape character
                    if(end == 0 || str.charAt(end-1) != esc)
                        break;
                }
                end++;
            }

            if(position == 0)
                return str.subSequence(start, end).toString();

            start = end+1;
            position--;
        }
        return null;
    }

    /**
     * Finds the first index within a String of a marker character
     * (<code>'?'</code>, <code>'!'</code> or <code>'~'</code>).
     * @param str input string
     * @return index of marker, or <code>-1</code> if not found
     */
    public static int indexMarker(String str) {
        for (int i = 0, length = str.length(); i < length; i++) {
            char c = str.charAt(i);
            if (c == '?' || c == '!' || c == '~')
                return i;
        }
        return -1;
    }

    /**
     * Remove any occurrances of the specified character in the specified string.
     */
    public static String remove(CharSequence cs, char ch) {
        char[] cbuf = new char[cs.length()];
        int used = 0;
        for(int i = 0; i < cs.length(); i++)
            if(cs.charAt(i) != ch)
                cbuf[used++] = cs.charAt(i);

        // When nothing was removed, the buffer is discarded and the input is returned as a String.
        if(used == cs.length())
            return cs.toString();
        else
            return new String(cbuf, 0, used);
    }

    /**
     * Remove any occurrances of the specified characters in the specified string.
     */
    public static String remove(CharSequence cs, String remove) {
        char[] cbuf = new char[cs.length()];
        int used = 0;
        for(int i = 0; i < cs.length(); i++)
            if(remove.indexOf(cs.charAt(i)) == -1)
                cbuf[used++] = cs.charAt(i);

        if(used == cs.length())
            return cs.toString();
        else
            return new String(cbuf, 0, used);
    }

    /**
     * Splits arg by separator character.
     * @param arg string to split
     * @param delim delimiter character
     * @param max maximum size of the resulting array
     */
    public static String[] split(CharSequence arg, char delim, int max) {
        return split(arg, 0, delim, max, false);
    }

    /**
     * Splits from startIndex into at most max pieces, and the last slot takes the whole remainder
     * unsplit, delimiters included. With max == -1 the size is ((length-startIndex+1)>>1)+1, e.g. 4
     * slots for a 5-character input, so even one-character tokens all fit before the last slot.
     * With packMe set, the result is cut down to the tokens the loop kept.
     */
    public static String[] split(CharSequence arg, int startIndex, char delim, int max, boolean packMe) {
        if(max == -1)
            max = ((arg.length()-startIndex+1)>>1)+1;
        String[] ret = new String[max];
        max--;
        int endIndex = arg.length();
        int j = 0;
        while(j < max && startIndex <= endIndex) {
            int i = indexOf(arg, delim, startIndex);
            if(i < 0)
                i = endIndex;
            if(!packMe || startIndex < i)
                ret[j++] = arg.subSequence(startIndex, i).toString();
            startIndex = i + 1;
        }
        // The text after the last split goes into the final slot as is: split("a,b,c", ',', 2)
        // gives "a" and "b,c".
        if(startIndex <= arg.length())
            ret[max] = arg.subSequence(startIndex, arg.length()).toString();

        if (packMe)
            max = j - 1;

        if(max == ret.length-1)
            return ret;
        else {
            String[] smaller = new String[max+1];
            System.arraycopy(ret, 0, smaller, 0, smaller.length);
            return smaller;
        }
    }

    /**
     * Splits a String into pieces on any occurrence of delim character.
     * @param arg
     * @param delim the separator character to match on
     * @return an array of Strings
     */
    public static String[] split(CharSequence arg, char delim) {
        int startIndex = 0;
        int endIndex = arg.length();
        int max = 0;
        // Counts tokens so the array is sized exactly. n delimiters give n+1 tokens, empty ones
        // included, and the <= lets a trailing delimiter add an empty last token: "a," gives "a"
        // and "".
        while(startIndex <= endIndex) {
            int i = indexOf(arg, delim, startIndex);
            if(i < 0)
                i = endIndex;
            startIndex = i+1;
            max++;
        }
        return split(arg, delim, max);
    }

    /**
     * Split a String and ignore empty tokens.
     * @param arg
     * @param delim
     * @return an array of Strings
     */
    public static String[] splitAndPack(CharSequence arg, char delim) {
        return split(arg, 0, delim, -1, true);
    }

    /**
     * Splits arg into pieces on the delim character, and trims all of them.
     * @param arg input
     * @param delim a separator character
     * @return a trimmed array
     */
    public static String[] splitTrim(CharSequence arg, char delim) {
        String[] ret = split(arg, delim);
        for (int i = 0; i < ret.length; i++)
            ret[i] = ret[i].trim();
        return ret;
    }

    public static String[] splitTrim(CharSequence arg, char delim, int max) {
        String[] ret = split(arg, delim, max);
        for (int i = 0; i < ret.length; i++)
            ret[i] = ret[i].trim();
        return ret;
    }

    /**
     * The third argument is the index where the search starts, not a limit.
     */
    private static int indexOf(CharSequence arg, char delim, int max) {
        for(int i = max; i < arg.length(); i++)
            if(arg.charAt(i) == delim)
                return i;
        return -1;
    }

    public static int countChars(CharSequence str, char c) {
        int count = 0;
        for(int i = str.length(); i > 0; )
            if(str.charAt(--i) == c)
                count++;
        return count;
    }

    public static int countDigits(CharSequence s) {
        int count = 0;
        for(int i = s.length()-1; i >= 0; --i)
            if(s.charAt(i) >= '0' && s.charAt(i) <= '9')
                count++;
        return count;
    }

    /**
     * Strings are equal. May be null.
     */
    public static boolean eq(String s1, String s2) {
        // Two nulls are equal, and a null and a non-null are not.
        if(s1 == null)
            return(s2 == null);
        return s1.equals(s2);
    }

    /**
     * Very similar to <code>Arrays.equals(Object[], Object[])</code>, except
     * that this does not require both arguments to be arrays, just objects,
     * and handles nulls gracefully.
     * @param obj1
     * @param obj2
     * @return whether both objects are equal
     */
    public static boolean eq(Object obj1, Object obj2) {
        if(obj1 == null)
            return(obj2 == null);

        if(obj1 == obj2)
            return true;

        // Nested Object[] arrays are compared element by element, recursively. Primitive arrays
        // fall through to equals, which for arrays is identity.
        if(obj1 instanceof Object[] && obj2 instanceof Object[]) {
            Object[] arr1 = (Object[])obj1;
            Object[] arr2 = (Object[])obj2;
            if(arr1.length != arr2.length)
                return false;

            for(int i=0; i<arr1.length; i++)
                if(!eq(arr1[i], arr2[i]))
                    return false;

            return true;
        }

        return obj1.equals(obj2);
    }

    /**
     * Pads a string up to <code>toSize</code> by copying <code>ch</code>s
     * from the left and copying the entire string on the right. If the string
     * is larger, it will be truncated from the right.
     * @param str source string
     * @param toSize target size of the string
     * @param ch character to pad with
     * @return new padded string
     */
    public static String lpad(String str, int toSize, char ch) {
        if(str != null) {
            if(str.length() == toSize)
                return str;
            else if(str.length() > toSize)
                return str.substring(0, toSize);
        }

        char[] buf = new char[toSize];
        // The pad count is toSize minus the text length, and a null str gets toSize pad
        // characters. lpad("42", 5, '0') gives "00042".
        for(int i = str==null ? toSize : (toSize-str.length()); i > 0; )
            buf[--i] = ch;
        if(str != null)
            str.getChars(0, str.length(), buf, toSize-str.length());
        return new String(buf);
    }

    /**
     * Pads a string up to <code>toSize</code> by copying entire string on the
     * left and copying <code>ch</code>s on the right. If the string is larger
     * than <code>toSize</code>, it will be truncated from the right.
     * @param str source string
     * @param toSize target size of the string
     * @param ch character to pad with
     * @return new padded string
     */
    public static String rpad(String str, int toSize, char ch) {
        if(str != null) {
            if(str.length() == toSize)
                return str;
            else if(str.length() > toSize)
                return str.substring(0, toSize);
        }

        char[] buf = new char[toSize];
        if(str != null)
            str.getChars(0, str.length(), buf, 0);
        // rpad("ab", 4, '.') gives "ab..". A null str gives only pad characters.
        for(int i = str==null ? 0 : str.length(); i < toSize; )
            buf[i++] = ch;
        return new String(buf);
    }

    public static String trimWhitespace(CharSequence str) {
        // Uses the same whitespace set as normalizeSpace, and null passes through as null.
        return str == null ? null : trim(str, " \t\r\n", " \t\r\n");
    }

    public static String trim(CharSequence str, String ltrim, String rtrim) {
        int length = str.length();
        int begin = 0;
        // An empty set leaves that side untrimmed.
        if(!AdapterHelpers.isEmpty(ltrim))
            while(begin<length && ltrim.indexOf(str.charAt(begin))>-1)
                begin++;
        int count = length;
        if(!AdapterHelpers.isEmpty(rtrim))
            while(begin<count && rtrim.indexOf(str.charAt(count-1))>-1)
                count--;
        if(count-begin < str.length())
            return str.subSequence(begin, count).toString();
        return str.toString();
    }

    /**
     * Trims <code>' '</code>s from the right side.
     * @param str input
     * @return trimmed output
     */
    public static String rtrim(CharSequence str) {
        return rtrim(str, ' ');
    }

    /**
     * Trims <code>ch</code>s from the right side.
     * @param str input
     * @return trimmed output
     */
    public static String rtrim(CharSequence str, char ch) {
        int idx=str.length();
        while(idx > 0 && str.charAt(idx-1) == ch)
            idx--;
        if(idx < str.length())
            return str.subSequence(0, idx).toString();
        return str.toString();
    }

    /**
     * Trims the characters in <code>chars</code> from the right side.
     * @param str input
     * @return trimmed output
     */
    public static String rtrim(CharSequence str, String chars) {
        // A null set returns null, not the input. An empty set returns the input unchanged.
        if(chars == null)
            return null;

        if(chars.length() == 0)
            return str.toString();

        int idx=str.length();
        while(idx > 0 && chars.indexOf(str.charAt(idx-1)) > -1)
            idx--;
        if(idx < str.length())
            return str.subSequence(0, idx).toString();
        return str.toString();
    }

    /**
     * Trims <code>' '</code>s from the left side.
     * @param str input
     * @return trimmed output
     */
    public static String ltrim(CharSequence str) {
        return ltrim(str, ' ');
    }

    /**
     * Trims <code>ch</code>s from the left side.
     * @param str input
     * @return trimmed output
     */
    public static String ltrim(CharSequence str, char ch) {
        int idx=0;
        while(idx < str.length() && str.charAt(idx) == ch)
            idx++;
        if(idx > 0)
            return str.subSequence(idx, str.length()).toString();
        return str.toString();
    }

    /**
     * Trims the characters in <code>chars</code> from the left side.
     * @param str input
     * @return trimmed output
     */
    public static String ltrim(CharSequence str, String chars) {
        // As in rtrim, a null set returns null and an empty set returns the input unchanged.
        if(chars == null)
            return null;

        if(chars.length() == 0)
            return str.toString();

        int idx = 0;
        while(idx < str.length() && chars.indexOf(str.charAt(idx)) > -1)
            idx++;
        if(idx > 0)
            return str.subSequence(idx, str.length()).toString();
        return str.toString();
    }

    /**
     * Trims <code>' '</code>s from both sides.
     * @param str input
     * @return trimmed output
     */
    public static String trim(CharSequence str) {
        return trim(str, ' ');
    }

    /**
     * Trims <code>ch</code>s from both sides.
     * @param str input
     * @return trimmed output
     */
    public static String trim(CharSequence str, char ch) {
        int begin=0;
        int count=str.length();
        while(begin < count && str.charAt(begin) == ch)
            begin++;
        while(begin < count && str.charAt(count-1) == ch)
            count--;
        if(begin > 0 || count < str.length())
            return str.subSequence(begin, count).toString();
        return str.toString();
    }

    /**
     * Trims the characters in <code>chars</code> from both sides.
     * @param str input
     * @return trimmed output
     */
    public static String trim(CharSequence str, String chars) {
        int begin=0;
        int count=str.length();
        while(begin < count && chars.indexOf(str.charAt(begin)) > -1)
            begin++;
        while(begin < count && chars.indexOf(str.charAt(count-1)) > -1)
            count--;
        if(begin > 0 || count < str.length())
            return str.subSequence(begin, count).toString();
        return str.toString();
    }

    public static String fill(char ch, int count) {
        if(count < 0)
            throw new IllegalArgumentException();
        if(count == 0)
            return "";
        else if(count == 1)
            return Character.toString(ch);
        char[] cb = new char[count];
        Arrays.fill(cb, ch);
        return new String(cb);
    }

    public static String fill(String str, int count) {
        if(count < 0)
            throw new IllegalArgumentException();
        if(count == 0)
            return "";
        else if(count == 1)
            return str;
        // The buffer holds str.length()*count characters, so that product must fit in an int.
        // fill("ab", 3) gives "ababab".
        char[] cb = new char[str.length()*count];
        for(int i=0; i<count; i++)
            str.getChars(0, str.length(), cb, i*str.length());
        return new String(cb);
    }

    /**
     * Find the given item in the list.
     * @param list list of strings separated by <code>delim</code>
     * @param item the string to look for
     * @param delim the separator character
     * @return <code>true</code> if the item is in the list
     */
    public static boolean in(String list, CharSequence item, char delim) {
        return lookup(list, item, delim) >= 0;
    }

    /**
     * Like {@link #in(String, CharSequence, char)}, but returns the (0-based)
     * index of the item in the list, or -1 if not found.
     */
    public static int lookup(String list, CharSequence item, char delim) {
        int start = 0;
        // The <= also visits the empty item after a trailing delimiter, so lookup("a,b,", "", ',')
        // returns 2, and an empty list holds one empty item at index 0.
        for(int i = 0; start <= list.length(); i++) {
            int end = list.indexOf(delim, start);
            if(end == -1)
                end = list.length();
            // Items must match exactly, case and spaces included.
            if(same(list, start, end, item))
                return i;
            start = end+1;
        }
        return -1;
    }

    private static boolean same(CharSequence str1, int part1Begin, int part1End,
            CharSequence str2) {
        int part1Len = part1End-part1Begin;
        if(str2.length() != part1Len)
            return false;

        // Compares str1 from part1Begin up to part1End against all of str2. The length check above
        // keeps both indexes in range.
        for(int i1 = part1Begin, i2=0; part1Len-- > 0; i1++, i2++)
            if(str1.charAt(i1) != str2.charAt(i2))
                return false;

        return true;
    }

    /**
     * If the end of the string matches <code>end</code>, remove it.
     * @param str string to examine
     * @param end expected string at the end
     */
    public static String stripEnding(String str, String end) {
        // Only one trailing occurrence is removed.
        if(str.endsWith(end))
            str = str.substring(0, str.length()-end.length());
        return str;
    }

    public static String normalizeSpace(CharSequence str) {
        if(str == null)
            return null;
        if(str.length() == 0)
            return "";

        char[] cbuf = new char[str.length()];
        int used = 0;
        int i = 0;
        int l = str.length();
        // Leading and trailing space, tab, CR and LF are cut first, so the copied text never
        // starts or ends with a space.
        while(i<l && " \t\r\n".indexOf(str.charAt(i)) != -1)
            i++;
        while(i<l && " \t\r\n".indexOf(str.charAt(l - 1)) != -1)
            l--;
        while(i<l) {
            char ch = str.charAt(i++);
            switch(ch) {
                case '\t':
                case '\r':
                case '\n':
                    ch = ' ';
                    break;
            }
            // Tabs and line breaks have become spaces, and a space is kept only if the previous
            // kept character is not one: "a \t\n b" becomes "a b". The used == 0 test keeps
            // cbuf[used-1] in range.
            if(used == 0 || ch != ' ' || cbuf[used-1] != ' ')
                cbuf[used++] = ch;
        }
        return new String(cbuf, 0, used);
    }

    /**
     * Strips off leading and trailing spaces. In addition, it converts all
     * horizontal whitespace to a single space, and all vertical whitespace to a
     * single newline. In other words, it gets rid of blank lines and produces
     * nice output.
     * @param str the string to normalize
     * @return normalize copy of <code>str</code>
     */
    public static String normalizeLines(CharSequence str) {
        String buf = str.toString();
        // CR becomes LF so that CR, LF and CRLF all split lines. The empty line that CRLF produces
        // is dropped like any blank line.
        buf = buf.replace('\r', '\n');
        String[] lines = split(buf, '\n');
        StrBuilder sb = new StrBuilder();
        for(int i = 0; i < lines.length; i++) {
            buf = normalizeSpace(lines[i]);
            // A newline is written only between two non-empty lines, so the result has no leading
            // or trailing newline.
            if(buf.length() > 0 && sb.length() > 0)
                sb.append('\n');
            if(buf.length() > 0)
                sb.append(buf);
        }
        return sb.toString();
    }

    /**
     * Returns the index of (first occurrence of) any of the given characters
     * within the specified string.
     * @param s string to be searched
     * @param chars characters to look for
     * @return index of the first match, or <code>-1</code> if none
     */
    public static int indexOfAny(CharSequence s, CharSequence chars) {
        for(int i = 0, length = s.length(); i < length; i++) {
            char c = s.charAt(i);
            for(int j=0; j<chars.length(); j++)
                if(c == chars.charAt(j))
                    return i;
        }
        return -1;
    }

    /**
     * Returns everything after the first four commas in a string.
     * @param s
     * @return everything after the first four commas, or <code>null</code>
     */
    public static String fifth(CharSequence s) {
        if(s == null)
            return null;
        // cm counts the commas still to be seen, and the loop stops on the fourth one.
        // "a,b,c,d,e,f" gives "e,f". A fourth comma at the very end gives "", and fewer than four
        // commas give null.
        int i=0,length=s.length(),cm=4;
        while(i<length) {
            if(s.charAt(i) == ',')
                cm--;
            if(cm == 0)
                break;
            i++;
        }
        if(i<length)
            return s.subSequence(i+1, length).toString();
        else
            return null;
    }

    public static String overlay(String s, int index, char c) {
        // Null is treated as empty, so the result is spaces followed by c.
        if(s == null)
            s = "";
        // Returns the same instance when the character is already in place.
        if(index<s.length() && s.charAt(index)==c)
            return s;
        char[] cbuf;
        if(index<s.length()) {
            cbuf = s.toCharArray();
        } else {
            // An index past the end grows the string with spaces: overlay("ab", 4, 'x') gives "ab
            // x".
            cbuf = new char[index+1];
            s.getChars(0,s.length(),cbuf,0);
            Arrays.fill(cbuf,s.length(),cbuf.length,' ');
        }
        cbuf[index] = c;
        return new String(cbuf);
    }
}
