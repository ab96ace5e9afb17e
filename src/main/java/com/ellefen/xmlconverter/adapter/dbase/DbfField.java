/*
 * Holds one dBASE column's description (name, type code, length, offset, decimals) and its current
 * text value, and turns that value into the fixed-width characters stored in a record. getStorage
 * picks the encoding from the type code: hex bytes, left-aligned text, YYYYMMDD dates,
 * right-aligned numbers or a T/F flag. It relies on formatNumber, padNumber, getInteger and
 * checkDate for this. Static helpers also derive column names from XML element names and read
 * little-endian unsigned integers from header bytes.
 */
package com.ellefen.xmlconverter.adapter.dbase;

import com.ellefen.xmlconverter.exception.InvalidFormatException;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

class DbfField {
    private String m_name = null;

    public void setName(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    /**
     * Cuts the name to 11 characters, then rewrites it in place. Digits after the first position
     * and upper-case letters stay, and lower-case ASCII (plus the Latin-1 lower-case range when
     * cp1252allowed) moves up 32 code points to upper case. Anything else becomes 'X' at either
     * end or the special character inside, so "my-field" gives "MY_FIELD" and "1st.x." gives
     * "XST_XX".
     */
    private static String makeName(String localName, char special, boolean cp1252allowed) {
        StrBuilder ns = new StrBuilder(localName);
        if (ns.length() > 11) ns.setLength(11);
        for (int i = 0; i < ns.length(); i++) {
            char c = ns.charAt(i);
            // Digits (not first), upper-case letters are kept; lower-case letters are shifted to upper case
            if (
                (i > 0 && c >= '0' && c <= '9') ||
                (c >= 'A' && c <= 'Z') ||
                (cp1252allowed && c >= '\u00C0' && c <= '\u00D6') ||
                (c >= '\u00D8' && c <= '\u00DE')
            ) continue;
            else if (
                (c >= 'a' && c <= 'z') ||
                (cp1252allowed && c >= '\u00E0' && c <= '\u00F6') ||
                (c >= '\u00F8' && c <= '\u00FE')
            ) {
                c = (char)(c - 32);
            }
            else c = (i == 0 || i == ns.length() - 1 ? 'X' : special);
            ns.setCharAt(i, c);
        }
        return ns.toString();
    }

    /**
     * Same rules as makeThreeName but with cp1252allowed false, so the ranges that depend on that
     * flag are replaced instead of kept or folded.
     */
    public static String makeTwoName(String localName) {
        return makeName(localName, '_', false);
    }

    public static String makeThreeName(String localName) {
        return makeName(localName, '_', true);
    }

    /**
     * Type code letter; getStorage handles C, N, F, D, L, B, G and M. It is kept as a char for
     * comparison with literals but passed in and out as one byte.
     */
    private char m_type = (char) 0x00;

    public void setType(byte type) {
        m_type = (char) type;
    }

    public byte getType() {
        return (byte) m_type;
    }

    /**
     * Stored column width in bytes; getStorage pads or truncates C, N and F values to it.
     */
    private int m_length = 0;

    public void setLength(int length) {
        m_length = length;
    }

    public int getLength() {
        return m_length;
    }

    private int m_offset = 0;

    public void setOffset(int offset) {
        m_offset = offset;
    }

    public int getOffset() {
        return m_offset;
    }

    private int m_decimals = 0;

    public void setDecimals(int decimals) {
        m_decimals = decimals;
    }

    public int getDecimals() {
        return m_decimals;
    }

    /**
     * Shared one-character results returned for recognised logical values.
     */
    private static StrBuilder sbTRUE  = new StrBuilder("T");
    private static StrBuilder sbFALSE = new StrBuilder("F");

    private StrBuilder m_value = null;

    public void setValue(String value) {
        m_value = new StrBuilder(value);
    }

    public void setValue(StrBuilder value) {
        m_value = value;
    }

    public StrBuilder getValue() {
        return m_value;
    }

    public StrBuilder getStorage() throws InvalidFormatException {
        // Starts from a blank of the stored width: 1 for L, 10 for B, G and M, otherwise m_length.
        // A type not in the switch, or an L value matching no known spelling, therefore comes back
        // as spaces of that width.
        StrBuilder sb = getSpacer(m_type == 'L'
            ? 1
            : "BGM".indexOf(m_type) == -1 // Not BGM
                ? m_length
                : 10
        );
        switch(m_type) {
            case 'B': // Fall thru
            case 'G': // Fall thru
            case 'M':
                {
                    // Reads hex digits from the end of the value, pairing each with the digit to
                    // its left into one byte written right to left into a 10-character blank.
                    // Non-hex characters are skipped and a leftover single digit is dropped, so
                    // "1A2" gives nine spaces followed by the char 0xA2.
                    boolean b     = true;
				    int     hex   = 0;
                    int     pos   = 10;
                    sb = getSpacer(pos);
					for (int i=m_value.length()-1; i>=0 && pos>0; i--) {
						int digit = oneHex(m_value.charAt(i));
						if (digit != -1) {
		                    if (b) hex = digit;
		                    else {
		                        hex = 0x10 * digit + hex;
		                        sb.setCharAt(--pos,(char)hex);
		                    }
							b = !b;
						}
					}
                }
                break;
            case 'C': // Left align, pad or truncate to length
                // Works on m_value itself, so the stored value is truncated or space-padded in
                // place to exactly m_length characters.
                sb = m_value;
                if (m_value.length() >= m_length) sb.setLength(m_length);
                else {
                    sb.ensureCapacity(m_length);
                    for (int i=sb.length(); i<m_length; i++) sb.append(' ');
                }
                break;
            case 'D': // YYYYMMDD
                sb = getSpacer(8);
                // An empty value stays as eight spaces.
                if (m_value == null || m_value.length() == 0) break;
                int y = 0, m = 0, d = 0;
                boolean packed = m_value.length() >= 8;
                // The fixed YYYYMMDD form applies only when the first eight characters are all
                // digits; a value shorter than eight characters is read as runs of digits.
                for (int i=0; i<8 && packed; i++) packed = m_value.charAt(i) >= '0' && m_value.charAt(i) <= '9';
                if (packed) {
                    y = getInteger(m_value, 0, 4);
                    m = getInteger(m_value, 4, 2);
                    d = getInteger(m_value, 6, 2);
                }
                else {
                    // Three times over, skips non-digits and then reads a run of digits, so
                    // "7-8-9" gives year 7, month 8, day 9 and ends as "00070809".
                    int p = 0;
                    for (; p<m_value.length() && (m_value.charAt(p) < '0' || m_value.charAt(p) > '9'); p++);
                    for (; p<m_value.length() && (m_value.charAt(p) >= '0' && m_value.charAt(p) <= '9'); ) y = y * 10 + m_value.charAt(p++) - '0';
                    for (; p<m_value.length() && (m_value.charAt(p) < '0' || m_value.charAt(p) > '9'); p++);
                    for (; p<m_value.length() && (m_value.charAt(p) >= '0' && m_value.charAt(p) <= '9'); ) m = m * 10 + m_value.charAt(p++) - '0';
                    for (; p<m_value.length() && (m_value.charAt(p) < '0' || m_value.charAt(p) > '9'); p++);
                    for (; p<m_value.length() && (m_value.charAt(p) >= '0' && m_value.charAt(p) <= '9'); ) d = d * 10 + m_value.charAt(p++) - '0';
                }
                // All-zero parts mean no date, leaving the eight spaces.
                if (d == 0 && m == 0 && y == 0) break;
                checkDate(m_value, y, m, d);
                sb.delete(0,sb.length());
                sb.append(padNumber(y, 4, true));
                sb.append(padNumber(m, 2, true));
                sb.append(padNumber(d, 2, true));
                break;
            case 'F': // Fall thru
            case 'N':
               sb = formatNumber(m_value.toString(), m_length, m_decimals);
               break;
            case 'L':
                {
                    // Upper-casing first lets "yes", "Yes" and "YES" match the same entry.
                    String l = m_value.toString().toUpperCase();
                    if (
                        l.equals("T")     ||
                        l.equals("Y")     ||
                        l.equals("TRUE")  ||
                        l.equals("YES")   ||
                        l.equals(".Y.")   ||
                        l.equals(".T.")
                    ) sb = sbTRUE;
                    else if (
                        l.equals("F")     ||
                        l.equals("N")     ||
                        l.equals("FALSE") ||
                        l.equals("NO")    ||
                        l.equals(".N.")   ||
                        l.equals(".F.")
                    ) sb = sbFALSE;
                }
                break;
        }
        return sb;
    }

    /**
     * Returns 0 to 15 for a hex digit in either case, or -1 so the caller can skip the character.
     */
    int oneHex(char c) {
        if ( c >= '0' && c <= '9') return c - '0';
        if ( c >= 'A' && c <= 'F') return c - 'A' + 10;
        if ( c >= 'a' && c <= 'f') return c - 'a' + 10;
        return -1;
    }

    private static StrBuilder getSpacer(int size) {
        StrBuilder sb = new StrBuilder(size);
        for (int i = 0; i < size; i++) sb.append(' ');
        return sb;
    }

    // Converts a number string to the required length and decimal places
    private static StrBuilder formatNumber(String number, int length, int decimals) {
        // Spaces and tabs are removed first, and an empty result becomes length spaces.
        StrBuilder sb = new StrBuilder(number.length());
        for (int i = 0; i < number.length(); i++)
            if (number.charAt(i) != ' ' && number.charAt(i) != '\t') sb.append(number.charAt(i));
        number = sb.toString();
        if (number.length() == 0) {
            sb.setLength(length);
            for (int i = 0; i < length; i++) sb.setCharAt(i, ' ');
            return sb;
        }
        // With no decimals the text is cut at the first character other than a digit or minus, so
        // "12.7" becomes "12" with no rounding.
        if (decimals == 0) {
            sb = new StrBuilder(number);
            for (int i = 0; i < sb.length(); i++) {
                if ("-1234567890".indexOf(sb.charAt(i)) == -1) sb.setLength(i);
            }
        }
        else {
            StrBuilder lhs = new StrBuilder(number);
            StrBuilder rhs = new StrBuilder();
            // The first character other than a digit or minus splits the text, and the part after
            // it is zero-padded or cut to decimals digits. With decimals 2, "3.14159" gives "3.14"
            // and "5" gives "5.00".
            for (int i = 0; i < lhs.length(); i++) {
                if ("-1234567890".indexOf(lhs.charAt(i)) == -1) {
                    rhs = new StrBuilder(lhs.substring(i + 1));
                    lhs.setLength(i);
                }
            }
            while (rhs.length() < decimals) rhs.append('0');
            rhs.setLength(decimals);
            sb = new StrBuilder(lhs.toString() + "." + rhs.toString());
        }
        // A result wider than the column is replaced by asterisks of the column width, and a
        // narrower one is right-aligned with leading spaces, so "3.14" in length 6 becomes "
        // 3.14".
        if (sb.length() > length) {
            sb.setLength(length);
            for (int i = 0; i < length; i++) sb.setCharAt(i, '*');
        }
        if (sb.length() < length) {
            StrBuilder spc = new StrBuilder(length - sb.length());
            spc.setLength(length - sb.length());
            for (int i = 0; i < spc.length(); i++) spc.setCharAt(i, ' ');
            sb.insert(0, spc);
        }
        return sb;
    }

    /**
     * Left-pads the decimal text to size with zeros or spaces. Text that is too long becomes size
     * asterisks when zero is true and spaces otherwise, so padNumber(7, 4, true) gives "0007" and
     * padNumber(12345, 4, true) gives "****".
     */
    static String padNumber(int number, int size, boolean zero) {
        StrBuilder sn = new StrBuilder(size);
        sn.append(number);
        if (sn.length() > size) {
            sn.setLength(size);
            for (int i = 0; i < size; i++) sn.setCharAt(i, zero ? '*' : ' ');
        }
        if (sn.length() == size) return sn.toString();
        while (sn.length() < size) sn.insert(0, zero ? '0' : ' ');
        return sn.toString();
    }

    /**
     * Reads at most length digits from offset and stops early at the end or at a non-digit,
     * returning the digits read so far, or 0 if none.
     */
    static int getInteger(StrBuilder sb, int offset, int length) {
        int value = 0;
        while (length-- > 0 && offset < sb.length()) {
            char c = sb.charAt(offset++);
            if (c < '0' || c > '9') break;
            value = 10 * value + c - '0';
        }
        return value;
    }

    /**
     * All zeros passes as an empty date. Otherwise year must be 1 to 9999, month 1 to 12, and day
     * must fit the month. February has 29 days when the year is divisible by 4 but not by 100, or
     * divisible by 400, so year 400 allows 29 and year 100 only 28. A failure throws with the
     * offending part and the original text.
     */
    static void checkDate(CharSequence date, int year, int month, int day) throws InvalidFormatException {
        if (day == 0 && month == 0 && year == 0) return;
        if (year < 1 || year > 9999)
            throw new InvalidFormatException(Translate.format("dbase.date1", Integer.toString(year),  date.toString()));
        if (month <  1 || month >   12)
            throw new InvalidFormatException(Translate.format("dbase.date2", Integer.toString(month), date.toString()));
        int days = 31;
        if (month == 4 || month == 6 || month == 9 || month == 11) days = 30;
        if (month == 2) days = (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)? 29 : 28);
        if (day < 1 || day > days)
            throw new InvalidFormatException(Translate.format("dbase.date3", Integer.toString(day), date.toString(), Integer.toString(days)));
    }

    /**
     * Maps a signed byte to 0 to 255, so (byte)0xFE gives 254.
     */
    public static int unsigned(byte b) {
        int x = b;
        if (x < 0) x += 0x100;
        return x;
    }

    /**
     * The first byte is the low one, so (0x34, 0x12) gives 0x1234; (0xFF, 0xFF) gives 0xFFFF,
     * which DbfHandler reads as a record marker.
     */
    public static int unsigned(byte b1, byte b2) {
        return unsigned(b1) + (unsigned(b2) << 8);
    }

    /**
     * Same little-endian order over four bytes; a high byte of 0x80 or more overflows int and
     * gives a negative result.
     */
    public static int unsigned(byte b1, byte b2, byte b3, byte b4) {
        return unsigned(b1) + (unsigned(b2) << 8) + (unsigned(b3) << 16) + (unsigned(b4) << 24);
    }
}
