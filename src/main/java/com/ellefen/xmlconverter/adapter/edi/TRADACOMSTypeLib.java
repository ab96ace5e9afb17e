/*
 * Validates and reformats TRADACOMS field values, reporting each problem through edi.error with an
 * Erc code and the EDIContext. time turns HHMM or HHMMSS into HH:MM:SS, or returns null on
 * failure. ean only checks the shape of a 13 to 15 character code. number converts between an
 * explicit decimal point and an implied-decimal digit string using the Runtype scale. It returns
 * argV untouched when a character is rejected.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.utilities.StrBuilder;

/**
 * Contains all the non-pattern-specific type library functions.
 */
public class TRADACOMSTypeLib {
    // Validates an HHMM or HHMMSS time and translates it to HH:MM:SS.
    static String time(EDI edi, EDIContext context, String v) throws ConverterException {
        if (v == null)
            return null;

        // Blank or null input is treated as absent: null is returned and no error is reported.
        String v2 = v.trim();
        if (v2.length() == 0)
            return null;

        if (v2.length() != 4 && v2.length() != 6) {
            edi.error(Erc.E19, context, v2);
            return null;
        }

        for (int i = 0; i < v2.length(); i++) {
            if (v2.charAt(i) < '0' || v2.charAt(i) > '9') {
                edi.error(Erc.E19, context, v2);
                return null;
            }
        }

        // Example: 0930 gives hh 9 and mm 30 and, with no seconds, returns 09:30:00. 2460 fails on
        // hh 24.
        int hh = (10 * (v2.charAt(0) - '0')) + (v2.charAt(1) - '0');
        if (hh < 0 || hh > 23) {
            edi.error(Erc.E19, context, v2);
            return null;
        }

        int mm = (10 * (v2.charAt(2) - '0')) + (v2.charAt(3) - '0');
        if (mm < 0 || mm > 59) {
            edi.error(Erc.E19, context, v2);
            return null;
        }

        int ss = 0;
        if (v2.length() == 6) {
            ss = (10 * (v2.charAt(4) - '0')) + (v2.charAt(5) - '0');
            if (ss < 0 || ss > 59) {
                edi.error(Erc.E19, context, v2);
                return null;
            }
        }

        return AdapterHelpers.toString(hh, 10, 2) + ":" + AdapterHelpers.toString(mm, 10, 2)
                + ":" + AdapterHelpers.toString(ss, 10, 2);
    }

    /**
     * Nothing is returned, and checking continues after each E12 report, so one value can raise
     * several errors.
     */
    static void ean(EDI edi, EDIContext context, Runtype runtype, String v)
            throws ConverterException {
        if (v == null)
            return;

        String s = v.trim();
        if (s.length() == 0)
            return;

        // A value longer than 15 gets this error, and then only its first 13 characters are
        // checked. A value shorter than 13 stops after it, because the checks below index up to
        // character 12.
        if (s.length() < 13 || s.length() > 15)
            edi.error(Erc.E12, context, s, null, null, null, runtype.code());
        if (s.length() < 13)
            return;

        for (int i = 0; i <= 11; i++)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                edi.error(Erc.E12, context, s, null, null, null, runtype.code());

        if ((s.charAt(12) < '0' || s.charAt(12) > '9') && s.charAt(12) != 'X')
            edi.error(Erc.E12, context, s, null, null, null, runtype.code());

        if (s.length() == 14) {
            if (s.charAt(13) < '0' || s.charAt(13) > '9')
                edi.error(Erc.E12, context, s, null, null, null, runtype.code());
        }

        // Because && binds before ||, the condition below accepts exactly a digit or an uppercase
        // letter as the 15th character.
        if (s.length() == 15) {
            if (s.charAt(13) != ' ')
                edi.error(Erc.E12, context, s, null, null, null, runtype.code());
            if ((s.charAt(14) < '0' || s.charAt(14) > '9') && (s.charAt(14) < 'A')
                    || s.charAt(14) > 'Z')
                edi.error(Erc.E12, context, s, null, null, null, runtype.code());
        }
    }

