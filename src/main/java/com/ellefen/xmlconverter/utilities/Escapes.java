package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.meta.DataType;

/**
 * String escaping for the HTML, Java and C# (.NET) escape methods. Each "from" method leaves an
 * escape it does not know as it is.
 */
public class Escapes {

    /**
     * Escapes &amp;, &lt;, &gt;, &quot;, &apos; and every char above 0x7E as HTML entities. NAMED
     * gives the five named entities and decimal references for the rest; HEX gives &amp;#xHH;
     * and DECIMAL &amp;#NN; for all of them. A surrogate pair gives one reference.
     */
    public static String toHTML(String s, DataType.ENTITY entity) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            int cp = s.codePointAt(i);
            if (cp > 0xFFFF)
                i++;
            String name = null;
            switch (cp) {
            case '&':  name = "amp";  break;
            case '<':  name = "lt";   break;
            case '>':  name = "gt";   break;
            case '"':  name = "quot"; break;
            case '\'': name = "apos"; break;
            default:
                if (cp < 0x7F) {
                    sb.append((char)cp);
                    continue;
                }
            }
            if (name != null && entity == DataType.ENTITY.NAMED)
                sb.append('&').append(name).append(';');
            else if (entity == DataType.ENTITY.HEX)
                sb.append("&#x").append(Integer.toHexString(cp).toUpperCase()).append(';');
            else
                sb.append("&#").append(cp).append(';');
        }
        return sb.toString();
    }

    /**
     * Replaces the five named entities and decimal or hex character references.
     */
    public static String fromHTML(String s) {
        if (s.indexOf('&') < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = (c == '&') ? s.indexOf(';', i + 1) : -1;
            if (semi < 0) {
                sb.append(c);
                continue;
            }
            String ref = s.substring(i + 1, semi);
            int cp = -1;
            if (ref.equals("amp"))
                cp = '&';
            else if (ref.equals("lt"))
                cp = '<';
            else if (ref.equals("gt"))
                cp = '>';
            else if (ref.equals("quot"))
                cp = '"';
            else if (ref.equals("apos"))
                cp = '\'';
            else if (ref.startsWith("#x") || ref.startsWith("#X"))
                cp = parse(ref, 2, ref.length(), 16);
            else if (ref.startsWith("#"))
                cp = parse(ref, 1, ref.length(), 10);
            if (cp < 0) {
                sb.append(c);
            }
            else {
                sb.appendCodePoint(cp);
                i = semi;
            }
        }
        return sb.toString();
    }

    // The chars with a one-letter escape, and their letters, in Java and C# string literals.
    private static final String JAVA_CHARS   = "\n\t\r\b\f\"'\\";
    private static final String JAVA_CODES   = "ntrbf\"'\\";
    private static final String DOTNET_CHARS = "\0\u0007\b\f\n\r\t\u000B\"'\\";
    private static final String DOTNET_CODES = "0abfnrtv\"'\\";

    /**
     * Escapes as in a Java string literal: \n \t \r \b \f \" \' \\ and \\uXXXX for other
     * control chars and chars above 0x7E.
     */
    public static String toJAVA(String s) {
        return escape(s, JAVA_CHARS, JAVA_CODES);
    }

    /**
     * Reverses Java string literal escapes: \n \t \r \b \f \" \' \\, octal \0 to \377 and
     * \\uXXXX.
     */
    public static String fromJAVA(String s) {
        return unescape(s, JAVA_CHARS, JAVA_CODES, false);
    }

    /**
     * Escapes as in a C# string literal: \0 \a \b \f \n \r \t \v \" \' \\ and \\uXXXX for other
     * control chars and chars above 0x7E.
     */
    public static String toDOTNET(String s) {
        return escape(s, DOTNET_CHARS, DOTNET_CODES);
    }

    /**
     * Reverses C# string literal escapes: \0 \a \b \f \n \r \t \v \" \' \\, \\uXXXX,
     * \\xH to \\xHHHH and \\UXXXXXXXX.
     */
    public static String fromDOTNET(String s) {
        return unescape(s, DOTNET_CHARS, DOTNET_CODES, true);
    }

    private static String escape(String s, String chars, String codes) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int k = chars.indexOf(c);
            if (k >= 0)
                sb.append('\\').append(codes.charAt(k));
            else if (c < 0x20 || c > 0x7E)
                sb.append("\\u").append(Numbers.toString(c, -16, 4));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Reverses the one-letter escapes of codes and \\uXXXX; in C# also \\UXXXXXXXX and \\xH to
     * \\xHHHH, in Java octal escapes. A backslash that starts no known escape stays as it is.
     */
    private static String unescape(String s, String chars, String codes, boolean dotnet) {
        if (s.indexOf('\\') < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int n = 1;  // chars the escape takes; 1 keeps the backslash as it is
            int v = -1;
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(i + 1);
                int k = codes.indexOf(e);
                if (k >= 0) {
                    v = chars.charAt(k);
                    n = 2;
                }
                else if (e == 'u' && (v = parse(s, i + 2, i + 6, 16)) >= 0) {
                    n = 6;
                }
                else if (dotnet && e == 'U' && (v = parse(s, i + 2, i + 10, 16)) >= 0) {
                    n = 10;
                }
                else if (dotnet && e == 'x') {
                    // one to four hex digits, as many as there are
                    int end = i + 2;
                    while (end < s.length() && end < i + 6 && digit(s.charAt(end), 16) >= 0)
                        end++;
                    if (end > i + 2) {
                        v = parse(s, i + 2, end, 16);
                        n = end - i;
                    }
                }
                else if (!dotnet && e >= '0' && e <= '7') {
                    // up to three octal digits, three only when the first is 0 to 3
                    int max = (e <= '3') ? 3 : 2;
                    for (v = 0; n <= max && i + n < s.length()
                            && s.charAt(i + n) >= '0' && s.charAt(i + n) <= '7'; n++)
                        v = v * 8 + (s.charAt(i + n) - '0');
                }
            }
            if (n == 1)
                sb.append(c);
            else
                sb.appendCodePoint(v);
            i += n;
        }
        return sb.toString();
    }

    /**
     * Parses the digits of s from start to end in the given radix; -1 when there are none,
     * when one is not a digit, when end is past the string, or when the value exceeds the
     * last Unicode code point.
     */
    private static int parse(String s, int start, int end, int radix) {
        if (start >= end || end > s.length())
            return -1;
        long v = 0;
        for (int i = start; i < end; i++) {
            int d = digit(s.charAt(i), radix);
            if (d < 0)
                return -1;
            v = v * radix + d;
            if (v > Character.MAX_CODE_POINT)
                return -1;
        }
        return (int)v;
    }

    /**
     * Value of an ASCII digit or hex letter in the given radix (10 or 16), -1 if none.
     */
    private static int digit(char c, int radix) {
        int d = AdapterHelpers.isHexChar(c);
        return (d < radix) ? d : -1;
    }
}
