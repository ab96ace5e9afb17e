/*
 * Reads EDIFACT interchanges for the converter and writes sample EDIFACT documents. The static
 * sniff method looks at the start of raw input for UNA and UNB/UIB segments, sets the separator
 * characters in the shared Symbol and picks the dialect family. deduceContext then takes each
 * parsed segment and sends the service segments to the contextUNx handlers. Those handlers work
 * out syntax, head and body versions and codelist versions into the shared EdifactVersion, then
 * call loadDictionary, which loads tables through the caches built by the createXCache methods.
 * Fields m_nix, m_v3 and m_v4 carry interchange state between these calls, so contextUNB must run
 * before the message handlers read them. The same class also answers schema-generation queries,
 * autofills and checks control segments, and writes sample documents and the UNA as XML.
 */
package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.Context;
import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.DialectHelper;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.EDIConverterException;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.HandlerBase;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.StandardContext;
import com.ellefen.xmlconverter.adapter.edi.StandardDialect;
import com.ellefen.xmlconverter.adapter.edi.StandardSegment;
import com.ellefen.xmlconverter.adapter.edi.StandardSegmenter;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Segment;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Several methods below branch on whether this instance is also an EANCOM, IATA, EDIGAS, NCPDP or
 * CARGOFACT, so those family dialects share this class's sniffing, context and sample code with
 * small deviations.
 */
public class EDIFACT extends StandardDialect {

    protected static final String EDIFACTNAME = "EDIFACT";

    public EDIFACT(EDI edi, UnoWriter output, Parser parser) throws ConverterException {
        super(edi, output, parser);
        init();
    }

    public EDIFACT() throws ConverterException {
        init();
    }

    /**
     * Without a parser there is no UNB to read the syntax version from, so m_v4 is preset.
     * Instances built by the no-argument constructor, as getVersions and getMessages do, therefore
     * behave as syntax 4. When parsing, contextUNB later sets m_v4 again from the UNB.
     */
    private void init() throws ConverterException {
        if (getParser() == null) {
            m_v4 = true;
        }
    }

    /**
     * getCode return dialect code
     * @return char
     */
    public char getCode() {
        return 'E';
    }

    /**
     * getName return dialect name
     * @return String
     */
    public String getName() {
        // Answers only for plain EDIFACT: once contextUNH has set m_EANCOM, or while m_CARGOFACT
        // is true, it throws an internal error rather than returning "EDIFACT".
        if (m_EANCOM != null)
            throw new InternalConverterError("EDIFACT.getName(), m_EANCOM="+m_EANCOM);
        if (m_CARGOFACT)
            throw new InternalConverterError("EDIFACT.getName(), m_CARGOFACT="+m_CARGOFACT);
        return EDIFACTNAME;
    }

    /**
     * implementation method - families may set a family default decimal character
     * @return char
     */
    protected char defaultDecimalCharacter() {
        return Numbers.getSystemDecimal();
    }

    /**
     * implementation method - families may override the default controlling agency
     * @return String
     */
    protected String getDefaultControllingAgency() {
        return "UN";
    }

    /**
     * Flag held only for the getter and setter below; nothing else in this class reads or writes
     * it.
     */
    private boolean m_wroteUNA = false;
    public boolean getWroteUNA() {
        return m_wroteUNA;
    }
    public void setWroteUNA(boolean val) {
        m_wroteUNA = val;
    }

    /**
     * Second letter of the current interchange header: blank before any UNB/UIB and after UNZ/UIZ,
     * 'N' for batch and 'I' for interactive. isMessageStart and isMessageEnd test for U, this
     * letter, then H or T, so they only recognise message segments of the kind the interchange
     * opened with.
     */
    private char m_nix = ' ';
    /**
     * Message type saved at UNH/UIH by extractMessageNameFromStartSegment, then returned and
     * cleared by extractMessageNameFromEndSegment. It holds one name, so a second start before an
     * end replaces it.
     */
    private String m_msg = null;

    /**
     * Builds a new map on each call. If the adapter parameter "inter" is true, the interactive
     * UIB/UIH/UIT/UIZ set is returned with no START_GROUP or END_GROUP entry. Otherwise the batch
     * set UNB to UNZ is returned, including UNG and UNE. UNA maps to SETUP in both cases.
     */
    public Map<Context, Segment> getContextSegments() {
        Map<Context, Segment> map = new HashMap<Context, Segment>();
        map.put(Context.SETUP,new Segment(this,"UNA","Service String Advice",false,1));
        if (AdapterHelpers.isTrue(m_edi.getAdapterParam("inter"))) {
            map.put(Context.START_INTERCHANGE,new Segment(this,"UIB","Interactive interchange header",true,1));
            map.put(Context.START_MESSAGE,new Segment(this,"UIH","Interactive message header",true,1));
            map.put(Context.END_MESSAGE,new Segment(this,"UIT","Interactive message trailer",true,1));
            map.put(Context.END_INTERCHANGE,new Segment(this,"UIZ","Interactive interchange trailer",false,1));
        } else {
            map.put(Context.START_INTERCHANGE,new Segment(this,"UNB","Interchange header",true,1));
            map.put(Context.START_GROUP,new Segment(this,"UNG","Group header",false,1));
            map.put(Context.START_MESSAGE,new Segment(this,"UNH","Message header",true,1));
            map.put(Context.END_MESSAGE,new Segment(this,"UNT","Message trailer",true,1));
            map.put(Context.END_GROUP,new Segment(this,"UNE","Group trailer",false,1));
            map.put(Context.END_INTERCHANGE,new Segment(this,"UNZ","Interchange trailer",false,1));
        }
        return map;
    }

    /**
     * isValidMessageName checks that the name is six upper-case letters
     * @param name String
     * @return boolean
     */
    public boolean isValidMessageName(String name) {
        // String.matches needs the whole name to fit, so a seven-character or lower-case name
        // fails, and null returns false instead of throwing.
        return name != null && name.matches("[A-Z]{6}");
    }

    protected String extractMessageNameFromStartSegment(com.ellefen.xmlconverter.adapter.edi.Segment sg) {
        // Accepts both UNH and UIH whatever m_nix holds. It stores the current message type in
        // m_msg so the matching trailer can return the same name; any other segment yields null.
        if (sg.name().length() == 3
                && sg.name().charAt(0) == 'U'
                && "NI".indexOf(sg.name().charAt(1)) != -1
                && sg.name().charAt(2) == 'H') {
            m_msg = getMessageType();
            return m_msg;
        }
        return null;
    }

    protected String extractMessageNameFromEndSegment(com.ellefen.xmlconverter.adapter.edi.Segment sg) {
        // Unlike the start check, the middle letter must equal m_nix, so a UNT inside an
        // interactive interchange returns null. The stored name is given out once and cleared, so
        // a second trailer without a new header yields null.
        if (sg.name().length() == 3
                && sg.name().charAt(0) == 'U'
                && sg.name().charAt(1) == m_nix
                && sg.name().charAt(2) == 'T') {
            String m = m_msg;
            m_msg = null;
            return m;
        }
        return null;
    }

    protected boolean isReset(String segment) {
        // Accepts both a bare name and raw segment text. Only the tag is checked, and when the
        // text is longer than three characters the fourth must be the current element separator.
        // With '+', both "UNZ" and "UNZ+1+REF" match but "UNZX" does not. UNZ and UIZ both count,
        // whatever m_nix holds.
        return segment.length() >= 3
            && segment.charAt(0) == 'U'
            && (segment.charAt(1) == 'N' || segment.charAt(1) == 'I')
            && segment.charAt(2) == 'Z'
            && (segment.length() == 3 || segment.charAt(3) == m_symbol.charElement());
    }

    protected void deduceInteractiveMode(com.ellefen.xmlconverter.adapter.edi.Segment sg) {
        // Tracks interchange mode from tags made of U, then N or I, then B or Z. A header sets
        // m_nix to its middle letter and a trailer sets it back to blank. Other names, including
        // UNH and names not three characters long, leave m_nix unchanged.
        if (sg.name().length() != 3)
            return;
        if (sg.name().charAt(0) != 'U')
            return;
        if (sg.name().charAt(1) != 'I'
                && sg.name().charAt(1) != 'N')
            return;
        switch (sg.name().charAt(2)) {
            case 'B':
                m_nix = sg.name().charAt(1);
                break;
            case 'Z':
                m_nix = ' ';
                break;
        }
    }

    protected boolean isInteractive() {
        return m_nix == 'I';
    }

    public boolean supportsInteractive() {
        return true;
    }

    protected boolean isMessageStart(String segment) {
        // Because the second character is compared with m_nix, nothing matches while m_nix is
        // blank, so message starts are only seen after a header has set the mode. The
        // fourth-character rule is the same as in isReset.
        return segment.length() >= 3
            && segment.charAt(0) == 'U'
            && segment.charAt(1) == m_nix
            && segment.charAt(2) == 'H'
            && (segment.length() == 3 || segment.charAt(3) == m_symbol.charElement());
    }

    protected boolean isGroupStart(String segment) {
        // Groups are recognised only while m_nix is 'N'. So UNG inside an interactive interchange,
        // and UIG in any case, are not group starts here; isGroupEnd below follows the same rule
        // for UNE.
        return segment.length() >= 3
            && segment.charAt(0) == 'U'
            && segment.charAt(1) == 'N'
            && m_nix == 'N'
            && segment.charAt(2) == 'G'
            && (segment.length() == 3 || segment.charAt(3) == m_symbol.charElement());
    }

    protected boolean isGroupEnd(String segment) {
        return segment.length() >= 3
            && segment.charAt(0) == 'U'
            && segment.charAt(1) == 'N'
            && m_nix == 'N'
            && segment.charAt(2) == 'E'
            && (segment.length() == 3 || segment.charAt(3) == m_symbol.charElement());
    }

    protected boolean isMessageEnd(String segment) {
        return segment.length() >= 3
            && segment.charAt(0) == 'U'
            && segment.charAt(1) == m_nix
            && segment.charAt(2) == 'T'
            && (segment.length() == 3 || segment.charAt(3) == m_symbol.charElement());
    }

    public boolean isFinale(String segment) {
        // Same test as isReset: UNZ or UIZ in either interchange mode, as a bare name or followed
        // by the element separator.
        return segment.length() >= 3
            && segment.charAt(0) == 'U'
            && (segment.charAt(1) == 'N' || segment.charAt(1) == 'I')
            && segment.charAt(2) == 'Z'
            && (segment.length() == 3 || segment.charAt(3) == m_symbol.charElement());
    }

    public boolean autoFinale(XWriter xw, int segNum)
    throws Exception {
        // Supplies a missing interchange trailer. If memoryStore already holds a UNZ or UIZ,
        // nothing is written and true is returned. Otherwise, if element 5 of the remembered UNB
        // exists, a UNZ is created with segNum. It is written as EDI to m_out when xw is null and
        // as XML to xw otherwise. With no UNB value, nothing is written and false is returned.
        if (isInMemory("UNZ")
                || isInMemory("UIZ"))
            return true;
        String unz02 = memoryRecall("UNB", 5);
        if (unz02 != null) {
            com.ellefen.xmlconverter.adapter.edi.Segment sg = createSegment("UNZ", segNum);
            if (xw == null)
                sg.writeEDI(m_out);
            else
                sg.writeXML(xw);
            return true;
        }
        return false;
    }

