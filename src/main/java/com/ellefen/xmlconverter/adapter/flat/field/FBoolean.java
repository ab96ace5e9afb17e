/*
 * Reads a true, false or unknown value from a field and returns the field's configured string for
 * it.
 */
package com.ellefen.xmlconverter.adapter.flat.field;

/**
 * Field containing a boolean value.
 */
public class FBoolean extends Field
{
    public String convert(char[] data, int start, int end)
    {
        // trim delimiter and padding
        end = trimDelim(data, start, end);
        end = trimPadding(data, start, end);
        if (end - start < 1) return m_boolUnknown;

        // scan for something recognizable
        boolean numSign = false;
        boolean numDigits = false;
        boolean numOther = false;

        for (int i=start; i<end; i++) {
            if (data[i] == ';') return m_boolUnknown;
            if (data[i] == '0') continue;
            else if (data[i] >= '1' && data[i] <= '9') { numDigits = true; }
            else if ((i == start || i == end-1) && data[i] == '-' && !numSign) { numSign = true; }
            else {numOther = true; }
        }

        // The checks run in order: a run of all 0x00 or all 0xff bytes, then a single 0x01 at
        // either end padded with 0x00, then the lowercase text in m_boolMap (a value starting with
        // 'y' means true), and last the numeric scan.
        if ((data[start] == '\000' || data[start] == 0xff) && allOneValue(data, start, end)) {
            return (data[start] == '\000' ? m_boolFalse : m_boolTrue);
        }

        if (data[start] == '\001' && end - start == 1) return m_boolTrue;
        if (data[start] == '\001' && end - start > 1 && data[start+1] == '\000' && allOneValue(data, start+1, end)) return m_boolTrue;
        if (data[end-1] == '\001' && end - start > 1 && data[start] == '\000' && allOneValue(data, start, end-1)) return m_boolTrue;

        String v;
        String k = new String(data, start, end-start);
        k = k.toLowerCase();
        if ((v = m_boolMap.get(k)) != null) return (v.charAt(0) == 'y' ? m_boolTrue : m_boolFalse);
        if (numOther) return m_boolUnknown;
        // Unless m_boolMap holds the text, any non-zero digit means true, while only zeros with at
        // most one edge minus mean false, e.g. "-0" is false and "12" true.
        return numDigits ? m_boolTrue : m_boolFalse;
    }

    public static boolean allOneValue(char[] data, int start, int end)
    {
        // One element counts as uniform; an empty range does not.
        if (end - start < 2) return start == end - 1;
        for (int i=start+1; i<end; i++) if (data[i] != data[start]) return false;
        return true;
    }
}
