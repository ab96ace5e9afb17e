package com.ellefen.xmlconverter.utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;

/**
 * An efficient String builder.
 **/
public class StrBuilder implements CharSequence, DataBuffer {
    /**
     * character array containing the data.
     */
    private char[] array;
    /**
     * number of characters used in the array.
     */
    private int used = 0;
    
    private static final int DEFAULT_SIZE = 60;

    /**
     * Contruct an empty StrBuilder with the default initial size.
     */
    public StrBuilder () {
        array = new char[DEFAULT_SIZE];
    }

    /**
     * Contruct an empty StrBuilder with the given initial size.
     * @param initialSize the initial capacity
     */
    public StrBuilder (final int initialSize) {
        array = new char[initialSize];
    }

    /**
     * Contruct a StrBuilder initialized to the String value specified.
     * @param data The String to initialize from.
     */
    public StrBuilder (final String data) {
        // A null data gives a zero-length array. append(null) then grows it to hold the text
        // "null".
        array = new char[(data == null ? 0 : data.length())];

        append(data);
    }
    
    /**
     * Construct a StrBuilder from a char array.
     * @param buffer the initial content of the buffer
     */
    public StrBuilder(final char[] buffer) {
        array = new char[buffer.length];
        append(buffer, 0, buffer.length);
    }

    /**
     * Construct a StrBuilder from a char array.
     * @param buffer the initial content of the buffer
     * @param offset the start in the array
     * @param length the length to copy
     */
    public StrBuilder(final char[] buffer, final int offset, final int length) {
        array = new char[length];
        append(buffer, offset, length);
    }

    /**
     * Construct a StrBuilder containing a sub-string of another StrBuilder
     * @param buffer the initial content of the buffer
     * @param offset the start in the array
     * @param length the length to copy
     */
    public StrBuilder(final StrBuilder buffer, final int offset, final int length) {
        // Shares the source's backing array only for the copy. offset and length are checked
        // against the raw array, not against the source's length(), so reaching past its used
        // count is not rejected.
        this(buffer.getInternalArray(), offset, length);
    }

    /**
     * Construct a StrBuilder with the indicated amount of space, and, if it is greater
     * than 0, initialzed with the specifed number of instances of the given character.
     * @param c the character to repeat in the buffer.
     * @param copies the number of times to repeat.
     */
    public StrBuilder(final char c, final int copies) {
        array = new char[copies];
        used = copies;
        Arrays.fill(array, c);
    }

    /**
     * Output the buffer to the specified OutputStream (not supported).
     * @param outStream the stream to write to.
     * @throws IOException if there was a problem during writing.
     */
    public void writeTo(final OutputStream outStream) throws IOException { throw new UnsupportedOperationException("StrBuilder.writeTo(OutputStream) is not supported"); }

    /**
     * Output the buffer to the specified Writer.
     * @param writer the writer to write to.
     * @throws IOException if there was a problem during writing.
     */
    public void writeTo(final Writer writer) throws IOException {
        writer.write(array, 0, used);
    }

    /**
     * Append the specified String value to this StrBuilder
     * @param s the value to append
     * @return this StrBuilder
     */
    public StrBuilder append(String s) {
        // A null String appends the four characters "null", matching the behavior of
        // StringBuilder.
        if (s == null) {
            append("null");
            return this;
            }
        int len = s.length();
        if (used + len > array.length) {
            expandCapacity(len);
            }
        s.getChars(0, len, array, used);
        used += len;
        return this;
        }

    /**
     * Append the specified substring of the given String value to this StrBuilder
     * @param s the value to append
     * @param startIdx the start of the substring to append
     * @return this StrBuilder
     */
    public StrBuilder append(String s, int startIdx) {
        int len = s.length() - startIdx;
        if (used + len > array.length) {
            expandCapacity(len);
            }
        s.getChars(startIdx, s.length(), array, used);
        used += len;
        return this;
        }

