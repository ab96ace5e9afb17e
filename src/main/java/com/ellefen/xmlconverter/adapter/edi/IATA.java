/*
 * Adapts the EDIFACT adapter to the IATA dialect by routing resource lookups, code-list values,
 * syntax-identifier texts, header-version choice and dictionary loading through resource names
 * that start with "I". The static sniff methods decide whether input is IATA. They first check the
 * raw UNB/UIB syntax identifier, then the agency in the first UNH/UIH found among the parsed
 * segments. The static getSchema pair builds Flags from adapter parameters, loads dictionaries
 * through loadDictionary (which also sets m_v4 and m_v3), and emits a schema and/or a template.
 * calculateHeaderVersion depends on supportsInteractive, and every loader uses it to pick the
 * header dictionaries, passing 2 for header and group loads and 1 for body loads.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;

import org.xml.sax.SAXException;

public class IATA extends EDIFACT {

    public IATA(EDI edi, UnoWriter writer, Parser parser) throws ConverterException {
        super(edi, writer, parser);
        // Runs the authorization check only after the EDIFACT state has been set up by the
        // superclass constructor.
        ConverterFactory.isAuthorized(4);
    }

    public IATA() throws ConverterException {
        // Uses a fresh EDI proxy with no writer and no parser, which is enough for the static
        // dictionary and schema helpers such as getMessages.
        this(new EDI(), null, null);
    }


    public char getCode() {
        return 'I';
    }

    public String getName() {
        return "IATA";
    }

    public Bag getResource(String type, String sUrl, String log, boolean required) throws IOException {
        // type must be non-empty. An "I" type is first tried as not required, so a hit is returned
        // at once and a miss falls through without failing.
        if (type.charAt(0) == 'I') {
            Bag ref = super.getResource(type, sUrl, log, false);
            if (ref != null) {
                return ref;
            }
        }
        // An "ADD" URL gives null here for any type that was not already found above.
        if ("ADD".equals(sUrl)) {
            return null;
        }
        // This is the normal path, and also a second try for a missed "I" type, this time with the
        // caller's required flag.
        return super.getResource(type, sUrl, log, required);
    }

    protected String getDefaultControllingAgency() {
        return "IA";
    }

    // -------------------------------------

    public Object getValue(String tableID, String key, String month) throws IOException {
        Object value = super.getValue(tableID, key, month);
        if (value != null) {
            return value;
        }
        // The fallback only applies to table 6353 and to message types found in the list below.
        // The check uses indexOf, so any substring of the comma-joined list also matches.
        if (!"6353".equals(tableID)) {
            return value;
        }
        if (getMessageType() == null) {
            return value;
        }
        if ("DUMDMR,IFLIRQ,IFLIRR,IOPTAQ,IOPTNQ".indexOf(getMessageType()) == -1) {
            return value;
        }
        // Accepts a letter plus one digit, or a letter plus two digits. Shorter keys make
        // tripletForm false, so charAt(1) is never reached for them.
        boolean tripletForm = (key.length() == 2) || (key.length() == 3 && key.charAt(2) >= '0' && key.charAt(2) <= '9');
        if (!(tripletForm && "CTUVYZ".indexOf(key.charAt(0)) != -1 && key.charAt(1) >= '0' && key.charAt(1) <= '9')) {
            return value;
        }
        // look up the generic "xNN" entry and append the specific number
        value = super.getValue(tableID, key.charAt(0) + "NN", month);
        if (value instanceof String) {
            // The text before the first space is dropped, and the key's digits are appended. For
            // example, key "T12" with a "TNN" value of "X Seat row" gives "Seat row (12)". With no
            // space, indexOf gives -1, so the whole text is kept.
            value = ((String) value).substring(((String) value).indexOf(' ') + 1) + " (" + key.substring(1) + ')';
        }
        return value;
    }

    // ---------------------------------------------

    String specialHandling(Segment segment, int[] pos, Runtype runtype, String value) throws IOException {
        // syntax identifier of a UNB/UIB segment
        if (pos[0] == 1 && (pos[2] == 0 || pos[2] == 1) && segment.name().length() == 3 && segment.name().charAt(0) == 'U'
                && (segment.name().charAt(1) == 'N' || segment.name().charAt(1) == 'I')
                && segment.name().charAt(2) == 'B' && value.length() == 4 && "0001".equals(runtype.code())) {
            // Only reached for a 4-character value of element 0001 at pos[0] == 1 in UNB or UIB.
            // "UNOC" gives "UN/ECE level C" and "IATB" gives "UN/ECE level B (IATA)". Any other
            // prefix or level letter ends at null.
            if (value.startsWith("UNO")) {
                char level = value.charAt(3);
                if ("ABCDEFGHIJKLQWXYZ".indexOf(level) != -1) {
                    return "UN/ECE level " + level;
                }
            } else if (value.startsWith("IAT")) {
                char level = value.charAt(3);
                if ("ABCDEFGHIJKLQWXYZ".indexOf(level) != -1) {
                    return "UN/ECE level " + level + " (IATA)";
                }
            }
        }
        // Null means no special text for this value.
        return null;
    }

    // ---------------------------------------------

    public static boolean sniffIATA(EDI proxy, Parser parser, char[] buf) throws IOException {
        // The cheap raw-buffer test runs first, and only if it fails are the parser's segments
        // inspected.
        Symbol symbol = proxy.getSymbol();
        if (sniffIATAinUNB(proxy, buf, symbol)) {
            return true;
        }
        return sniffIATAinUNH(proxy, parser, symbol);
    }

    // ---------------------------------------------

    private static boolean sniffIATAinUNB(EDI proxy, char[] buf, Symbol symbol) {
        // Needs 9 characters, three for the tag, one separator, "IAT", a level letter and a
        // following separator, e.g. "UNB+IATB:".
        if (buf.length < 9) {
            return false;
        }
        // The octal index literals 0000 to 0007 are just 0 to 7.
        if (buf[0000] != 'U') {
            return false;
        }
        if (buf[0001] != 'I' && buf[0001] != 'N') {
            return false;
        }
        if (buf[0002] != 'B') {
            return false;
        }
        if (buf[0003] != symbol.charElement()) {
            return false;
        }
        // syntax identifier and version number
        if (buf[0004] != 'I') {
            return false;
        }
        if (buf[0005] != 'A') {
            return false;
        }
        if (buf[0006] != 'T') {
            return false;
        }
        // Here the level letter is limited to A–L, X and Y.
        if ("ABCDEFGHIJKLXY".indexOf(buf[0007]) == -1) {
            return false;
        }
        // look for separator past
        if (buf[8] != symbol.charElement() && buf[8] != symbol.charComponent()) {
            return false;
        }
        return true;
    }

    // ---------------------------------------------

    private static boolean sniffIATAinUNH(EDI proxy, Parser p, Symbol symbol) throws IOException {
        char charElement = symbol.charElement();
        char charComponent = symbol.charComponent();
        char charRelease = symbol.charRelease();
        String s;
        // looking for UNH/UIH with the IATA agency
        String agn = null;
        // Looks at segments 1 to 3 at most, and stops at the first missing segment or the first
        // UNH/UIH.
        for (int i = 1; (i < 4); i++) {
            SegWrapper sw = p.getSegment(i);
            if (sw == null) {
                break;
            }
            if (sw.getName().equals("UNB") || sw.getName().equals("UIB")) {
                // In UNB/UIB, component 1 of element 2 is the syntax identifier. Only a "UNO"
                // identifier is passed on as the charset repertoire.
                s = AdapterHelpers.nth(sw.getBuffer(), 2, charElement, charRelease);
                s = AdapterHelpers.nth(s, 1, charComponent, charRelease);
                if (!s.startsWith("UNO")) {
                    s = null;
                } else {
                    proxy.getCharset().setRepetoir(s);
                }
            } else if (sw.getName().equals("UNH")) {
                // UNH carries the message identifier in element 3 and UIH carries it in element 2.
                // Component 4 of it is taken as the agency.
                s = AdapterHelpers.nth(sw.getBuffer(), 3, charElement, charRelease);
                agn = AdapterHelpers.nth(s, 4, charComponent, charRelease);
                break;
            } else if (sw.getName().equals("UIH")) {
                s = AdapterHelpers.nth(sw.getBuffer(), 2, charElement, charRelease);
                agn = AdapterHelpers.nth(s, 4, charComponent, charRelease);
                break;
            }
        }
        // True only for an exact "IA". If no UNH/UIH is seen, agn stays null and the result is
        // false.
        return "IA".equals(agn);
    }

    // --------------------------------------------

    String getVerRel(String version, String release) {
        // Null parts count as empty, so ("95", "2") gives "952" and (null, "2") gives "2".
        if (release == null) {
            release = "";
        }
        if (version == null) {
            version = "";
        }
        return version + release;
    }

    // --------------------------------------------

    String[] getVerRel(String mmr) {
        // Splits a version/release string such as "952" into "95" and "2". mmr must have at least
        // 3 characters.
        String version = mmr.substring(0, 2);
        String release = mmr.substring(2, 3);
        return new String[] { version, release };
    }

    // --------------------------------------------

    protected boolean supportsInteractive(String versionAndRelease) {
        // Substring test on the list, so "952" returns false and "961" returns true.
        return "921,931,932,941,942,951,952".indexOf(versionAndRelease) == -1;
    }

    // -------------------------------------------------

    public static String getVersions() {
        return getVersions("IMB");
    }

    // -------------------------------------------------

    protected static String getVersions(String location) {
        EDIFACT adapter;
        try {
            // A plain EDIFACT adapter is used only to check whether each resource exists.
            adapter = new EDIFACT();
        } catch (ConverterException ex) {
            return ex.getMessage();
        }
        StrBuilder buf = new StrBuilder(100);
        StrBuilder vers = new StrBuilder("???");
        // Tries every year from 1992 to next year. The last two digits become the version, with
        // releases 1 to 9, e.g. 1995 gives "951" to "959" and 2003 gives "031" to "039".
        int beg = 1992;
        int end = Calendar.getInstance().get(Calendar.YEAR) + 1;
        for (int year = beg; year <= end; year++) {
            char d3 = (char) (((year - year % 10) % 100) / 10 + '0');
            vers.setCharAt(0, d3);
            char d4 = (char) (year % 10 + '0');
            vers.setCharAt(1, d4);
            for (char release = '1'; release <= '9'; release++) {
                vers.setCharAt(2, release);
                try {
                    // An IOException is ignored, so an unreadable resource counts as absent and
                    // the scan continues.
                    Bag er = adapter.getResource(location, vers.toString(), null, false);
                    if (er != null) {
                        if (buf.length() > 0) {
                            buf.append(',');
                        }
                        buf.append(vers);
                    }
                } catch (IOException ex) {
                }
            }
        }
        return buf.toString();
    }

    // -------------------------------------------------

    public static String getMessages(String version) {
        try {
            // Delegates with a fresh IATA adapter and the "IMB" message dictionary.
            return EDIFACT.getMessages(new IATA(), "IMB", version);
        } catch (ConverterException ex) {
            return ex.getMessage();
        }
    }

    // -------------------------------------------------

    /**
     * Writes the schema and/or the template to the given locations.
     * Returns an error message, or an empty string on success.
     */

    public static String getSchema(String schemaName, String templateName, String composite, int style, String version,
            String typeOrMass) throws IOException {

        EDI proxy = new EDI();
        // updateParams must run after all parameters are set, because Flags is built from this
        // proxy. composite is set only when non-empty.
        proxy.setAdapterParam("dialect", "IATA");
        proxy.setAdapterParam("version", version);
        proxy.setAdapterParam("message", typeOrMass);
        if (composite != null && composite.length() > 0) {
            proxy.setAdapterParam("user", composite);
        }
        proxy.updateParams();
        Flags adapter_param;

        try {
            adapter_param = new Flags(proxy);
            adapter_param.setFlagsFromStylus(style);
            OutputStream schemaStream = null;
            OutputStream templateStream = null;

            XWriter2Text schemaOut = null;
            OutputStreamWriter templateOut = null;
            try {
                // A null or empty name skips that output. Dictionaries are still loaded even if
                // both outputs are skipped.
                if (schemaName != null && schemaName.length() > 0) {
                    StUrl setSchema = StUrl.newInstance(schemaName);
                    schemaStream = FileHelpers.getStaticResolver().createOutputStream(setSchema.getCanonical(), null);
                    schemaOut = new XWriter2Text(schemaStream, "UTF-8");
                }
                if (templateName != null && templateName.length() > 0) {
                    StUrl setTemplate = StUrl.newInstance(templateName);
                    templateStream = FileHelpers.getStaticResolver().createOutputStream(setTemplate.getCanonical(), null);
                    templateOut = new OutputStreamWriter(templateStream, "UTF-8");
                }
                getSchema(schemaOut, templateOut, adapter_param);
            } catch (Exception ex) {
                // Failures are returned as their message text instead of being thrown.
                return ex.getMessage();
            } finally {
                // Each flush and close is guarded separately, so a failing schema stream cannot
                // stop the template stream from being closed. The writers wrapping them were
                // already flushed in the inner getSchema.
                if (schemaStream != null) {
                    try {
                        schemaStream.flush();
                    } catch (IOException ex) {
                    }// ignore
                    try {
                        schemaStream.close();
                    } catch (IOException ex) {
                    }// ignore
                }
                if (templateStream != null) {
                    try {
                        templateStream.flush();
                    } catch (IOException ex) {
                    }// ignore
                    try {
                        templateStream.close();
                    } catch (IOException ex) {
                    }// ignore
                }
            }
        } catch (Exception ex) {
            return ex.getMessage();
        }
        return "";
    }

    // -------------------------------------------------

    /**
     * Emits the XML Schema, the template, or both, from the IATA
     * dictionaries.
     * 
     * @param schemaOut
     *            destination of the XML Schema, or null
     * 
     * @param templateOut
     *            destination of the template, or null
     * 
     * @param adapter_params
     *            the adapter flags naming dialect, version and message
     */

    public static void getSchema(XWriter schemaOut, Writer templateOut, Flags adapter_params) throws Exception {
        // The cast needs the dialect held by the Flags to be an IATA instance. Only the first
        // message of the sequence is used.
        IATA adapter = (IATA) adapter_params.getDialect();
        String typeOrMass = adapter_params.getMessageSequence()[0].getMessage();
        // Versions in the non-interactive list force interactive mode off before anything is
        // loaded.
        if (!adapter.supportsInteractive(adapter_params.getVersion())) {
            adapter_params.setInteractive(false);
        }
        // A null header version makes loadDictionary derive it from the version. The first
        // returned element is that header version.
        String user_flags[] = adapter.loadDictionary(null, adapter_params.getVersion(), typeOrMass);
        String _mver = user_flags[0];
        adapter_params.setHeading(adapter.calculateHeaderVersion(adapter_params.getVersion()));
        // Headings "40000" and "40100" give syntax "4", and "30000" gives "3".
        adapter_params.setSyntax(adapter_params.getHeading().charAt(0) == '4' ? "4" : "3");
        adapter_params.setEdifactGroups(_mver);

        try {
            if (schemaOut != null) {
                Schema ss = new Schema(adapter_params);
                ss.emitSchema(schemaOut);
            }
            if (templateOut != null) {
                adapter.emitTemplate(templateOut, adapter_params);
            }
        } catch (SAXException ex) {
            // A wrapped IOException is rethrown as it is. Any other SAX failure becomes an
            // IOException with the same message and the SAXException as its cause.
            Exception xx = ex.getException();
            if (xx instanceof IOException) {
                throw (IOException) xx;
            }
            xx = new IOException(ex.getMessage());
            xx.initCause(ex);
            throw (IOException) xx;
        } finally {
            if (schemaOut != null) {
                schemaOut.flush();
            }
            if (templateOut != null) {
                templateOut.flush();
            }
        }
    }

    // --------------------------------------------

    protected String calculateHeaderVersion(String versionAndRelease) {
        // For example, "941" gives "30000", "991" gives "40000" and "011" gives "40100".
        if (!supportsInteractive(versionAndRelease)) {
            return "30000";
        }
        if (versionAndRelease.charAt(0) == '9') {
            return "40000";
        }
        return "40100";
    }

    // --------------------------------------------

    String[] loadDictionary(String headerVersion, String mmr, String messageType) throws IOException {
        if (headerVersion == null) {
            headerVersion = calculateHeaderVersion(mmr);
        }
        // Records the syntax level for later use by the adapter, so this must run before anything
        // relies on m_v4 or m_v3.
        m_v4 = headerVersion.charAt(0) == '4';
        m_v3 = !m_v4;

        // Without a message version, only the interchange-header dictionaries are loaded, with no
        // groups and no body.
        if (mmr == null) {
            loadSegments("ISH", headerVersion, 2); // interchange header
            loadComposites("ICH", headerVersion, 2);
            loadElements("IEH", headerVersion, 2);
        } else {
            loadGroups("IGB", mmr, messageType, 2);
            loadSegments("ISH", headerVersion, 2); // interchange header
            loadSegments("ISB", mmr, 1); // interactive body
            loadComposites("ICH", headerVersion, 2);
            loadComposites("ICB", mmr, 1);
            loadElements("IEH", headerVersion, 2);
            loadElements("IEB", mmr, 1);
        }
        // The second element is always null.
        return new String[] { headerVersion, null };
    }

    // --------------------------------------------

    public MessageDefinition getMessageDefinition(String version, String messageType, boolean returnAllTypes)
            throws IOException {
        // Loads the groups for this message, then returns the definition the adapter now holds.
        loadGroups("IGB", version, messageType, 2); // all groups
        return getMessageDefinition();
    }

    // --------------------------------------------

    public void loadSegmentCache(String mmr) throws IOException {
        // The header dictionary depends on the body version, e.g. "952" loads the "30000" header
        // segments.
        String headerMmr = calculateHeaderVersion(mmr);
        loadSegments("ISH", headerMmr, 2); // interchange header
        loadSegments("ISB", mmr, 1); // interactive body
    }

    // --------------------------------------------

    public void loadCompositeCache(String mmr) throws IOException {
        String headerMmr = calculateHeaderVersion(mmr);
        loadComposites("ICH", headerMmr, 2);
        loadComposites("ICB", mmr, 1);
    }

    // --------------------------------------------

    public void loadElementCache(String mmr) throws IOException {
        String headerMmr = calculateHeaderVersion(mmr);
        loadElements("IEH", headerMmr, 2);
        loadElements("IEB", mmr, 1);
    }

    // --------------------------------------------

    public void loadMessageCache(String mmr, String searchId) throws IOException {
        loadMessages("IMB", mmr, 2);
    }

    // --------------------------------------------

    public void writeResponse(EDITestListener ds, XWriter ux) throws Exception {
    }

    // ---------------------------------------------

    public Segment createSegment(String nameAndSuffix, int syntax) throws ConverterException {
        // Returning IATASegment makes the repeat-regrouping reorganize apply to every segment this
        // adapter creates.
        return new IATASegment(this, nameAndSuffix, syntax);
    }

    // ---------------------------------------------

    public Segment createSegment(String nameAndSuffix, StrBuilder s, int syntax, int seek) throws ConverterException {
        return new IATASegment(this, nameAndSuffix, s, syntax, seek);
    }

    // ---------------------------------------------

}
