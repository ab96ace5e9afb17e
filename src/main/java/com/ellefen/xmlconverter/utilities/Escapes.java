package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.meta.DataType;

/**
 * String escaping for the HTML, Java and C# (.NET) escape methods. Each "from" method leaves an
 * escape it does not know as it is.
 */
public class Escapes {

    private static final String HEX = "0123456789ABCDEF";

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

    /**
     * Escapes as in a Java string literal: \n \t \r \b \f \" \' \\ and \\uXXXX for other
     * control chars and chars above 0x7E.
     */
    public static String toJAVA(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\n': sb.append("\\n");  break;
            case '\t': sb.append("\\t");  break;
            case '\r': sb.append("\\r");  break;
            case '\b': sb.append("\\b");  break;
            case '\f': sb.append("\\f");  break;
            case '"':  sb.append("\\\""); break;
            case '\'': sb.append("\\'");  break;
            case '\\': sb.append("\\\\"); break;
            default:
                if (c < 0x20 || c > 0x7E)
                    appendU4(sb, c);
                else
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses Java string literal escapes: \n \t \r \b \f \" \' \\, octal \0 to \377 and
     * \\uXXXX.
     */
    public static String fromJAVA(String s) {
        if (s.indexOf('\\') < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                i++;
                continue;
            }
            char e = s.charAt(i + 1);
            int n = 2;
            switch (e) {
            case 'n':  sb.append('\n'); break;
            case 't':  sb.append('\t'); break;
            case 'r':  sb.append('\r'); break;
            case 'b':  sb.append('\b'); break;
            case 'f':  sb.append('\f'); break;
            case '"':  sb.append('"');  break;
            case '\'': sb.append('\''); break;
            case '\\': sb.append('\\'); break;
            case 'u': {
                int v = parse(s, i + 2, i + 6, 16);
                if (v < 0) {
                    sb.append(c);
                    n = 1;
                }
                else {
                    sb.append((char)v);
                    n = 6;
                }
                break;
            }
            default:
                if (e >= '0' && e <= '7') {
                    // up to three octal digits, three only when the first is 0 to 3
                    int max = (e <= '3') ? 3 : 2;
                    int v = 0;
                    n = 1;
                    while (n <= max && i + n < s.length()
                            && s.charAt(i + n) >= '0' && s.charAt(i + n) <= '7') {
                        v = v * 8 + (s.charAt(i + n) - '0');
                        n++;
                    }
                    sb.append((char)v);
                }
                else {
                    sb.append(c);
                    n = 1;
                }
            }
            i += n;
        }
        return sb.toString();
    }

    /**
     * Escapes as in a C# string literal: \0 \a \b \f \n \r \t \v \" \' \\ and \\uXXXX for other
     * control chars and chars above 0x7E.
     */
    public static String toDOTNET(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\0':     sb.append("\\0");  break;
            case '\u0007': sb.append("\\a");  break;
            case '\b':     sb.append("\\b");  break;
            case '\f':     sb.append("\\f");  break;
            case '\n':     sb.append("\\n");  break;
            case '\r':     sb.append("\\r");  break;
            case '\t':     sb.append("\\t");  break;
            case '\u000B': sb.append("\\v");  break;
            case '"':      sb.append("\\\""); break;
            case '\'':     sb.append("\\'");  break;
            case '\\':     sb.append("\\\\"); break;
            default:
                if (c < 0x20 || c > 0x7E)
                    appendU4(sb, c);
                else
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses C# string literal escapes: \0 \a \b \f \n \r \t \v \" \' \\, \\uXXXX,
     * \\xH to \\xHHHH and \\UXXXXXXXX.
     */
    public static String fromDOTNET(String s) {
        if (s.indexOf('\\') < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                i++;
                continue;
            }
            char e = s.charAt(i + 1);
            int n = 2;
            switch (e) {
            case '0':  sb.append('\0');     break;
            case 'a':  sb.append('\u0007'); break;
            case 'b':  sb.append('\b');     break;
            case 'f':  sb.append('\f');     break;
            case 'n':  sb.append('\n');     break;
            case 'r':  sb.append('\r');     break;
            case 't':  sb.append('\t');     break;
            case 'v':  sb.append('\u000B'); break;
            case '"':  sb.append('"');      break;
            case '\'': sb.append('\'');     break;
            case '\\': sb.append('\\');     break;
            case 'u': {
                int v = parse(s, i + 2, i + 6, 16);
                if (v < 0) {
                    n = 1;
                }
                else {
                    sb.append((char)v);
                    n = 6;
                }
                break;
            }
            case 'U': {
                int v = parse(s, i + 2, i + 10, 16);
                if (v < 0 || v > Character.MAX_CODE_POINT) {
                    n = 1;
                }
                else {
                    sb.appendCodePoint(v);
                    n = 10;
                }
                break;
            }
            case 'x': {
                // one to four hex digits, as many as there are
                int k = i + 2;
                while (k < s.length() && k < i + 6 && digit(s.charAt(k), 16) >= 0)
                    k++;
                if (k == i + 2) {
                    n = 1;
                }
                else {
                    sb.append((char)parse(s, i + 2, k, 16));
                    n = k - i;
                }
                break;
            }
            default:
                n = 1;
            }
            if (n == 1)
                sb.append(c);
            i += n;
        }
        return sb.toString();
    }

    private static void appendU4(StringBuilder sb, char c) {
        sb.append("\\u")
          .append(HEX.charAt((c >> 12) & 0xF))
          .append(HEX.charAt((c >> 8) & 0xF))
          .append(HEX.charAt((c >> 4) & 0xF))
          .append(HEX.charAt(c & 0xF));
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
     * Value of an ASCII digit or letter in the given radix (10 or 16), -1 if none.
     */
    private static int digit(char c, int radix) {
        int d = -1;
        if (c >= '0' && c <= '9')
            d = c - '0';
        else if (c >= 'a' && c <= 'f')
            d = c - 'a' + 10;
        else if (c >= 'A' && c <= 'F')
            d = c - 'A' + 10;
        return (d < radix) ? d : -1;
    }
}