    /**
     * Append the specified substring of the given String value to this StrBuilder
     * @param s the value to append
     * @param startIdx the start of the substring to append
     * @param endIdx the end of the substring to append
     * @return this StrBuilder
     */
    public StrBuilder append(String s, int startIdx, int endIdx) {
        int len = endIdx - startIdx;
        if (used + len > array.length) {
            expandCapacity(len);
            }
        s.getChars(startIdx, endIdx, array, used);
        used += len;
        return this;
        }

    /**
     * Append the specified char to this StrBuilder
     * @param ch the character to append
     * @return this StrBuilder
     */
    public StrBuilder append(char ch) {
        if (used + 1 > array.length) {
            expandCapacity(1);
            }
        array[used++] = ch;
        return this;
        }

    /**
     * Append the specified char array to this StrBuilder
     * @param ch the character array to append
     * @return this StrBuilder
     */
    public StrBuilder append(char[] ch) {
        append(ch, 0, ch.length);
        return this;
        }

    /**
     * Append the specified substring of the specified char array to this StrBuilder
     * @param ch the character array to append
     * @param offset the offset of the substring to append
     * @param length the length of the substring to append
     * @return this StrBuilder
     */
    public StrBuilder append(char[] ch, int offset, int length) {
        if (used + length > array.length) {
            expandCapacity(length);
            }
        System.arraycopy(ch, offset, array, used, length);
        used += length;
        return this;
        }

    /**
     * Append the specified substring of the specified StrBuilder to this StrBuilder
     * @param buffer the StrBuilder to append
     * @param startIdx the offset of the substring to append
     * @param endIdx the length of the substring to append
     * @return this StrBuilder
     */
    public StrBuilder append(StrBuilder buffer, int startIdx, int endIdx) {
        // endIdx is passed as a length, not an end index, so this copies endIdx characters
        // starting at startIdx.
        return append(buffer.getInternalArray(), startIdx, endIdx);
    }

    /**
     * Append the specified character to the StrBuilder the specified number of times.
     * @param ch the character to append
     * @param count the times to copy the character.
     * @return this StrBuilder
     */
    public StrBuilder appendFill(final char ch, final int count) {
        if (used + count > array.length) {
            expandCapacity(count);
            }
        Arrays.fill(array, used, used + count, ch);
        used += count;
        return this;
    }
    
   /**
     * Append the specified StrBuilder to this StrBuilder
     * @param sb the value to append
     * @return this StrBuilder
     */
    public StrBuilder append(final StrBuilder sb) {
        int length = sb.length();
            if (used + length > array.length) {
            expandCapacity(length);
        }
        sb.getChars(0, length, array, used);
        used += length;
        return this;
    }
    
    /**
     * Append the specified CharSequence to this StrBuilder
     * @param seq the value to append
     * @return this StrBuilder
     */
    public StrBuilder append(CharSequence seq) {
        if (seq instanceof String) {
            append((String) seq);
        } else if (seq instanceof StrBuilder) {
            append((StrBuilder) seq);
        } else {
            // Generic CharSequences are copied char by char after a single capacity check. The
            // loop re-reads seq.length(), so the sequence must not change size while being copied.
            int length = seq.length();
            if (used + length > array.length) {
                expandCapacity(length);
            }
            for (int i = 0; i < seq.length(); i++) {
                this.array[this.used] = seq.charAt(i);
                used++;
            }
        }
        return this;
    }
     
    
    private final static char intToChar[] = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    /**
     * Append the specified integer as characters.
     * @param i the value to append
     * @return this StrBuilder
     */
    public StrBuilder append(int i) {
        // Single digits 0 to 9 come straight from the table and skip creating a String. Everything
        // else, including negatives, goes through Integer.toString.
        if (i >= 0 && i <= 9) {
            append(intToChar[i]);
        } else {
            append(Integer.toString(i));
        }
        return this;
    }
     
