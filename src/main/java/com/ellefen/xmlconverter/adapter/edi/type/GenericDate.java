/*
 * Converts dates between the XML form yyyy-MM-dd and three EDI representations chosen by the
 * runtime type: raw bytes, digit strings and text handled by SimpleDateFormat. toXML reads the EDI
 * value through fromBinary, fromNumeric or fromText into a DateHolder, checks it with good() and
 * prints it as yyyy-MM-dd. toEDI parses the XML value with the numeric parser in year-month-day
 * order and writes it through toBinary, toNumeric or toText. DateHolder holds year, month and day
 * and converts day-of-year values both ways, while century and uncentury widen and narrow
 * two-digit years against the current system year.
 */
package com.ellefen.xmlconverter.adapter.edi.type;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericRuntype;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.DataType;
import com.ellefen.xmlconverter.meta.DataTypeFacet;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class GenericDate
    extends ProtoType
{
    @Override public String getExternalName()  { return "DATE";           }

    @Override public String getInternalName()  { return "d";              }

    @Override public String getJavaType()      { return "Date";           }

    @Override public String getDescription()   { return "Date";           }

    @Override public int       length()        { return -1;     }

    @Override public char[]    padding()       { return new char[] {0xffff,'0'}; }

    @Override public String    sample(Runtype rt) {
        SimpleDateFormat sdf = buildSimpleDateFormat("yyyy-MM-dd");
        // Shifts the current time by a whole number of days from Numbers.random(-50*365, 10*365),
        // roughly fifty years back to ten years ahead, and prints only the date part.
        return sdf.format(new Date(new Date().getTime() + Numbers.random(-50*365,10*365)*1000L*60*60*24));
    }

    @Override public DataTypeFacet[] getFacets()  { return FACETS;        }

    /**
     * The facets returned by getFacets; they cover component order, separator, century rule,
     * representation, byte order, format and sample.
     */
    public static final DataTypeFacet[] FACETS = new DataTypeFacet[] {
        DataTypeFacet.DATEORD,
        DataTypeFacet.DATESEP,
        DataTypeFacet.CENTURY,
        DataTypeFacet.DATEREP,
        DataTypeFacet.NUXI,
        DataTypeFacet.FORMAT,
        DataTypeFacet.SAMPLE
    };

    /**
     * Y, M, D and J index the four-slot arrays used below; they match the positions of the letters
     * in "ymdj", so "ymdj".indexOf(code letter) gives the slot.
     */
    private static final int Y = 0;
    private static final int M = 1;
    private static final int D = 2;
    private static final int J = 3;

    @Override
    public String toEDI(Dialect dialect, Runtype rt, String raw, EDIContext context)
        throws ConverterException
    {
        GenericRuntype grt  = (GenericRuntype)rt;
        // The XML side is parsed with the fixed YMD order but with the runtime type's separator
        // and century rule, so 2024-03-15 yields year 2024, month 3, day 15 before it is
        // re-encoded.
        DateHolder     date = fromNumericImpl(raw, DataType.DATEORD.YMD, grt.getDateSeparator(), grt.getCentury());
        if(date != null && !date.good()) {
            dialect.getEDI().error(11,context,hexify(raw.toCharArray()));
            // An invalid date still produces a field of rt.minimum() NUL characters so the output
            // keeps its width.
            return Str.fill('\0',rt.minimum());
        }
        switch(grt.getDateRepresentation()) {
        case BINARY:    return toBinary(dialect, grt, date, context);
        case NUMERIC:   return toNumeric(dialect, grt, date, context);
        default:        return toText(dialect, grt, date, context);
        }
    }

    @Override
    public String[] toXML(Dialect dialect, Runtype rt, String raw, EDIContext context)
        throws ConverterException
    {
        GenericRuntype grt  = (GenericRuntype)rt;
        DateHolder     date = null;
        // An empty EDI value gives no XML value at all, which differs from the empty string
        // returned for a bad date.
        if(raw.length() == 0) return null;
        switch(grt.getDateRepresentation()) {
        case BINARY:    date = fromBinary(dialect, grt, raw, context);    break;
        case NUMERIC:   date = fromNumeric(dialect, grt, raw, context);   break;
        case TEXT:      date = fromText(dialect, grt, raw, context);      break;
        }
        // A reader returns null after reporting its own error; a date that was read but fails
        // good(), such as February 30, reports error 11 and also becomes an empty string.
        if(date != null && !date.good()) {
            dialect.getEDI().error(11,context,hexify(raw.toCharArray()));
            date = null;
        }
        return new String[] { date == null ? "" : date.toString(), null };
    }

    /*
    |||
    ||| EDI <-> date processing
    |||
    */
//-----------------------------------------------------------------------------
// Represent the date as internal types
//-----------------------------------------------------------------------------
    private static DateHolder fromBinary(Dialect dialect, GenericRuntype rt, String raw, EDIContext context)
        throws ConverterException
    {
        // A null result means checkBinaryLength has already reported the length error.
        int[] len = checkBinaryLength(dialect,rt,raw,context);
        if(len == null) return null;
        int[] val = new int[] {0,0,0,0};

        // Get the raw values from the raw data
        String order = rt.getDateComponentOrder().code();
        // Each component in the order code takes one byte, or two when its length is over 1. For
        // example, with MSB order, YMD and 4 bytes 0x07 0xE8 0x03 0x0F, the year is 0x07*256+0xE8
        // = 2024, the month is 3 and the day is 15.
        for(int o=0,p=0;o<order.length();o++) {
            int c = "ymdj".indexOf(order.charAt(o));
            // The mask keeps only the low 8 bits of each char, so each char is treated as one
            // byte.
            val[c] = ((int)raw.charAt(p++)) & 0xff;
            if(len[c] > 1)
                if(rt.getNuxi() == DataType.NUXI.LSB) val[c] += (((int)raw.charAt(p++)) & 0xff)*256;
                else                                  val[c] = val[c]*256 + (((int)raw.charAt(p++)) & 0xff);
        }

        // A one-byte year holds only two digits, so the century rule widens it.
        if(len[Y] == 1)
            val[Y] = century(val[Y], rt.getCentury());

        if(rt.getDateComponentOrder().julian())
            return new DateHolder(val[Y],val[J]);
        else
            return new DateHolder(val[Y],val[M],val[D]);
}

    private static String toBinary(Dialect dialect, GenericRuntype rt, DateHolder date, EDIContext context)
        throws ConverterException
    {
        // Compute the field length
        int[] len = checkBinaryLength(dialect,rt,Str.fill("X",rt.minimum()),context);
        if(len == null) return null;

        // Figure out the data values
        int[]        val = date.toArray();
        StrBuilder   sb  = new StrBuilder();
        String       order = rt.getDateComponentOrder().code();

        // The inverse of the century step in fromBinary, so a one-byte year is written as its
        // two-digit form.
        if(len[Y] == 1) val[Y] = uncentury(val[Y], rt.getCentury());
        for(int o=0;o<order.length();o++) {
            int c = "ymdj".indexOf(order.charAt(o));
            if(len[c] == 1)
                sb.append((char)val[c]);
            else if(rt.getNuxi() == DataType.NUXI.LSB)
                sb.append((char)(val[c] & 0xff)).append((char)((val[c]>>8) & 0xff));
            else
                sb.append((char)((val[c]>>8) & 0xff)).append((char)(val[c] & 0xff));
        }
        return sb.toString();
    }

    private static int[] checkBinaryLength(Dialect dialect, GenericRuntype rt, String raw, EDIContext context)
        throws ConverterException {
        // Only lengths 3, 4 and 6 are accepted, and 6 only when the component order allows it.
        // A length under 5 reports error 6 with a minimum of 3. Any other bad length reports error
        // 5 with a maximum of 6 or 4.
        boolean bad = raw.length() < 3 ||
                      raw.length() == 5 ||
                      raw.length() > 6 ||
                      (raw.length() == 6 && !rt.getDateComponentOrder().six());
        if(bad) {
            int max = rt.getDateComponentOrder().six() && raw.length() != 5 ? 6 : 4;
            dialect.getEDI().error(
                raw.length() < 5 ? 6 : 5,
                context,
                "" + raw.length(),
                raw.length() < 5 ? "3" : "" + max);
            return null;
        }
        // A component length above 1 means two bytes. Three bytes give a one-byte year, and six
        // bytes give two bytes for each of year, month and day. Julian orders give no bytes to
        // month and day and two bytes to the day of year.
        int[] len = new int[4];
        len[Y] = (raw.length() == 3) ? 1 : 2;
        len[M] = (rt.getDateComponentOrder().julian()) ? 0 : ((raw.length() < 6) ? 1 : 6);
        len[D] = (rt.getDateComponentOrder().julian()) ? 0 : ((raw.length() < 6) ? 1 : 6);
        len[J] = (rt.getDateComponentOrder().julian()) ? 2 : 0;
        return len;
    }

    /*
    ||| Numeric <-> <Date>
    |||
    */
    private static DateHolder fromNumeric(Dialect dialect, GenericRuntype rt, String raw, EDIContext context)
    {
        return fromNumericImpl(raw, rt.getDateComponentOrder(),rt.getDateSeparator(),rt.getCentury());
    }


    private static DateHolder fromNumericImpl(String raw, DataType.DATEORD order, char sep, int century)  {
        // These are default digit widths for fields without punctuation: a 4-digit year, 2-digit
        // month and day, and a 3-digit day of year.
        int[] len = new int[] { 4,2,2,3 }; // len[] is in YMDJ order
        int[] val = new int[] { 0,0,0,0 };

        // Prepare the input string
        String cooked    = raw.trim();
        boolean letter   = false;
        boolean punct    = false;
        // Punctuation switches the field reader from fixed widths to stopping at separators.
        for(int i=0;i<cooked.length();i++) {
            if(isLetter(cooked.charAt(i))) letter = true;
            if(isPunct(cooked.charAt(i),sep))  punct  = true;
        }
        if(letter) {
            // removeDiacritics maps each char to exactly one char, so an index found in rd is also
            // valid in cooked.
            String rd = removeDiacritics(cooked);
            // m_months keeps insertion order and the first key found anywhere in the string wins,
            // which is why full names are listed before their abbreviations.
            for(Map.Entry<String, Integer> e : m_months.entrySet())
                if(rd.indexOf(e.getKey()) != -1) {
                    int i = rd.indexOf(e.getKey());
                    // Example: "15 Mar 2024" matches "mar" at index 3 and becomes "15 03 2024".
                    cooked = cooked.substring(0,i) + Numbers.toString(e.getValue(), 10, 2) + cooked.substring(i+e.getKey().length());
                    break;
                }
        }

        // Assume a 2-digit year for 6 or 5 digit inputs
        if(!punct && cooked.length() == (order.julian() ? 5 : 6))
            len[0] = 2;

        // Read the fields
        int yearlength = 0;
        // Reading stops early when the input runs out, and any component not reached stays 0.
        for(int o=0,p=0;o<order.code().length() && p < cooked.length();o++) {
            int c = "ymdj".indexOf(order.code().charAt(o));
            val[c] = 0;
            // With punctuation, each field may read up to length minus two digits, so in practice
            // it ends at its first non-digit; without punctuation, it reads exactly len[c] digits.
            for(int l=punct ? cooked.length()-2 : len[c];l-- > 0 && p < cooked.length();) {
                char k = cooked.charAt(p++);
                // The non-digit that ends a field has already been consumed by p++.
                if(!isDigit(k)) break;
                val[c] = val[c]*10 + k - '0';
                if(c == 0) yearlength++;
            }
            while(p < cooked.length() && !isDigit(cooked.charAt(p))) p++;

            // Only a year written with exactly two digits is passed through century; "2024" keeps
            // its value.
            if(c == 0 && yearlength == 2)
                val[0] = century(val[0], century);
        }

        // Unread or zero components are not rejected here; good() catches them afterwards, because
        // year 0 or month 0 is invalid.
        return order.julian() ? new DateHolder(val[0],val[3]) : new DateHolder(val[0],val[1],val[2]);
    }

    // Utility functions
    private static boolean isLetter(char c) { return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'); }
    private static boolean isDigit (char c) { return  c >= '0' && c <= '9'; }
    /**
     * The runtime type's own separator counts as punctuation along with the fixed set.
     */
    private static boolean isPunct (char c, char sep) {
        return  c == ' ' || c == '-' || c == '/' || c == '.' || c == sep;
    }

    private static String toNumeric(Dialect dialect, GenericRuntype rt, DateHolder date, EDIContext context)
        throws ConverterException
    {
        SimpleDateFormat sdf = null;
        try {
            sdf = buildCustomDateFormat(rt);
        }
        catch(IllegalArgumentException iae) {
            dialect.getEDI().error(176,iae,context,dialect.translateInternalToExternalType(rt.type()),rt.getFormat(),"\n" + iae.getMessage());
            sdf = buildSimpleDateFormat("yyyy-MM-dd");  // backup format to output *something*
        }
        // The calendar is fixed to GMT and cleared to the epoch so no time of day or local offset
        // changes the date; Calendar months start at 0, hence month-1.
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(0);
        c.set(date.year, date.month-1, date.day);
        return sdf.format(c.getTime());
    }

    /*
    ||| Text <-> <Date>
    |||
    */
    private static DateHolder fromText(Dialect dialect, GenericRuntype rt, String raw, EDIContext context)
        throws ConverterException
    {
        // Blank text yields no date and no error.
        if(raw.trim().length() == 0) return null;
        SimpleDateFormat sdf = null;
        try {
            if(rt.getFormat().length() > 0)
                sdf = buildSimpleDateFormat(rt.getFormat());
        }
        catch(IllegalArgumentException iae) {
            dialect.getEDI().error(176,iae,context,dialect.translateInternalToExternalType(rt.type()),rt.getFormat(),"\n" + iae.getMessage());
        }
        finally {
            // The finally block ensures a formatter exists whether the format was empty or
            // rejected.
            if(sdf == null) sdf = buildSimpleDateFormat("yyyy-MM-dd");
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(0);
        try {
            // Parse errors report error 11 with the raw text and yield no date.
            c.setTime(sdf.parse(raw.trim()));
        }
        catch(ParseException pe) {
            dialect.getEDI().error(11,pe,context,raw);
            return null;
        }
        // Calendar.MONTH starts at 0, so 1 is added to match DateHolder.
        return new DateHolder(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static String toText(Dialect dialect, GenericRuntype rt, DateHolder date, EDIContext context)
        throws ConverterException
    {
        SimpleDateFormat sdf = null;
        try {
            if(rt.getFormat().length() > 0)
                sdf = buildSimpleDateFormat(rt.getFormat());
        }
        catch(IllegalArgumentException iae) {
            dialect.getEDI().error(176,iae,context,dialect.translateInternalToExternalType(rt.type()),rt.getFormat(),"\n" + iae.getMessage());
        }
        finally {
            // The same fallback to yyyy-MM-dd as in fromText keeps output and input symmetric.
            if(sdf == null) sdf = buildSimpleDateFormat("yyyy-MM-dd");
        }
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(0);
        c.set(date.year, date.month-1, date.day);
        return sdf.format(c.getTime());
    }

    //---------------------------------------------------------------------------
    // Internal representation
    //
    // A date is represented as YYYY-MM-DD.
    //---------------------------------------------------------------------------

    //
    // Internal representation of a date
    //
    private static class DateHolder {
        /**
         * Values are stored without checks; good() decides validity.
         */
        int year, month, day;
        DateHolder(int y, int m, int d) { year = y; month = m; day = d; }
        /**
         * Example: day 60 in a non-leap year becomes February 29 after January, then March 1 after
         * February's 28. In a leap year it stays February 29. Day 366 in a non-leap year ends as
         * December 32, which good() rejects.
         */
        DateHolder(int y, int julian) {
            // Convert from day of year to month and day
            year  = y;
            month = 1;
            day   = julian;
            // leap() reads year, which has already been assigned above.
            int f = leap() ? 29 : 28;
            if(day > 31)        { month++; day -= 31; }
            if(day > f)         { month++; day -= f;  }
            if(day > 31)        { month++; day -= 31; }
            if(day > 30)        { month++; day -= 30; }
            if(day > 31)        { month++; day -= 31; }
            if(day > 30)        { month++; day -= 30; }
            if(day > 31)        { month++; day -= 31; }
            if(day > 31)        { month++; day -= 31; }
            if(day > 30)        { month++; day -= 30; }
            if(day > 31)        { month++; day -= 31; }
            if(day > 30)        { month++; day -= 30; }
        }
        /**
         * s_size allows 29 days in February; good() narrows that with leap(). s_year and s_leap
         * give the days before each month.
         */
        private static int[] s_size = new int[] { 31,29,31,30,31,30,31,31,30,31,30,31 };
        private static int[] s_year = new int[] {  0,31,59,90,120,151,181,212,243,273,304,334 };
        private static int[] s_leap = new int[] {  0,31,60,91,121,152,182,213,244,274,305,335 };
        /**
         * Rejects year 0, months outside 1 to 12, and days outside the month; February 29 is
         * accepted only in leap years.
         */
        boolean good()  {
            if(year == 0) return false;
            if(month < 1 || month > 12) return false;
            if(day < 1 || day > s_size[month-1]) return false;
            if(month == 2 && day>=29) return leap();
            return true;
        }
        private boolean leap()      { return year%4 == 0 && (year%100 != 0 || year%400 == 0); }
        int[] toArray() {
            // The fourth slot is the day of the year; for example, 2024-03-01 gives s_leap[2]+1 =
            // 61.
            return new int[] { year, month, day, ((leap() ? s_leap : s_year)[month-1] + day) };
        }

        @Override
        public String toString() {
            // Numbers are zero-padded to 4, 2 and 2 digits, producing the XML form such as
            // 2024-03-05.
            return   Numbers.toString(year, 10, 4)
                   + '-'
                   + Numbers.toString(month, 10, 2)
                   + '-'
                   + Numbers.toString(day, 10, 2);
        }
    }

    /**
     * Keys are lower case to match the output of removeDiacritics; the value is the month number.
     */
    private static java.util.LinkedHashMap<String,Integer> m_months = new java.util.LinkedHashMap<String, Integer>();
    static {
        m_months.put("january",      1); m_months.put("januar",       1); m_months.put("enero",        1);
        m_months.put("janvier",      1); m_months.put("gennaio",      1); m_months.put("janeiro",      1);
        m_months.put("february",     2); m_months.put("februar",      2); m_months.put("febrero",      2);
        m_months.put("février",      2); m_months.put("fevrier",      2); m_months.put("febbraio",     2);
        m_months.put("fevereiro",    2);
        m_months.put("march",        3); m_months.put("märz",         3); m_months.put("marz",         3);
        m_months.put("marcha",       3); m_months.put("mars",         3); m_months.put("marzo",        3);
        m_months.put("março",        3); m_months.put("marco",        3);
        m_months.put("april",        4); m_months.put("abril",        4); m_months.put("avril",        4);
        m_months.put("aprile",       4);
        m_months.put("may",          5); m_months.put("mai",          5); m_months.put("mayo",         5);
        m_months.put("maggio",       5); m_months.put("maio",         5);
        m_months.put("june",         6); m_months.put("juni",         6); m_months.put("junio",        6);
        m_months.put("juin",         6); m_months.put("giugno",       6); m_months.put("junho",        6);
        m_months.put("july",         7); m_months.put("juli",         7); m_months.put("julio",        7);
        m_months.put("juillet",      7); m_months.put("luglio",       7); m_months.put("julho",        7);
        m_months.put("august",       8); m_months.put("agosto",       8); m_months.put("août",         8);
        m_months.put("aout",         8);
        m_months.put("september",    9); m_months.put("septiembre",   9); m_months.put("septembre",    9);
        m_months.put("settembre",    9); m_months.put("setembro",     9);
        m_months.put("october",     10); m_months.put("oktober",     10); m_months.put("octubre",     10);
        m_months.put("octobre",     10); m_months.put("ottobre",     10); m_months.put("outubro",     10);
        m_months.put("november",    11); m_months.put("noviembre",   11); m_months.put("novembre",    11);
        m_months.put("novembro",    11);
        m_months.put("december",    12); m_months.put("dezember",    12); m_months.put("diciembre",   12);
        m_months.put("décembre",    12); m_months.put("decembre",    12); m_months.put("dicembre",    12);
        m_months.put("dezembro",    12);
        m_months.put("jan",          1); m_months.put("ene",          1); m_months.put("gen",          1);
        m_months.put("feb",          2); m_months.put("fev",          2);
        m_months.put("mar",          3);
        m_months.put("apr",          4); m_months.put("abr",          4); m_months.put("avr",          4);
        m_months.put("mag",          5);
        m_months.put("jun",          6); m_months.put("gui",          6);
        m_months.put("jul",          7); m_months.put("jui",          7); m_months.put("lug",          7);
        m_months.put("aug",          8); m_months.put("ago",          8); m_months.put("aou",          8);
        m_months.put("sep",          9); m_months.put("set",          9);
        m_months.put("oct",         10); m_months.put("okt",         10); m_months.put("out",         10);
        m_months.put("nov",         11);
        m_months.put("dec",         12); m_months.put("dez",         12); m_months.put("dic",         12);
    }

    /**
     * Lower-cases ASCII letters and strips the listed accents one char at a time, keeping the
     * string's length.
     */
    public static String removeDiacritics(String s) {
        char[] cbuf = new char[s.length()];
        for(int i=0;i<s.length();i++)
            cbuf[i] = removeDiacritics(s.charAt(i));
        return new String(cbuf);
    }

    public static char removeDiacritics(char c) {
        if(c >= 'A' && c <= 'Z') c += 'a'-'A';
        switch(c) {
            case 'ä':  c = 'a'; break;
            case 'ç':  c = 'c'; break;
            case 'é':  c = 'e'; break;
            case 'û':  c = 'u'; break;
            case 'Ä':  c = 'a'; break;
            case 'Ç':  c = 'c'; break;
            case 'É':  c = 'e'; break;
            case 'Û':  c = 'u'; break;
        }
        return c;
    }

    private static SimpleDateFormat buildCustomDateFormat(GenericRuntype rt) {

        String format = rt.getFormat();
        // Without an explicit format, one is built from the component order, the separator and the
        // field width.
        if(format.length() == 0) {
            char    sep    = rt.getDateSeparator();
            boolean julian = rt.getDateComponentOrder().julian();
            int     len    = rt.minimum();
            // A minimum under 5 is treated as too small to describe the field, so the maximum is
            // used; -1 then falls back to 10.
            if(rt.minimum() < 5) len = rt.maximum();
            if(len == -1) len = 10;
            // Decides whether the width leaves room for a 4-digit year. For example, width 8
            // without a separator in YMD gives yyyyMMdd, width 8 with a separator gives yy-MM-dd,
            // and Julian width 7 without a separator gives yyyyDDD.
            boolean y4     = len >= 10 || (len == 8 && sep == 0xffff && !julian) || (len == 8 && sep != 0xffff && julian) || (len == 7 && sep == 0xffff && julian);

            StrBuilder sb = new StrBuilder();
            String order = rt.getDateComponentOrder().code();
            for(int i=0;i<order.length();i++) {
                // 0xffff marks "no separator", so fields are then joined directly.
                if(sb.length() > 0 && sep != 0xffff) sb.append(sep);
                switch(order.charAt(i)) {
                case 'y':   sb.append(y4 ? "yyyy" : "yy");  break;
                case 'm':   sb.append("MM");                break;
                case 'd':   sb.append("dd");                break;
                case 'j':   sb.append("DDD");               break;
                }
            }
            format = sb.toString();
        }
        return buildSimpleDateFormat(format);
    }

    /*
    * Century processing:
    * > 99      -- added to the two-digit year
    * 0..99     -- pivot: years up to it fall in the current century, later ones in the previous
    * -1        -- year not before the current year
    * -2        -- year not after the current year
    */
    private static int century(int yy, int cent) {
        // The rules use the current system year, so the same two-digit input can map to a
        // different year at a later time.
        int year  = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        int base  = year - (year%100);
        int y;
        // A value above 99 is a fixed offset; for example, 1900 plus 85 gives 1985.
        if(cent > 99)  return yy + cent;
        // Pivot example: in 2024 with pivot 30, 25 becomes 2025 and 85 becomes 1985.
        if(cent >= 0)  return (yy % 100) <= cent ? base + yy : base - 100 + yy;
        switch(cent)  {
            // In 2024, 30 first gives 2030, which is in the future, so the result is 1930.
            case -2: y = base + yy; if(y > year) y -= 100; return y;
            // In 2024, 10 first gives 2010, which is in the past, so the result is 2110.
            case -1: y = base + yy; if(y < year) y += 100; return y;
        }
        // Any other negative rule gives year 0, which good() rejects.
        return 0;
    }

    /**
     * Narrows a full year to the two-digit form using the same century settings as century.
     */
    private static int uncentury(int yyyy, int cent) {
        int year  = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        int base  = year - (year%100);
        int y;
        if(cent > 99)  return yyyy - cent;
        // Pivot example: in 2024 with pivot 30, 1985 becomes -15+100 = 85 and 2025 becomes 25.
        if(cent >= 0)  return (yyyy % 100) <= cent ? yyyy - base : yyyy - base + 100;
        switch(cent)  {
            // A year before the current century gets 100 added; in 2024, 1930 becomes 30.
            case -2: y = yyyy - base; if(y < 0) y += 100; return y;
            case -1: y = yyyy - base; if(y >= year) y -= 100; return y;
        }
        // Any other negative rule writes 0.
        return 0;
    }
}
