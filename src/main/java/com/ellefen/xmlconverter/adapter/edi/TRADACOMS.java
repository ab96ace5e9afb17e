/*
 * Implements the TRADACOMS dialect of the EDI converter. It recognises an interchange that begins
 * with STX and tracks the STX/BAT/MHD/MTR/EOB/END envelope, loads dictionaries and code lists,
 * checks field types, and fills in counts, control totals and VAT totals. sniff detects the
 * dialect and fixes the separators, and the constructor loads the TTN and TTA tables that drive
 * sign folding and the arithmetic. For each segment, deduceContext updates m_context and the
 * per-name counts in m_sums, and contextMHD sorts the message into m_in through the TMH table.
 * autofill reads those counts and totals, and contextMTR, contextEOB and contextEND reset them at
 * the matching trailers. Static entry points list versions and messages and emit a schema and a
 * template.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.platform.Numbers;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TRADACOMS extends StandardDialect
    {
    /**
     * Loads the TTN table, used by foldNegatives, and the TTA action table at the base version. It
     * then collects into m_sources every action part that begins with '$', without the '$'. For
     * example, an action value "$ABCD,%XYZ1" splits into "$ABCD" and "%XYZ1", and only "ABCD"
     * becomes a source. doAutoSums accumulates amounts only for fields whose code is in m_sources.
     * IOException from the table loads is rethrown as ConverterException.
     */
    public TRADACOMS(EDI edi, UnoWriter uw, Parser parser)
        throws ConverterException
        {
        super(edi, uw, parser);
        ConverterFactory.isAuthorized(2);
        try
            {
            m_negatives = getResource("TTN", BASE_VERSION, null, true);
            m_actions = getResource("TTA", BASE_VERSION, null, true);
            m_sources = new HashSet();
            for (String s : (Collection<String>)(m_actions.values()))
                {
                String[] parts = Str.split(s, ',');
                for (int x = 0; x < parts.length; ++x)
                    if (parts[x].charAt(0) == '$')
                        m_sources.add(parts[x].substring(1));
                }
            }
        catch (java.io.IOException e)
            {
            throw new ConverterException(e);
            }
        }

    /**
     * Builds the dialect on a fresh EDI with no writer and no parser, for the static schema and
     * listing paths.
     */
    public TRADACOMS()
        throws ConverterException
        {
        this(new EDI(), null, null);
        }

    public char getCode()
        {
        return 'T';
        }

    public String getName()
        {
        return "TRADACOMS";
        }

    public String getMessageStartName()
        {
        return "MHD";
        }

    public String getMessageEndName()
        {
        return "MTR";
        }

    /**
     * Internal and external version strings are identical for this dialect, so neither direction
     * changes the text.
     */
    public String getExternalVersion(String internal)
        {
        return internal;
        }

    public String getInternalVersion(String in)
        {
        return in;
        }

    /**
     * Shared zero used as the start value of every amount, and written back whenever a
     * message-level amount is reset.
     */
    private static BigDecimal ZERO = BigDecimal.valueOf(0, 0); // scale zero
    private static BigDecimal ONE = BigDecimal.valueOf(1, 0);
    /**
     * The '%' action multiplies by this factor, so a rate of 17.5 applied to 200 gives 200 × 17.5
     * × 0.01 = 35.
     */
    private static BigDecimal ONE_PERCENT = new BigDecimal(".01");
    /**
     * Rate multiplies an input VAT percentage by this factor to get an integer key part, so 17.5
     * becomes 17500.
     */
    private static BigDecimal ONE_THOUSAND = BigDecimal.valueOf(1000, 0);

    /**
     * Null-safe trim. null becomes the empty string, so callers can compare the result with equals
     * without checking for null first.
     */
    private static String clean(String str)
        {
        return str == null ? "" : str.trim();
        }


    //////////////////////////////////////////////
    //
    // Dialect Methods
    //

    public static String BASE_VERSION = "931";

    /**
     * Message type code of the most recent MHD. getMessageStart sets it and getMessageEnd returns
     * it at the MTR. autofill also reads it to decide whether a DNA segment is filled.
     */
    private String m_msg = null;

    String getMessageStart(Segment segment)
        throws ConverterException
        {
        if (!segment.name().equals("MHD"))
            return null;
        // The type is component 1 of MHD element 2. "GENERAL" is rewritten to "GENRAL" here and at
        // every group load in this class, so the message always carries the six-letter form.
        m_msg = clean(segment.getValueRep1(2, 1));
        if ("GENERAL".equals(m_msg))
            m_msg = "GENRAL";
        return m_msg;
        }

    String getMessageEnd(Segment segment)
        {
        // m_msg is not cleared here, so after an MTR it still holds the last message type until
        // the next MHD.
        return segment.name().equals("MTR") ? m_msg : null;
        }

    /**
     * Accepts "GENERAL" or exactly six uppercase ASCII letters after trimming. For example,
     * "ORDHDR" passes, while "ORD1DR", "orders" and the seven-letter "ORDHDRS" fail. The
     * allowSpacePaddedValues flag is not consulted; trimming happens either way.
     */
    public boolean isMessageElement(String name, boolean allowSpacePaddedValues)
        {
        name = clean(name);
        if ("GENERAL".equals(name)) return true;
        if (name.length() != 6)
            return false;
        for (int x = 0; x < 6; ++x)
            if ((name.charAt(x) < 'A') || (name.charAt(x) > 'Z'))
                return false;
        return true;
        }

    /**
     * END both resets and ends the interchange, so isReset and isFinale give the same answer.
     */
    boolean isReset(String segname)
        {
        return "END".equals(segname);
        }

    boolean isMessageStart(String segname)
        {
        return "MHD".equals(segname);
        }

    boolean isMessageEnd(String segname)
        {
        return "MTR".equals(segname);
        }

    boolean isFinale(String segname)
        {
        return "END".equals(segname);
        }

    boolean isGroupStart(String segname)
        {
        return "BAT".equals(segname);
        }

    boolean isGroupEnd(String segname)
        {
        return "EOB".equals(segname);
        }


    /**
     * Encodes the envelope level in the high nibble (1 interchange, 2 group, 3 message) and start
     * (1) or end (0) in the low nibble, so MHD gives 0x31 and EOB gives 0x20. Any other segment
     * leaves m_context at 0. The context handler runs before the count below, so the counts an MTR
     * resets do not yet include that MTR.
     */
    void deduceContext(Segment current)
        throws IOException
        {
        m_context = 0;
        if (current.name().equals("STX"))
            { contextSTX(); m_context = 0x11; }
        else if (current.name().equals("BAT"))
            { contextBAT(current); m_context = 0x21; }
        else if (current.name().equals("MHD"))
            { contextMHD(current); m_context = 0x31; }
        else if (current.name().equals("MTR"))
            { contextMTR(); m_context = 0x30; }
        else if (current.name().equals("EOB"))
            { contextEOB(current); m_context = 0x20; }
        else if (current.name().equals("END"))
            { contextEND(); m_context = 0x10; }

        // Every segment is counted by name at both message and file level. These counts are what a
        // '#' action with a three-letter segment name reads in doAutoSums.
        Sum count = (Sum)m_sums.get(current.name());
        if (count == null)
            {
            count = new Sum();
            m_sums.put(current.name(), count);
            }
        ++count.fcount;
        ++count.mcount;
        }

    //////////////////////////////////////////////
    // Context

    private void contextSTX()
        throws IOException
        {
        // Code lists and the system version are set to the base version, and the base dictionary
        // is loaded with no message.
        setCodeListVersion(BASE_VERSION);
        setSystemVersion(BASE_VERSION);
        loadDictionary(null, BASE_VERSION, "");
        if (m_symbol.peekFollowing() == '\uffff')
            m_symbol.forceFollowing('=');
        if (m_symbol.peekElement() == '\uffff')
            m_symbol.forceElement('+');
        if (m_symbol.peekComponent() == '\uffff')
            m_symbol.forceComponent(':');
        if (m_symbol.peekSegment() == '\uffff')
            m_symbol.forceSegment('\'');
        if (m_symbol.peekRelease() == '\uffff')
            m_symbol.forceRelease('?');
        // The reset counter is advanced after the separators are settled, for each new
        // interchange.
        incrementAllReset();
        }

    private void contextBAT(Segment current)
        throws ConverterException
        {
        // Records this BAT as the open group; contextEND checks the group flag when END arrives
        // without an EOB.
        setGroup(current);
        }

    private void contextMHD(Segment current)
        throws IOException
        {
        // Type and version come from MHD element 2, components 1 and 2. clean turns missing
        // components into empty strings.
        String code = clean(current.getValueRep1(2, 1));
        String version = clean(current.getValueRep1(2, 2));

        setMessageType(code);
        setMessageVersion(version);

        Bag table = getResource("TMB", version, null, false);
        // Message names sit in the TMB table under the code with a trailing '*'; getMessages with
        // stars lists the same entries.
        String message_name = table == null ? null : table.get(code + "*");
        if (message_name != null)
            setMessageName(message_name);

        // Groups are loaded for each MHD by the message's own version and six-letter type.
        loadGroups("TGB", version, "GENERAL".equals(code) ? "GENRAL" : code, 2);

        //
        // TMH/931
        //

        table = getResource("TMH", version, null, false);
        // TMH lookup is two-step. The message code maps to a key without a comma, and that key
        // maps to the comma-separated list of roles. A direct value that already holds a comma is
        // discarded, and so is a code with no entry.
        String value = null;
        if (table != null)
            value = table.get(code);
        if (value != null)
            {
            int comma = value.indexOf(',');
            if (comma == -1)
                value = table.get(value);
            else
                value = null;
            }
        if (value != null)
            {
            String[] pieces = Str.split(value, ',');


            for (int x = 0; x < pieces.length; ++x)
                pieces[x] = pieces[x].substring(0, AdapterHelpers.indexMarker(pieces[x]));

            // Three pieces are header, detail and trailer with no VAT message; four add a VAT
            // message third. For example, "A,B,C" sets m_hdr=A, m_det=B, m_vat=null and m_tlr=C.
            // Any other length leaves the roles from an earlier message in place.
            if ((pieces.length == 3) || (pieces.length == 4))
                {
                m_hdr = pieces[0];
                m_det = pieces[1];
                m_vat = pieces.length == 3 ? null : pieces[2];
                m_tlr = pieces[pieces.length - 1];
                }
            }
        if (code != null)
            {
            // The current message's role is chosen by which TMH piece matches its code. A code
            // matching none gives NOTHING, and then '#' and '$' actions add nothing.
            if (code.equals(m_hdr))
                m_in = HEADER;
            else if (code.equals(m_det))
                m_in = DETAIL;
            else if (code.equals(m_vat))
                m_in = VAT;
            else if (code.equals(m_tlr))
                m_in = TRAILER;
            else
                m_in = NOTHING;

            // Message types are counted under their six-letter code, so a '#' action of length 7
            // can count messages of one type.
            Sum count = (Sum)m_sums.get(code);
            if (count == null)
                {
                count = new Sum();
                m_sums.put(code, count);
                }
            ++count.fcount;
            ++count.mcount;
            }
        }

    private void contextMTR()
        {
        // Closing the trailer message resets everything, file-level totals included. Otherwise
        // only the message-level counts and amounts below are cleared and the file-level ones
        // carry on.
        if (m_in == TRAILER)
            resetAllCounters();
        for (Sum count : (Collection<Sum>)(m_sums.values()))
            {
            count.mcount = 0;
            count.mamount = ZERO;
            }
        for (Vat vat : (Collection<Vat>)(m_vats.values()))
            {
            vat.mcount = 0;
            vat.mamount = ZERO;
            }
        setMessageType(null);
        setMessageName(null);
        }

    private void contextEOB(Segment current)
        throws ConverterException
        {
        // Totals and TMH roles are reset at each EOB, so file-level counts cover one batch.
        unsetGroup(current);
        resetAllCounters();
        }

    private void contextEND()
        throws ConverterException
        {
        // An END reached while still inside a BAT reports E76 with BAT and END, and clears the
        // flag so later checks do not see a stale group.
        if (m_ingroup)
                {
                m_edi.error(Erc.E76, new EDIContext("BAT", this, m_edi.getSegnum()),
                            "BAT", "END");
                m_ingroup = false;
                }
        resetAllCounters();
        }

    //////////////////////////////////////////////
    // Message kinds from TMH

    private String m_hdr = null;
    private String m_det = null;
    private String m_vat = null;
    private String m_tlr = null;

    /**
     * Roles a message can play in the TMH list; m_in holds one of them.
     */
    private static int NOTHING = 0;
    private static int HEADER = 1;
    private static int DETAIL = 2;
    private static int VAT = 3;
    private static int TRAILER = 4;

    /**
     * Role of the current message, set in contextMHD. DETAIL makes '#' and '$' actions read
     * message-level figures, TRAILER and VAT make them read file-level ones, and the other roles
     * make them read none.
     */
    private int m_in = NOTHING;

    //////////////////////////////////////////////
    // Auto Creation of Fields

    private int m_autoAvdInApinZero = 0;
    /**
     * Together with m_autoAvdInApinZero, counts AVD segments whose element 2 is 1, or 0 for the
     * other counter. autofill writes the counts into PAT and ATR.
     */
    private int m_autoAvdInApinOne = 0;

    //////////////////////////////////////////////
    // Auto SUM

    private static class Sum
        {
        /**
         * Message-level count and amount, zeroed at each MTR by contextMTR.
         */
        int mcount = 0;
        BigDecimal mamount = ZERO;
        /**
         * File-level count and amount, cleared only when resetAllCounters replaces the whole map.
         */
        int fcount = 0;
        BigDecimal famount = ZERO;
        }

    private static class Vat extends Sum
        {
        //
        // Totals of one summed field for one VAT code and rate.
        //

        Vat(Runtype type)
            {
            // Remembers the code of the summed field so equals can tell apart totals of different
            // fields.
            m_field = type.code();
            }

        String m_vatc = "";
        int m_vatp = 0;
        String m_field;

        boolean m_fused = false; // used by a $ action at file level
        boolean m_mused = false; // used by a $ action at message level

        /**
         * Two Vat entries match when rate, VAT code and field code agree. A null code matches only
         * another null code.
         */
        public boolean equals(Object another)
            {
            if (!(another instanceof Vat))
                return false;
            Vat other = (Vat)another;
            return m_vatp == other.m_vatp &&
                   same(m_vatc, other.m_vatc) &&
                   same(m_field, other.m_field);
            }
        private boolean same(Object o1, Object o2)
            {
            if (o1 == null && o2 == null)
                return true;
            if (o1 == null || o2 == null)
                return false;
            return o1.equals(o2);
            }
        String vatc()
            {
            return m_vatc;
            }

        /**
         * The integer rate is rescaled by three decimal places, matching the thousandfold scaling
         * Rate applies on input.
         */
        String vatp()
            {
            return Numbers.rescale("" + m_vatp, 3, '.', true);
            }

        String message()
            {
            return Numbers.toString(mamount);
            }

        String file()
            {
            return Numbers.toString(famount);
            }
        }

    /**
     * One map serves segment names, message codes and field codes, so segment counts and field
     * amounts share its keys.
     */
    private HashMap m_sums = new HashMap();  /* name -> Sum */
    /**
     * Keys come from Rate.key, for example "S,17500,ABCD" for VAT code S, rate 17500 and field
     * ABCD.
     */
    private HashMap m_vats = new HashMap();  /* VATC,VATP,code -> Vat */

    /**
     * Drops the TMH roles, the role of the current message, the AVD counters and every total.
     * Fresh maps replace the old ones.
     */
    void resetAllCounters()
        {
        m_hdr = null;
        m_det = null;
        m_vat = null;
        m_tlr = null;

        m_in = NOTHING;

        m_autoAvdInApinZero = 0;
        m_autoAvdInApinOne = 0;

        m_sums = new HashMap();
        m_vats = new HashMap();
        }

    //////////////////////////////////////////////
    // Memory

    void memoryStore(Segment segment)
        {
        // The current segment is recorded even when it is null, before the early return.
        m_current = segment;
        if (segment == null)
            return;

        // An STX clears the remembered segments, so isInMemory("END") in autoFinale only sees the
        // current interchange.
        if ("STX".equals(segment.name()))
            memoryClear();

        super.memoryStore(segment);
        }

    /**
     * If no END has been remembered, builds one and writes it as EDI to m_out when there is no XML
     * writer, or as XML otherwise. The method returns true on both paths.
     */
    boolean autoFinale(XWriter uw, int key) throws Exception
        {
        if (isInMemory("END"))
            return true;

        Segment finale = createSegment("END", key);
        if (uw == null)
            finale.writeEDI(m_out);
        else
            finale.writeXML(uw);
        return true;
        }

    //////////////////////////////////////////////
    // Auto Completion

    protected void autofill(Segment segment, boolean in)
        throws ConverterException
        {
        // Nothing is filled unless auto mode is on in the EDI settings.
        if (!m_edi.getAuto()) return;

        if (segment.name().equals("STX"))
            {
            // STX element 4 component 2 is filled only when component 1 is empty. The check runs
            // before component 1 is filled, so a supplied component 1 leaves component 2 alone.
            if (AdapterHelpers.isEmpty(segment.getValueRep1(4, 1)))
                autofill(segment, "STX", 4, 2, "t6", 0, 0, null);
            autofill(segment, "STX", 4, 1, "d6", 0, 0, null);
            }
        else if (segment.name().equals("DNA") && m_msg != null && m_msg.endsWith("HDR"))
            autofill(segment, "DNA", 1, 0, "$0", 0, 0, null);

        else if (segment.name().equals("MHD"))
            autofill(segment, "MHD", 1, 0, "am", 0, 0, null);
        else if (segment.name().equals("MTR"))
            autofill(segment, "MTR", 1, 0, "sg", 0, 0, null);

        else if (segment.name().equals("EOB"))
            autofill(segment, "EOB", 1, 0, "ms", 0, 0, null);

        else if (segment.name().equals("RSG"))
            {
            // RSG elements 1 and 2 are filled with STX as the source argument and positions 5 and
            // 3:1.
            autofill(segment, "RSG", 1, 0, "STX", 5, 0, null);
            autofill(segment, "RSG", 2, 0, "STX", 3, 1, null);
            }
        else if (segment.name().equals("END"))
            {
            // Unused VAT totals are reported before END is filled, while m_vats still holds the
            // interchange's figures.
            doAutoLeftovers(segment);
            autofill(segment, "END", 1, 0, "am", 0, 0, null);
            }
        else if (segment.name().equals("ATR"))
            {
            // ATR and PAT receive the AVD counts gathered so far, passed as strings.
            autofill(segment, "ATR", 1, 0, "eq", 0, 0, "" + m_autoAvdInApinZero);
            }
        else if (segment.name().equals("PAT"))
            {
            autofill(segment, "PAT", 1, 0, "eq", 0, 0, "" + m_autoAvdInApinOne);
            }
        else if (segment.name().equals("AVD"))
            {
            // Only AVD values 0 and 1 are counted; other values change neither counter.
            int whichone = AdapterHelpers.toInteger(segment.getValueRep1(2));
            if (whichone == 0) ++m_autoAvdInApinZero;
            if (whichone == 1) ++m_autoAvdInApinOne;
            }
        if (segment.structure() != null)
            {
            // Negative flags are folded into signed values before summing, so flagged amounts
            // subtract. The return value is true when any element has a TTN entry, not only when a
            // negative was seen. On input the second call turns the signed values back into flag
            // form; on output the signed form stays.
            boolean isneg = foldNegatives(segment, true);
            doAutoSums(segment, in);
            if (isneg && in)
                foldNegatives(segment, false);
            }
        }

    /**
     * Runs in two passes over every element and component, so totals include this segment's own
     * fields before any action reads them. Position (x,0) is visited only when tree.has(x);
     * components run from 1 to tree.size(x).
     */
    private void doAutoSums(Segment segment, boolean in)
        throws ConverterException
        {
        Tree3 tree = segment.structure();
        Rate rate = Rate.newRate(this, segment, in);

        for (int x = 1; x <= tree.size(); ++x)
            for (int y = (tree.has(x) ? 0 : 1); y <= tree.size(x); ++y)
                {
                Runtype type = y == 0 ? tree.get(x) : tree.get(x, y);
                // Only fields named by a '$' action are accumulated; see the constructor.
                if (!m_sources.contains(type.code()))
                    continue;
                Sum count = (Sum)m_sums.get(type.code());
                if (count == null)
                    {
                    count = new Sum();
                    m_sums.put(type.code(), count);
                    }
                BigDecimal field = get(segment, null, x, y, in);
                count.mamount = count.mamount.add(field);
                count.famount = count.famount.add(field);

                // When the segment carries VATC and VATP, the same amount also goes into a bucket
                // per VAT code, rate and field.
                if (rate != null)
                    {
                    Vat vat = (Vat)m_vats.get(rate.key(type.code()));
                    if (vat == null)
                        {
                        vat = new Vat(type);
                        m_vats.put(rate.key(type.code()), vat);
                        }
                    vat.mamount = vat.mamount.add(field);
                    vat.famount = vat.famount.add(field);
                    }
                }
        for (int x = 1; x <= tree.size(); ++x)
            for (int y = (tree.has(x) ? 0 : 1); y <= tree.size(x); ++y)
                {
                Runtype type = y == 0 ? tree.get(x) : tree.get(x, y);
                // Actions come from TTA by field code and are applied left to right to one
                // accumulator. '$' replaces it, and '%', '*', '+' and '-' combine it with the
                // operand that get resolves. For example, "$ABCD,%RATE1" gives the ABCD total
                // times component 1 of the RATE element times 0.01. An arithmetic action placed
                // before any '$' works on zero.
                String sum = m_actions.get(type.code());
                if (sum == null)
                    continue;
                int afterscale = -1;
                long afteri = 0l;
                BigDecimal afterbd = ZERO;

                String[] actions = Str.split(sum, ',');
                for (int ix = 0; ix < actions.length; ++ix)
                    {
                    switch (actions[ix].charAt(0))
                        {
                        case '%':
                            {
                            BigDecimal operand = get(segment, actions[ix].substring(1), 0, 0, in);
                            afterbd = afterbd.multiply(operand);
                            afterbd = afterbd.multiply(ONE_PERCENT);
                            afterscale = 1;
                            break;
                            }
                        case '*':
                            {
                            BigDecimal operand = get(segment, actions[ix].substring(1), 0, 0, in);
                            afterbd = afterbd.multiply(operand);
                            afterscale = 1;
                            break;
                            }
                        case '+':
                            {
                            BigDecimal operand = get(segment, actions[ix].substring(1), 0, 0, in);
                            afterbd = afterbd.add(operand);
                            afterscale = 1;
                            break;
                            }
                        case '-':
                            {
                            BigDecimal operand = get(segment, actions[ix].substring(1), 0, 0, in);
                            afterbd = afterbd.subtract(operand);
                            afterscale = 1;
                            break;
                            }
                        case '#':
                            {
                            afterscale = 0;
                            // A reference of length 4 or 7 is '#' followed by a segment name or
                            // message code counted in m_sums. DETAIL reads the message count, and
                            // TRAILER or VAT read the file count. A digit after '#' adds
                            // segment.index of that number instead.
                            if (actions[ix].length() == 4 || actions[ix].length() == 7)
                                {
                                Sum count = (Sum)m_sums.get(actions[ix].substring(1));
                                if (count != null)
                                    {
                                    if (m_in == DETAIL)
                                        afteri += count.mcount;
                                    else if (m_in == TRAILER || m_in == VAT)
                                        afteri += count.fcount;
                                    }
                                }
                            else if (actions[ix].charAt(1) >= '0' && actions[ix].charAt(1) <= '9')
                                afteri += segment.index(AdapterHelpers.toInteger(actions[ix], 1));
                            break;
                            }
                        case '$':
                            {
                            afterscale = 1;

                            Sum count = null;
                            // With a VAT rate present, the bucket for this rate and referenced
                            // code is tried first and marked as used at message or file level.
                            // Without a bucket, the plain field total is used.
                            if (rate != null)
                                {
                                String[] keys = Str.split(actions[ix], 1, ',', actions[ix].length());
                                for (int y2 = 0; y2 < keys.length && count == null; ++y2)
                                    count = (Sum)m_vats.get(rate.key(keys[y2]));
                                if (count != null)
                                    {
                                    if (m_in == DETAIL)
                                        ((Vat)count).m_mused = true;
                                    if (m_in == TRAILER || m_in == VAT)
                                        ((Vat)count).m_fused = true;
                                    }
                                }
                            if (count == null)
                                count = (Sum)m_sums.get(actions[ix].substring(1));
                            if (count != null)
                                {
                                if (m_in == DETAIL)
                                    afterbd = count.mamount;
                                else if (m_in == TRAILER || m_in == VAT)
                                    afterbd = count.famount;
                                }
                            afterscale = 1;
                            break;
                            }
                        }
                    }
                // The last action kind wins: -1 means no action ran, 0 comes from '#' and writes
                // the integer count into this position, and 1 comes from arithmetic or '$'.
                switch (afterscale)
                    {
                    case 1:
                        String str = round(afterbd.movePointRight(type.scale()));
                        if (in)
                            Numbers.rescale(str, type.scale(), '.', false);
                        break;
                    case 0:
                        segment.setValueRep1(x, y, "" + afteri);
                        break;
                    }
                }
        }

    /**
     * Reports E100 for a VAT bucket with a nonzero rate and nonzero message amount that no '$'
     * action used during a detail message. It reports E101 in the same way for the file amount and
     * trailer or VAT messages.
     */
    private void doAutoLeftovers(Segment segment)
        throws ConverterException
        {
        for (Vat vat : (Collection<Vat>)(m_vats.values()))
            {
            if (!vat.m_mused && vat.m_vatp != 0 && !(vat.mamount.equals(ZERO)))
                m_edi.error(Erc.E100, EDIContext.EMPTY_CONTEXT, vat.vatc(), vat.vatp(), vat.message());
            if (!vat.m_fused && vat.m_vatp != 0 && !(vat.famount.equals(ZERO)))
                m_edi.error(Erc.E101, EDIContext.EMPTY_CONTEXT, vat.vatc(), vat.vatp(), vat.file());
            }
        }

    /**
     * Rounds half away from zero using only the first fractional digit of the text form. For
     * example, 12.5 becomes 13.5 and then "13", -12.5 becomes -13.5 and then "-13", and 12.49
     * becomes "12". A value with no '.' in its text is returned unchanged.
     */
    private String round(BigDecimal money)
        {
        String str = Numbers.toString(money);
        int dot = str.indexOf('.');
        if (dot == -1)
            return str;
        if (str.charAt(dot + 1) < '5')
            return str.substring(0, dot);
        BigDecimal sum;
        if (str.charAt(0) == '-')
            sum = money.subtract(ONE);
        else
            sum = money.add(ONE);
        str = Numbers.toString(sum);
        return str.substring(0, str.indexOf('.'));
        }

    private static class Rate
        {
        static Rate newRate(TRADACOMS parent, Segment segment, boolean in)
            {
            Rate rate = new Rate(parent, segment, in);
            // A segment without both a VATP and a VATC element yields null, which turns off VAT
            // bucketing in doAutoSums.
            return rate.m_posp == 0 ? null : rate;
            }

        private Rate(TRADACOMS parent, Segment segment, boolean in)
            {
            Tree3 tree = segment.structure();
            int p = 0, c = 0;
            // Only top-level elements are searched; when a code repeats, the last one found sets
            // the position.
            for (int x = 1; x <= tree.size(); ++x)
                {
                Runtype type = tree.get(x);
                if ("VATP".equals(type.code()))
                    p = x;
                if ("VATC".equals(type.code()))
                    c = x;
                }
            if ((c == 0) || (p == 0))
                return;
            m_posc = c;
            m_posp = p;
            m_vatc = segment.getValueRep1(m_posc);
            // Input values are decimals and are scaled by 1000 to an integer, so 17.5 becomes
            // 17500. On output the element text is read directly as an integer.
            if (in)
                m_vatp = parent.get(segment, null, m_posp, 0, in).multiply(ONE_THOUSAND).intValue();
            else
                m_vatp = AdapterHelpers.toInteger(segment.getValueRep1(m_posp));
            }
        int m_posp = 0;
        int m_posc = 0;
        int m_vatp;
        String m_vatc;
        String key(String tax)
            {
            return m_vatc + "," + m_vatp + "," + tax;
            }
        }

    /**
     * Resolves a field to a decimal. With x=0, tovcount names the field as the code of a top-level
     * element followed by a component number from character 4 on, so "ABCD2" means component 2 of
     * the first element coded ABCD. An unknown code or an empty value gives ZERO.
     */
    private BigDecimal get(Segment segment, String tovcount, int x, int y, boolean in)
        {
        Runtype type = null;
        Tree3 tree = segment.structure();
        if (x == 0)
            { // find the field whose code starts the reference
            for (int z = 1; z <= tree.size() && x == 0; ++z)
                {
                type = tree.get(z);
                if (tovcount.startsWith(type.code()))
                    x = z;
                }
            if (x == 0) return ZERO;
            y = AdapterHelpers.toInteger(tovcount, 4);
            }

        String str = segment.getValueRep1(x, y);
        if (str == null || str.length() == 0) return ZERO;
        str = str.trim();
        // XML input already carries the decimal point. EDI text has implied decimals, so "12345"
        // with scale 2 becomes 123.45.
        if (in)
            return new BigDecimal(str);
        if (y > 0) type = tree.get(x, y);
        else if (type == null) type = tree.get(x);
        return new BigDecimal(str).movePointLeft(type.scale());
        }

    //////////////////////////////////////////////
    // Negatives

    private Bag m_negatives;
    /**
     * Converts between a value with a separate "R" flag and a signed value. The TTN entry "v,f"
     * gives the value and flag positions. With out=true, "150" flagged R becomes "-150" with the
     * flag cleared. With out=false, "-150" becomes "150" flagged R. A zero value loses its flag,
     * and a negative value that is also flagged becomes positive.
     */
    private boolean foldNegatives(Segment segment, boolean out)
        throws ConverterException
        {
        boolean washit = false;
        Tree3 tree = segment.structure();
        if (tree == null) return false;
        for (int x = 1; x <= tree.size(); ++x)
            {
            Runtype type = tree.get(x);
            if (type == null) continue;
            String s = m_negatives.get(type.code());
            if (s == null) continue;
            washit = true;
            int comma = s.indexOf(',');
            int val_position = AdapterHelpers.toInteger(10, s, 0, comma);
            int flag_position = AdapterHelpers.toInteger(s, comma + 1);

            String str = segment.getValueRep1(x, val_position);
            if (AdapterHelpers.isEmpty(str)) continue;

            boolean present = "R".equals(segment.getValueRep1(x, flag_position));
            if (AdapterHelpers.toInteger(str) == 0)
                {
                present = false;
                str = (str == null) || (str.trim().length() == 0) ? null : "0";
                }
            else if (str.charAt(0) == '-' && present)
                {
                present = false;
                str = str.substring(1);
                }
            else if (str.charAt(0) == '-')
                {
                present = true;
                if (!out)
                    str = str.substring(1);
                }
            else if (present)
                {
                if (out)
                    str = '-' + str;
                }
            segment.setValueRep1(x, val_position, str);
            segment.setValueRep1(x, flag_position, out || !present ? null : "R");
            }
        return washit;
        }

    /**
     * The release is ignored; version alone selects tables in this dialect.
     */
    String getVerRel(String version, String release)
        {
        return version;
        }

    /**
     * Groups follow the message's version, while segments, composites and elements come from the
     * base version. The second slot of the result is null.
     */
    String[] loadDictionary(String vereloverridekey, String version, String message)
        throws IOException
        {
        loadGroups("TGB", version, "GENERAL".equals(message) ? "GENRAL" : message, 2);
        loadSegments("TSB", BASE_VERSION, 2);
        loadComposites("TCB", BASE_VERSION, 2);
        loadElements("TEB", BASE_VERSION, 2);
        return new String[] { version, null };
        }

    public Bag getCodeListTable(String codelist, String vereloverridekey)
        throws IOException
        {
        // Code lists come from the base version whatever override key is passed.
        return getTable(codelist, null, BASE_VERSION);
        }


    public MessageDefinition getMessageDefinition(String version, String message, boolean subgroup_ids)
        throws IOException
        {
        loadGroups("TGB", version, "GENERAL".equals(message) ? "GENRAL" : message, 2);
        return getMessageDefinition();
        }

    public void loadSegmentCache(String vereloverridekey)
        throws IOException
        {
        loadSegments("TSB", BASE_VERSION, 2);
        }

    public void loadCompositeCache(String vereloverridekey)
        throws IOException
        {
        loadComposites("TCB", BASE_VERSION, 2);
        }

    public void loadElementCache(String vereloverridekey)
        throws IOException
        {
        loadElements("TEB", BASE_VERSION, 2);
        }

    public void loadMessageCache(String vereloverridekey, String message)
        throws IOException
        {
        // The override key is passed in the version slot, and the message argument is not used.
        loadMessages("TMB", vereloverridekey, 2);
        }

    /**
     * Returns null unless the first non-blank, non-NUL text starts with "STX" and at least six
     * characters are available there. Null lets other dialects be tried. On a match the separators
     * are forced to their defaults, even where contextSTX would keep ones already set.
     */
    static Dialect sniff(UnoBuffer buffer, Parser parser)
        throws IOException
        {
        int x = 0;
        for (; " \t\r\n\0".indexOf((char)(buffer.peekChar(x))) >= 0; ++x); // skip whitespace and NULs
        if (!buffer.starts("STX", x) || buffer.peekChar(x + 5) == -1)
            return null;
        parser.setSegmenter(new StandardSegmenter(parser.getEDI(), buffer));
        Symbol symbol = parser.getSymbol();
        symbol.forceFollowing('=');
        symbol.forceElement('+');
        symbol.forceComponent(':');
        symbol.forceSegment('\'');
        symbol.forceRelease('?');
        return new TRADACOMS(parser.getEDI(), null, parser);
        }

    public static String getVersions()
        {
        // Fixed list of versions; getVersionForRSGRSG scans it from the end.
        return "1,2,3,4,5,6,8,9";
        }

    public static String getMessages(String version)
        {
        return getMessages(version, false);
        }

    /**
     * Lists TMB entries for each comma-separated version, sorted by key, as lines
     * "version=key=value". With stars true, only keys ending in '*' are listed, without the '*';
     * otherwise only keys without it. A version whose table fails to load is skipped silently.
     */
    public static String getMessages(String version, boolean stars)
        {
        StrBuilder buffer = new StrBuilder();
        String[] versions = Str.split(version, ',');
        for (int x = 0; x < versions.length; ++x)
            try
                {
                Bag table = Repository.getVersionedTable("TMB-" + versions[x]);
                if (table != null)
                    {
                    TreeMap sorted = new TreeMap(table);
                    for (Map.Entry entry : ((Set<Map.Entry>)(sorted.entrySet())))
                        {
                        String key = (String)entry.getKey();
                        if (stars != (key.charAt(key.length() - 1) == '*'))
                            continue;
                        if (buffer.length() > 0)
                            buffer.append('\n');
                        buffer.append(versions[x]);
                        buffer.append('=');
                        if (stars)
                            key = key.substring(0, key.length() - 1);
                        buffer.append(key);
                        buffer.append('=');
                        buffer.append((String)entry.getValue());
                        }
                    }
                }
            catch (IOException ioe) { }
        return buffer.toString();
        }

    public static String getSchema(String xsd_file,
                                   String local_xform_file,
                                   String default_namespace,
                                   int flags,
                                   String version,
                                   String message)
                    throws IOException
        {
        // Adapter parameters are set and applied before any output file is opened, so bad
        // arguments fail without creating files.
        EDI edi = new EDI();
        edi.setAdapterParam("dialect", "TRADACOMS");
        edi.setAdapterParam("version", version);
        edi.setAdapterParam("message", "GENERAL".equals(message) ? "GENRAL" : message);
        if (default_namespace != null && default_namespace.length() > 0)
            edi.setAdapterParam("user", default_namespace);
        edi.updateParams();

        // do this here, to test the arguments before creating any files

        Flags params;
        OutputStream xsd = null;
        OutputStream txf = null;
        XWriter2Text uw = null;
        OutputStreamWriter TXF2 = null;
        try
            {
            params = new Flags(edi);
            params.setFlagsFromStylus(flags);
            StUrl url;
            if (xsd_file != null && xsd_file.length() > 0)
                {
                url = StUrl.newInstance(xsd_file);
                xsd = FileHelpers.getStaticResolver().createOutputStream(url.getCanonical(), null);
                uw = new XWriter2Text(xsd, "UTF-8");
                }
            if (local_xform_file != null && local_xform_file.length() > 0)
                {
                url = StUrl.newInstance(local_xform_file);
                txf = FileHelpers.getStaticResolver().createOutputStream(url.getCanonical(), null);
                TXF2 = new OutputStreamWriter(txf, "UTF-8");
                }
            // Streams are opened only for non-empty paths, and a null writer skips that output in
            // the inner getSchema.
            getSchema(uw, TXF2, params);
            }
        catch (Exception e)
            {
            // Failures are reported as the returned message, and success returns the empty string.
            // Both streams are still flushed and closed in finally.
            return e.getMessage();
            }
        finally
            {

            if (xsd != null)
                {
                try { xsd.flush(); } catch (IOException ioe) { }
                try { xsd.close(); } catch (IOException ioe) { }
                }
            if (txf != null)
                {
                try { txf.flush(); } catch (IOException ioe) { }
                try { txf.close(); } catch (IOException ioe) { }
                }
            }
        return "";
        }

    public static void getSchema(XWriter uw_xsd, Writer TXF2, Flags params)
         throws Exception
        {
        TRADACOMS adapter = (TRADACOMS)params.getDialect();
        adapter.setSystemVersion(BASE_VERSION);
        // The dictionary is loaded for the first message in the sequence only; emitTemplate loads
        // groups for each message itself.
        adapter.loadDictionary(null, params.getVersion(), params.getMessageSequence()[0].getMessage());


        try
            {
            if (uw_xsd != null) new Schema(params).emitSchema(uw_xsd);
            if (TXF2 != null) adapter.emitTemplate(TXF2, params);
            }
        finally
            {
            // Both writers are flushed even when emitting throws.
            if (uw_xsd != null) uw_xsd.flush();
            if (TXF2 != null) TXF2.flush();
            }
        }

    /*
     * Returns the given version if it has an RSGRSG dictionary,
     * otherwise the latest known version that has one, or null.
     */
    static String getVersionForRSGRSG(String version)
        throws IOException
        {
        if (Repository.getVersionedTable("TGB-" + version + "-RSGRSG") != null)
            return version;
        // When the requested version has no RSGRSG groups, versions are tried from the last entry
        // of getVersions backwards.
        String[] array = Str.split(TRADACOMS.getVersions(), ',');
        for (int x = array.length - 1; x >= 0; --x)
            if (Repository.getVersionedTable("TGB-" + array[x] + "-RSGRSG") != null)
                return array[x];
        return null;
        }

    //////////////////////////////////////////////
    // get/specialHandling

    // expands multi-code values of formats 49 and 202 code by code.

    public Object getValue(String formatstr, String input, String relver)
        throws IOException
        {
        if (input == null)
            return null;
        // A format-49 value starting with 'C' and longer than one character is translated one
        // character at a time and joined with ", ". For "CX" this gives the text for "C", then ",
        // ", then the text for "X". If any character yields no String, the whole result is null.
        if ("49".equals(formatstr) && (input.length() > 1) && (input.charAt(0) == 'C'))
            {
            StrBuilder out = new StrBuilder();
            for (int x = 0; x < input.length(); ++x)
                {
                Object value = super.getValue(formatstr, input.substring(x, x + 1), relver);
                if (out.length() > 0)
                    out.append(", ");
                if (value instanceof String)
                    out.append((String)value);
                else
                    return null;
                }
            return out.toString();
            }
        // A format-202 value with '/' is split and trimmed, each part is translated, and the parts
        // are joined again with '/'. A part that yields no String makes the result null.
        if ("202".equals(formatstr) && (input.indexOf('/') != -1))
            {
            StrBuilder out = new StrBuilder();
            String[] input_array = Str.splitTrim(input, '/');
            for (int x = 0; x < input_array.length; ++x)
                {
                Object value = super.getValue(formatstr, input_array[x], relver);
                if (out.length() > 0)
                    out.append('/');
                if (value instanceof String)
                    out.append((String)value);
                else
                    return null;
                }
            return out.toString();
            }
        return super.getValue(formatstr, input, relver);
        }

    String specialHandling(Segment segment, int[] target, Runtype propagule, String value)
        throws IOException
        {
        // Applies only to a DNAC2 component after the first component of a present element. The
        // preceding component supplies the format string passed to getValue.
        if (!(target[0] > 0 && target[2] > 1 && "DNAC2".equals(propagule.code())))
            return null;
        String d_translation = segment.getValueRep1(target[0], target[2] - 1); // DNAC1
        Object d_returntype = null;
        if (d_translation != null && value != null)
            d_returntype = getValue(d_translation, value, null);
        if (d_returntype instanceof String)
            return (String)d_returntype;
        return null;
        }


    //////////////////////////////////////////////
    //
    // Emitters
    //

    public String getExternalTypes()
        {
        return "DT,NM,SI,TM,AN,EAN,ID,N1,N2,N3,N4,N5,N6,N7,N8,N9";
        }

    public String translateInternalToExternalType(String internal)
        {
        if ("n".equals(internal))
            return "NM";
        return super.translateInternalToExternalType(internal);
        }

    /**
     * Returns the normalised value and, for dates and times, the ISO form, or null. maxlen of -1
     * means no length limit.
     */
    String[] typecheck(boolean in, EDIContext context, String type, Runtype prop, int mindigits, int mindigits_excess, int maxlen, String input)
        throws ConverterException
        {
        if (input == null)
            input = "";
        String msg = input.trim();
        String original_date = null;
        switch(type.charAt(0))
            {
            case 'd':
                TRADACOMSDate date = new TRADACOMSDate(this, msg);
                // An invalid date reports E11 and passes the trimmed text through unchanged, with
                // no ISO form.
                if (date.good())
                    {
                    original_date = date.iso();
                    }
                else
                    {
                    m_edi.error(Erc.E11, context, msg);
                    }
                break;
            case 'e':
                TRADACOMSTypeLib.ean(m_edi, context, prop, msg);
                break;
            case 'n':
                msg = TRADACOMSTypeLib.number(m_edi, context, in, msg, maxlen > 0, prop);
                break;
            case 'q':
                long numvalue = 0;
                try
                    {
                    // Text that is not a long leaves numvalue at 0, so it falls into the same E74
                    // report as zero or negative counts.
                    numvalue = Long.parseLong(msg);
                    }
                catch (NumberFormatException nfe) { }

                if (numvalue <= 0)
                    {
                    m_edi.error(Erc.E74, context, msg, null, null, null, prop.code());
                    }
                else
                    {
                    // Re-formatting drops leading zeros, so "007" becomes "7" before the length
                    // check.
                    msg = Long.toString(numvalue);
                    if (maxlen != -1 && msg.length() > maxlen)
                        m_edi.error(Erc.E5, context, "" + msg.length(), "" + maxlen,
                                    null, context.getElementName(), "" + msg.length());
                    }
                break;
            case 's':
                int len = msg.length();
                if (maxlen != -1 && len > maxlen)
                    m_edi.error(Erc.E5, context, "" + len, "" + maxlen,
                                null, context.getElementName(), "" + len);
                break;
            case 't':
                original_date = TRADACOMSTypeLib.time(m_edi, context, msg);
                break;
            default:
                // An unknown internal type is fatal and the value is blanked.
                m_edi.fatal(Erc.E16, context, translateInternalToExternalType(type), null, null, null, prop.code());
                msg = "";
                break;
            }

        return new String[] { msg, original_date };
        }

    public void emitTemplate(Writer TXF2, Flags params)
        throws IOException
        {
        // Writes the skeleton in envelope order: an optional INTERCHANGE wrapper, STX, an optional
        // GROUP wrapper, then one MHD, body and MTR per message, then END inside the interchange
        // wrapper but after the group wrapper closes.
        Template v = new Template(TXF2, this, params);
        v.emitLocals();


        v.emitOpen(getName());

        if (params.wrapInterchanges())
            v.emitOpen("INTERCHANGE");
        v.startSegment("STX");
            v.emitOpenComposite(1, 0, 0);
                v.emitElement(1, 1, 0, "ANAA");
                v.emitElement(1, 2, 0, "1");
            v.emitClose();
            v.emitOpenComposite(2, 0, 0);
                v.emitElement(2, 2, 0, "ISENDER"); // ISENDER
            v.emitClose();
            v.emitOpenComposite(3, 0, 0);
                v.emitElement(3, 2, 0, "IRECIPIENT"); // IRECIPIENT
            v.emitClose();
            v.emitOpenComposite(4, 0, 0);
                v.emitElement(4, 1, 0, "{ local:thisDate(6) }");
                v.emitElement(4, 2, 0, "{ local:thisTime() }");
            v.emitClose();
            v.emitElement(5, 0, 0, "REFS"); // REFS
            v.emitElement(6, 0, 0, "REFR"); // REFR
        v.endSegment();
        if (params.wrapGroups())
            v.emitOpen("GROUP");
        Flags.FlagsMessage[] messages = params.getMessageSequence();
        for (int x = 0; x < messages.length; ++x)
            {
            v.emitOpen(messages[x].getMessage());
                v.startSegment("MHD");
                    // MHD element 1 gets the message's 1-based position in the sequence.
                    v.emitElement(1, 0, 0, "" + (x + 1));
                    v.emitOpenComposite(2, 0, 0);
                        v.emitElement(2, 1, 0, messages[x].getMessage());
                        v.emitElement(2, 2, 0, messages[x].getVersion());
                    v.emitClose();
                v.endSegment();

                // Groups for this message's version and type must be loaded before emitBody,
                // because each message can use a different dictionary.
                try { loadGroups("TGB", messages[x].getVersion(), messages[x].getMessage(), 2); }
                catch (IOException ioe) { throw new ConverterException(ioe); }
                v.emitBody(1, x);

                v.startAndEndSegment("MTR");
            v.emitClose();
            }
        if (params.wrapGroups())
            v.emitClose();
        v.startAndEndSegment("END");
        if (params.wrapInterchanges())
            v.emitClose();


        v.emitClose();
        }

    //////////////////////////////////////////////
    // Segment Creation


    public Segment createSegment(String tag, int key)
        throws ConverterException
        {
        // Both factories build StandardSegment, so TRADACOMS segments share the standard layout
        // with this dialect attached.
        return new StandardSegment(this, tag, key);
        }

    public Segment createSegment(String segname, StrBuilder buffer, int base, int end)
        throws ConverterException
        {
        return new StandardSegment(this, segname, buffer, base, end);
        }

    //////////////////////////////////////////////
    // Levels

    private static String[] INTERCHANGE_SEGS = new String[] {"STX", "END"};
    private static String[] GROUP_SEGS = new String[] {"BAT", "EOB"};

    /**
     * Levels match the high nibble deduceContext writes into m_context: 1 for STX and END, 2 for
     * BAT and EOB, 3 for everything else.
     */
    public int getSegmentLevel(String name)
        {
        if (isOneOf(name, INTERCHANGE_SEGS))
            return 1; // interchange
        if (isOneOf(name, GROUP_SEGS))
            return 2; // group
        return 3; // message
        }

    private static String[] TRAILER_SEGS = new String[] {"MTR", "EOB", "END"};
    private static String[] HEADER_SEGS = new String[] {"MHD", "BAT", "STX"};

    /**
     * Trailers give 3, headers 1 and all other segments 2.
     */
    public int getSegmentType(String name)
        {
        if (isOneOf(name, TRAILER_SEGS))
            return 3; // trailer
        if (isOneOf(name, HEADER_SEGS))
            return 1; // header
        return 2; // body
        }

    //////////////////////////////////////////////
    // Instance Variables

    private Bag m_actions;
    /**
     * Field codes named by '$' actions in m_actions, filled once by the constructor.
     */
    private HashSet m_sources;
    }