    // cache edifact major version
    protected boolean m_v3 = false;
    /**
     * Major syntax version of the current interchange, set by contextUNB: m_v3 for syntax 1 to 3,
     * m_v4 for 4 and for NCPDP syntax 0. When neither fits, contextUNB forces m_v4, so after a UNB
     * exactly one of the two is true.
     */
    protected boolean m_v4 = false;

    public Bag getResource(final String prefix, final String version,
                                          final String suffix, boolean mandatory)
    throws IOException {
        // For prefixes whose second letter is G, S, E or M and whose third letter is B, the body
        // resource is tried first, then the same prefix with B replaced by H, both as optional
        // lookups; "ESB", for example, falls back to "ESH". Only when both miss is the original
        // prefix requested again with the caller's mandatory flag. The prefix must have at least
        // three characters when its second letter matches.
        if ("GSEM".indexOf(prefix.charAt(1)) != -1
                && prefix.charAt(2) == 'B') {
            Bag input;
            input = super.getResource(prefix, version, suffix, false);
            if (input != null)
                return input;
            String header = prefix.substring(0, 2) + 'H' + prefix.substring(3);
            input = super.getResource(header, version, suffix, false);
            if (input != null)
                return input;
        }
        return super.getResource(prefix, version, suffix, mandatory);
    }

    protected String specialHandling(com.ellefen.xmlconverter.adapter.edi.Segment sg, Address address, Runtype rt, String raw)
    throws IOException {
        // Returns an annotation only for element 1, component 0 or 1, of a UNB or UIB. The runtype
        // code must be "0001" and the raw value must be four characters starting with "UNO". The
        // fourth character must be one of the listed letters, so "UNOC" gives "UN/ECE level C",
        // while "UNOM" or "UNOCX" give null.
        if (address.getPos() == 1
                && (address.getSub() == 0 || address.getSub() == 1)
                && sg.name().length() == 3
                && sg.name().charAt(0) == 'U'
                && (sg.name().charAt(1) == 'N' || sg.name().charAt(1) == 'I')
                && sg.name().charAt(2) == 'B'
                && raw.length() == 4
                && "0001".equals(rt.code())
                && raw.startsWith("UNO")) {
            char c = raw.charAt(3);
            if ("ABCDEFGHIJKLQWXYZ".indexOf(c) != -1)
                return "UN/ECE level " + c;
        }
        return null;
    }

    /**
     * returns the dialect version, version=internal string, return external string
     * @param version String
     * @return String
     */
    public String getExternalVersion(String version) {
        return getVersionInfo().intToExt(version);
    }

    /**
     * returns the internal version, version=external string, return internal string
     * @param version String
     * @return String
     */
    public String getInternalVersion(String version) {
        return getVersionInfo().extToInt(version);
    }

    /**
     * sets the version of the codelists.
     * @param codeListVersion String
     */
    public void setCodeListVersion(String codeListVersion) {
        ((EdifactVersion) getVersionInfo()).setIntBodyCodeListVersion(codeListVersion);
        // The raw codelist version goes into the EdifactVersion first. The superclass then
        // receives what getCodeListVersion reports afterwards, not the argument as passed.
        super.setCodeListVersion(((EdifactVersion) getVersionInfo()).getCodeListVersion());
    }

    /**
     * returns a comma-delimited list of valid body EDIFACT versions
     * @return String
     */
    public String getVersions() {
        return getVersions("EMB");
    }

    /**
     * Probes the repository with a new EDIFACT built without a parser and returns a
     * comma-separated list of the versions that have a table for messagePrefix. If that
     * constructor fails, its message is returned in place of the list.
     */
    protected static String getVersions(String messagePrefix) {
        EDIFACT edifact;
        try {
            edifact = new EDIFACT();
        } catch (ConverterException ce) {
            return ce.getMessage();
        }
        StrBuilder list = new StrBuilder(100);
        // Syntax-style versions are probed under five-digit keys but listed in short form, so
        // "40100" appears as "4.1". The older names in look are listed exactly as probed.
        if (hasTable(edifact, messagePrefix, "30000"))
            append(list, "3.0");
        if (hasTable(edifact, messagePrefix, "40000"))
            append(list, "4.0");
        if (hasTable(edifact, messagePrefix, "40100"))
            append(list, "4.1");
        if (hasTable(edifact, messagePrefix, "40200"))
            append(list, "4.2");
        String[] look = { "881", "891", "892", "901", "902", "911", "912", "921", "932", "S93A" };
        for (int l = 0; l < look.length; l++)
            if (hasTable(edifact, messagePrefix, look[l]))
                append(list, look[l]);
        // Directory names made of D, two year digits and a letter are probed for every year from
        // 1990 up to next year.
        int stop = Calendar.getInstance().get(Calendar.YEAR) + 1;
        StrBuilder version = new StrBuilder("D???");
        for (int year = 1990; year <= stop; year++) {
            // The second character is the decade digit and the third is the year's last digit. For
            // 1996, (1996 - 6) % 100 / 10 is 9, and with 6 this gives "D96?"; for 2003, 2000 % 100
            // / 10 is 0, giving "D03?". The one buffer is reused, and both characters are
            // rewritten each year.
            version.setCharAt(1, (char) ((year - year % 10) % 100 / 10 + 0x30));
            version.setCharAt(2, (char) (year % 10 + 0x30));

            // The loop stops before 'Z', so suffixes A to Y are tried. Each hit is appended in
            // probe order.
            for (char step = 'A'; step < 'Z'; step++) {
                version.setCharAt(3, step);
                if (hasTable(edifact, messagePrefix, version))
                    append(list, version);
                }

        }
        return list.toString();
    }

