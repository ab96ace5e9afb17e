/*
 * Converts between character codes and readable tokens: control mnemonics such as LF or NEL,
 * quoted characters like 'A', caret forms like ^C, hex 0x.. and decimal. It also converts between
 * char arrays and comma-separated lists of those tokens. char2string and string2char both call
 * init first, so the two lazily built name tables exist before either reads them. list2string and
 * string2list apply them per element, and list2string output reads back through string2list.
 */
package com.ellefen.xmlconverter.adapter.flat;

import java.util.ArrayList;

public class Chars
{
    /**
     * Names for codes 0x00 to 0x1f, indexed by the code itself; null until init runs.
     */
    static private String[] controlNames = null;
    /**
     * Names for the C1 range 0x80 to 0x9f, indexed by code minus 0x80; slots 0 and 1 stay null, so
     * 0x80 and 0x81 get no name.
     */
    static private String[] c1Names = null;

    /**
     * Returns early once controlNames is set, so the tables are filled only on the first call.
     */
    static private synchronized void init()
    {
        if (controlNames != null) return;

        controlNames = new String[32];
        controlNames[0x00] = "NUL"; controlNames[0x08] = "BS";  controlNames[0x10] = "DLE"; controlNames[0x18] = "CAN";
        controlNames[0x01] = "SOH"; controlNames[0x09] = "TAB"; controlNames[0x11] = "XON"; controlNames[0x19] = "EM";
        controlNames[0x02] = "STX"; controlNames[0x0a] = "LF";  controlNames[0x12] = "DC2"; controlNames[0x1a] = "SUB";
        controlNames[0x03] = "ETX"; controlNames[0x0b] = "VT";  controlNames[0x13] = "XOFF"; controlNames[0x1b] = "ESC";
        controlNames[0x04] = "EOT"; controlNames[0x0c] = "FF";  controlNames[0x14] = "DC4"; controlNames[0x1c] = "FS";
        controlNames[0x05] = "ENQ"; controlNames[0x0d] = "CR";  controlNames[0x15] = "NAK"; controlNames[0x1d] = "GS";
        controlNames[0x06] = "ACK"; controlNames[0x0e] = "SO";  controlNames[0x16] = "SYN"; controlNames[0x1e] = "RS";
        controlNames[0x07] = "BEL"; controlNames[0x0f] = "SI";  controlNames[0x17] = "ETB"; controlNames[0x1f] = "US";

        c1Names = new String[32];
        c1Names[0x08] = "HTS";  c1Names[0x10] = "DCS";  c1Names[0x18] = "SOS";
        c1Names[0x09] = "HTJ";  c1Names[0x11] = "PU1";  c1Names[0x02] = "BPH";
        c1Names[0x0a] = "VTS";  c1Names[0x12] = "PU2";  c1Names[0x1a] = "SCI";
        c1Names[0x03] = "NBH";  c1Names[0x0b] = "PLD";  c1Names[0x13] = "STS";
        c1Names[0x1b] = "CSI";  c1Names[0x04] = "IND";  c1Names[0x0c] = "PLU";
        c1Names[0x14] = "CCH";  c1Names[0x1c] = "ST";   c1Names[0x05] = "NEL";
        c1Names[0x0d] = "RI";   c1Names[0x15] = "MW";   c1Names[0x1d] = "OSC";
        c1Names[0x06] = "SSA";  c1Names[0x0e] = "SS2";  c1Names[0x16] = "SPA";
        c1Names[0x1e] = "PM";   c1Names[0x07] = "ESA";  c1Names[0x0f] = "SS3";
        c1Names[0x17] = "EPA";  c1Names[0x1f] = "APC";
    }

    static public boolean isCharIn(char[] list, char c)
    {
        for (int i=list.length-1; i>=0; i--) if (list[i] == c) return true;
        return false;
    }

    /**
     * Joins the char2string form of each char with commas, e.g. {10, 65} gives "LF,'A'"; an empty
     * array gives "".
     */
    static public String list2string(char[] cbuf)
    {
        String s = new String();
        for (int i=0; i<cbuf.length; i++) {
            if (i > 0) s += ",";
            s += char2string(cbuf[i]);
        }
        return s;
    }