    /**
     * Append the specified integer as an even number of hex characters.
     * @param value the value to append
     * @return this StrBuilder
     */
    public StrBuilder appendHex(int value) {
        char[] temp = new char[8];
        int i=7;
        for (; i >= 0 && value != 0; --i) {
            temp[i] = intToChar[value&0x0F];
            value >>>= 4;  /* shift right 4 bits */
        }
        // If no digit was written, the value was zero, so a single '0' is added and then padded to
        // two below.
        if (i == 7) {
            temp[i--] = '0';
        }
        // i is even exactly when an odd number of digits has been written, so one leading '0' is
        // added to make the count even.
        if ((i & 0x01) == 0) {
            temp[i--] = '0';
        }
        append(temp, i+1, 7-i);
        return this;
    }
     
    /**
     * Append the specified integer as a 16 bit number.
     * @param val the value to append
     * @return this StrBuilder
     */
    public StrBuilder appendShortInteger(int val) {
        append((char)(val & 0xFFFF));
        return this;
    }
     
    /**
     * Append the specified integer as a 32bit number.
     * @param val the value to append
     * @return this StrBuilder
     */
    public StrBuilder appendInteger(int val) {
        // The 32-bit value is stored as two chars, high 16 bits first. appendShortInteger stores
        // only the low 16 bits.
        append((char)((val >> 16) & 0xFFFF));
        append((char)(val & 0xFFFF));
        return this;
    }
     
    /**
     * Insert the specified char to this StrBuilder
     * @param index the position to add the character at
     * @param c the character to insert
     * @return this StrBuilder
     */
    public StrBuilder insert(int index, char c) {
        // Only an upper-bound check is made. A negative index fails later, with an
        // ArrayIndexOutOfBoundsException, when the array is accessed.
        if (index > used) {
            throw new IndexOutOfBoundsException(""+index);
        }
        if (used + 1 > array.length) {
            expandCapacity(1);
        }
        for (int i = used; i > index; i--) {
            array[i] = array[i-1];
        }
        used ++;
        array[index] = c;
        return this;
    }

    /**
     * Insert the specified CharSequence to this StrBuilder
     * @param index the position to add the characters at
     * @param cs the value to insert
     * @return this StrBuilder
     */
    public StrBuilder insert(int index, CharSequence cs) {
        int adding = cs.length();
        if (index > used) {
            throw new IndexOutOfBoundsException(""+index);
        }
        if (used + adding > array.length) {
            expandCapacity(adding);
        }

        // Shift the tail to make room for the inserted characters
        System.arraycopy(array, index, array, index + adding, used - index);
        for (int i = 0; i < adding; i++) {
            array[index + i] = cs.charAt(i);
        }
        used += adding;
        return this;
    }

    /**
     * Returns the length, in characters, of the StrBuilder
     */
    public int length() {
        return used;
    }
    
    /**
     * Sets the length, in characters, of the StrBuilder.
     */
    public void setLength(final int length) { 
    	if (length < 0) {
        	throw new IndexOutOfBoundsException("length");
        }
    	
        // When growing past used, stale characters between used and the new length are zeroed
        // first, so the exposed slots read as char 0 rather than old content.
        if (length > used) {
        	if (used < array.length) {
        		// Must clear out the buffer contents
        		int limit = Math.min(array.length, length);
        		int idx = used;
        		while (idx < limit) {
        			array[idx++] = 0;
        		}
        		// Marks the whole existing array as used before expanding, so resize copies the
        		// cleared region too. Characters past the old array length come from a fresh array
        		// and are already zero.
        		used = array.length;
        	}
            if (length > array.length) {
              expandCapacity(length - array.length);
            } 
        }
        // Shrinking only lowers the count and never clears or reallocates, so truncated characters
        // stay in the internal array.
        used = length;
    }
    
    /**
     * Ensures that the capacity is at least the length of the value specified.
     */
    public void ensureCapacity(final int length) { 
       if (length > array.length) {
          expandCapacity(length - used);
       } 
    }
    
    /**
     * Return the character at index
     * @param index the index of the character to return.
     * @return the character.
     */
    public char charAt(int index) {
        if (index >= used) {
            throw new IndexOutOfBoundsException(""+index);
        }
        return array[index];
    }
    
