/*
 * Checks a six-digit YYMMDD value and exposes it as a date with a four-digit year in ISO form. The
 * constructor filters each digit and decodes the fields. It then widens the year through y2k,
 * using the TRADACOMS current year and the EDI century setting, before ymd checks the calendar. An
 * empty value counts as good, with all fields left at zero.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.AdapterHelpers;

class TRADACOMSDate {
    private boolean m_good = false;
    private int m_yy = 0;
    private int m_mm = 0;
    private int m_dd = 0;
    private int m_year;

    TRADACOMSDate(TRADACOMS tradacoms, String v) {
        if (v.length() == 0) {
            m_good = true;
            return;
        }

        if (v.length() != 6)
            return;

        if (v.charAt(0) < '0' || v.charAt(0) > '9')
            return;
        if (v.charAt(1) < '0' || v.charAt(1) > '9')
            return;

        // The leading digits of month (0-1) and day (0-3) are only coarse filters; ymd does the
        // exact range checks.
        if (v.charAt(2) < '0' || v.charAt(2) > '1')
            return;
        if (v.charAt(3) < '0' || v.charAt(3) > '9')
            return;

        if (v.charAt(4) < '0' || v.charAt(4) > '3')
            return;
        if (v.charAt(5) < '0' || v.charAt(5) > '9')
            return;

        m_yy = (10 * (v.charAt(0) - '0')) + (v.charAt(1) - '0');
        m_mm = (10 * (v.charAt(2) - '0')) + (v.charAt(3) - '0');
        m_dd = (10 * (v.charAt(4) - '0')) + (v.charAt(5) - '0');

        // This must run before ymd, because the February check in ymd reads m_year.
        m_year = y2k(tradacoms);

        m_good = ymd();
        if (!m_good)
            return;
    }

    boolean good() {
        return m_good;
    }

    String iso() {
        String s = null;
        if (m_good) {
            s = AdapterHelpers.toString(m_year, 10, 4) + '-' + AdapterHelpers.toString(m_mm, 10, 2)
                    + '-' + AdapterHelpers.toString(m_dd, 10, 2);
        }

        // The result is null when the value failed any check.
        return s;
    }

    private boolean ymd() {
        if (m_yy == 0 && m_mm == 0 && m_dd == 0)
            return false;

        if (m_mm == 0 || m_mm > 12)
            return false;

        if (m_dd == 0 || m_dd > 31)
            return false;

        if (m_mm == 4 || m_mm == 6 || m_mm == 9 || m_mm == 11) {
            if (m_dd > 30)
                return false;
        } else if (m_mm == 2) {
            int days = 28;

            // This applies the Gregorian leap rule to the widened year, not to the two-digit one.
            if ((m_year % 4) == 0)
                days = 29;
            if ((m_year % 100) == 0)
                days = 28;
            if ((m_year % 400) == 0)
                days = 29;

            if (m_dd > days)
                return false;
        }

        return true;
    }

    // Expands the two-digit year into a window around the current year set by the century setting.
    private int y2k(TRADACOMS tradacoms) {
        // Example: year() ending in 24 with century 50 gives futureFifty 50 and pastFifty -50. A
        // yy of 80 yields 56 >= 50 and falls in the previous century. A yy of 10 yields -14 and
        // stays in the current century.
        int r = tradacoms.year() % 100;
        int y = tradacoms.year() - r;
        int futureFifty = 100 - tradacoms.getEDI().getCentury();
        int pastFifty = -tradacoms.getEDI().getCentury();

        if ((m_yy - r) >= futureFifty)
            return y - 100 + m_yy;
        else if ((m_yy - r) < pastFifty)
            return y + 100 + m_yy;
        return y + m_yy;
    }
}