    // Validate and translate numeric values.
    static String number(EDI edi, EDIContext context, boolean signed, String argV, boolean msg,
            Runtype runtype) throws ConverterException {
        int lenLimit = runtype.maximum();
        int decimals = runtype.scale();

        int begin = 0;
        int end = argV.length();

        int sign = 0;

        // Whitespace is trimmed by moving indices, so the error positions reported below still
        // count from the start of the untrimmed argV.
        while (begin < end && " \t\r\n".indexOf(argV.charAt(begin)) != -1)
            ++begin;
        while (begin < end && " \t\r\n".indexOf(argV.charAt(end - 1)) != -1)
            --end;

        // A leading '-' sets sign and is skipped in both modes. A leading '+' is skipped only when
        // signed is false; when signed is true it reaches the character checks and raises E32.
        if (signed || begin == end || argV.charAt(begin) != '+') {
            if (begin == end || argV.charAt(begin) != '-') {
            } else {
                sign = 1;
                ++begin;
            }
        } else
            ++begin;

        StrBuilder intPart = new StrBuilder(lenLimit);
        StrBuilder decimalPart = new StrBuilder(lenLimit);

        // This branch reads a value with an explicit separator: the symbol set's decimal
        // character, a comma or a point. It returns the integer digits followed by the decimal
        // digits padded to at least scale, with no point.
        if (signed) {
            boolean dec = false;
            char decUsage = edi.getSymbol().charDecimal();
            char ch;

            while (begin < end) {
                ch = argV.charAt(begin++);

                if (ch == decUsage || ch == ',' || ch == '.') {
                    if (dec) {
                        edi.error(Erc.E32, context, argV, "" + ch, "" + begin, "" + argV.length());
                        return argV;
                    }
                    dec = true;
                } else if (ch >= '0' && ch <= '9') {
                    {
                        if (dec) {
                            decimalPart.append(ch);
                            continue;
                        }
                        // Skip leading zeros of the integer part.
                        if (intPart.length() > 0 || ch != '0') {
                            intPart.append(ch);
                            continue;
                        }
                    }
                } else {
                    edi.error(Erc.E32, context, argV, "" + ch, "" + begin, "" + argV.length());
                    return argV;
                }
            }
            // Trailing decimal zeros are dropped before the length checks. E89 and E90 are
            // reported, but the conversion still completes.
            while (decimalPart.length() > 0 && decimalPart.charAt(decimalPart.length() - 1) == '0')
                decimalPart.setLength(decimalPart.length() - 1);
            if (msg) {
                if (decimalPart.length() > decimals)
                    edi.error(Erc.E89, context, "" + decimalPart.length(), "" + decimals);
                if (intPart.length() > runtype.maximum() - decimals)
                    edi.error(Erc.E90, context, "" + intPart.length(), ""
                            + (runtype.maximum() - decimals));
            }

            // A zero without decimals keeps one digit
            if (intPart.length() == 0 && decimals == 0 && argV.indexOf('0') != -1)
                intPart.append('0');
            if (sign != 0)
                intPart.insert(0, '-');

            while (decimalPart.length() < decimals)
                decimalPart.append('0');

            // Example: -12.5 with scale 3 gives -12 and 500, returning -12500. Decimal digits
            // beyond scale are not cut off.
            intPart.append(decimalPart);

            return intPart.toString();

        }
        // Otherwise only digits are allowed. The last scale digits become the fraction, and the
        // result gets an explicit point.
        for (int i = begin; i < end; ++i) {
            char ch = argV.charAt(i);
            if (ch < '0' || ch > '9') {
                edi.error(Erc.E32, context, argV, "" + ch, "" + (1 + i), "" + argV.length());
                return argV;
            }
            intPart.append(ch);
            --lenLimit;
        }

        // Left-padding to scale+1 digits keeps the split from running past the start. For example,
        // 5 with scale 2 becomes 005, splits into 0 and 05, and returns 0.05.
        if (decimals > 0)
            while (intPart.length() < 1 + decimals)
                intPart.insert(0, '0');
        if (decimals > 0) {
            decimalPart.append(intPart.substring(intPart.length() - decimals));
            intPart.setLength(intPart.length() - decimals);
        }

        // Example: 01250 with scale 2 splits into 012 and 50, trims to 12 and 5, and returns 12.5.
        // An all-zero value returns 0 with no sign.
        while (intPart.length() > 0 && intPart.charAt(0) == '0')
            intPart.deleteCharAt(0);
        while (decimalPart.length() > 0 && decimalPart.charAt(decimalPart.length() - 1) == '0')
            decimalPart.setLength(decimalPart.length() - 1);

        if (intPart.length() > 0) {
            if (decimalPart.length() > 0) {
                return (sign != 0 ? "-" : "") + intPart.toString() + "." + decimalPart.toString();
            } else {
                return (sign != 0 ? "-" : "") + intPart.toString();
            }
        } else if (decimalPart.length() > 0) {
            return (sign != 0 ? "-0." : "0.") + decimalPart.toString();
        } else {
            return "0";
        }
    }
}