    /**
       * Sets the character at index
       * @param index the index of the character to set.
       * @param c the value to set the character to.
       */
   public void setCharAt(int index, char c) {
       if (index >= used) {
           throw new IndexOutOfBoundsException(""+index);
       }
       array[index] = c;
   }
    
    /**
     * Delete the character at index
     * @param index the index of the character to delete.
     */
    public void deleteCharAt(final int index) {
        if (index >= this.used) {
            throw new IndexOutOfBoundsException(""+index);
        }
        used --;
        for (int i = index; i < used; i++) {
            array[i] = array[i+1];
        }
    }

    /** 
     * Deletes the characters in a substring of this StrBuilder. 
     * The substring begins at the specified start index (inclusive) 
     * and extends to the character at index end - 1 or to the end of 
     * the StrBuilder if no such character exists. If start is equal to 
     * end, no change is made. 
     * @param start - the beginning index, inclusive. 
     * @param end - the ending index, exclusive. 
     * @return this StrBuilder object. 
    */
    public StrBuilder delete(int start, int end) {
        if (start < 0)
            throw new StringIndexOutOfBoundsException(start);
        // An end past the length is clamped rather than rejected, like StringBuilder.delete. A
        // start beyond the clamped end throws.
        if (end > used)
            end = used;

        if ( start > end)
            throw new StringIndexOutOfBoundsException();

        if (start < end) {
            System.arraycopy(array, end, array, start, used-end);
            used -= (end - start);
        }
        return this;
    }
    /**
     * Copy characters from the StrBuilder into a character array.
     * @param startIndex start copying from
     * @param endIndex end copying at
     * @param target the target character array to copy into
     * @param offset start copying at
     */
    public void getChars(int startIndex, int endIndex, char[] target, int offset) {
        // Only endIndex is checked against used. startIndex and the target bounds are left to
        // System.arraycopy.
        if (endIndex > used) {
            throw new StringIndexOutOfBoundsException(endIndex);
        }
        System.arraycopy(array, startIndex, target, offset, endIndex-startIndex);
    }
    
    /**
     * Return a substring of the StrBuilder
     * @param startIndex start copying at
     * @return the substring from start to end of buffer.
     */
    public String substring(int startIndex) {
        return substring(startIndex, used);
    }

    /**
     * Return a substring of the StrBuilder
     * @param startIndex start copying from
     * @param endIndex end copying at
     * @return the substring
     */
    public String substring(int startIndex, int endIndex) {
        if (endIndex > used) {
            throw new StringIndexOutOfBoundsException(endIndex);
        }
        return new String(array, startIndex, endIndex-startIndex);
    }

    /**
     * Returns the internal array of the StrBuilder instance.
     */
    public char[] getInternalArray() {
        return array;
    }
    
    /**
     * Returns true if the StrBuilder contains no characters.
     */
    public boolean isEmpty() {
       return used == 0;
    }
    
    /**
     * Tests whether the string only contains whitespace characters.
     * @return true if the string consists only of whitespace characters.
     */
    public boolean isWhitespace() {
        return isWhitespace(array, 0, used);
    }

    /**
     * Tests whether the string only contains whitespace characters.
     * @param ch the source array to test.
     * @param start the point in the array to start from.
     * @param len the length to check.
     * @return true if the first len characters of the array consists only of whitespace characters starting at start.
     */
    public static boolean isWhitespace(char[] ch, int start, int len) {
        int i = start;
        while (i < start+len) {
            switch(ch[i]) {
            case ' ': 
                    i++;
                    break;
            case '\n': 
                    i++;
                    break;
            case '\t': 
                    i++;
                    break;
            case '\r': 
                    i++;
                    break;
            default:
                    return false;
            }
        }
        return true;
    }
        /**
         * Returns the output string with the trimChars removed from the start and end.
         * @param trimChars the characters to removed from the string.
         * @return the trimed string.
         */
        public String toTrimmedString(String trimChars) {
            int start = 0;
            int end = used;
            while (start< end && trimChars.indexOf(array[start])!=-1) {
                start++;
            }
            while (start< end && trimChars.indexOf(array[end-1])!=-1) {
                end--;
            }     
            return new String(array, start, end-start);
        }

