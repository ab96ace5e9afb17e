/*
 * Turns a date field into a "YYYY-MM-DD" string, or "" when the field can't be read or names an
 * impossible date. A field of exactly 3 chars is read as binary, one byte per entry of the date
 * order. Any other length is parsed as text by decode, which finds the separator, reads the parts
 * in the configured order, looks up month words in a built-in table and applies the century rule.
 * Both paths end in format, which checks the date, including Gregorian leap years, and writes the
 * digits. decode and format are also used by FDateTime, which relies on decode leaving unit.start
 * just after the last char it consumed.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.adapter.flat.Chars;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.util.HashMap;

public class FDate extends Field {
    /**
     * Trimming is skipped for a 3-char field because engine treats only exactly 3 chars as binary,
     * and any change to end would send the field to the text parser instead.
     */
    public String convert(char[] data, int start, int end) {
        if (end - start != 3) {
            end = trimDelim(data, start, end);
            end = trimPadding(data, start, end);
        }
        return engine(data, start, end, m_dateOrder, m_dateSep, m_century);
    }

    /**
     * Static entry point that takes the order and a single separator as plain values; the
     * separator is wrapped in a one-element array so this path can share engine with the instance
     * path.
     */
    static String convert(String data, String dateOrder, char dateSep, int century) {
        return engine(data.toCharArray(), 0, data.length(), dateOrder.toCharArray(), new char[] { dateSep }, century);
    }

    /**
     * Both branches produce year, month and day and hand them to format, so an impossible date
     * from either branch ends as "".
     */
    private static String engine(char[] data, int start, int end, char[] dateOrder, char[] dateSep, int century) {
        int month = 0, day = 0, year = 0;

        // Each dateOrder entry consumes one byte: order "YMD" with bytes 24, 3, 7 gives year 24,
        // month 3, day 7 before the century step. Letters other than Y, M, D and J still skip a
        // byte.
        if (end - start == 3) {
            /* fixed length binary format (3 bytes) */
            for (int i = 0; i < dateOrder.length; ++i) {
                switch (dateOrder[i]) {
                    case 'Y':
                        year = data[start];
                        break;
                    case 'M':
                        month = data[start];
                        break;
                    case 'D':
                        day = data[start];
                        break;
                    case 'J':
                        // A Julian day is two bytes, low byte first: bytes 44 and 1 give 44 + 256
                        // = 300. It is converted with the year read so far, before the century
                        // step.
                        int[] j = getMDfromJ(year, (data[start] & 0xFF) + ((data[start + 1] & 0xFF) * 256));
                        month = j[1];
                        day = j[2];
                        break;
                }
                // start is advanced here, so each order entry reads the next byte of the field.
                ++start;
            }
            // Century acts as a pivot: with century 1950, c is 50, so year 30 becomes 30 + 1900 +
            // 100 = 2030 and year 75 becomes 1975. Here it is applied to every binary year, while
            // decode skips it for years of 100 or more.
            int c = (century % 100);
            if (year < c) {
                year += (century - c + 100);
            }
            else {
                year += (century - c);
            }
        }
        else {
            /* decode free-format date field */
            Unit unit = new Unit(start, end);
            // A failed parse yields "". A successful one can still carry zero parts when the text
            // ran out, and format rejects those.
            if (!decode(data, dateOrder, dateSep, century, unit)) {
                return "";
            }
            // decode stores the parts in unit.values in the order year, month, day.
            year = unit.values[0];
            month = unit.values[1];
            day = unit.values[2];
        }

        return format(year, month, day);
    }

    /**
     * Formats the year, month and day that decode stored in unit.values.
     */
    static String format(Unit unit) {
        return format(unit.values[0], unit.values[1], unit.values[2]);
    }

    /**
     * Rejects out-of-range parts and impossible days, so callers can treat an empty result as the
     * one failure signal.
     */
    static String format(int year, int month, int day) {
        /* validate */
        if (month < 1 || month > 12 || year == 0 || day < 1 || day > 31) {
            return "";
        }
        else if (day == 31 && (month == 4 || month == 6 || month == 9 || month == 11)) {
            return "";
        }
        else if (month == 2 && day >= 29) {
            if (day > 29) {
                return "";
            }
            else if (year % 4 != 0) {
                return "";
            }
            else if (year % 100 == 0 && (year % 400 != 0)) {
                return "";
            }
        }

        /* convert date to fixed length format (10 chars) */
        StrBuilder sb = new StrBuilder("0000-00-00");
        // (day - day % 10) / 10 is the tens digit, and adding 48 turns a digit value into its
        // ASCII char.
        sb.setCharAt(9, (char)((day % 10) + 48));
        sb.setCharAt(8, (char)(((day - (day % 10)) / 10) + 48));
        sb.setCharAt(6, (char)((month % 10) + 48));
        sb.setCharAt(5, (char)(((month - (month % 10)) / 10) + 48));
        // Each pass writes the last year digit and drops it, so the year fills positions 3 down to
        // 0, zero-padded for short years.
        for (int i = 0; i <= 3; ++i) {
            sb.setCharAt(3 - i, (char)((year % 10) + 48));
            year = (year - (year % 10)) / 10;
        }
        return sb.toString();
    }

    /* used by FDateTime */
    static boolean decode(
        char[] entry, char[] dateOrder, char[] dateSep, int century, Unit unit
    ) {
        // Parses entry[unit.start, unit.end) in dateOrder, stores {year, month, day} in
        // unit.values and moves unit.start past what it consumed. It returns false only when a
        // part starts with the wrong kind of char or a month word is unknown. Running out of text
        // stops early and leaves the missing parts at 0.
        int iCentury = -1, iJulian = -1, year = 0, month = 0, day = 0;
        int iSize = unit.end - unit.start;
        int iSpace = 0, iSlash = 0, iHyphen = 0, iPeriod = 0, iCustom = 0;
        // need is the separator count a delimited date must have: one, between year and Julian
        // day, when the order has J, otherwise two, between three parts.
        int i, t, cSep = 0, need = Chars.isCharIn(dateOrder, 'J') ? 1 : 2;

        /* identify the separator being used in the format */
        for (i = unit.start; i < unit.end; i++) {
            if (Chars.isCharIn(dateSep, entry[i])) {
                ++iCustom; cSep = entry[i];
            }
            else if (entry[i] == ' ') {
                ++iSpace;
            }
            else if (entry[i] == '/') {
                ++iSlash;
            }
            else if (entry[i] == '-') {
                ++iHyphen;
            }
            else if (entry[i] == '.') {
                ++iPeriod;
            }
        }
        // If the configured separator doesn't appear often enough, the first of '/', '-', '.', ' '
        // that does is used, so "12/31/99" still parses with dateSep '-'. A cSep of 0 means the
        // parts are packed with no separator.
        if (iCustom < need) {
            if (iSlash >= need)  {
                cSep = '/';
            }
            else if (iHyphen >= need) {
                cSep = '-';
            }
            else if (iPeriod >= need) {
                cSep = '.';
            }
            else if (iSpace >= need) {
                cSep = ' ';
            }
            else {
                cSep = 0;
            }
        }

        for (int o = 0; o < dateOrder.length; ++o) {
            /* skip separators & spaces */
            while (unit.start < unit.end && (" -,.'/\"\t".indexOf(entry[unit.start]) != -1 || entry[unit.start] == cSep)) {
                ++unit.start;
            }
            // The text ran out before all parts were read; the remaining parts stay 0 and the
            // method still returns true.
            if (unit.start == unit.end) {
                break;
            }

            switch (dateOrder[o]) {
                case 'C':
                    /* 2 digit Century */
                    if (entry[unit.start] >= '0' && entry[unit.start] <= '9') {
                        t = 2;
                        iCentury = 0;
                        while (t-- > 0 && unit.start < unit.end && entry[unit.start] >= '0' && entry[unit.start] <= '9') {
                            iCentury = (iCentury * 10) + (entry[unit.start++] - 48);
                        }
                    }
                    else {
                        return false;
                    }
                    break;
                case 'Y':
                    /* 2 or 4 digit Year */
                    if (entry[unit.start] >= '0' && entry[unit.start] <= '9') {
                        int digits = 0;
                        // With a separator the year takes up to 5 digits. Without one, its width
                        // is guessed from the field size: "991231" (6 chars) gives a 2-digit year
                        // and "19991231" (8 chars) a 4-digit one.
                        t = cSep != 0 ? 5 : (iSize < 7 ? 2 : 4);
                        while (t-- > 0 && unit.start < unit.end && entry[unit.start] >= '0' && entry[unit.start] <= '9') {
                            year = (year * 10) + (entry[unit.start++] - 48);
                            ++digits;
                        }
                        /* if we get 3 or more digits, we assume the user means a literal year, not a relative one */
                        if (digits > 2) {
                            // Setting century to 0 makes the pivot step below leave this year as
                            // read.
                            century = 0;
                        }
                    }
                    else {
                        return false;
                    }
                    break;
                case 'M':
                    /* 2 digit Month or String */
                    if (entry[unit.start] >= '0' && entry[unit.start] <= '9') {
                        // Numeric months take up to 5 digits when a separator is present,
                        // otherwise at most 2, so packed text like "0312" splits into 03 and 12.
                        t = cSep != 0 ? 5 : 2;
                        while (t-- > 0 && unit.start < unit.end && entry[unit.start] >= '0' && entry[unit.start] <= '9') {
                            month = (month * 10) + (entry[unit.start++] - 48);
                        }
                    }
                    else if ((entry[unit.start] >= 'A' && entry[unit.start] <= 'Z') || (entry[unit.start] >= 'a' && entry[unit.start] <= 'z')) {
                        // A letter starts a month word. findMonth advances a copy of unit, and its
                        // end position is copied back so the next part starts after the word.
                        Unit subunit = new Unit(unit.start, unit.end);
                        month = findMonth(entry, subunit);
                        unit.start = subunit.start;
                        if (month == 0) {
                            return false;
                        }
                    }
                    // A month starting with any other char is left at 0 without consuming that
                    // char, and format later rejects it.
                    break;
                case 'D':
                    /* 2 digit Day */
                    if (entry[unit.start] >= '0' && entry[unit.start] <= '9') {
                        t = cSep != 0 ? 5 : 2;
                        while (t-- > 0 && unit.start < unit.end && entry[unit.start] >= '0' && entry[unit.start] <= '9') {
                            day = (day * 10) + (entry[unit.start++] - 48);
                        }
                        // An ordinal suffix after the day (ST, ND, RD or TH after normalizeChar)
                        // is skipped, so "3RD" reads as 3. The check needs two chars left so that
                        // entry[unit.start + 1] stays in range.
                        if (unit.end - unit.start > 1) {
                            char c1 = normalizeChar(entry[unit.start]);
                            char c2 = normalizeChar(entry[unit.start + 1]);
                            if ((c1 == 'S' && c2 == 'T') || ((c1 == 'N' || c1 == 'R') && c2 == 'D') || (c1 == 'T' && c2 == 'H')) {
                                unit.start += 2;
                            }
                        }
                    }
                    else {
                        return false;
                    }
                    break;
                case 'J':
                    /* 3 digit Julian day */
                    if (entry[unit.start] >= '0' && entry[unit.start] <= '9') {
                        // A Julian day has up to 3 digits, so "060" gives 60.
                        t = 3;
                        iJulian = 0;
                        while (t-- > 0 && unit.start < unit.end && entry[unit.start] >= '0' && entry[unit.start] <= '9') {
                            iJulian = (iJulian * 10) + (entry[unit.start++] - 48);
                        }
                    }
                    else {
                        return false;
                    }
                    break;
            }
        }

        /* if we got a two digit year and no century, we worry */
        if (iCentury != -1) {
            year += (iCentury * 100);
        }
        else if (century > 0 && year < 100) {
            int c = (century % 100);
            if (year < c) {
                year += (century - c + 100);
            }
            else {
                year += (century - c);
            }
        }

        /* if we got a julian day, we need to convert it to a real date */
        if (iJulian > 0) {
            unit.values = getMDfromJ(year, iJulian);
        }
        else {
            unit.values = new int [] { year, month, day };
        }
        return true;
    }

    /**
     * Subtracts month lengths in calendar order until the remainder fits, with February given 28
     * or 29 days by the Gregorian rule. Day 60 gives February 29 in 2024 and March 1 in 2023. A
     * value past the year's end leaves a December day over 31, which format rejects.
     */
    private static int [] getMDfromJ(int year, int julian) {
        int f = year % 4 == 0 ? 29 : 28;
        if (year % 100 == 0 && (year % 400 != 0)) {
            f = 28;
        }
        int month = 1, day = julian;
        if (day > 31) {
            ++month; day -= 31;
            if (day > f) {
                ++month; day -= f;
                if (day > 31) {
                    ++month; day -= 31;
                    if (day > 30) {
                        ++month; day -= 30;
                        if (day > 31) {
                            ++month; day -= 31;
                            if (day > 30) {
                                ++month; day -= 30;
                                if (day > 31) {
                                    ++month; day -= 31;
                                    if (day > 31) {
                                        ++month; day -= 31;
                                        if (day > 30) {
                                            ++month; day -= 30;
                                            if (day > 31) {
                                                ++month; day -= 31;
                                                if (day > 30) {
                                                    ++month; day -= 30;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return new int [] {year, month, day};
    }

    /**
     * Collects the run of letters at unit.start after normalizeChar, stopping at the first char
     * outside 'A'..'Z', then looks up the whole run; unit.start is left after the run. The run
     * must match a key exactly, so a prefix of a listed name that isn't itself listed gives 0.
     */
    private static int findMonth(char[] data, Unit unit) {
        StrBuilder sb = new StrBuilder((unit.end - unit.start + 1));
        char c;
        while (unit.start < unit.end) {
            c = normalizeChar(data[unit.start]);
            if (c < 'A' || c > 'Z') {
                break;
            }
            sb.append(c);
            ++unit.start;
        }
        Integer m = m_months.get(sb.toString());
        return (m == null) ? 0 : m.intValue();
    }

    /**
     * Maps normalized month names and abbreviations to month numbers 1 to 12. It is built once in
     * the static block and only read after that.
     */
    static private HashMap<String, Integer> m_months = new HashMap<String, Integer>();
    /**
     * Shared boxed month numbers, with index m - 1 holding m. The array is filled before any
     * addMonth call, so every map value is one of these objects.
     */
    static private Integer[] m_pos = new Integer[12];
    static {
        for (int i = 0; i < 12; ++i) {
            m_pos[i] = new Integer(i + 1);
        }
        /* Full Names */
        addMonth("January", 1);         // English
        addMonth("Januar", 1);          // Germany
        addMonth("Enero", 1);           // Spain
        addMonth("Janvier", 1);         // France
        addMonth("Gennaio", 1);         // Italy
        addMonth("Janeiro", 1);         // Portugal

        addMonth("February", 2);        // English
        addMonth("Februar", 2);         // Germany
        addMonth("Febrero", 2);         // Spain
        addMonth("F\u00e9vrier", 2);        // France
        addMonth("Febbraio", 2);        // Italy
        addMonth("Fevereiro", 2);       // Portugal

        addMonth("March", 3);           // English
        addMonth("M\u00e4rz", 3);           // Germany
        addMonth("Marcha", 3);          // Spain
        addMonth("Mars", 3);            // France
        addMonth("Marzo", 3);           // Italy
        addMonth("Mar\u00e7o", 3);          // Portugal

        addMonth("April", 4);           // English
        addMonth("Abril", 4);           // Spain
        addMonth("Avril", 4);           // French
        addMonth("Aprile", 4);          // Italy

        addMonth("May", 5);             // English
        addMonth("Mai", 5);             // German
        addMonth("Mayo", 5);            // Spain
        addMonth("Maggio", 5);          // Italy
        addMonth("Maio", 5);            // Portugal

        addMonth("June", 6);            // English
        addMonth("Juni", 6);            // German
        addMonth("Junio", 6);           // Spain
        addMonth("Juin", 6);            // French
        addMonth("Giugno", 6);          // Italy
        addMonth("Junho", 6);           // Portugal

        addMonth("July", 7);            // English
        addMonth("Juli", 7);            // Germany
        addMonth("Julio", 7);           // Spain
        addMonth("Juillet", 7);         // French
        addMonth("Luglio", 7);          // Italy
        addMonth("Julho", 7);           // Portugal

        addMonth("August", 8);          // English
        addMonth("Agosto", 8);          // Spain
        addMonth("Ao\u00fbt", 8);           // French

        addMonth("September", 9);       // English
        addMonth("Septiembre", 9);      // Spain
        addMonth("Septembre", 9);       // French
        addMonth("Settembre", 9);       // Italy
        addMonth("Setembro", 9);        // Portugal

        addMonth("October", 10);        // English
        addMonth("Oktober", 10);        // German
        addMonth("Octubre", 10);        // Spain
        addMonth("Octobre", 10);        // French
        addMonth("Ottobre", 10);        // Italy
        addMonth("Outubro", 10);        // Portugal

        addMonth("November", 11);       // English
        addMonth("Noviembre", 11);      // Spain
        addMonth("Novembre", 11);       // Italy
        addMonth("Novembro", 11);       // Portugal

        addMonth("December", 12);       // English
        addMonth("Dezember", 12);       // German
        addMonth("Diciembre", 12);      // Spain
        addMonth("D\u00e9cembre", 12);      // French
        addMonth("Dicembre", 12);       // Italy
        addMonth("Dezembro", 12);       // Portugal

        /* 3-Letter */
        addMonth("Jan", 1);
        addMonth("Ene", 1);
        addMonth("Gen", 1);             // Italy

        addMonth("Feb", 2);
        addMonth("Fev", 2);

        addMonth("Mar", 3);

        addMonth("Apr", 4);
        addMonth("Abr", 4);
        addMonth("Avr", 4);             // French

        addMonth("Mag", 5);
        addMonth("Jun", 6);
        addMonth("Gui", 6);

        addMonth("Jul", 7);
        addMonth("Jui", 7);
        addMonth("Lug", 7);

        addMonth("Aug", 8);
        addMonth("Ago", 8);
        addMonth("Aou", 8);

        addMonth("Sep", 9);
        addMonth("Set", 9);

        addMonth("Oct", 10);
        addMonth("Okt", 10);
        addMonth("Out", 10);

        addMonth("Nov", 11);

        addMonth("Dec", 12);
        addMonth("Dez", 12);
        addMonth("Dic", 12);
    }

    /**
     * Keys are stored after the same normalizeChar mapping that findMonth applies to its input, so
     * a lookup matches whatever that mapping folds together. A later name that normalizes to an
     * existing key replaces its entry.
     */
    private static void addMonth(String name, int m) {
        StrBuilder sb = new StrBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            sb.append(normalizeChar(name.charAt(i)));
        }
        m_months.put(sb.toString(), m_pos[m - 1]);
    }
}
