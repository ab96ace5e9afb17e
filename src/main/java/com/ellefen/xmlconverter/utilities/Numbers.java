package com.ellefen.xmlconverter.utilities;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/********************************************************************************
 * Number routines
 ********************************************************************************
 * This handles number manipulation
 ********************************************************************************/
public class Numbers
    {
    /********************************************************************************
     * Fetch the system decimal separator
     *
     * @return      Character
     ********************************************************************************
     * Fetch the system decimal separator
     */
    public static char getSystemDecimal ()
        {
        return m_systemDecimal;
        }

    private static final char m_systemDecimal;
    static
        {
        // Zero marks a separator that could not be read, because the default format is not a
        // DecimalFormat.
        char systemDecimal = 0;
        char systemThousands = 0;
        // Get the system decimal separator
        NumberFormat nf = NumberFormat.getNumberInstance();
        DecimalFormatSymbols dfs = null;
        if (nf instanceof DecimalFormat)
            dfs = ((DecimalFormat)nf).getDecimalFormatSymbols();
        if (dfs != null)
            {
            systemDecimal = dfs.getDecimalSeparator();
            systemThousands = dfs.getGroupingSeparator();
            }
        // Both separators fall back to '.' when the locale gives none.
        if (systemDecimal == 0) systemDecimal = '.';
        if (systemThousands == 0) systemThousands = '.';
        m_systemDecimal = systemDecimal;
        m_systemThousands = systemThousands;
        }

    private static final char m_systemThousands;
    /********************************************************************************
     * Fetch the system thousands separator
     *
     * @return      Character
     ********************************************************************************
     * Fetch the system thousands separator
     */
    public static char getSystemThousands ()
        {
        return m_systemThousands;
        }

    /********************************************************************************
     * Rescale number
     *
     * @param      input            Input number
     * @param      scale            Scale factor (negative to move the decimal to the right)
     * @param      dec              Code point for decimal
     * @param      trim             True to remove trailing zeros
     * @return     Resultant string
     ********************************************************************************
     * Rescale number
     */
    public static String rescale (CharSequence input, int scale, char dec, boolean trim)
        {
        if (input.length() == 0)
            return scale == 0 ? input.toString() : "0";
        // movePointLeft with a negative scale moves the point right; toPlainString keeps exponent
        // notation out, e.g. "1234" with scale 2 gives "12.34", with scale -2 gives "123400".
        String sinput = scale == 0 ? input.toString() : new BigDecimal (input.toString()).movePointLeft(scale).toPlainString();
        if (dec != '.') sinput = sinput.replace('.',dec);
        if (trim)
            {
            int index = sinput.indexOf(dec);
            // Zeros are stripped only when a decimal separator is present past the first
            // character, so "1200" keeps its zeros while "12.500" becomes "12.5".
            if (index > 0)
                while (sinput.charAt(sinput.length()-1) == '0')
                    sinput = sinput.substring(0,sinput.length()-1);
            // A separator left at the end after stripping is dropped too, so "12.000" becomes
            // "12".
            if (sinput.length() > 0 && sinput.charAt(sinput.length()-1) == dec)
                sinput = sinput.substring(0,sinput.length()-1);
            }
        return sinput;
        }

    /********************************************************************************
     * Random
     *
     * @param      lo               Lowest value
     * @param      hi               Highest value
     * @return     Random number in this range
     ********************************************************************************
     * Random
     */
    public static int random (int lo,int hi)
        {
        // Both bounds are inclusive: hi-lo+1 slots are spread over [0,1), so lo=1, hi=6 yields 1
        // through 6.
        return (int)Math.floor(lo + ((hi-lo+1) * Math.random()));
        }

    /********************************************************************************
     * Generate ordinal
     *
     * @param      number           Number to ordinalize
     * @param      word             True to generate a word
     * @return     Ordinalized number
     ********************************************************************************
     * Generate ordinal
     */
    public static String ordinal (int number,boolean word)
        {
        // Words are produced only for 0 through 10; any other value falls through to the numeric
        // suffix form even when a word was asked for.
        if (word)
            switch (number)
                {
                case  0: return "zeroth";
                case  1: return "first";
                case  2: return "second";
                case  3: return "third";
                case  4: return "fourth";
                case  5: return "fifth";
                case  6: return "sixth";
                case  7: return "seventh";
                case  8: return "eighth";
                case  9: return "nineth";
                case 10: return "tenth";
                }

        // The teens take "th" whatever their last digit, so 11, 112 and 213 become "11th", "112th"
        // and "213th" rather than "st", "nd" or "rd".
        switch (number % 100)
            {
            case 11:
            case 12:
            case 13: return Integer.toString (number) + "th";
            }

        // For negative numbers the remainder is negative, so no case matches and "-1" becomes
        // "-1th".
        switch (number % 10)
            {
            case 1: return Integer.toString (number) + "st";
            case 2: return Integer.toString (number) + "nd";
            case 3: return Integer.toString (number) + "rd";
            }

        return Integer.toString (number) + "th";
        }

    /********************************************************************************
     * Stringize an integer, forcing a two digit value
     *
     * @param      number           Number
     * @return     String in the range "00" to "99"
     ********************************************************************************
     * Stringize an integer, forcing a two digit value
     */
    public static String twoTagDigits (int number)
        {
        // Zero and negative values give an empty string, not "00".
        if (number <= 0) return "";
        // Values above 9 are returned unpadded, so 123 gives "123".
        if (number > 9) return Integer.toString (number);

        char[] cch = new char[2];
        cch[0] = '0';
        cch[1] = (char)('0' + number);
        return new String (cch);
        }

    /********************************************************************************
     * Convert string to integer. This will allow for leading or trailing spaces.
     *
     * @param      s         String
     * @return     Integer value.
     ********************************************************************************
     * Convert string to integer. This will allow for leading or trailing spaces.
     */
    public static final int toInteger (CharSequence s)
        {
        return s == null ? 0 : toInteger (10,s,0,s.length());
        }

    /********************************************************************************
     * Convert string to integer. This will allow for leading or trailing spaces.
     *
     * @param      nbase     Number base
     * @param      s         String
     * @return     Integer value.
     ********************************************************************************
     * Convert string to integer. This will allow for leading or trailing spaces.
     */
    public static final int toInteger (int nbase,CharSequence s)
        {
        return s == null ? 0 : toInteger (nbase,s,0,s.length());
        }

    /********************************************************************************
     * Convert string to integer. This will allow for leading or trailing spaces.
     *
     * @param      s         String
     * @param      offset    Starting offset
     * @return     Integer value.
     ********************************************************************************
     * Convert string to integer. This will allow for leading or trailing spaces.
     */
    public static final int toInteger (CharSequence s,int offset)
        {
        return s == null ? 0 : toInteger (10,s,offset,s.length()-offset);
        }

    /********************************************************************************
     * Convert string to integer. This will allow for leading or trailing spaces.
     *
     * @param      nbase     Number base
     * @param      s         String
     * @param      offset    Starting offset
     * @param      length    Length, or negative for entire string
     * @return     Integer value.
     ********************************************************************************
     * Convert string to integer. This will allow for leading or trailing spaces.
     */
    public static final int toInteger (int nbase,CharSequence s,int offset,int length)
        {
        if (s == null) return 0;
        int left  = offset;
        // A negative length means to the end of the string; the right bound is then clamped so an
        // overlong length cannot index past the end.
        int right = length < 0 ? s.length() : offset + length;
        if (right > s.length()) right = s.length();
        while (left < right && (s.charAt(left) == ' ' || s.charAt(left) == '\t')) ++left;
        int val = 0, neg = 0;
        if (left < right)
            {
            char c = s.charAt(left);
            // A leading '+' or '-' is consumed once; neg stays 0 when there is no sign, and only
            // -1 negates the result.
            if (c == '+' || c == '-')
                {
                neg = c == '-' ? -1 : 1;
                ++left;
                }
            }
        while (left < right)
            {
            char c = s.charAt(left++);
            int digit = Numbers.fromAny (c);
            // Parsing stops at the first character that is not a digit in this base, so trailing
            // spaces or text are ignored and "12ab" in base 10 gives 12; no overflow check is
            // made.
            if (digit < 0 || digit >= nbase) break;
            val = val * nbase + digit;
            }

        return neg == -1 ? -val : val;
        }

    /********************************************************************************
     * Convert string to long. This will allow for leading or trailing spaces.
     *
     * @param      nbase     Number base
     * @param      s         String
     * @return     Long value.
     ********************************************************************************
     * Convert string to long. This will allow for leading or trailing spaces.
     */
    public static final long toLong(int nbase, CharSequence s)
        {
        if (s == null)
            return 0L;

        int left = 0;
        // Both branches yield the full length, so the whole string is always scanned.
        int right = s.length() < 0 ? s.length() : s.length();
        if (right > s.length()) right = s.length();
        while (left < right && (s.charAt(left) == ' ' || s.charAt(left) == '\t')) ++left;
        long val = 0;
        int neg = 0;
        if (left < right)
            {
            char c = s.charAt(left);
            if (c == '+' || c == '-')
                {
                neg = c == '-' ? -1 : 1;
                ++left;
                }
            }
        while (left < right)
            {
            char c = s.charAt(left++);
            int digit = Numbers.fromAny(c);
            // As in toInteger, the first character outside the base ends the scan and the value is
            // not checked for overflow.
            if (digit < 0 || digit >= nbase)
                break;
            val = val * nbase + digit;
            }

        return neg == -1 ? -val : val;
        }

    /********************************************************************************
     * Create a string representation of a number
     *
     * @param      number         Number to stringize
     * @param      base           Base
     * @param      padding        Padding length
     * @return     String value
     ******************************************************************************/
    public static String toString (int number,int base,int padding)
        {
        // Zero with a small padding is served from the table; index 0 and 1 both give "0", and
        // index 2 gives "00".
        if (number == 0 && padding < s_paddedZero.length) return s_paddedZero[padding];
        // 33 characters hold 32 binary digits plus a sign, the longest output for an int in base 2
        // without padding.
        final int TOP   = 33;
        int       top   = TOP;
        char[]    cbuf  = new char[TOP];
        boolean   sign  = number < 0;
        if (sign) number = -number;
        String    set;
        // A negative base selects upper-case digits; its absolute value is the radix, so -16 gives
        // hexadecimal with "ABCDEF".
        if (base < 0)
            {
            set = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            base = -base;
            }
        else
            set = "0123456789abcdefghijklmnopqrstuvwxyz";
        // A zero number reaching here writes no digits, so with padding 0 it relies on the table
        // above.
        while (number > 0)
            {
            int d  = number % base;
            number = (number - d) / base;
            cbuf[--top] = set.charAt(d);
            }
        while ((TOP - top) < padding) cbuf[--top] = '0';
        if (sign) cbuf[--top] = '-';
        return new String (cbuf,top,TOP-top);
        }

    public static String[] s_paddedZero = new String[]
        {
        "0", "0", "00", "000", "0000", "00000", "000000", "0000000", "00000000"
        };

    /********************************************************************************
     * Convert char to hex
     *
     * @param      c         Character
     * @return     Hex value
     ********************************************************************************
     * Convert char to hex
     */
    public static final int fromHex (char c)
        {
        int hex = Numbers.fromAny (c);
        // Letters past 'f' or 'F' map above 15 and are rejected, as are non-alphanumerics
        // returning -1.
        return hex > 15 ? -1 : hex;
        }

    /********************************************************************************
     * Convert char to any base
     *
     * @param      c         Character
     * @return     Value
     ********************************************************************************
     * Convert char to any base
     */
    public static final int fromAny (char c)
        {
        // Digits map to 0-9 and letters of either case to 10-35, so bases up to 36 can be parsed.
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'A' && c <= 'Z') return c -'A' + 10;
        if (c >= 'a' && c <= 'z') return c -'a' + 10;
        return -1;
        }

    /********************************************************************************
     * Convert byte to hex string
     *
     * @param      b         Byte
     * @return     Hex string
     ********************************************************************************
     * Convert byte to hex string
     */
    public static final String toHexPair (byte b)
        {
        // The mask after the shift drops sign-extension bits, so a negative byte such as -1 gives
        // "FF".
        return new String (new char[] { "0123456789ABCDEF".charAt((b >> 4) & 0x0F),
                                        "0123456789ABCDEF".charAt(b & 0x0F) } );
        }
    }