        public String toString() {
            return new String(array, 0, used);
        }

    /**
     * Determines if this StrBuilder begins with the specified prefix.
     * @param prefix the possible prefix.
     * @return true if this StrBuilder begins with the specified prefix.
     */
     public boolean startsWith(String prefix) {
         return startsWith(prefix, 0);
     }
    
    /**
     * Determines if this StrBuilder begins with the specified prefix at the specified offset.
     * @param prefix the possible prefix.
     * @param offset the offset into the array.
     * @return true if this StrBuilder begins with the specified prefix.
     */
    public boolean startsWith(String prefix, int offset) {
        // An offset that overruns the content returns false instead of throwing.
        if (prefix.length() + offset > used) {
            return false;
        }
        int i;
        for (i = 0; i < prefix.length(); i++) {
            if (prefix.charAt(i) != array[i+offset]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines if this StrBuilder ends with the specified character.
     * @param ch last character to test.
     * @return true if this StrBuilder ends with ch.
     */
    public boolean endsWith(char ch) {
        if (used == 0) {
            return false;
            }
        return array[used-1] == ch;
        }

    /**
     * Determines if this StrBuilder ends with the specified suffix.
     * @param cs the possible suffix.
     * @return true if this StrBuilder ends with cs.
     */
    public boolean endsWith(CharSequence cs) {
        if (cs.length() > used) {
            return false;
            }
        int i = 0;
        for (int j = used - cs.length(); j < used; j++) {
            if (array[j] != cs.charAt(i)) {
                return false;
                }
            i++;
            }
        return true;
        }


    /**
     * Determines if this StrBuilder ends with the specified suffix.
     * @param chrs the possible suffix.
     * @return true if this StrBuilder ends with chrs.
     */
    public boolean endsWith(char[] chrs) {
        if (used < chrs.length) {
            return false;
            }
        int i = 0;
        for (int j = used - chrs.length; j < used; j++) {
            if (array[j] != chrs[i]) {
                return false;
                }
            i++;
            }
        return true;
        }

    /**
     * Gets the position of a character in the StrBuilder leftside up.
     * @param arg the character to search for.
     * @return the index of the character, or -1 if not found.
     */
    public int indexOf(final char arg) {
        return indexOf(arg, 0);
    }

    /**
     * Gets the position of a character in the StrBuilder leftside up.
     * @param arg the character to search for.
     * @param fromIndex the position to start searching at.
     * @return the index of the character, or -1 if not found.
     */
    public int indexOf(final char arg, final int fromIndex) {
        for (int i = fromIndex; i < used; i++) {
            if (array[i] == arg) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the position of a character in the StrBuilder rightside up.
     * @param arg the character to search for.
     * @return the index of the character, or -1 if not found.
     */
    public int lastIndexOf(final char arg) {
        for (int i = used-1; i >=0; i--) {
            if (array[i] == arg) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the position of a CharSequence in the StrBuilder leftside up.
     * @param arg the CharSequence to search for.
     * @return the index of the character, or -1 if not found.
     */
    public int indexOf(final CharSequence arg) {
        return indexOf(arg, 0);
    }

    /**
     * Gets the position of a CharSequence in the StrBuilder leftside up.
     * @param arg the CharSequence to search for.
     * @param fromIndex the position to start searching at.
     * @return the index of the sequence, or -1 if not found.
     */
    public int indexOf(final CharSequence arg, final int fromIndex) {
        // A search string longer than the content makes limit negative, so the loop never runs and
        // -1 is returned. An empty search string matches at fromIndex whenever fromIndex is at
        // most used.
        int limit = used - arg.length();
        int outer = fromIndex;
        outCmp: while (outer <= limit) {
            for (int i = 0; i < arg.length(); i++) {
                if (arg.charAt(i) != array[outer+i]) {
                        outer++;
                        continue outCmp;
                    }
                }
            return outer;
            }
        return -1;
        }
    
    /**
     * Expand the capacity of the array.
     * @param extra the number of extra characters to add.
     */
    public void expandCapacity(final int extra) {
        // Growth doubles the array, unless doubling still falls short, in which case it grows to
        // used plus twice the request. For example, length 60 with 58 used and 10 extra gives 120,
        // while length 4 with 4 used and 100 extra gives 204.
        int newlen = array.length * 2;
        if (newlen < used + extra) {
            newlen = used + extra * 2;
            }
        resize(newlen);
        }

    /**
     * Pack the array, i.e. remove any excess.
     */
    public void pack() {
        resize(used);
    }

    /**
     * Change the size of the underlying array to contain size characters.
     * @param size the size of the resulting array.
     */
    private void resize(final int size) {
        // Returns early when the size is unchanged, so pack() on a full buffer allocates nothing.
        // Only the first used characters are copied, so size must be at least used.
        if (array.length == size) {
            return;
            }
        char[] array2 = new char[size];
        System.arraycopy(array, 0, array2, 0, used);
        array = array2;
        }

    /**
     * Returns a subsequence of the StrBuilder.
     * @param start the position to start copying from.
     * @param end the position to end.
     * @return the subsequence
     */
    public CharSequence subSequence(int start, int end) {
        StrBuilder ret = new StrBuilder(end - start);
        ret.append(array, start, end-start);
        return ret;
    }
    
    /**
     * Returns a substring of the StrBuilder.
     * @param offset the position to start copying from.
     * @param len the length.
     * @return the substring
     */
    public String toString(int offset, int len) {
        return new String(array, offset, len);
    }
    
    /**
     * Returns the maximum line length in the buffer
     * @return the max length
     */
    public int getMaxLineLength() {
        int prevNL;
        int nextNL;
        // Lines are split on '\n', and a trailing '\r' is not counted in the length. For example,
        // "ab\r\ncde" gives 3.
        int maxLineLength = 0;
        prevNL = -1;
        while (prevNL < used) {
            nextNL = indexOf('\n', prevNL + 1);
            if (nextNL == -1) {
                nextNL = used;
            }
            // With a preceding '\r', prevNL is moved forward one so that the '\r' is not
            // counted. A buffer that
            // ends in '\n' loops once more and measures an empty line.
            if (nextNL > 0 && charAt(nextNL-1) == '\r') {
                prevNL++;
            }
            maxLineLength = Math.max(maxLineLength, nextNL - prevNL - 1);
            prevNL = nextNL;
        }
        return maxLineLength;
    }
    
    /**
     * Wraps the string value into an buffer, replacing a space with a new line once the maximum line length is reached.
     * @param value the string to wrap.
     * @param len the maximum line length.
     */
    public static StrBuilder wrapTo(String value, int len) {
        StrBuilder buffer = new StrBuilder(value.length() + 20);
        int curLineLen = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A line breaks only at a space, and only once len characters have been written since
            // the last newline. The space is replaced by the newline, and words longer than len
            // are never split.
            if (curLineLen >= len && c == ' ') {
                buffer.append('\n');
                curLineLen = 0;
            } else {
                buffer.append(c);
                if (c == '\n') {
                    curLineLen = 0;
                } else {
                    curLineLen++;
                }
            }
        }
        return buffer;
    }
    
    /**
     * Removes all occurrences of a character from this StrBuilder.
     * @param c the character to remove.
     * @return ref to the StrBuilder with character removed.
     */
    public StrBuilder removeAll(final char c) {
        int size = used;
        // Compacts in place: used is reset and the kept characters are written back over the front
        // of the array, so no second buffer is needed.
        used = 0;
        for (int i = 0; i < size; i++) {
            if (array[i] != c) {
                array[used++] = array[i];
            }
        }
        return this;
    }

    /**
     * Removes all occurences of characters within a string
     * @param s String that if found will be removed
     * @return a StrBuilder with characters supplied in s removed
     */
    public StrBuilder removeAll(final String s) {
    	int size = used;
    	used = 0;
    	for (int i = 0; i < size; i++) {
    		if (s.indexOf(array[i]) == -1)
    			array[used++] = array[i];
    	}
    	return this;
    }
    
    /**
     * Replaces corresponding occurrences of old character with 
     * occurrences of new character.
     * @param oldChar - the old character. 
     * @param newChar - the new character 
     */
     public void replaceAll(final char oldChar, final char newChar) {
         for (int i = 0; i < used; i++) {
             if (array[i] == oldChar) {
                 array[i] = newChar;
             }
         }
     }

    /**
     * Replaces the source CharSequence with the target Character sequence.
     * @param source CharSequence to search for and replace.
     * @param target CharSequence to replace source with.
     * @return StrBuilder object with the replacements complete
     */
    public StrBuilder replace (final CharSequence source, final CharSequence target) {
        if (source.length() == 0) {
            return this;
        }
        // The target is copied into a char array before any changes, so the replacement text stays
        // fixed even if target reads from this same buffer.
        char[] tbuf = new char[target.length()];
        for( int i=0; i<target.length(); i++ )
            tbuf[i] = target.charAt(i);
        int left = 0;

        while (true) {
            left = indexOf(source,left);
            if (left == -1)
                return this;
            // Capacity is ensured before each replacement, because each one can lengthen the
            // content by the difference between target and source lengths.
            ensureCapacity(used-source.length()+tbuf.length);
            if (source.length() != tbuf.length)
                System.arraycopy(array, left + source.length(), array, left + tbuf.length, used-left-source.length());
            if (tbuf.length > 0)
                System.arraycopy(tbuf, 0, array, left, tbuf.length);
            used += (tbuf.length - source.length());
            // Searching resumes after the inserted text, so a target that contains source is never
            // replaced again and the loop cannot run forever.
            left += tbuf.length;
        }
    }

    /**
     * Return the leading digits of the data as integer and remove those digits from the buffer.
     * @return the integer value.
     */

    public int stripInt()
    {
        int ret = 0;
        int termLoc=0;
        while (termLoc<used ) {
            char c = array[termLoc];
            // Parsing stops at the first non-digit, and the remaining characters are shifted to
            // the front. No digits gives 0, with the buffer unchanged. Long digit runs overflow
            // int silently.
            if (c<'0' || c >'9') {
                used -= termLoc;
                System.arraycopy(array, termLoc, array, 0, used);
                return ret;
            }
            // 48 is the code of '0'.
            ret = (ret*10) +(c - 48);
            termLoc++;
        }
        used = 0;
        return ret;
    }

    /**
     * Return string up to the given stop character.
     * @param stop character to stop at.
     * @return the leading string.
     */

    public String stripString(char stop)
    {
        int termLoc=indexOf(stop);
        if (termLoc<0)
            termLoc = used;
        String ret = toString(0, termLoc);
        
        // The stop character itself is removed along with the returned text. If it is absent, the
        // whole buffer is returned and cleared.
        if (termLoc == used)
            used = 0;
        else
            delete(0, termLoc+1);
            
        return ret;         
    }
    /**
     * Return the leading name characters (letters, digits, '-' and '_') and remove them from the buffer.
     * @return the leading string.
     */

    public String stripName() {
       int termLoc=0;
       while (termLoc < used && (array[termLoc] == '-' || array[termLoc] == '_' || Character.isLetterOrDigit(array[termLoc])))
          termLoc++;

       String ret = toString(0, termLoc);
       delete(0, termLoc);
           
       return ret;         
    }
    /**
     * Return first character and remove it from the buffer.
     * @return the character
     */
    public char stripChar () {
        // An empty buffer throws from charAt.
        char c = charAt(0);
        deleteCharAt (0);
        return c;
    }

    /**
     * Tests to see whether the entire buffer matches the given regular expression.
     * @param regex the regular expression to match.
     * @return true on a match.
     */ 
    public boolean matches(String regex) {
        return toString().matches(regex);
    }

    /**
     * Returns the nth section of the buffer, seperated by sep.
     * @param count the number of section to return, starting at 1.
     * @param sep character seperator.
     * @param esc character escape
     * @return the substring
     */
    public String nth(final int count, final char sep, final char esc) {
        
        int[] posend = nthImpl(array, used, count, sep, esc);
        if (posend == null) return null;
        return new String(array, posend[0], posend[1] - posend[0]);
        }
        
    /**
     * Returns the nth section of the mth section of the buffer, seperated by sep.
     * @param count1 the number of the outer section, starting at 1.
     * @param sep1 outer character seperator.
     * @param count2 the number of the inner section to return, starting at 1.
     * @param sep2 inner character seperator.
     * @param esc character escape
     * @return the substring
     */
    public String nnth (final int count1, final char sep1, final int count2, final char sep2, final char esc) {
        int[] posend = nthImpl(array, used, count1, sep1, esc);
        if (posend == null) return null;
        char[] portion = new char[posend[1] - posend[0]];
        System.arraycopy(array, posend[0], portion, 0, posend[1] - posend[0]);
        posend = nthImpl(portion, posend[1] - posend[0], count2, sep2, esc);
        if (posend == null) return null;
        return new String(portion, posend[0], posend[1] - posend[0]);
    }
        
        /**
         * Return the nth element within the intial buffer.
         * @param array the buffer to parse
         * @param used the length of the buffer to consider
         * @param count the number of section to return, starting at 1.
         * @param sep character seperator.
         * @param esc character escape
         * @return an array with the start and end locations in the buffer.
         */
        private static int[] nthImpl(final char[] array, final int used, int count, final char sep, final char esc) {
        // count is 1-based and is decremented here, so 0 selects the first section.
        if (count-- <= 0) throw new IndexOutOfBoundsException("nth argument must be >0");

        int pos = 0;
        while (count >= 0 && pos < used) {
            int end = pos;
            while(end < used && !(array[end] == sep && (end == 0 || array[end-1] != esc))) end++;
            if (count==0) return new int[] {pos, end};
            pos = end + 1;
            count --;
        }
        // null means the buffer has fewer than count sections. An empty buffer always gives null.
        return null;
    }

    /**
     * Gets the position of a special markup character.
     * @return the index of the character, or -1 if not found.
     */
    public int indexMarker() {
        for (int a = 0; a < used; a++) {
            if (array[a] == '?' || array[a] == '!' || array[a] == '~') {
                return a;
            }
        }
        return -1;
    }

    /**
     * Trims characters off the start and end of buffer
     * @param left characters to remove from start of buffer
     * @param right characters to remove from end of buffer
     */
        public void trim(final String left, final String right) {

                int edge = 0;
                if (left != null && left.length() > 0) {
                        while(edge < used && left.indexOf(this.array[edge]) > -1)
                                edge++;
                }

                if (right != null && right.length() > 0) {
                        // Stripping from the right stops at edge, so a buffer made entirely of
                        // trim characters ends up empty rather than negative.
                        while(edge < used && right.indexOf(this.array[used - 1]) > -1)
                                used--;
                }

                if (edge > 0) {
                        // The left trim is applied last by shifting the remaining characters down
                        // to index 0.
                        System.arraycopy(array, edge, array, 0, used - edge);
                }
                used -= edge;
        }

    /**
     * Trims repeated characters off the start and end of buffer
     * @param left character to remove from start of buffer
     * @param right character to remove from end of buffer
     */
        public void trim(final Character left, final Character right) {

                int edge = 0;
                if (left != null) {
                        while(edge < used && this.array[edge] == left.charValue())
                                edge++;
                }

                if (right != null) {
                        while(edge < used && this.array[used - 1] == right.charValue())
                                used--;
                }

                if (edge > 0) {
                        System.arraycopy(array, edge, array, 0, used - edge);
                }
                used -= edge;
        }
}