    /**
     * Splits on space, tab, '+' and ','; each token becomes one code through string2char, and
     * tokens it rejects (-1) are dropped. Example: "LF,13 + 'a'" gives {10, 13, 97}.
     */
    static public char[] string2list(String codes)
    {
        ArrayList<Integer> list = new ArrayList<Integer>();
        char c;
        while (codes.length() > 0) {
            c = codes.charAt(0);
            if (c == ' ' || c == '\t' || c == '+' || c == ',') {
                codes = codes.substring(1);
                continue;
            }
            String one = new String(); one += c;
            int r, p;
            // Tokens starting with 0x are kept out of this branch so the whole hex token reaches
            // string2char through the last branch.
            if (c >= '0' && c <= '9' && !codes.startsWith("0x") && !codes.startsWith("0X")) {
                // decimal character
                for (p=1; p<codes.length(); p++) {
                    c = codes.charAt(p);
                    if (c < '0' || c > '9') break;
                    one += c;
                }
            }
            else if (c == '\'' && codes.length() > 2) {
                // character literal
                if (codes.charAt(1) == '\\' && codes.length() > 3) p = 4;
                else p = 3;
                // A quoted literal is taken by length (three chars, or four after a backslash)
                // before any separator test, so "','" yields 44 instead of being split at its
                // comma.
                one = (p == 4 ? "'\\" : "'") + codes.charAt(p - 2) + "'";
            }
            else {
                // other formats
                for (p=1; p<codes.length(); p++) {
                    c = codes.charAt(p);
                    if (c == ' ' || c == '\t' || c == '+' || c == ',') break;
                    one += c;
                }
            }
            if ((r = string2char(one)) != -1) list.add(Integer.valueOf(r));
            codes = codes.substring(p);
        }
        char[] packed = new char[list.size()];
        for (int i=list.size()-1; i>=0; i--) packed[i] = (char)list.get(i).intValue();
        return packed;
    }

    static public String char2string(char code)
    {
        init();

        if (code >= 0 && code <= 0x1f) {
            return controlNames[code];
        }
        else if (code >= 0x80 && code <= 0x9f && c1Names[code-0x80] != null && c1Names[code-0x80].length()>0) {
            return c1Names[code-0x80];
        }
        // Quote and backslash are escaped so string2char's four-character literal branch reads
        // them back.
        switch (code) {
            case  '\'': return "'\\''";   //  39=2*16+7
            case   '\\': return "'\\\\'"; //  92=5*16+12
            case   127: return "DEL";
            case   173: return "SHY";
        }
        if (code >= 32 && code < 127) return "'"+code+"'";
        // Anything else, such as 200 or an unnamed 0x80, is written in decimal.
        return ""+(int)code;
    }

    /**
     * Returns the code for one token, or -1 if no form matches. The aliases come first, then both
     * name tables case-insensitively, then quoted literals, caret form, hex and decimal.
     */
    static public int string2char(String code)
    {
        init();

        if (code.length() == 0) return -1;

        String uc = code.toUpperCase();
        // Aliases for codes whose table names differ (TAB, XON, XOFF), plus DEL, NBSP and SHY,
        // which are not in the tables.
        if (uc.equals("BELL")) return 7;
        else if (uc.equals("HT")) return 9;
        else if (uc.equals("DC1")) return 0x11;
        else if (uc.equals("DC3")) return 0x13;
        else if (uc.equals("DEL")) return 127;
        else if (uc.equals("NBSP")) return 160;  //  This is a real char in ISO-8859-1
        else if (uc.equals("SHY")) return 0xad;

        int i, r, d;
        for (i=0; i<0x20; i++) {
            if (uc.equals(controlNames[i])) return i;
            if (uc.equals(c1Names[i])) return (i + 0x80);
        }

        if (code.length() == 3 && code.charAt(0) == '\'' && code.charAt(2) == '\'') {
            return (int)code.charAt(1);
        }
        // Escapes follow C, so '\n' gives 10; any other escaped char yields itself, e.g. '\''
        // gives 39.
        if (code.length() == 4 && code.charAt(0) == '\'' && code.charAt(1) == '\\' && code.charAt(3) == '\'') {
            switch (code.charAt(2)) {
                case '0': return 0;
                case 'a': return 7;
                case 'b': return 8;
                case 'f': return 12;
                case 'n': return 10;
                case 'r': return 13;
                case 't': return 9;
                case 'v': return 11;
            }
            return (int)code.charAt(2);
        }
        // Caret notation keeps the low five bits, e.g. "^C" is 67 % 32 = 3.
        if (code.length() == 2 && code.charAt(0) == '^') return code.charAt(1) % 32;

        // Hex digits are read up to the first non-hex char, so "0x1Fz" gives 31; a bare "0x" is
        // too short and ends up as decimal 0.
        if (code.length() > 2 && code.charAt(0) == '0' && (code.charAt(1) == 'x' || code.charAt(1) == 'X')) {
            r = 0;
            for (i=2; i<code.length(); i++) {
                d = (int)code.charAt(i);
                if (d >= '0' && d <= '9') d -= '0';
                else if (d >= 'a' && d <= 'f') d -= ('a' - 10);
                else if (d >= 'A' && d <= 'F') d -= ('A' - 10);
                else break;
                r = r * 16 + d;
            }
            return r;
        }

        // Decimal likewise stops at the first non-digit, e.g. "12ab" gives 12.
        if (code.charAt(0) >= '0' && code.charAt(0) <= '9') {
            r = 0;
            for (i=0; i<code.length(); i++) {
                d = (int)code.charAt(i);
                if (d < '0' || d > '9') break;
                d -= '0';
                r = r * 10 + d;
            }
            return r;
        }
        return -1;
    }
}
