/*
 * Converts a combined date and time field into the date from FDate, a 'T', then the time from
 * FTime, or "" if either part fails. The date is decoded up to the date/time separator when one is
 * found, and the time is decoded from just after it. Otherwise the time starts wherever
 * FDate.decode stopped.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

import com.ellefen.xmlconverter.utilities.StrBuilder;

public class FDateTime extends Field {
    public String convert(char[] data, int start, int end) {
        end = trimDelim(data, start, end);
        end = trimPadding(data, start, end);
        return engine(data, start, end, m_dateOrder, m_dateSep, m_century, m_timeSep, m_dtSep);
    }

    public static String convert(String data, String dateOrder, char dateSep, int century, char timeSep, char dtSep) {
        return engine(data.toCharArray(), 0, data.length(), dateOrder.toCharArray(), new char[] { dateSep }, century, new char[] { timeSep }, new char[] { dtSep });
    }

    private static String engine(char[] data, int start, int end, char[] dateOrder, char[] dateSep, int century, char[] timeSep, char[] dtSep) {
        // Fields under 10 chars are rejected before any parsing.
        if (end - start < 10) {
            return "";
        }
        int dt = -1;
        // The separator isn't searched for when it is the same single char as the date separator,
        // because its first match would fall inside the date; in that case the time follows where
        // the date parse stops.
        if (dtSep.length != 1 || dateSep.length != 1 || dtSep[0] != dateSep[0]) {
            // The dtSep chars are tried in order, and the first position of the first char found
            // wins.
            for (int i = 0; i < dtSep.length && dt == -1; i++) {
                for (int j = start; j < end && dt == -1; j++) {
                    if (dtSep[i] == data[j]) {
                        dt = j;
                    }
                }
            }
        }
        Unit unit = new Unit(start, dt == -1 ? end : dt);
        if (!FDate.decode(data, dateOrder, dateSep, century, unit)) {
            return "";
        }
        String datePart = FDate.format(unit.values[0], unit.values[1], unit.values[2]);
        if (datePart.length() == 0) {
            return "";
        }
        if (dt != -1) {
            /* we found the date/time separator: now decode the time */
            unit.start = dt + 1;
        }
        // unit.end is reset to the field end because decode was bounded by the separator position.
        unit.end = end;
        /* strip any leading spaces in the time field */
        while (unit.start < unit.end && (data[unit.start] == ' ' || data[unit.start] == '\t')) {
            unit.start++;
        }
        // FTime reads from unit, which now spans only the time text.
        if (!FTime.decode(data, timeSep, false, unit)) {
            return "";
        }
        String timePart = FTime.format(unit, true);
        if (timePart.length() == 0) {
            return "";
        }
        StrBuilder sb = new StrBuilder(datePart.length() + 1 + timePart.length() + 2);
        sb.append(datePart);
        sb.append('T');
        sb.append(timePart);
        return sb.toString();
    }
}