    /**
     * Any IOException counts as absent, so a repository error shortens the list rather than making
     * getVersions fail.
     */
    private static boolean hasTable(EDIFACT edifact, String prefix, CharSequence version) {
        try {
            Bag input;
            input = edifact.getResource(prefix, version.toString(), null, false);
            return input != null;
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * A comma goes only before items after the first, so the result has no leading or trailing
     * comma.
     */
    private static void append(StrBuilder list, CharSequence item) {
        if (list.length() > 0)
            list.append(',');
        list.append(item);
    }

    /**
     * returns a string of message entries.  Format of an entry is
     * version=message code=message name.  Entries are delimited by linefeed \n.
     * @param versions String Edifact versions to include, comma delimited
     * @return String
     */
    public String getMessages(String versions) {
        try {
            return getMessages(new EDIFACT(), "EMB", versions);
        } catch (ConverterException ce) {
            return ce.getMessage();
        }
    }

    /**
     * For each comma-separated version, a schema-generation VersionInfo is installed on the
     * dialect and its dictionary is loaded without a specific message; then every message type is
     * listed. A TreeMap keyed by "version=type" sorts each version's entries. Versions keep their
     * input order because each map is written into list before the next version starts.
     */
    protected static String getMessages(Dialect dialect, String messagePrefix, String versions) {
        StrBuilder list = new StrBuilder(1000);
        for (String version : Str.split(versions,',')) {
            VersionInfo versInfo = dialect.createSchemaGenVersionInfo(version,null,null);
            String retVersion = versInfo.getExternalVersion();
            Map<String, String> tm = new TreeMap<String, String>();
            try {
                dialect.setVersionInfo(versInfo);
                dialect.loadDictionary(null);
                Iterator<String> t = dialect.getMessageIterator();
                while (t.hasNext()) {
                    String msgType = t.next();
                    // Types ending in '*' are skipped, so the starred keys, which emitSample also
                    // looks up in the EMB table, never appear in the listing.
                    if (msgType.charAt(msgType.length()-1) == '*')
                        continue;
                    String description = dialect.lookupMessage(msgType);
                    // The external version prefixes both the key and the entry, so each output
                    // line reads version=type=description.
                    msgType = retVersion+'='+msgType;
                    tm.put(msgType, msgType+'='+description);
                }
            } catch (IOException ioe) {
            }
            // An IOException while loading or iterating ends that version early. Entries collected
            // before it are still written, and the next version is processed.
            Iterator<String> i = tm.values().iterator();
            while (i.hasNext()) {
                if (list.length() > 0)
                    list.append('\n');
                list.append(i.next());
            }
        }
        return list.toString();
    }    

    /**
     * getSchema - used in schema only mode
     * @param xsd String where to write xsd generation
     * @param xquery String where to write xquery generation
     * @param sef String SEF filename, null if none
     * @param flags int sum of flags
     * @param version String human-readable version
     * @param message String human-readable message
     * @return error string if any
     */
    public static String getSchema(String xsd, String xquery, String sef, int flags,
            String version, String message)
    throws IOException {
        // Entry point used only to generate schemas. Parameters are set on a new EDI and
        // updateParams is called before Flags reads them. A null or empty sef adds no "user"
        // parameter.
        EDI edi = new EDI();
        edi.setAdapterParam("dialect",EDIFACTNAME);
        edi.setAdapterParam("version",version);
        edi.setAdapterParam("message",message);
        if (sef != null && sef.length() > 0)
            edi.setAdapterParam("user",sef);
        edi.updateParams();

        Flags f;
        try {
            // Errors from setting up flags and from the generators are returned as messages, not
            // thrown. An empty string means success.
            f = new Flags(edi);
            f.setFlagsFromStylus(flags);
        } catch (Exception e) {
            return e.getMessage();
        }
        OutputStream xo = null;
        OutputStream qo = null;
        XWriter xw = null;
        Writer qw = null;
        try {
            // Each output is opened only for a non-empty path, so callGenerators receives null for
            // a writer that was skipped.
            if (xsd != null && xsd.length() > 0) {
                xo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xsd).getCanonical(),null);
                xw = new XWriter2Text(xo,"UTF-8");
            }
            if (xquery != null && xquery.length() > 0) {
                qo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xquery).getCanonical(), null);
                qw = new OutputStreamWriter(qo, "UTF-8");
            }
            f.getDialect().callGenerators(xw, qw, null, null, f);
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            // Cleanup ignores flush and close failures, so they cannot replace the returned
            // result. The xquery writer is flushed before its stream because the
            // OutputStreamWriter holds encoded characters that would otherwise never reach qo.
            if (xo != null) {
                try {
                    xo.flush();
                } catch (IOException ioe) {
                }
                try {
                    xo.close();
                } catch (IOException ioe) {
                }
            }
            if (qo != null) {
                try {
                    if (qw != null)
                        qw.flush();
                    qo.flush();
                } catch (IOException ioe) {
                }
                try {
                    qo.close();
                } catch (IOException ioe) {
                }
            }
        }
        return "";
    }

    /**
     * callGenerators call the special documentation generators
     * @param xw XWriter schema writer
     * @param qw Writer xquery writer
     * @param hw XWriter narrative writer
     * @param ew XWriter examples writer
     * @param flags Flags reference
     */
    public void callGenerators(XWriter xw, Writer qw, XWriter hw, XWriter ew, Flags flags)
    throws Exception {
        // Only the first entry of the message sequence drives generation. Its version info is
        // installed on the dialect held by flags and that message's dictionary is loaded before
        // setEdifactGroups and callGeneratorsImpl run.
        Flags.FlagsMessage fm = flags.getMessageSequence()[0];
        String message = fm.getMessage();
        EdifactVersion versInfo = (EdifactVersion) fm.getVersionInfo();
        flags.getDialect().setVersionInfo(versInfo);
        flags.getDialect().loadDictionary(message);
        flags.setEdifactGroups(versInfo);
        callGeneratorsImpl(xw, qw, hw, ew, flags);
    }

    public void loadDictionary(final String message)
    throws IOException {
        // When the repository key reports a change of version info, the cached repository
        // connection is cleared so the loads below use tables for the new version.
        EdifactVersion versInfo = (EdifactVersion) getVersionInfo();
        if (getRepositoryKey().setVersionInfo(versInfo))
            clearRepositoryConnection();
        // Groups are loaded in two cases. For CARGOFACT they always load, with no message and body
        // groups only. For other dialects they load only when a message is named: header groups
        // with argument 2, then body groups with argument 1. Segments, composites, elements and
        // the message list load in every case, so loadDictionary(null) reloads those without
        // loading groups.
        if (this instanceof CARGOFACT || message != null) {
            String msgToLoad = message;
            if (this instanceof CARGOFACT)
                msgToLoad = null;
            else
                loadGroups(getCode()+"GH", versInfo.getIntHeadVersion(), msgToLoad, 2);
            loadGroups(getCode()+"GB", versInfo.getIntBodyVersion(), msgToLoad, 1);
        }
        loadSegments();
        loadComposites();
        loadElements();
        loadMessages();
    }

    public VersionInfo createVersionInfo() {
        return new EdifactVersion();
    }

    public DialectHelper getDialectHelper() {
        return EdifactHelper.getInstance();
    }

    public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(String name, int segNum)
    throws ConverterException {
        return new EdifactSegment(this, name, segNum);
    }

    public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(String name, StrBuilder buffer, int segNum, int lineNum)
    throws ConverterException {
        return new EdifactSegment(this, name, buffer, segNum, lineNum);
    }

    public Cache createSegmentCache(RepositoryKey versionKey)
    throws IOException {
        return createPrependCache(versionKey, "ESB", "ESH");
    }

    public Cache createCompositeCache(RepositoryKey versionKey)
    throws IOException {
        return createPrependCache(versionKey, "ECB", "ECH");
    }

    public Cache createElementCache(RepositoryKey versionKey)
    throws IOException {
        return createPrependCache(versionKey, "EEB", "EEH");
    }

    public Cache createMessageCache(RepositoryKey versionKey)
    throws IOException {
        // A header version alone selects the EMH table. Any body version selects EMB, even when a
        // header version is also set. With neither, the empty cache is returned.
        EdifactVersion versInfo = (EdifactVersion) versionKey.getVersionInfo();
        String bodyVersion = versInfo.getInternalVersion();
        String headerVersion = versInfo.getIntHeadVersion();
        if (AdapterHelpers.isEmpty(bodyVersion) && !AdapterHelpers.isEmpty(headerVersion))
            return new Cache(this, getRepositoryConnection(), "EMH", headerVersion, null);
        if (!AdapterHelpers.isEmpty(bodyVersion))
            return new Cache(this, getRepositoryConnection(), "EMB", bodyVersion, null);
        return Cache.EMPTY_CACHE;
    }

    protected Cache createPrependCache(RepositoryKey versionKey, String bodyPrefix, String hdrPrefix)
    throws IOException {
        // With only a header version the header table is used, and with only a body version the
        // body table. Otherwise one cache is built over both prefix and version pairs, body first.
        // createSegmentCache, for instance, passes ESB and ESH as the two prefixes.
        EdifactVersion versInfo = (EdifactVersion) versionKey.getVersionInfo();
        String bodyVersion = versInfo.getInternalVersion();
        String headerVersion = versInfo.getIntHeadVersion();
        if (AdapterHelpers.isEmpty(bodyVersion) && !AdapterHelpers.isEmpty(headerVersion))
            return new Cache(this, getRepositoryConnection(), hdrPrefix, headerVersion, null);
        if (!AdapterHelpers.isEmpty(bodyVersion) && AdapterHelpers.isEmpty(headerVersion))
            return new Cache(this, getRepositoryConnection(), bodyPrefix, bodyVersion, null);
        return new Cache(this, getRepositoryConnection(),
                bodyPrefix, bodyVersion,
                hdrPrefix, headerVersion,
                null);
    }

    public MessageDefinition getMessageDefinition(final VersionInfo v, final String message, final boolean deep)
    throws IOException {
        // Loads the dictionary through loadSEFDictionary, which sets the 4.2 head version on v. It
        // then loads header groups (argument 2) and body groups (argument 1) for message, and
        // returns the message definition these loads built.
        EdifactVersion versInfo = (EdifactVersion) v;
        loadSEFDictionary(versInfo, message);
        loadGroups(getCode()+"GH", versInfo.getIntHeadVersion(), message, 2);
        loadGroups(getCode()+"GB", versInfo.getInternalVersion(), message, 1);
        return getMessageDefinition();
    }

    public void loadSEFDictionary(VersionInfo versInfo, final String message)
    throws IOException {
        // use the syntax 4.2 service segments
        ((EdifactVersion)versInfo).setIntHeadVersion("40200");
        // The head version was set on the caller's object, which now becomes this dialect's
        // version info, so the caller sees the change too.
        setVersionInfo(versInfo);
        loadDictionary(message);
    }

    public String getMessageStartName() {
        return "UNH,UIH";
    }

    public String getMessageEndName() {
        return "UNT,UIT";
    }

    /**
     * initialSegmentCheck check for an overlong UNB or UIB, which means the
     * segment terminator was not recognized, and report it
     * @param segment StrBuilder
     * @throws ConverterException
     */
    public void initialSegmentCheck(StrBuilder segment) throws ConverterException {
        String unb = null;
        // a UNB this long must have swallowed the following segments
        if (segment.length() > 352 && segment.startsWith("UNB"))
            unb = "UNB";
        // a UIB this long must have swallowed the following segments
        else if (segment.length() > 524 && segment.startsWith("UIB"))
            unb = "UIB";
        if (unb != null) {
            // The separator is guessed from the character just before the first UNH or UIH found
            // inside the long text, if that character is a valid separator and the match is not at
            // position 0. Failing that, the end-of-line most recently eaten by the parser is used.
            // With no guess, fatal 83 is raised; otherwise fatal 84 is raised with the guessed
            // character.
            int index = segment.indexOf(unb.substring(0, 2) + 'H');
            int guess = -1;
            if (index > 0 && Symbol.isValidSeparator(segment.charAt(index-1)))
                guess = segment.charAt(index-1);
            if (guess == -1)
                guess = m_parser.getEatenEolLately();
            if (guess == -1)
                m_edi.fatal(83, new EDIContext(unb,this,1), unb);
            else
                m_edi.fatal(84, new EDIContext(unb,this,1),
                    CharHelpers.toError((char) guess), unb);
        }
    }

    public boolean isMessageElement(String localName, boolean isStartElement) {
        return isValidMessageName(localName);
    }

    /**
     * Works out the head version and codelist for CONTRL, AUTACK and KEYMAN from the UNH version
     * (de0052), release (de0054) and codelist (de0110). Any other message type, or no type,
     * returns null.
     */
    private String[] deduceCONTRL(String de0052, String de0054, String de0080, String de0110) {
        if (getMessageType() == null)
            return null;
        String header = null;
        String codelist = null;
        if ("CONTRL,AUTACK,KEYMAN".indexOf(getMessageType()) != -1) {
            // With version "D", the release picks fixed pairs: "1" or "2" give head 30000 with
            // codelist 902, and "3" gives 30000 with 12B. Any other release is passed through
            // do3To4, and its first three characters plus "00" become the header, paired with the
            // release itself.
            if ("D".equals(de0052)) {
                if (de0054.equals("1") || de0054.equals("2"))
                    return new String[]{ "30000", "902" };
                else if (de0054.equals("3"))
                    return new String[]{ "30000", "12B" };
                else {
                    header = (EdifactVersion.do3To4(de0054)).substring(0, 3) + "00";
                    return new String[]{ header, de0054 };
                }
            }
            codelist = de0110;
            if (codelist != null && codelist.length() == 0)
                codelist = null;
            // For numeric versions an empty de0110 counts as absent, and each branch fills in its
            // own default codelist. Version 3 or lower gives head 30000 and codelist 12B, and
            // version 4 release 0 gives 40000 and 02A. Releases 1 and 2 take the head from
            // de0110's prefix. Any other version and release returns a null header with only the
            // codelist set, and contextUNH then leaves the head version as it was.
            int v = Numbers.toInteger(de0052);
            int r = EdifactVersion.getSubReleaseFromVersion(de0054);
            if (v <= 3) {
                header = "30000";
                if (codelist == null)
                    codelist = "12B";
            } else if (v == 4 && r == 0) {
                header = "40000";
                if (codelist == null)
                    codelist = "02A";
            } else if (v == 4 && (r == 1 || r == 2)) {
                // Example: version 4, release 1, de0110 "40110" starts with 401, which gives head
                // 40100 and keeps codelist 40110. With de0110 absent the else branch applies,
                // giving head 40200 and codelist 40202.
                if (de0110 != null && de0110.startsWith("400")) {
                    header = "40000";
                    if (codelist == null)
                        codelist = "40007";
                } else if (de0110 != null && de0110.startsWith("401")) {
                    header = "40100";
                    if (codelist == null)
                        codelist = "40110";
                } else {
                    header = "40200";
                    if (codelist == null)
                        codelist = "40202";
                }
            }
            return new String[]{ header, codelist };
        }
        return null;
    }

    private void deduceMessageName(com.ellefen.xmlconverter.adapter.edi.Segment sg, String header, EDIContext context)
    throws IOException {
        String name;
        if (this instanceof EANCOM)
            name = lookupMessage(getMessageType());
        else if (header != null)
            name = lookupMessage(getMessageType());
        else
            name = lookupMessage(getMessageType());
        // A description that is found becomes the message name. An unknown type is fatal 52 only
        // when validation is on. The error reports header, which contextUNH passes as the internal
        // body version, or the external version when header is null.
        if ( name != null)
            setMessageName(name);
        else if (m_edi.getValidate())
            m_edi.fatal(52, context, getMessageType(),
                (header == null ? getExternalVersion() : header));
    }

    public void resniff(String segName, UnoBuffer unoBuffer, EDI edi, int segnum)
    throws IOException {
        // Only a UNA causes a new read. The symbol table is reset and the next nine characters are
        // peeked. A tenth character is appended as the continued separator when it is not
        // whitespace or NUL and is a valid separator. If fewer than nine characters are available,
        // error 99 is raised and no UNA value is applied.
        if ( segName.equals("UNA")) {
            char[] una = new char[9];
            edi.getSymbol().reset();
            if (unoBuffer.peek(una) == -1) {
                edi.error(99, new EDIContext("UNA", this, segnum), "UNA");
                return;
            }
            int continued = unoBuffer.peekChar(9);
            if (continued != -1
                    && " \t\r\n\0".indexOf((char)continued) == -1
                    && Symbol.isValidSeparator(continued))
                una = appendToArray(una,(char) continued);
            sniffUNA(edi.getSymbol(), una);
        }
    }

    // take the separators from the UNA segment
    protected static void sniffUNA(Symbol symbol, char[] una) {
        // The positions are fixed: 3 is the component separator, 4 element, 5 decimal, 6 release,
        // 7 repetition, 8 segment terminator, and an optional 9 the continued separator. A space
        // at 6 or 7 turns that role off instead of setting it. Example: "UNA:+.? '" sets ':', '+',
        // '.' and '?', no repetition, and '\'' as terminator.
        symbol.setComponent(una[3], 3);
        symbol.setElement(una[4],   3);
        symbol.setDecimal(una[5],   3);
        if (una[6] != ' ')
            symbol.setRelease(una[6], 3);
        else
            symbol.offRelease(3);
        if (una[7] != ' ')
            symbol.setRepeat(una[7], 3);
        else
            symbol.offRepeat(3);
        symbol.setSegment(una[8], 3);
        if (una.length == 10) //continued
            symbol.setContinued(una[9], 3);
    }

    public static Dialect sniff(UnoBuffer unoBuffer, Parser parser)
    throws IOException {
        int inLoc = 0;
        int unaLoc = -1;
        int unbLoc = -1;
        char[] unb = null;
        Symbol symbol = parser.getSymbol();
        EDI edi = parser.getEDI();
        // skip leading whitespace, then check for UNA
        for (; " \t\r\n\0".indexOf((char)unoBuffer.peekChar(inLoc)) >= 0; inLoc++){}
        unaLoc = inLoc;
        inLoc = handleOptionalUNA(edi, unoBuffer, inLoc);
        // no UNA was consumed
        if (unaLoc == inLoc)
            unaLoc = -1;
        // check for missing UNB
        handleMissingUNB(edi, unoBuffer, inLoc);
        // handleMissingUNB, called just before, may have unread a made-up UNB or UIB into the
        // buffer when autofill is on and the input starts with a message header.
        if (unoBuffer.starts("UNB", inLoc)
                || unoBuffer.starts("UIB", inLoc)) {
            // get the UNB from the segment and sniff the UNB if present
            unb = new char[11];
            if (unoBuffer.peek(unb, inLoc) == -1)
                throw new ConverterException("Premature EOF found in the UNB segment in the input.");
            unbLoc = inLoc;
            // element separator is in the standard location
            if (symbol.peekElement() == '\uffff'
                    && Symbol.isValidSeparator(unb[3]))
                symbol.setElement(unb[3], 3);
            // The component separator is taken from the UNB only when the four characters after
            // the element separator are letters and the character after them is a valid separator
            // different from the element separator. Those four letters become the repertoire.
            // Example: "UNB+UNOC:3" gives element '+', repertoire "UNOC" and component ':'.
            String repetoir = null;
            // component separator
            if (symbol.peekComponent() == '\uffff'
                    && Character.isLetter(unb[4])
                    && Character.isLetter(unb[5])
                    && Character.isLetter(unb[6])
                    && Character.isLetter(unb[7])
                    && Symbol.isValidSeparator(unb[8])
                    && unb[8] != unb[3]) {
                symbol.setComponent(unb[8], 3);
                repetoir = new String(unb, 4, 4);
            }
            // segment separator
            if (symbol.peekSegment() == '\uffff') {
                // The segment terminator is found by scanning from ten characters past the UNB
                // start, while fewer than 524 past it, for the first UNH or UIH. The scan then
                // steps back over whitespace and takes the character before it if that is a valid
                // separator, or else the character at the stepped-back position. If no message
                // header lies in that window, the terminator stays unset here.
                int i = inLoc + 10;
                while (i < inLoc + 524) {
                    if (unoBuffer.starts("UNH", i)
                            || unoBuffer.starts("UIH", i)) {
                      for (; " \t\r\n".indexOf((char)unoBuffer.peekChar(i-1)) >= 0; i--){}
                        if (Symbol.isValidSeparator(unoBuffer.peekChar(i-1)))
                            symbol.setSegment((char) unoBuffer.peekChar(i-1), 3);
                        else if (Symbol.isValidSeparator(unoBuffer.peekChar(i)))
                            symbol.setSegment((char) unoBuffer.peekChar(i), 3);
                        break;
                    }
                    i++;
                }
            }
            // Roles still unset after the UNA and UNB get the standard defaults + : . ? and '.
            // They are passed with argument 1, while values read from the input use 3.
            if (symbol.peekElement() == '\uffff')
                symbol.setElement('+', 1);
            if (symbol.peekComponent() == '\uffff')
                symbol.setComponent(':', 1);
            if (symbol.peekDecimal() == '\uffff')
                symbol.setDecimal('.', 1);
            if (symbol.peekRelease() == '\uffff')
                symbol.setRelease('?', 1);
            if (symbol.peekSegment() == '\uffff')
                symbol.setSegment('\'', 1);
            if (repetoir != null)
                edi.getCharset().setRepetoir(repetoir);
        }
        // neither UNA nor UNB found
        if (unaLoc == -1
                && unbLoc == -1) {
            // Input with neither a UNA nor a UNB returns null. If it still starts with "UN", fatal
            // 97 is raised as well.
            if (unoBuffer.starts("UN", inLoc))
                edi.fatal(97, null);
            return null;
        }
        // now determine the dialect family
        parser.setSegmenter(new StandardSegmenter(edi, unoBuffer));
        // A segmenter over the buffer is installed first, so parser.element can read element 1,
        // component 1 of the UNB or UIB. This is the de0001 value that the EDIGAS and EANCOM tests
        // use.
        String de0001 = parser.element("U[IN]B.*", 1, 1);
        EancomVersion eancomVersion = null;
        // Families are tried in a fixed order and the first match wins. NCPDP and IATA receive the
        // peeked UNB characters, and EDIGAS and EANCOM receive de0001. EANCOM also returns the
        // version it detected, which is stored on the new dialect. Plain EDIFACT is returned when
        // nothing else matches.
        if (NCPDP.sniffNCPDP(edi, parser, unb))
            return new NCPDP(edi, null, parser);
        else if (IATA.sniffIATA(edi, parser, unb))
            return new IATA(edi, null, parser);
        else if (EDIGAS.sniffEDIGAS(edi, parser, de0001))
            return new EDIGAS(edi, null, parser);
        else if ((eancomVersion = EANCOM.sniffEANCOM(edi, parser, de0001)) != null) {
            EANCOM dialect = new EANCOM(edi, null, parser);
            dialect.setEANCOMVersion(eancomVersion);
            return dialect;
        }
        return new EDIFACT(edi, null, parser);
    }

    public void forceDialect(UnoBuffer unoBuffer)
    throws IOException {
        // Skips sniffing: the five standard separators are set with argument 1 and a segmenter is
        // attached. A header may be made up at offset 0 when autofill is on and the input starts
        // with a message header.
        getSymbol().setElement('+', 1);
        getSymbol().setComponent(':', 1);
        getSymbol().setDecimal('.', 1);
        getSymbol().setRelease('?', 1);
        getSymbol().setSegment('\'', 1);
        getParser().setSegmenter(new StandardSegmenter(getEDI(), unoBuffer));
        handleMissingUNB(getEDI(), unoBuffer, 0);
    }

    static int handleOptionalUNA(EDI edi, UnoBuffer unoBuffer, int inLoc)
    throws ConverterException, IOException{
        // Returns the offset just past the UNA, its optional continued separator and any CR or LF
        // after it. Without a UNA at inLoc the offset comes back unchanged, which is how sniff
        // tells whether one was present. Example: "UNA:+.? '\r\nUNB..." at offset 0 returns 11,
        // since the '\r' is not taken as a continued separator.
        Symbol symbol = edi.getSymbol();
        if (!unoBuffer.starts("UNA", inLoc))
            return inLoc;
        char[] una = new char[9];
        if (unoBuffer.peek(una,inLoc) == -1)
            throw new ConverterException("Premature EOF found in the UNA segment in the input.");
        int continued = unoBuffer.peekChar(inLoc+9);
        if (continued != -1
                && " \t\r\n\0".indexOf((char)continued) == -1
                && Symbol.isValidSeparator(continued))
            una = appendToArray(una,(char) continued);
        inLoc += una.length;
        sniffUNA(symbol, una);
        for (; "\r\n".indexOf((char)unoBuffer.peekChar(inLoc)) >= 0; inLoc++) {}
        if (unoBuffer.starts("UNB",inLoc) || unoBuffer.starts("UIB",inLoc))
            return inLoc;
        // A UNA must be followed, apart from line breaks, by UNB or UIB. Anything else is reported
        // as fatal 97, and the offset is still returned.
        edi.fatal(97, null);
        return inLoc;
    }

    private static void handleMissingUNB(EDI edi, UnoBuffer unoBuffer, int inLoc)
    throws IOException {
        // A header is built only with autofill on and the buffer at inLoc starting with UNH, or
        // failing that UIH. The character after the tag becomes the element separator. The header
        // is then assembled from the current symbols, the charset's string form, the forced syntax
        // digit and, for UNB only, placeholder parties plus the EDI date and time.
        Symbol symbol = edi.getSymbol();
        boolean addUNB = false;
        boolean addUIB = false;
        if (edi.hasAutoFill()) {
            addUNB = unoBuffer.starts("UNH", inLoc);
            addUIB = !addUNB && unoBuffer.starts("UIH", inLoc);
        }
        if (addUNB || addUIB) {
            StrBuilder sb = new StrBuilder();
            // The character just after the header tag, at inLoc+3, is taken as the element
            // separator.
            int element = unoBuffer.peekChar(inLoc+3);
            if (element != -1)
                edi.getSymbol().setElement((char) element, 3);
            // A forced syntax of 0 produces the character '0', which is written as "4". With '+'
            // and ':', a UNB reads UNB+<charset>:4+SENDER+RECIPIENT+yyyyMMdd:HHmm+DDXC
            // MATERIALIZED SEGMENT followed by the terminator. A UIB has an empty element in place
            // of the parties and date.
            char syntax = (char)('0'+edi.getForcedSyntax());
            sb.append(addUNB ? "UNB" : "UIB").append(symbol.charElement());
            sb.append(edi.getCharset().toString()).append(symbol.charComponent());
            sb.append(syntax == '0' ? "4" : Character.toString(syntax)).append(symbol.charElement());
            if (addUNB) {
                sb.append("SENDER").append(symbol.charElement());
                sb.append("RECIPIENT").append(symbol.charElement());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                sb.append(sdf.format(edi.getDate().getTime())).append(symbol.charComponent());
                sdf = new SimpleDateFormat("HHmm");
                sb.append(sdf.format(edi.getDate().getTime())).append(symbol.charElement());
            } else {
                sb.append(symbol.charElement());
            }
            sb.append("DDXC MATERIALIZED SEGMENT").append(symbol.charSegment());
            // The text is pushed back into the buffer with unread so the parser meets it ahead of
            // the message header, and warning 180 names the segment that was added.
            unoBuffer.unread(sb.getInternalArray(), 0, sb.length());
            edi.warning(180, null, (addUNB ? "UNB" : "UIB"));
        }
    }

    protected static char[] appendToArray(char[] input, char c) {
        // Returns a new array one element longer with c at the end. The argument array is not
        // changed, so callers must use the return value, as sniff and resniff do.
        char[] old = input;
        input = new char[old.length+1];
        System.arraycopy(old, 0, input, 0, old.length);
        input[old.length] = c;
        return input;
    }

    public String[] randomValue(Runtype rt) {
        // Picks a sample generator by the first letter of the runtype's type: alphabetic, numeric
        // with scale 0, or string. Any other letter is an internal error that names this dialect,
        // the type and the code.
        switch (rt.type().charAt(0)) {
            case 'a':
                return Sample.randomAlpha(rt.minimum(), rt.maximum());
            case 'n':
                return Sample.randomNumber(rt.minimum(), rt.maximum(),0, true);
            case 's':
                // String samples are limited to 50 characters unless the minimum is larger.
                // Minimum 3 and maximum 350 allow up to 50; minimum 70 and maximum 350 make the
                // limit 70, equal to the minimum.
                int scale = rt.maximum();
                if (scale > 50)
                    scale = Math.max(rt.minimum(),50); // limit string output length
                return Sample.randomString(rt.minimum(),scale, true, true);
            default:
                throw new InternalConverterError("Unknown "+getName()+" datatype \""+rt.type()+"\" in "+rt.code());
        }
    }

    /**
     * m_EANCOM holds the version returned by EANCOM.deduceVersion in contextUNH, or null when none
     * was found. m_CARGOFACT picks the CARGOFACT authorization branch there. Either one makes
     * getName throw.
     */
    protected String m_EANCOM = null;
    protected boolean m_CARGOFACT = false;

    protected void deduceContext(com.ellefen.xmlconverter.adapter.edi.Segment sg)
    throws IOException {
        // m_context is set to NONE first, so any segment other than the listed service segments,
        // UNA included, leaves NONE. Each handler runs before m_context is set, so while a handler
        // runs the context still reads NONE.
        m_context = Context.NONE;
        if (sg.name().equals("UNA")) {
            contextUNA(sg);
        } else if (sg.name().equals("UNB")
                || sg.name().equals("UIB")) {
            contextUNB(sg);
            m_context = Context.START_INTERCHANGE;
        } else if (sg.name().equals("UNG")
                || sg.name().equals("UIG")) {
            contextUNG(sg);
            m_context = Context.START_GROUP;
        } else if (sg.name().equals("UNH")
                || sg.name().equals("UIH")) {
            contextUNH(sg);
            m_context = Context.START_MESSAGE;
        } else if (sg.name().equals("UNT")
                || sg.name().equals("UIT")) {
            contextUNT(sg);
            m_context = Context.END_MESSAGE;
        } else if (sg.name().equals("UNE")
                || sg.name().equals("UIE")) {
            contextUNE(sg);
            m_context = Context.END_GROUP;
        } else if (sg.name().equals("UNZ")
                || sg.name().equals("UIZ")) {
            contextUNZ(sg);
            m_context = Context.END_INTERCHANGE;
        }
    }

    /**
     * Does nothing; the UNA separators are applied by sniffUNA, which sniff and resniff call.
     */
    void contextUNA(com.ellefen.xmlconverter.adapter.edi.Segment sg)
    throws IOException{
    }

    void contextUNB(com.ellefen.xmlconverter.adapter.edi.Segment sg)
    throws IOException {
        // Sets the interchange mode from the tag and calls incrementAllReset. It then settles, in
        // turn, the charset (element 1:1), syntax version (1:2), element 1:4, service codelist
        // (1:3) and syntax release (1:5). m_v3 and m_v4 from the syntax step choose the head
        // version and default codelist, and loadDictionary(null) finally reloads for that head
        // version.
        EdifactVersion versInfo = (EdifactVersion) getVersionInfo();
        incrementAllReset();
        m_nix = sg.name().charAt(1);
        // element(UNB,1,1) charset
        String de0001 = null;
        // A forced charset replaces the token only when element 1:1 may be autofilled and strict
        // checks are on. If both the token and the forced value have four characters, only the
        // fourth character comes from the forced value: token "IATA" with forced "UNOB" becomes
        // "IATB".
        if (m_edi.canAutoFill(sg, StandardAddress.P1S1)
                && m_edi.getChecksStrict())
            de0001 = m_edi.getCharset().forced();
        if (de0001 != null) {
            String s = sg.getTokenValue(StandardAddress.P1S1).trim();
            if (s.length() == 4 && de0001.length() == 4)
                de0001 = s.substring(0,3) + de0001.charAt(3);
            sg.setTokenValue(StandardAddress.P1S1, de0001);
        } else {
            de0001 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P1S1));
            // Otherwise the trimmed token is looked up in the 0001 list of the ETH table, or ITH
            // for IATA. An unknown value is replaced by UNOB when optionalize is on and UNOB is
            // listed. If it is still unknown, a non-blank value is fatal 2, while a blank or
            // missing one is error 4 and becomes UNOB.
            Bag list0001 = getResource((this instanceof IATA ? "ITH" : "ETH"),"ALL","0001",true);
            boolean uno = (list0001.get(de0001) == null);
            if (uno && m_edi.getOptionalize()) {
                de0001 = "UNOB";
                uno = (list0001.get(de0001) == null);
                if (!uno)
                    sg.setTokenValue(StandardAddress.P1S1, de0001);
            }
            if (uno) {
                StandardContext sc = new StandardContext((StandardSegment) sg, StandardAddress.P1S1);
                if (de0001 != null && de0001.trim().length() != 0) {
                    m_edi.fatal(2, sc, de0001);
                } else {
                    m_edi.error(4, sc);
                    de0001 = "UNOB";
                    sg.setTokenValue(StandardAddress.P1S1,de0001);
                }
            }
        }
        // The charset repertoire follows the final de0001, except that NCPDP always uses "N".
        if (this instanceof NCPDP)
            m_edi.getCharset().setRepetoir("N");
        else
            m_edi.getCharset().setRepetoir(de0001);
        // element(UNB,1,2) syntax version
        String de0002;
        // A forced syntax digit overrides element 1:2. A missing value becomes "4" under
        // optionalize, written back only if autofill is allowed, and "" otherwise, which fails
        // both flag tests below.
        if (m_edi.getForcedSyntax() > 0)
            de0002 = Character.toString((char)('0'+m_edi.getForcedSyntax()));
        else
            de0002 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P1S2));
        if (de0002 == null) {
            if (m_edi.getOptionalize()) {
                de0002 = "4";
                if (m_edi.canAutoFill(sg,StandardAddress.P1S2))  {
                    sg.setTokenValue(StandardAddress.P1S2,de0002);
                }
            } else {
                de0002 = "";
            }
        }
        versInfo.setSyntaxVersion(de0002);
        // Syntax 1, 2 or 3 sets m_v3 and syntax 4 sets m_v4. NCPDP treats "0" as 4, and a UIB with
        // an older syntax is raised to 4.
        m_v3 = de0002.equals("3") || de0002.equals("2") || de0002.equals("1");
        m_v4 = de0002.equals("4");
        if (this instanceof NCPDP
                && de0002.equals("0")) {
            m_v4 = true;
            m_v3 = false;
        }
        // Interactive only exists in syntax 4
        if (m_v3 && m_nix == 'I') {
            m_v3 = false;
            m_v4 = true;
        }
        // A syntax that is not recognised is an error when empty and fatal otherwise. Processing
        // then goes on as syntax 4, with "4" written back when autofill allows.
        if (!m_v3 && !m_v4) {
            if (de0002.length() == 0)
                m_edi.error(78, new StandardContext((StandardSegment) sg, StandardAddress.P1S2), de0002);
            else
                m_edi.fatal(78, new StandardContext((StandardSegment) sg, StandardAddress.P1S2), de0002);
            de0002 = "4";
            if (m_edi.canAutoFill(sg,StandardAddress.P1S2))
                sg.setTokenValue(StandardAddress.P1S2, de0002);
            m_v3 = false;
            m_v4 = true;
        }
        // element(UNB,1,4)
        String de0133 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P1S4));
        // Element 1:4, when present, must appear in the 0133 list of the ETH table, or fatal 42 is
        // raised. It does not change the version.
        if (de0133 != null) {
            Bag list0133 = getResource("ETH","ALL","0133",true);
            if (list0133.get(de0133) == null)
                m_edi.fatal(42, new StandardContext((StandardSegment) sg, StandardAddress.P1S4), de0133);
        }
        // element(UNB,1,3) service code list directory version
        String de0080 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P1S3));
        // Whether element 1:3 was present is recorded before defaults fill it in, so contextUNH
        // can still tell a default service codelist from one that was given.
        versInfo.hasIntHeadCodeListVersion(de0080 != null);
        String de0076 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P1S5));
        // Head version: syntax 3 keeps 30000, with codelist 12B by default. For syntax 4, a
        // missing element 1:5 is inferred from a 401 or 402 codelist prefix. Release 1 then gives
        // 40100, release 2 gives 40200 and anything else 40000, each with its own default
        // codelist. Example: 1:3 "40110" with no 1:5 gives release "1", head 40100, and codelist
        // 40110 kept.
        String eh = "30000";
        if (m_v3) {
            if (de0080 == null )
                de0080 = "12B";
        } else {
            // determine operational syntax
            if (de0076 == null && (de0080 != null && de0080.startsWith("401")))
                de0076 = "1";
            if (de0076 == null && (de0080 != null && de0080.startsWith("402")))
                de0076 = "2";
            eh = "40000";
            if ("1".equals(de0076))
                eh = "40100";
            if ("2".equals(de0076))
                eh = "40200";
            // set the default codelist version
            if (de0080 == null) {
                if (eh.equals("40000"))
                    de0080 = "40007";
                else if (eh.equals("40100"))
                    de0080 = "40110";
                else  // 4.2
                    de0080 = "40202";
            }
        }
        versInfo.setIntHeadVersion(eh);
        versInfo.setIntHeadCodeListVersion(de0080);
        if (de0076 != null)
            versInfo.setSyntaxRelease(de0076);
        // in case the head version has been reset, load accordingly
        assert (versInfo == getVersionInfo());
        // loadDictionary reads the version info installed on this dialect, and the assert checks
        // that versInfo is that object, so the updates above take effect. With a null message, no
        // groups are loaded yet.
        loadDictionary(null);
    }

    void testBorI(com.ellefen.xmlconverter.adapter.edi.Segment sg)
    throws ConverterException {
        // The first service segment after a reset sets m_nix from its middle letter, with error 44
        // if the version does not support interactive. After that, a segment of the other kind
        // raises error 53 and returns. A UI segment under syntax 3 also raises error 44.
        if (m_nix == ' ') {
            m_nix = sg.name().charAt(1);
            if (m_nix == 'I'
                    && !getVersionInfo().supportsInteractive())
                m_edi.error(44, new EDIContext(sg), "UIH|UIT", getExternalVersion(), getName());
        } else if (sg.name().charAt(1) != m_nix) {
            m_edi.error(53, new EDIContext(sg));
            return;
        }
        if (sg.name().charAt(1) == 'I'
                && m_v3) {
            m_edi.error(44, new EDIContext(sg), "UIH|UIT", getExternalVersion(), getName());
            return;
        }
    }

    void contextUNG(com.ellefen.xmlconverter.adapter.edi.Segment sg)
    throws IOException {
        // Group headers set the group state. When UNG element 7 carries both version (7:1) and
        // release (7:2), the body version is switched for the group. A forced version wins over
        // the combined pair, and the head codelist is derived from that version and the current
        // syntax digit before the dictionary is reloaded.
        testBorI(sg);
        setGroup(sg);
        String de0052 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P7S1));
        String de0054 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P7S2));
        if (AdapterHelpers.isEmpty(de0052) || AdapterHelpers.isEmpty(de0054))
            return;
        // The new version info starts from a clone of the current one and is installed through
        // setVersionInfo, so the segments that follow, UNH included, work on this object.
        EdifactVersion vi = (EdifactVersion) getVersionInfo().clone();
        String v = m_edi.getForcedVersion();
        if (v == null)
            v = vi.combineVerRel(de0052, de0054);
        else
            v = vi.extToInt(v);
        vi.setIntHeadCodeListVersion(EdifactVersion.getSystemFromSyntaxAndVersion(m_v4 ? '4': '3', v));
        vi.setIntBodyVersion(v);
        setVersionInfo(vi);
        loadDictionary(null);
    }

    void contextUNE(com.ellefen.xmlconverter.adapter.edi.Segment sg)
    throws ConverterException {
        // Checks the mode letter, then clears the group state through unsetGroup.
        testBorI(sg);
        unsetGroup(sg);
    }

    void contextUNH(com.ellefen.xmlconverter.adapter.edi.Segment sg)
    throws IOException {
        // Works directly on the installed EdifactVersion, so every setter below changes the
        // dialect's state before loadDictionary runs at the end. Interactive UIH carries the
        // message identifier in element 1 and batch UNH in element 2, which is why each address is
        // chosen by mode.
        EdifactVersion versInfo = (EdifactVersion) getVersionInfo();
        boolean interactive = m_nix == 'I';
        EDIContext msgContext = new StandardContext((StandardSegment) sg,
                (interactive?StandardAddress.P1:StandardAddress.P2));
        String de0065 = Str.trimWhitespace(sg.getTokenValue(interactive ? StandardAddress.P1S1 : StandardAddress.P2S1));
        String de0326 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P1S4));
        // Message type is chosen in this order: a forced message first; then, for NCPDP, a SCRIPT
        // message takes its type from element 1:4 (de0326); otherwise the identifier's first
        // component is used.
        if (m_edi.getForcedMessage() != null)
            setMessageType(m_edi.getForcedMessage());
        // NCPDP SCRIPT carries the message name in de0326
        else if (this instanceof  NCPDP
                && "SCRIPT".equals(de0065)
                && de0326 != null)
            setMessageType(de0326);
        else
            setMessageType(de0065);
        // deduce version==concat(de0052|de0054)
        String value = sg.getTokenValue(interactive ? StandardAddress.P1S2 : StandardAddress.P2S2);
        String de0052 = Str.trimWhitespace(value);
        value = sg.getTokenValue(interactive ? StandardAddress.P1S3 : StandardAddress.P2S3);
        String de0054 = Str.trimWhitespace(value);
        // The body version combines the header's version and release through combineVerRel, unless
        // a version is forced, in which case that version is converted from external to internal
        // form.
        String v = m_edi.getForcedVersion();
        if (v == null)
            v = versInfo.combineVerRel(de0052, de0054);
        else
            v = versInfo.extToInt(v);
        versInfo.setIntBodyVersion(v);
        // These stay null unless the header supplies them. Interactive headers give de0051 and
        // de0057 in components 5 and 6 of element 1, and only under syntax 4. CONTRL, AUTACK and
        // KEYMAN take the interchange's head codelist as de0080.
        String de0051 = null;
        String de0057 = null;
        String de0080 = null;
        String de0110 = null;
        // interactive header
        if (m_v4 && interactive) {
             de0051 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P1S5));
             de0057 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P1S6));
        }
        // service messages take the header codelist version
        if (Str.lookup("CONTRL,AUTACK,KEYMAN", getMessageType(), ',') >= 0)
            de0080 = versInfo.getIntHeadCodeListVersion();
        // Batch headers read de0051 and de0057 from element 2, components 4 and 5, and under
        // syntax 4 also de0110 from component 6. When de0110 is missing, de0080 is used in its
        // place.
        if ((m_v3 || m_v4)
                && !interactive) {
            de0051 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P2S4));
            de0057 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P2S5));
            if (m_v4) //different from interactive
                de0110 = Str.trimWhitespace(sg.getTokenValue(StandardAddress.P2S6));
        }
        if (de0110 == null)
            de0110 = de0080;
        // set controlling agency
        if (de0051 != null) {
            // The controlling agency comes from de0051. An agency of IA clears the head codelist
            // version, which the head-codelist fallback near the end then sets again.
            setControllingAgency(de0051);
            if (de0051.equals("IA"))
                versInfo.setIntHeadCodeListVersion(null);
        }
        // set message body code version before checking for EANCOM
        if (de0110 != null) {
            versInfo.setIntBodyCodeListVersion(de0110);
        }
        // Authorization for service messages: if any of statuses 2, 3 or 4 passes
        // checkStatusQuiet, every later isAuthorized call in this method is skipped. Otherwise
        // isAuthorized(2) is called at once.
        boolean doLicenseCheck = true;
        if (getMessageType() != null
                && "CONTRL,AUTACK,KEYMAN".indexOf(getMessageType()) >= 0) {
            if (ConverterFactory.checkStatusQuiet(2)
                    || ConverterFactory.checkStatusQuiet(3)
                    || ConverterFactory.checkStatusQuiet(4))
                doLicenseCheck = false;
            else
                ConverterFactory.isAuthorized(2);
        }
        // EANCOM detection runs unless this is IATA, EDIGAS or NCPDP, or another dialect is
        // forced. A non-null version from deduceVersion is stored in m_EANCOM and as the external
        // version, and the charset is put into EANCOM mode. Otherwise the CARGOFACT or plain
        // EDIFACT authorization applies.
        boolean couldBeEANCOM = true;
        if (this instanceof IATA
                || this instanceof EDIGAS
                || this instanceof NCPDP)
            couldBeEANCOM = false;
        if (m_edi.getForcedDialect() != null
                && !"EANCOM".equals(m_edi.getForcedDialect()))
            couldBeEANCOM = false;
        if (couldBeEANCOM) {
            m_EANCOM = EANCOM.deduceVersion(m_edi, de0051, de0052, de0054, de0057, de0065);
            if (m_EANCOM != null) {
                assert (this instanceof EANCOM);
                getVersionInfo().setExternalVersion(m_EANCOM, null);
                if (doLicenseCheck)
                    ConverterFactory.isAuthorized(3);
                m_edi.getCharset().setEANCOM(true,null);
            } else if (m_CARGOFACT) {
                if (doLicenseCheck)
                    ConverterFactory.isAuthorized(7);
            } else if (doLicenseCheck)
                ConverterFactory.isAuthorized(2);
        }
        // don't try if one licensed
        if (doLicenseCheck) {
            // Runs only while doLicenseCheck is still true, and adds the family's own
            // authorization for CARGOFACT, IATA or EDIGAS instances.
            if (this instanceof CARGOFACT)
                ConverterFactory.isAuthorized(7);
            else if (this instanceof IATA)
                ConverterFactory.isAuthorized(4);
            else if (this instanceof EDIGAS)
                ConverterFactory.isAuthorized(2);
        }
        // make sure the following line is after EANCOM since EANCOM may override
        if (de0110 == null)
            versInfo.setIntBodyCodeListVersion(versInfo.getInternalVersion());

        // still need to determine internal versions
        String[] pair = null;
        // Just before this, a missing de0110 made the body codelist equal to the internal version.
        // deduceCONTRL is used only outside EANCOM and IATA. A header it returns replaces the head
        // version and clears the body version, and its codelist is used only when no de0110 was
        // found.
        if (!(this instanceof EANCOM)
                && !(this instanceof IATA))
            pair = deduceCONTRL(de0052, de0054, de0080, de0110);
        if (pair != null) {
            if (pair[0] != null) {
                versInfo.setIntHeadVersion(pair[0]);
                versInfo.setIntBodyVersion(null);
            }
            if (de0110 == null)
                versInfo.setIntBodyCodeListVersion(pair[1]);
        }
        // default syntax release and codelist version
        if (AdapterHelpers.isEmpty(versInfo.getSyntaxRelease()))
            versInfo.setSyntaxRelease("0");
        // The body codelist falls back to the internal version when still empty. The head codelist
        // is derived from syntax 3 or 4 plus the internal version when it is null or was not given
        // in the UNB, and it stays unchanged if that returns null.
        if (AdapterHelpers.isEmpty(versInfo.getCodeListVersion()))
            versInfo.setIntBodyCodeListVersion(versInfo.getInternalVersion());
        // default head codelist
        if (versInfo.getIntHeadCodeListVersion() == null
                || !versInfo.hasIntHeadCodeListVersion()) {
            String s = EdifactVersion.getSystemFromSyntaxAndVersion(
                m_v3 ? '3': '4',
                versInfo.getInternalVersion());
            if (s != null)
                versInfo.setIntHeadCodeListVersion(s);
        }
        assert (versInfo == getVersionInfo());
        // With all versions settled, the dictionary is loaded for the message type, groups
        // included when the type is non-null. setFirstVersionInfo follows, and then the name is
        // looked up in the new dictionary.
        loadDictionary(getMessageType());
        setFirstVersionInfo();
        deduceMessageName(sg, versInfo.getInternalVersion(), msgContext);
    }

    void contextUNT(com.ellefen.xmlconverter.adapter.edi.Segment sg)
    throws IOException {
        // Checks the mode letter, then clears the message type, name and controlling agency so
        // none of them carry over into the next message header.
        testBorI(sg);
        setMessageType(null);
        setMessageName(null);
        setControllingAgency(null);
    }

    void contextUNZ(com.ellefen.xmlconverter.adapter.edi.Segment sg)
    throws IOException {
        // An interchange that closes while a group is still open raises error 76, naming the group
        // header and trailer for the current mode, such as UNG and UNE. The group is then closed
        // before the mode check.
        if (m_ingroup) {
            m_edi.error(76, new EDIContext(sg),
                    m_nix == 'I' ? "UIG" : "UNG",
                    m_nix == 'I' ? "UIE" : "UNE");
            m_ingroup = false;
        }
        testBorI(sg);
    }

    protected void memoryStore(com.ellefen.xmlconverter.adapter.edi.Segment sg) {
        // m_current is updated for every segment, but only service segments (U, then N or I, then
        // B, E, G, H, T or Z) reach the superclass memory. An interchange header clears that
        // memory first, so recalls such as UNB element 5 in autoFinale see only the current
        // interchange.
        m_current = sg;
        if (sg == null)
            return;
        String name = sg.name();
        if (name.length() == 3
                && name.charAt(0) == 'U'
                && (name.charAt(1) == 'N' || name.charAt(1) == 'I')
                && (name.charAt(2) == 'B'
                    || name.charAt(2) == 'E'
                    || name.charAt(2) == 'G'
                    || name.charAt(2) == 'H'
                    || name.charAt(2) == 'T'
                    || name.charAt(2) == 'Z')) {
            if (name.charAt(2) == 'B')
                memoryClear();
            super.memoryStore(sg);
        }
    }

    protected void autofill(com.ellefen.xmlconverter.adapter.edi.Segment sg, boolean toEDI)
    throws EDIConverterException {
        // Date and time in UNB, UIB and UNG are filled on every call, before the autofill setting
        // is checked. UNB and UNG use e8 under syntax 4 and e6 otherwise, and UIB is handled only
        // under syntax 4.
        if (sg.name().equals("UNB")) {
            autofill(sg, "UNB", 4, 1, (m_v4 ? "e8" : "e6"), 0, 0, null);
            autofill(sg, "UNB", 4, 2, "n4", 0, 0, null);
        } else if (m_v4 && sg.name().equals("UIB")) {
            autofill(sg, "UIB", 8, 1, "e8", 0, 0, null);
            autofill(sg, "UIB", 8, 2, "n6", 0, 0, null);
        } else if (sg.name().equals("UNG")) {
            autofill(sg, "UNG", 4, 1, (m_v4 ? "e8" : "e6"), 0, 0, null);
            autofill(sg, "UNG", 4, 2, "n4", 0, 0, null);
        }
        // Everything below copies values or counts from counterparts, and runs only with autofill
        // or the analyze report enabled. For example, UNT element 2 takes UNH element 1, UNZ
        // element 2 takes UNB element 5, and UIZ copies four components of UIB element 2, plus
        // element 9 into its element 3.
        if (!m_edi.hasAutoFill()
                && !m_edi.usingAnalyzeReport())
            return;
        if (sg.name().equals("UNE")) {
            autofill(sg, "UNE", 2, 0, "UNG", 5, 0, null);
            autofill(sg, "UNE", 1, 0, "!ms", 0, 0, null);
        } else if (sg.name().equals("UNH")
                && m_groupStartCount == m_groupEndCount+1) {
            // UNH version and release are copied from UNG element 7 only while exactly one group
            // is open, that is, while group starts exceed group ends by one.
            autofill(sg, "UNH", 2, 2, "UNG", 7, 1, null);
            autofill(sg, "UNH", 2, 3, "UNG", 7, 2, null);
        } else if (sg.name().equals("UNT")) {
            autofill(sg, "UNT", 1, 0, "!sg", 0, 0, null);
            autofill(sg, "UNT", 2, 0, "UNH", 1, 0, null);
        } else if (m_v4 && sg.name().equals("UIT")) {
            autofill(sg, "UIT", 1, 0, "UIH", 2, 0, null);
            autofill(sg, "UIT", 2, 0, "!sg", 0, 0, null);
        } else if (sg.name().equals("UNZ")) {
            autofill(sg, "UNZ", 1, 0, "!pk", 0, 0, null);
            autofill(sg, "UNZ", 2, 0, "UNB", 5, 0, null);
        } else if (m_v4 && sg.name().equals("UIZ")) {
            autofill(sg, "UIZ", 1, 1, "UIB", 2, 1, null);
            autofill(sg, "UIZ", 1, 2, "UIB", 2, 2, null);
            autofill(sg, "UIZ", 1, 3, "UIB", 2, 3, null);
            autofill(sg, "UIZ", 1, 4, "UIB", 2, 4, null);
            autofill(sg, "UIZ", 2, 0, "!pk", 0, 0, null);
            autofill(sg, "UIZ", 3, 0, "UIB", 9, 0, null);
        }
    }

    /**
     * Check the control segments against their counterparts and counts
     * @param sg Segment
     * @throws ConverterException
     */
    protected void validate(com.ellefen.xmlconverter.adapter.edi.Segment sg)
    throws ConverterException {
        // Pairs each trailer with its header. References must match (UNZ 2 with UNB 5, UNT 2 with
        // UNH 1, UNE 2 with UNG 5). Counts are checked for interchange, message and group, and UNH
        // version and release are compared with UNG 7. Nothing is checked unless strict checks are
        // on.
        if (!m_edi.getChecksStrict())
            return;
        if (sg.name().equals("UNZ")) {
            validate(sg, "UNZ", 2, 0, '=', "UNB", 5, 0, "Interchange Control Reference in %1 and %2 should have same value");
            validate(sg, "UNZ", 1, 0, '#', "pk", 0, 0, "%1 count of %3 incorrect; should have been %4");
            validate(sg, "UNZ", 0, 0, '#', "gs|ge", 0, 0, "The number of 'group start' and 'group end' segments is not the same");
            validate(sg, "UNZ", 0, 0, '#', "hr|tr", 0, 0, "The number of message headers and trailers is not the same");
        } else if (sg.name().equals("UNT")) {
            validate(sg, "UNT", 2, 0, '=', "UNH", 1, 0, "The message reference number differs between the message start and end");
            validate(sg, "UNT", 1, 0, '#', "sg", 0, 0, "%1 count of %3 is incorrect; should have been %4");
        } else if (sg.name().equals("UNH")) {
            validate(sg, "UNH", 2, 2, '?', "UNG", 7, 1, "The group Message version number differs from the header");
            validate(sg, "UNH", 2, 3, '?', "UNG", 7, 2, "The group Message release number differs from the header");
        } else if (sg.name().equals("UNE")) {
            validate(sg, "UNE", 2, 0, '=', "UNG", 5, 0, "The group reference number differs between the group start and end");
            validate(sg, "UNE", 1, 0, '=', "ms", 0, 0, "The number of messages within the group is wrong");
        }
    }


    public DataTypeImpl[] getDataTypes() {
        return EdifactDataType.values();
    }

    public void emitSample(XWriter xw, Flags flags)
            throws Exception {
        // Emit the message
        Sample sample = new Sample(xw, this, flags);
        // Writes one sample interchange holding a single message, opening and closing elements in
        // a fixed order: dialect root, optional INTERCHANGE wrapper, header, optional GROUP,
        // message, trailers. Interactive mode is used only when requested and the dictionary has
        // UIB. Grouping is used only for batch output, when wrapping is requested and UNG is
        // defined.
        sample.emitOpen(getName());
        boolean doInteractive = flags.getInteractive() && sample.segmentExists("UIB");
        boolean doGrouping = !doInteractive
                && flags.wrapGroups()
                && lookupSegment("UNG") != null;
        boolean isEDIFACT = EDIFACTNAME.equals(getName());
        // The header charset is UNOB for interactive and UNOC for batch, IATB or IATA for IATA
        // other than CARGOFACT, and UNOB for plain EDIFACT with the older directories listed.
        String de0001 = (doInteractive ? "UNOB" : "UNOC");
        // iata
        if (this instanceof IATA
                && !(this instanceof CARGOFACT))
            de0001 = (doInteractive ? "IATB" : "IATA");
        // older directories
        if (isEDIFACT && "912,911,902,901".indexOf(flags.getExternalVersion()) != -1)
            de0001 = "UNOB";

        // de0007 is written after each sender and recipient. It is ZZZ by default, ZZ for the
        // older directories, and 14 for EANCOM and EDIGAS.
        String de0007 = "ZZZ";
        // older directories
        if (isEDIFACT && "912,911,902,901,892,891,881".indexOf(flags.getExternalVersion()) != -1)
            de0007 = "ZZ";
        // eancom and EDIGAS
        if (this instanceof EANCOM
                || this instanceof EDIGAS)
            de0007 = "14";
        if (flags.wrapInterchanges())
            sample.emitOpen("INTERCHANGE");
        EdifactVersion versInfo = (EdifactVersion) getVersionInfo();
        // The syntax version must be a single character, because the batch branch compares its
        // first character with '3' to choose a six- or eight-digit date.
        String syntaxVersion = versInfo.getSyntaxVersion();
        assert (syntaxVersion != null
                && syntaxVersion.length() == 1);
        String de0017;
        String de0019;
        if (doInteractive) {
            sample.startSegment("UIB");
            // Dates and times are XQuery expressions when generating XQuery and random values
            // otherwise. UIB always uses an eight-digit date.
            de0017 = (flags.isXQuery() ? "{ local:thisDate(8) }" : Sample.randomDate(8)[0]);
            de0019 = (flags.isXQuery() ? "{ local:thisTime() }" : Sample.randomTime(4)[0]);
            sample.emitOpenComposite(1, 0, 0);
            sample.emitElement(1, 1, 0, (this instanceof IATA ? "IATB" : "UNOB"));
            sample.emitElement(1, 2, 0, syntaxVersion);
            // Component 1:3 is written only when the dictionary defines it and a head codelist
            // version is known.
            if (sample.getRuntype(1, 3, 0) != null
                    && getVersionInfo().getIntHeadCodeListVersion() != null)
                sample.emitElement(1, 3, 0, getVersionInfo().getIntHeadCodeListVersion());
            sample.emitClose();
            sample.emitOpenComposite(6, 0, 0);
            sample.emitElement(6, 1, 0, "ISENDER");
            sample.emitElement(6, 2, 0, de0007);
            sample.emitClose();
            sample.emitOpenComposite(7, 0, 0);
            sample.emitElement(7, 1, 0, "IRECIPIENT");
            sample.emitElement(7, 2, 0, de0007);
            sample.emitClose();
            sample.emitOpenComposite(8, 0, 0);
            sample.emitElement(8, 1, 0, de0017);
            sample.emitElement(8, 2, 0, de0019);
            sample.emitClose();
            sample.endSegment();
        } else {
            sample.startSegment("UNB");
            if (syntaxVersion.charAt(0) <= '3')
                de0017 = (flags.isXQuery() ? "{ local:thisDate(6) }" : Sample.randomDate(6)[0]);
            else
                de0017 = (flags.isXQuery() ? "{ local:thisDate(8) }" : Sample.randomDate(8)[0]);
            de0019 = (flags.isXQuery() ? "{ local:thisTime() }" : Sample.randomTime(4)[0]);
            sample.emitOpenComposite(1, 0, 0);
            sample.emitElement(1, 1, 0, de0001);
            sample.emitElement(1, 2, 0, syntaxVersion);
            if (sample.getRuntype(1, 3, 0) != null
                    && getVersionInfo().getIntHeadCodeListVersion() != null)
                sample.emitElement(1, 3, 0, getVersionInfo().getIntHeadCodeListVersion());
            sample.emitClose();
            sample.emitOpenComposite(2, 0, 0);
            sample.emitElement(2, 1, 0, "ISENDER");
            sample.emitElement(2, 2, 0, de0007);
            sample.emitClose();
            sample.emitOpenComposite(3, 0, 0);
            sample.emitElement(3, 1, 0, "IRECIPIENT");
            sample.emitElement(3, 2, 0, de0007);
            sample.emitClose();
            sample.emitOpenComposite(4, 0, 0);
            sample.emitElement(4, 1, 0, de0017);
            sample.emitElement(4, 2, 0, de0019);
            sample.emitClose();
            sample.emitElement(5, 0, 0, "ICONTROL");
            sample.endSegment();
        }
        // only the first message is emitted
        String de0065 = flags.getMessageSequence()[0].getMessage();
        String de0057 = null;
        String de0110 = null;
        String edigas = null;
        // The message's version parts depend on the family. EDIGAS reads a ';'-separated GMH entry
        // for the message, with field 1 the identifier, 2 the version, 3 de0057, and later 4 the
        // BGM code. EANCOM uses D 01B for 2002 and D 96A otherwise. IATA and EDIFACT split the
        // internal version.
        String v = flags.getInternalVersion();
        String[] verRel;
        if (this instanceof EDIGAS) {
            edigas = getResource("GMH", v, null, true).get(de0065);
            de0065 = Str.nth(edigas, 1, ';');
            de0057 = Str.nth(edigas, 3, ';');
            v = Str.nth(edigas, 2, ';');
            verRel = ((EdigasVersion) getVersionInfo()).splitVerRel(v);
        } else if (this instanceof EANCOM) {
            // For EANCOM, the starred EMB entry for the message gives de0057 as EAN plus its first
            // three characters. A missing entry leaves de0057 null, and it is then not written.
            de0057 = getResource("EMB", v,null,true).get(de0065 + '*');
            if (de0057 != null)
                de0057 = "EAN" + de0057.substring(0,3);
            // lookup EANCOM combo
            if ("2002".equals(v))
                verRel = new String[]{ "D", "01B" };
            else
                verRel = new String[]{ "D", "96A" };
        } else if (this instanceof IATA) {
            verRel= ((IataVersion) getVersionInfo()).splitVerRel(v);
        } else {
            verRel= ((EdifactVersion) getVersionInfo()).splitVerRel(v);
        }
        String de0052 = verRel[0];
        String de0054 = verRel[1];
        // The controlling agency comes from getDefaultControllingAgency, "UN" here. Service
        // messages in plain batch EDIFACT also get the head codelist as de0110, which is written
        // only when UNH element 2:6 exists.
        String de0051 = getDefaultControllingAgency();
        // de0057 computed above
        if (isEDIFACT
                && !doInteractive
                && Str.lookup("CONTRL,AUTACK,KEYMAN", de0065, ',') >= 0)
            de0110 = getVersionInfo().getIntHeadCodeListVersion();
        if (doGrouping) {
            // The group reuses the interchange's date, time and de0007, with the message type in
            // element 1 and the version parts in element 7.
            sample.emitOpen("GROUP");
            sample.startSegment("UNG");
            sample.emitElement(1, 0, 0, de0065);
            sample.emitOpenComposite(2, 0, 0);
            sample.emitElement(2, 1, 0, "ASENDER");
            sample.emitElement(2, 2, 0, de0007);
            sample.emitClose();
            sample.emitOpenComposite(3, 0, 0);
            sample.emitElement(3, 1, 0, "ARECIPIENT");
            sample.emitElement(3, 2, 0, de0007);
            sample.emitClose();
            sample.emitOpenComposite(4, 0, 0);
            sample.emitElement(4, 1, 0,de0017);
            sample.emitElement(4, 2, 0,de0019);
            sample.emitClose();
            sample.emitElement(5, 0, 0,"GROUPNUMBER");
            sample.emitElement(6, 0, 0,de0051);
            sample.emitOpenComposite(7, 0, 0);
            sample.emitElement(7, 1, 0, de0052);
            sample.emitElement(7, 2, 0, de0054);
            sample.emitElement(7, 3, 0, de0057);
            sample.emitClose();
            sample.endSegment();
        }
        // Segment counting restarts here, so the count in the message trailer covers only segments
        // from the message header onward.
        sample.resetSegmentCount();
        sample.emitOpen(flags.getMessageSequence()[0].getMessage());
        if (doInteractive) {
            sample.startSegment("UIH");
            sample.emitOpenComposite(1,0 , 0);
            sample.emitElement(1, 1, 0, de0065);
            sample.emitElement(1, 2, 0, de0052);
            sample.emitElement(1, 3, 0, de0054);
            sample.emitElement(1, 5, 0, de0051);
            if (de0057 != null)
                sample.emitElement(1, 6, 0, de0057);
            sample.emitClose();
            sample.endSegment();
        } else {
            sample.startSegment("UNH");
            sample.emitElement(1, 0, 0,"MESSAGENUMBER");
            sample.emitOpenComposite(2,0 , 0);
            sample.emitElement(2, 1, 0, de0065);
            sample.emitElement(2, 2, 0, de0052);
            sample.emitElement(2, 3, 0, de0054);
            sample.emitElement(2, 4, 0, de0051);
            if (de0057 != null)
                sample.emitElement(2, 5, 0, de0057);
            if (de0110 != null && sample.elementExists(2, 6))
                sample.emitElement(2, 6, 0, de0110);
            sample.emitClose();
            sample.endSegment();
        }
        // EDIGAS messages with a BGM code in field 4 get a BGM whose first component is that code
        // up to the first comma.
        if (edigas != null) {
            String de1001 = Str.nth(edigas, 4, ';');
            if (de1001 != null && de1001.length() > 0) {
                int i = de1001.indexOf(',');
                if (i != -1)
                    de1001 = de1001.substring(0, i);
                sample.startSegment("BGM");
                sample.emitOpenComposite(1,0 , 0);
                sample.emitElement(1, 1, 0, de1001);
                sample.emitClose();
                sample.endSegment();
            }
        }
        // skip counts the segments already written ahead of the body: 1 for the header, or 2 for
        // EDIGAS messages other than CONTRL.
        int skip = 1; //UNH
        //EDIGAS promises a BGM
        if (this instanceof EDIGAS
                && !("CONTRL".equals(de0065)))
            skip = 2;
        sample.emitBody(skip, 0);
        sample.startSegment(doInteractive ? "UIT" : "UNT");
        // The trailer carries the running segment count and the same MESSAGENUMBER placeholder as
        // the header, so the pair matches. The interchange trailer below likewise repeats
        // ICONTROL, with a count of 1.
        sample.emitElement(1, 0, 0, "" + sample.getSegmentCount());
        sample.emitElement(2, 0, 0,"MESSAGENUMBER");
        sample.endSegment();
        sample.emitClose();
        if (doGrouping) {
            sample.startSegment("UNE");
            sample.emitElement(1, 0, 0,"1");
            sample.emitElement(2, 0, 0,"GROUPNUMBER");
            sample.endSegment();
            sample.emitClose();
        }
        sample.startSegment(doInteractive ? "UIZ" : "UNZ");
        sample.emitElement(1, 0, 0,"1");
        sample.emitElement(2, 0, 0,"ICONTROL");
        sample.endSegment();
        if (flags.wrapInterchanges())
            sample.emitClose();
        sample.emitClose();
    }

    private static String[] INTERCHANGE_SEGS = { "UNA", "UNB", "UNZ", "UIA", "UIB", "UIZ" };
    private static String[] GROUP_SEGS = { "UNG", "UNE", "UIG", "UIE" };

    /**
     * Interchange-level names include UIA, and GROUP_SEGS covers both batch and interactive group
     * segments. Names in neither list that start with US get level 0; all other names are message
     * level.
     */
    public int getSegmentLevel(String name) {
       if (isOneOf(name, INTERCHANGE_SEGS))
            return INTERCHANGE_LEVEL;
        if (isOneOf(name, GROUP_SEGS))
            return GROUP_LEVEL;
        if (name.startsWith("US"))
            return 0;
        return MESSAGE_LEVEL;
    }

    private static String[] TRAILER_SEGS = { "UNE", "UNP", "UNT", "UNZ", "UST", "USU", "UIE", "UIP", "UIT", "UIZ" };

    /**
     * The trailer list is checked first, so UST and USU are trailers even though they start with
     * US. UNS and UIF are data, and any other UN, UI or US name is a header.
     */
    public int getSegmentType(String name) {
        if (isOneOf(name, TRAILER_SEGS))
            return TRAILER_TYPE;
        if ("UNS".equals(name) ||
                "UIF".equals(name))
            return DATA_TYPE;
        if (name.startsWith("UN")
                || name.startsWith("UI")
                || name.startsWith("US"))
            return HEADER_TYPE;
        return DATA_TYPE;
    }

    public void writeResponse(EDITestListener listener, XWriter xw)
    throws Exception {
        new EdifactResponse(this).writeResponse(listener, xw);
    }

    /**
     * Write the UNA
     * @param xw XWriter
     */
    protected void writeSetupSegment(XWriter xw)
    throws Exception {
        if ("bt".indexOf(m_edi.getEmitSetupSegment()) == -1)
            return;
        xw.startElement("UNA");
        for (int usage = 0;; usage++) {
            String s = Symbol.getNameFromUsage(usage);
            if (s == null)
                break;
            if (!Symbol.inUNA(usage))
                continue;
            char c = getSymbol().peekGeneric(usage);
            if (c != '\uffff') {
                xw.startElement(s.toUpperCase());
                if (c > 0x20 && c < 0x7F && c != '<' && c != '>')
                    xw.characters("" + c);
                else
                    xw.characters("\\u" + Numbers.toString(c, 16, 4));
                xw.endElement();
            }
        }
        xw.endElement();
    }

    protected HandlerBase createHandler(EDI edi)
    throws IOException {
        return new EdifactHandler(edi, this);
    }


}
