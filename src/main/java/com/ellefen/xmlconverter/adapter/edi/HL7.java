package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7DateTime;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7Segment;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7Tokenizer;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7TypeLib;
import com.ellefen.xmlconverter.adapter.platform.XMLChar;
import com.ellefen.xmlconverter.analyze.EDITestListener;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.xml.sax.SAXException;

public class
        HL7
        extends StandardDialect {


    public static final String MST = "MST";
    static final String NEWEST = "26";

    public static final int HL7_VERSION_UNK = 0;
    public static final int HL7_VERSION_20 = 200;
    public static final int HL7_VERSION_20D = 201;
    public static final int HL7_VERSION_21 = 210;
    public static final int HL7_VERSION_22 = 220;
    public static final int HL7_VERSION_23 = 230;
    public static final int HL7_VERSION_231 = 231;
    public static final int HL7_VERSION_24 = 240;
    public static final int HL7_VERSION_25 = 250;
    public static final int HL7_VERSION_251 = 251;
    public static final int HL7_VERSION_26 = 260;
    public static final int HL7_VERSION_27 = 270;


    public HL7(EDI edi, UnoWriter writer, Parser parser) throws ConverterException {
        super(edi, writer, parser);
        ConverterFactory.isAuthorized(6);
    }

    public HL7() throws ConverterException {
        this(new EDI(), null, null);
    }

    int getTagDigits() {
        return 0;
    }

    public char getCode() {
        return 'H';
    }

    public String getName() {
        return "HL7";
    }

    private int m_versionHL7 = HL7_VERSION_UNK;

    public int getHL7Version() {
        return m_versionHL7;
    }

    public void setMessageVersion(String messageVersion) {
        super.setMessageVersion(messageVersion);
        m_versionHL7 = findMessageVersion(messageVersion);
    }

    private int findMessageVersion(String messageVersion) {
        if (messageVersion != null && messageVersion.length() >= 2) {
            String thisVersion = messageVersion.replaceFirst("\\.", "");

            if ("20".equals(thisVersion))
                return HL7_VERSION_20;
            if ("20D".equals(thisVersion))
                return HL7_VERSION_20D;
            if ("21".equals(thisVersion))
                return HL7_VERSION_21;
            if ("22".equals(thisVersion))
                return HL7_VERSION_22;
            if ("23".equals(thisVersion))
                return HL7_VERSION_23;
            if ("231".equals(thisVersion))
                return HL7_VERSION_231;
            if ("24".equals(thisVersion))
                return HL7_VERSION_24;
            if ("25".equals(thisVersion))
                return HL7_VERSION_25;
            if ("251".equals(thisVersion))
                return HL7_VERSION_251;
            if ("26".equals(thisVersion))
                return HL7_VERSION_26;
            if ("27".equals(thisVersion))
                return HL7_VERSION_27;
        }

        return HL7_VERSION_UNK;
    }


    public String getInternalVersion(String external) {
        String out;
        return out = external.replaceAll("\\.", "");
    }

    public String getExternalVersion(String internal) {
        return renumCE(internal);
    }

    private String trim(String text) {
        if (text == null)
            return null;
        return text.trim();
    }

    // Formatted message tag of the most recent MSH segment
    private String m_messageTag = null;

    String getMessageStart(Segment current) throws ConverterException {
        if (current.name().equals("MSH")) {
            HL7Version hl7 = new HL7Version((HL7Segment) current);
            if (hl7.result == null)
                return null;
            return m_messageTag = hl7.format;
        }

        return null;
    }

    private class HL7Version {
        String result = null;   // Implied message name
        String format = null;   // Formatted result

        String type, event, structure, version;

        private String nonull(String v) {
            return v == null ? "" : v.trim();
        }

        HL7Version(HL7Segment current) throws ConverterException {
            if (current.name().equals("MSH") == false)
                return;

            type = nonull(current.getValueRep1(9, 1));
            if (type.length() == 0)
                type = nonull(current.getValueRep1(9));

            event = nonull(current.getValueRep1(9, 2));

            structure = nonull(current.getValueRep1(9, 3));

            version = current.getValueRep1(12, 1);
            if (version == null)
                version = current.getValueRep1(12);
            if (version == null)
                version = "231";
            version = version.replaceAll("\\.", "");

            if (type.length() > 0 && event.length() > 0 && structure.length() == 0)
                structure = type + '_' + event;
            if (type.length() > 0 && event.length() == 0 && structure.length() == 0)
                structure = type;

            if (structure.length() == 0)
                return;

            if (type.length() == 0 && structure.length() == 3)
                type = structure;

            if (type.length() == 0 && structure.length() == 7 && structure.charAt(3) == '_')
                type = structure.substring(0, 3);

            if (event.length() == 0 && structure.length() == 7 && structure.charAt(3) == '_')
                event = structure.substring(4);

            if (type.length() == 3 && event.length() == 0)
                result = type;
            else if (type.equals("ACK") || type.equals("MCF") || type.equals("NUL"))
                result = type;
            else if (type.equals(event) && isShortMessageName(type, version))
                result = type;
            else if (type.length() == 3 && event.length() == 3)
                result = type + '_' + event;
            else
                result = structure;

            format = formatMessageTag(result);
        }
    }

    private boolean isShortMessageName(String name, String version) {

        // Short names:
        // Have 3 characters and appear in the short message name list, optionally for the given version.

        if (name == null || name.length() != 3)
            return false;

        Bag bag = null;
        try {
            bag = Repository.getVersionedTable("HTX-ALL");
        } catch (IOException e) {
            return false;
        }

        if (bag == null)
            return false;

        String msgVersions = bag.get(name);
        if (msgVersions == null)
            return false;
        return (version == null) || (msgVersions.indexOf(version) != -1);
    }

    String getMessageEnd(Segment current) {
        if (current.name().equals(MST))
            return m_messageTag;
        return null;
    }


    public boolean isMessageElement(String elem, boolean ignoreLevel) {
        if (isShortMessageName(elem, ignoreLevel ? null : getCodeListVersion()))
            return true;

        if (elem.length() != 7)
            return false;

        if (isNameCharOne(elem.charAt(0))
                && isNameCharOne(elem.charAt(1))
                && isNameCharOne(elem.charAt(2))
                && elem.charAt(3) == '_'

                // Event code
                && isNameCharTwo(elem.charAt(4))
                && isNameCharTwo(elem.charAt(5))
                && isNameCharTwo(elem.charAt(6)))
            return true;
        return false;
    }

    static boolean isNameCharOne(char ch) {
        return ch >= 'A' && ch <= 'Z';
    }

    static boolean isNameCharTwo(char ch) {
        return (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
    }

    // ____________________________________________________________ context

    boolean isReset(String segName) {
        if (segName.length() < 3)
            return false;

        char ch = segName.charAt(0);
        if (((m_bhs == true && ch == 'B') || (m_fhs == true && ch == 'F'))
                && segName.charAt(1) == 'T'
                && segName.charAt(2) == 'S')
            return true;
        return MST.equals(segName);
    }


    public void endStream(XWriter writer) throws Exception {
        if (m_msh && writer != null) {
            notifyMST();
            createSegment(MST, m_edi.getSegnum() - 1).writeXML(writer);
        }

        super.endStream(writer);
    }

    // Emits the synthetic MST segment when a new message, batch trailer or file trailer closes the open message

    public void checkMessageEnd(String segName, XWriter writer, UnoWriter uno) throws Exception {

        if (m_msh == false)
            return;

        if (segName.length() < 3)
            return;

        if ((m_msh && segName.equals("MSH"))
                || (m_bhs && segName.equals("BTS"))
                || (m_fhs && segName.equals("FTS"))) {
            if (writer != null) {
                notifyMST();
                createSegment(MST, m_edi.getSegnum() - 1).writeXML(writer);
            } else
                createSegment(MST, m_edi.getSegnum() - 1).writeEDI(uno);
        }
    }

    // ____________________________________________________________ pathway queries

    boolean isMessageStart(String name) {
        return name.equals("MSH");
    }

    boolean isMessageEnd(String name) {
        if (name.length() < 3)
            return false;
        return name.startsWith(MST);
    }

    boolean isFinale(String name) {
        return false;
    }

    boolean needsFinale() {
        return false;
    }

    boolean autoFinale(XWriter writer, int segnum) {
        return true;
    }

    boolean isGroupStart(String name) {
        return "BHS".equals(name);
    }

    boolean isGroupEnd(String name) {
        return "BTS".equals(name);
    }

    // ____________________________________________________________ context

    void deduceContext(Segment current) throws IOException {
        m_context = 0;

        if (current.name().equals("MSH")) {
            contextMSH(current);
            m_context = 49;
        } else if (current.name().equals("MST")) {
            contextMST(current);
            m_context = 48;
        } else if (current.name().equals("BHS")) {
            contextBHS(current);
            m_context = 33;
        } else if (current.name().equals("BTS")) {
            contextBTS(current);
            m_context = 32;
        } else if (current.name().equals("FHS")) {
            contextFHS(current);
            m_context = 17;
        } else if (current.name().equals("FTS")) {
            contextFTS(current);
            m_context = 16;
        }
    }

    public boolean isHeaderSegment(String segName) {
        return segName.equals("MSH")
                || segName.equals("FHS")
                || segName.equals("BHS");
    }

    // ____________________________________________________________ functions

    private boolean m_fhs = false;

    boolean inFile() {
        return m_fhs;
    }

    private void contextFHS(Segment current) throws IOException {
        if (m_msh || m_bhs || m_fhs)
            m_edi.error(Erc.E38, new EDIContext(current), "FHS");
        m_fhs = true;

        if (getMessageVersion() == null) {
            setMessageVersion(NEWEST);
            setCodeListVersion(NEWEST);
            loadDictionary(null, NEWEST, null);
        }
    }

    private void contextFTS(Segment current) throws IOException {
        if (m_fhs == false)
            m_edi.error(Erc.E39, new EDIContext(current), "FTS", "FHS");
        m_msh = false;
        m_fhs = false;
    }

    boolean inBatch() {
        return m_bhs;
    }

    private boolean m_bhs = false;

    private void contextBHS(Segment current) throws IOException {
        if (m_bhs)
            m_edi.error(Erc.E40, new EDIContext(current), "BTS", "BHS");
        m_bhs = true;
        m_msh = false;

        if (getMessageVersion() == null) {
            setMessageVersion(NEWEST);
            setCodeListVersion(NEWEST);
            loadDictionary(null, NEWEST, null);
        }
    }

    private void contextBTS(Segment current) throws IOException {
        if (m_bhs == false)
            m_edi.error(Erc.E41, new EDIContext(current), "BTS", "BHS");
        m_bhs = false;
    }

    private boolean m_quotes = true;

    // ____________________________________________________________ context message

    private boolean m_msh = false;

    boolean inMessage() {
        return m_msh;
    }


    private void contextMSH(Segment current) throws IOException {

        m_msh = true;
        HL7Version meta = new HL7Version((HL7Segment) current);
        String version = meta.result;

        if (version == null)
            version = "NUL";

        String codeVersion = trim(current.getTokenValue(new int[]{12, 1}));
        if (codeVersion == null || codeVersion.length() == 0)
            codeVersion = trim(current.getTokenValue(new int[]{12, 1, 1}));
        if (codeVersion == null || codeVersion.length() == 0)
            codeVersion = trim(current.getTokenValue(new int[]{12, 1, 1, 1}));
        if (codeVersion == null)
            codeVersion = "";
        else
            codeVersion = codeVersion.replaceAll("\\.", "").trim();

        if (codeVersion.equals("20") || codeVersion.equals("20D")) {
            setMessageVersion(codeVersion);
            m_edi.warning(Erc.E66, new StandardContext((StandardSegment) current, 12, 0, 0, 1), getName(), codeVersion.substring(0, 1) + '.' + codeVersion.substring(1), "2.1");

            codeVersion = "21";
        } else if (codeVersion.equals("27")) {
            setMessageVersion(codeVersion);
            m_edi.warning(Erc.E66, new StandardContext((StandardSegment) current, 12, 0, 0, 1), getName(), codeVersion.substring(0, 1) + '.' + codeVersion.substring(1), "2.6");

            codeVersion = "26";
        }

        setMessageVersion(codeVersion);

        switch (m_edi.getHandleHL7Empty()) {
            case 'a':
                m_quotes =
                        !codeVersion.equals("20") &&
                                !codeVersion.equals("20D") &&
                                !codeVersion.equals("21") &&
                                !codeVersion.equals("22");
                break;
            case 'e':
                m_quotes = false;
                break;
            case 'q':
                m_quotes = true;
                break;
        }
        setCodeListVersion(codeVersion);

        Bag bag = getResource("HGB", codeVersion, version, false);

        if (bag == null && !version.equals(meta.structure)) {
            bag = getResource("HGB", codeVersion, meta.structure, false);
            if (bag != null)
                version = meta.structure;
        }

        if (bag == null && !version.equals(meta.type)) {
            bag = getResource("HGB", codeVersion, meta.type, false);
            if (bag != null)
                version = meta.type;
        }

        setMessageType(version);

        loadDictionary(null, codeVersion, version);
        Bag hmhBag = getResource("HMH", codeVersion, null, true);
        String nameMessage = hmhBag.get(version);
        if (nameMessage == null)
            nameMessage = getResource("HMB", codeVersion, null, true).get(version);
        if (nameMessage != null)
            setMessageName(nameMessage);
    }

    private void contextMST(Segment current) {
        setMessageType(null);
        setMessageName(null);
        m_msh = false;
    }

    public boolean useQuotes() {
        return m_quotes;
    }
    // ____________________________________________________________ MSH conversion 1

    void doMSHforEDItoXML(HL7Segment current) throws ConverterException {
        String fs = c2s(m_symbol.peekElement(), ',');
        current.setValueRep1(1, fs)
                .setComment(Translate.format("edi.hl7!sgmt",
                        c2s(m_symbol.peekSegment(), '"'),
                        c2s(m_symbol.peekElement(), '"')));

        StrBuilder builder = new StrBuilder();
        String cs = c2s(m_symbol.peekComponent(), ',');
        String rs = c2s(m_symbol.peekRepeat(), ',');
        String qs = c2s(m_symbol.peekRelease(), ',');
        String ss = c2s(m_symbol.peekTertiary(), ',');

        if (cs.length() == 1 && rs.length() == 1 && qs.length() == 1 && ss.length() == 1) {
            builder.append(cs);
            builder.append(rs);
            builder.append(qs);
            builder.append(ss);
        } else {
            builder.append(cs);
            builder.append(',');
            builder.append(rs);
            builder.append(',');
            builder.append(qs);
            builder.append(',');
            builder.append(ss);
        }

        current.setValueRep1(2, builder.toString())
                .setComment(Translate.format("edi.hl7!cprt",
                        c2s(m_symbol.peekComponent(), '"'),
                        c2s(m_symbol.peekRepeat(), '"'),
                        c2s(m_symbol.peekRelease(), '"'),
                        c2s(m_symbol.peekTertiary(), '"')));
    }


    // ____________________________________________________________ MSH conversion 2

    void doMSHforXMLtoEDI(HL7Segment current) throws ConverterException {
        String fs = current.getValueRep1(1);
        char fsep = '|';
        if (fs != null) {
            if (fs.length() == 1) {
                fsep = fs.charAt(0);
            } else if (fs.startsWith("\\u")) {
                fsep = (char) AdapterHelpers.toInteger(16, fs.substring(2));
            }
        }

        current.setValueRep1(1, Character.toString(fsep));

        char[] seps = new char[]{'^', '~', '\\', '&'};

        String sep = current.getValueRep1(2);
        if (sep == null)
            sep = "^~\\&";

        if (sep.length() <= 4) {
            for (int i = 0; i < sep.length() && i < 4; i++)
                seps[i] = sep.charAt(i);
        } else {
            String[] parts = sep.split(",");
            for (int i = 0; i < parts.length && i < 4; i++) {
                if (parts[i].length() == 1) {
                    seps[i] = parts[i].charAt(0);
                } else if (parts[i].startsWith("\\u")) {
                    seps[i] = (char) AdapterHelpers.toInteger(16, parts[i].substring(2));
                }
            }
        }

        m_symbol.hintElement(fsep);
        m_symbol.hintComponent(seps[0]);
        m_symbol.hintRepeat(seps[1]);
        m_symbol.hintRelease(seps[2]);
        m_symbol.hintTertiary(seps[3]);

        current.setValueRep1(1, Character.toString(m_symbol.charElement()));

        char[] combine = new char[4];
        combine[0] = m_symbol.charComponent();
        combine[1] = m_symbol.charRepeat();
        combine[2] = m_symbol.charRelease();
        combine[3] = m_symbol.charTertiary();

        current.setValueRep1(2, new String(combine));
    }

    // Writes the character as \\uXXXX when it equals the delimiter or is not a plain printable XML character
    static String c2s(char ch, char delim) {
        if (ch == '\0')
            return "";
        if (delim == ch || ch < ' ' || ch == 0x7F || ch == 0xA0 || !XMLChar.isValid(ch))
            return "\\u" + Integer.toHexString(0x10000 | ch).substring(1).toUpperCase();
        return Character.toString(ch);
    }

    // ____________________________________________________________ utility

    String getVerRel(String version, String release) {
        return version;
    }

    // ____________________________________________________________ utility

    String[] loadDictionary(String baseFolder, String version, String messageType) throws IOException {

        String message = messageType;

        if (message != null) {
            loadGroups("HGB", version, messageType, 2);
        }

        loadSegments("HSB", version, 2);
        hackMST();
        loadComposites("HCB", version, 2);
        loadElements("HEB", version, 2);

        return new String[]{version, null};
    }

    // The dictionaries have no MST segment, so add it to the segment cache
    private void hackMST() {
        getSegmentCache().stuff(MST, "Message End Segment");
    }

    public String formatMessageTag(String messageType) {
        if ("ACK".equals(messageType) || "MCF".equals(messageType) || "NUL".equals(messageType) || "QRY".equals(messageType))
            return messageType;

        if (isMessageElement(messageType, true) && messageType.length() == 7)
            return messageType;
        return "MSG_" + messageType;
    }

    public String composeName(String name, int r1, int r2, int r3) {
        StrBuilder builder = new StrBuilder();
        builder.append(name);
        builder.append('.');
        builder.append(r1);
        if (r2 > 0) {
            builder.append('.');
            builder.append(r2);
            if (r3 > 0) {
                builder.append('.');
                builder.append(r3);
            }
        }
        return builder.toString();
    }

    public String decomposeTag(String name) {

        if (name.startsWith("MSG_"))
            return name.substring(4);

        int sep = name.indexOf('.');
        if (sep == -1) {
            if (isMessageElement(name, true))
                return name;
            return '/' + name;
        }

        StrBuilder builder = new StrBuilder();
        builder.append("/");
        builder.append(name.substring(0, sep));
        builder.append("/");

        String[] parts = Str.split(name.substring(sep + 1), '.');
        int k;
        for (k = 0; k < parts.length; k++)
            builder.append(AdapterHelpers.toString(AdapterHelpers.toInteger(parts[k]), 16, 2));
        for (; k < 4; k++)
            builder.append("00");
        return builder.toString();
    }

    public int[] decomposeTagToAddr(StrBuilder name) {
        return decomposeDottedTagToAddr(name);
    }
    // ____________________________________________________________

    public MessageDefinition getMessageDefinition(String codeVersion, String messageType, boolean isFull) throws IOException {
        loadGroups("HGB", codeVersion, messageType, 2);
        return getMessageDefinition();
    }


    // ____________________________________________________________ cache

    public void loadSegmentCache(String version) throws IOException {
        loadSegments("HSB", version, 2);
        hackMST();
    }

    public void loadCompositeCache(String version) throws IOException {
        loadComposites("HCB", version, 2);
    }

    public void loadElementCache(String version) throws IOException {
        loadElements("HEB", version, 2);
    }

    public void loadMessageCache(String version, String tag) throws IOException {
        loadMessages("HMH", version, 2);
        loadMessages("HMB", version, 1);
    }

    // ____________________________________________________________ run-time info

    public boolean isComposite(String name) {
        return name != null && name.length() > 0 && name.charAt(0) >= 'A' && name.charAt(0) <= 'Z';
    }

    public String getMessageStartName() {
        return "MSH";
    }

    public String getMessageEndName() {
        return "";
    }


    // ____________________________________________________________ sniff

    static Dialect sniff(UnoBuffer buffer, Parser parser) throws IOException {
        int i = 0;
        while (" \t\r\n\u0000".indexOf((char) buffer.peekChar(i)) >= 0)
            i++;

        if (!buffer.starts("MSH", i) && !buffer.starts("BHS", i) && !buffer.starts("FHS", i))
            return null;

        // The header segment name is followed by the field separator and the encoding characters

        char[] delims = new char[8];
        if (buffer.peek(delims, i) == -1)
            throw new ConverterException("Premature EOF found in the initial segment in the input.");

        parser.setSegmenter(new SegmenterHL7(parser.getEDI(), buffer));
        Symbol symbol = parser.getSymbol();

        symbol.hintElement(delims[3]);
        symbol.hintSegment('\r');

        if (delims[3] == delims[4]) {
            symbol.hintComponent('^');
            symbol.hintRepeat('~');
            symbol.hintRelease('\\');
            symbol.hintTertiary('&');
        } else {
            int limit = 0;
            for (int j = 4; j < delims.length; j++) {
                if (delims[j] == delims[3] || delims[j] == '\r')
                    break;
                limit = j;
            }

            char x3 = 4 <= limit ? delims[4] : '\uffff';
            char x6 = 5 <= limit ? delims[5] : '\uffff';
            char x5 = 6 <= limit ? delims[6] : '\uffff';
            char x8 = 7 <= limit ? delims[7] : '\uffff';

            symbol.hintNonmatching(0, x3);
            symbol.hintNonmatching(6, x6);
            symbol.hintNonmatching(5, x5);
            symbol.hintNonmatching(8, x8);
        }

        return new HL7(parser.getEDI(), null, parser);
    }

    static class SegmenterHL7 extends StandardSegmenter {
        public SegmenterHL7(EDI edi, UnoBuffer buffer) {
            super(edi, buffer);
            m_stripSpace = " \t\u0000";
        }
    }

    private static String[] m_bodyVersions = new String[]{"2.1", "2.2", "2.3", "2.3.1", "2.4", "2.5", "2.5.1", "2.6"};

    void memoryStore(Segment segment) {
        m_current = segment;
        if (m_current == null)
            return;
        if (m_current.name().equals("MSH") || m_current.name().equals("BHS") || m_current.name().equals("FHS"))
            super.memoryStore(m_current);
    }


    // Code tables may be named with an "H" (HL7 defined) or "U" (user defined) prefix

    public Bag getResource(String what, String version, String name, boolean overlay) throws IOException {

        Bag bag = super.getResource(what, version, name, overlay);
        if (bag != null)
            return bag;

        boolean base = what.charAt(1) == 'T';
        boolean isH = base && name != null && name.charAt(0) == 'H';
        boolean isU = base && name != null && name.charAt(0) == 'U';

        if (isH || isU)
            name = name.substring(1);

        // Table 0076 is served from the message list
        if (isH && "0076".equals(name))
            return super.getResource("HMB", version, null, overlay);

        if (base) {
            if (isU == false)
                bag = super.getResource("HTH", version, name, false);
            if (bag == null && isH == false)
                bag = super.getResource("HTU", version, name, false);
            if (bag == null)
                bag = super.getResource("HTB", version, name, false);
            if (bag != null)
                return bag;
        }

        // Fall back to the version independent tables
        if (!"ALL".equals(version))
            return super.getResource(what, "ALL", name, overlay);

        return super.getResource(what, version, name, overlay);
    }

    public Object getValue(String table, String key, String version) throws IOException {
        if (key == null)
            return null;

        // Trim blanks and upper-case the key before lookup
        String mapped = key;
        if (key.length() > 0) {
            int min = 0;
            int max = key.length();
            while (min < max && key.charAt(min) == ' ')
                min++;
            while (min < max && key.charAt(max - 1) == ' ')
                max--;

            char[] image = new char[max - min];
            int j = 0;
            for (int i = min; i < max; i++) {
                char ch = key.charAt(i);
                if (ch >= 'a' && ch <= 'z') {
                    ch -= 'a';
                    ch += 'A';
                }
                image[j++] = ch;
            }

            mapped = new String(image);
        }

        Object mapped_obj = super.getValue(table, mapped, version);
        if (mapped_obj == null) {

            // Tables whose values follow a pattern rather than a fixed list

            boolean isH = table.charAt(0) == 'H';
            boolean isU = table.charAt(0) == 'U';
            boolean isB = table.charAt(0) == 'B';
            String name = isH || isU || isB ? table.substring(1) : table;

            if (isU == false && "0003".equals(name)) {
                if (mapped.length() > 0 && mapped.charAt(0) == 'Z')
                    return mapped;
                if (isShortMessageName(mapped, null))
                    return mapped;

            } else if ("0203".equals(name)) {
                if (mapped.length() == 5 && mapped.startsWith("NN"))
                    mapped_obj = super.getValue("H0399", mapped.substring(2), version);

                if (mapped_obj instanceof java.lang.String)
                    mapped_obj = Translate.format("edi.hl7!nn", (String) mapped_obj);

            } else if (isH && "0290".equals(name)) {
                // Look up the original, untrimmed key
                mapped_obj = super.getValue(table, key, version);


            } else if (isH == false && "0335".equals(name)) {

                mapped_obj = HL7TypeLib.doIntervalImpl(this, mapped);

            } else if ("0354".equals(name) && getEDI().getExtender() != null) {

                Map table_map = getEDI().getExtender().getMessages();

                mapped_obj = table_map == null ? null : table_map.get(mapped);
                if (mapped_obj instanceof java.lang.String)
                    return mapped_obj;


            } else if (isU == false && AdapterHelpers.isNumber(mapped) && ("0359".equals(name) || "0418".equals(name))) {

                // Put the ordinal of the number into the template
                mapped_obj = (String) super.getValue(table, "#", version);
                mapped_obj = ((String) mapped_obj).replaceAll("#", AdapterHelpers.ordinal(AdapterHelpers.toInteger(mapped), true));

            } else if (isU == false && "0396".equals(name)) {

                if (mapped.startsWith("99") && mapped.length() == 3 && AdapterHelpers.isCapsLetter(mapped.substring(2))) {
                    Object obj = super.getValue(table, "L", version);
                    if (obj instanceof String)
                        return ((String) obj + ' ' + mapped.substring(2));

                } else if (mapped.startsWith("HL7") && mapped.length() == 7 && AdapterHelpers.isNumber(mapped, 3)) {
                    String v = (String) super.getValue(table, "HL7#", version);
                    String w = getResource("HTT", getVerRel(), null, true).get(mapped.substring(3));
                    if (v != null && w != null)
                        return v.replaceAll("#", mapped.substring(3) + ": " + w.substring(2));

                } else if (mapped.startsWith("ISO") && AdapterHelpers.isNumber(mapped, 3)) {
                    Object obj = super.getValue("code", "ISO#", version);
                    if (obj instanceof String)
                        return ((String) obj).replaceAll("#", mapped.substring(3));

                } else if (mapped.startsWith("IBT") && AdapterHelpers.isNumber(mapped, 3)) {
                    Object obj = super.getValue("code", "IBT#", version);
                    if (obj instanceof String)
                        return ((String) obj).replaceAll("#", mapped.substring(3));

                } else if (mapped.startsWith("X12DE") && AdapterHelpers.isNumber(mapped, 5)) {
                    Object obj = super.getValue("code", "X12DE#", version);
                    if (obj instanceof String)
                        return ((String) obj).replaceAll("#", mapped.substring(5));

                } else if (mapped.startsWith("NCPDP") && AdapterHelpers.isNumber(mapped, 5, 4)) {
                    Object obj;

                    if (mapped.length() == 9) {
                        obj = super.getValue("code", "NCPDP#", version);
                        if (obj instanceof String)
                            return ((String) obj).replaceAll("#", mapped.substring(5));

                    } else if (mapped.length() == 12) {
                        String number = mapped.substring(5, 9);
                        String version_sub = mapped.substring(9);
                        obj = super.getValue("code", "NCPDP##", version);
                        if (obj instanceof String && number != null && version_sub != null)
                            return ((String) obj).replaceFirst("#n", number).replaceFirst("#s", version_sub);
                    }
                }

                mapped_obj = null;

            } else if (isH == false && "0485".equals(name)) {

                if (mapped.length() > 2 && mapped.charAt(0) == 'T' && "SMHDWL".indexOf(mapped.charAt(1)) != -1 && AdapterHelpers.isNumber(mapped, 2))
                    return ((String) super.getValue(table, mapped.substring(0, 2) + "#", version)).replaceAll("#", mapped.substring(2));

            } else if (name.charAt(0) == 'X') {
                if ("X001".equals(name)) {
                    if ("SMHDWLXT".indexOf(mapped.charAt(0)) != -1 && AdapterHelpers.isNumber(mapped, 1))
                        return ((String) super.getValue(table, mapped.substring(0, 1) + '#', version)).replaceAll("#", mapped.substring(1));
                } else if ("X002".equals(name)) {
                    if ("SMHDWLT".indexOf(mapped.charAt(0)) != -1 && AdapterHelpers.isNumber(mapped, 1))
                        return ((String) super.getValue(table, mapped.substring(0, 1) + '#', version)).replaceAll("#", mapped.substring(1));
                } else if ("X006".equals(name)) {
                    return HL7TypeLib.doSequenceImpl(this, mapped);
                }
            }
        }
        return mapped_obj;
    }


    String specialHandling(Segment segment, int[] path, Runtype runtype, String input) throws IOException {
        if (runtype.code().equals("00939")) {
            return HL7TypeLib.doChallengeImpl(this, input);
        }

        return null;
    }

    // ____________________________________________________________ elements

    public String getExternalTypes() {
        return "AD,DT,DTM,FT,GTS,ID,IS,NM,PN,SI,ST,TM,TN,TX";
    }


    public String translateInternalToExternalType(String type) {
        if ("i".equals(type))
            return "IS";
        if ("n".equals(type))
            return "NM";
        if ("s".equals(type))
            return "ST";
        return super.translateInternalToExternalType(type);
    }

    // ____________________________________________________________ typecheck

    String[] typecheck(boolean recovering, EDIContext context, String base, Runtype runtype, int low, int thresh, int high, String input) throws ConverterException {
        if (input == null)
            input = "";

        String content = input;
        String uncertainty = null;
        int outsize = content.length();

        switch (base.charAt(0)) {
            case 'd':
                return HL7DateTime.doDateTimeImpl(this, context, 'd', input, runtype);
            case 'f':
                return new String[]{input, null};
            case 'g':
                return new String[]{input, null};
            case 'h':
                return new String[]{AdapterHelpers.trimWhitespace(input), null};
            case 'i':
                return new String[]{AdapterHelpers.trimWhitespace(input), null};
            case 'm':
                return HL7DateTime.doDateTimeImpl(this, context, 'm', input, runtype);
            case 'n':
                return new String[]{HL7TypeLib.doNumericImpl(this, context, input, false, runtype), null};
            case 'p':
                return new String[]{input, null};
            case 'q':
                return new String[]{HL7TypeLib.doNumericImpl(this, context, input, true, runtype), null};
            case 's':
                return new String[]{AdapterHelpers.trimWhitespace(input), null};
            case 't':
                return HL7DateTime.doDateTimeImpl(this, context, 't', input, runtype);
            case 'w':
                return new String[]{input, null};
            default:
                m_edi.fatal(Erc.E16, context, translateInternalToExternalType(base), null, null, null, runtype.code());
                content = "";
                break;
        }

        if (high != -1 && outsize > high)
            m_edi.error(Erc.E5, context, new StringBuffer().append("").append(outsize).toString(), new StringBuffer().append("").append(high).toString(), null, context.getElementName(), new StringBuffer().append("").append(outsize).toString());

        return new String[]{content, uncertainty};
    }

    // ____________________________________________________________ dictionary browse

    public static String getVersions() {
        StrBuilder builder = new StrBuilder();

        for (int i = 0; i < m_bodyVersions.length; i++) {
            if (i > 0)
                builder.append(',');
            builder.append(m_bodyVersions[i]);
        }

        return builder.toString();
    }

    public static String getMessages(String metadata) {
        String[] out;
        if (metadata == null) {
            out = m_bodyVersions;
        } else {
            out = metadata.split(",");
        }

        StrBuilder builder = new StrBuilder();

        try {
            HL7 hl7 = new HL7();
            for (int i = 0; i < out.length; i++) {
                Bag bag = hl7.getResource("HMH", out[i].replaceAll("\\.", ""), null, false);
                if (bag != null) {
                    // Sort!
                    Set set = new TreeSet(bag.keySet());
                    for (Iterator iter = set.iterator(); iter.hasNext(); ) {
                        String key = (String) iter.next();
                        int len = key.length();
                        if (key.charAt(len - 1) == '*')
                            continue;
                        String value = bag.get(key);

                        if (builder.length() > 0)
                            builder.append('\n');
                        builder.append(out[i]);
                        builder.append('=');

                        builder.append(key);
                        builder.append('=');
                        builder.append(value);
                    }
                }
            }
        } catch (IOException e) {
        }

        return builder.toString();
    }

    // ____________________________________________________________ schema

    public static String getSchema(String schemaUrl, String templateUrl, String user, int stylus, String version, String message) throws IOException {
        EDI edi = new EDI();
        edi.setAdapterParam("dialect", "HL7");
        edi.setAdapterParam("version", version);
        edi.setAdapterParam("message", message);
        if (user != null && user.length() > 0)
            edi.setAdapterParam("user", user);
        edi.updateParams();

        Flags flags;
        OutputStream schemaStream;
        OutputStream templateStream;
        XWriter2Text schemaWriter;
        OutputStreamWriter templateWriter;
        try {
            flags = new Flags(edi);
            flags.setFlagsFromStylus(stylus);
            schemaStream = null;
            templateStream = null;
            schemaWriter = null;
            templateWriter = null;
        } catch (Exception e) {
            return e.getMessage();
        }

        try {
            if (schemaUrl != null && schemaUrl.length() > 0) {
                schemaStream = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(schemaUrl).getCanonical(), null);
                schemaWriter = new XWriter2Text(schemaStream, "UTF-8");
            }
            if (templateUrl != null && templateUrl.length() > 0) {
                templateStream = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(templateUrl).getCanonical(), null);
                templateWriter = new OutputStreamWriter(templateStream, "UTF-8");
            }
            getSchema(schemaWriter, templateWriter, flags);
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            if (schemaStream != null) {
                try {
                    schemaStream.flush();
                } catch (IOException e) {
                }
                try {
                    schemaStream.close();
                } catch (IOException e) {
                }
            }
            if (templateStream != null) {
                try {
                    templateStream.flush();
                } catch (IOException e) {
                }
                try {
                    templateStream.close();
                } catch (IOException e) {
                }
            }
        }

        return "";
    }

    public static void getSchema(XWriter schemaWriter, Writer templateWriter, Flags flags) throws Exception {
        HL7 dialect = (HL7) flags.getDialect();
        String message = flags.getMessageSequence()[0].getMessage();
        dialect.loadDictionary(null, flags.getVersion(), message);

        try {
            if (schemaWriter != null)
                new Schema(flags).emitSchema(schemaWriter);
            if (templateWriter != null)
                dialect.emitTemplate(templateWriter, flags);
        } catch (SAXException e) {
            if (e.getException() instanceof IOException)
                throw (IOException) e.getException();
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        } finally {
            if (schemaWriter != null)
                schemaWriter.flush();
            if (templateWriter != null)
                templateWriter.flush();
        }
    }

    // ____________________________________________________________ coded elements

    void autofill(Segment current, boolean isReadOrWrite) throws IOException {

        if (m_edi.getExpandCodedElements() == 'n') {
            return;
        }

        Tree3 struct = current.structure();
        if (struct == null || struct.hasCE() == false) {
            return;
        }

        for (int i = 1; i <= struct.size(); i++) {
            Runtype runtype = struct.get(i);
            if (runtype.ce() != '-') {
                autofillCE((HL7Segment) current, runtype, i, 0, 0);

            } else {
                for (int j = 1; j <= struct.size(i); j++) {
                    Runtype runtype_comp = struct.get(i, j);
                    if (runtype_comp.ce() != '-') {
                        autofillCE((HL7Segment) current, runtype_comp, i, j, 0);
                    }
                }
            }
        }
    }

    // Fills in the coding system, version and text of a coded element from its code tables

    private void autofillCE(HL7Segment current, Runtype struct_CE, int element, int component, int repeat) throws IOException {

        int repeats = current.repeat(element);

        for (int i = 1; i <= repeats; i++) {
            String old_identifier_a = current.getTokenValue(element, component == 0 ? 1 : component, component == 0 ? 0 : 1, i);
            boolean defined_a = false;
            if (old_identifier_a == null) {
                old_identifier_a = current.getTokenValue(element, component, 0, i);
                defined_a = true;
            }

            String old_value_a = current.getTokenValue(element, component == 0 ? 2 : component, component == 0 ? 0 : 2, i);
            String old_table_a = current.getTokenValue(element, component == 0 ? 3 : component, component == 0 ? 0 : 3, i);

            // Second set

            String old_identifier_b = current.getTokenValue(element, component == 0 ? 4 : component, component == 0 ? 0 : 4, i);
            String old_value_b = current.getTokenValue(element, component == 0 ? 5 : component, component == 0 ? 0 : 5, i);
            String old_table_b = current.getTokenValue(element, component == 0 ? 6 : component, component == 0 ? 0 : 6, i);

            String old_version_a = null;
            String old_version_b = null;

            boolean hasVersion = struct_CE.ce() == 'N' || struct_CE.ce() == 'W';
            if (hasVersion) {
                old_version_a = current.getTokenValue(element, component == 0 ? 7 : component, component == 0 ? 0 : 7, i);
                old_version_b = current.getTokenValue(element, component == 0 ? 8 : component, component == 0 ? 0 : 8, i);
            }

            if ((old_identifier_a == null || old_identifier_a.length() == 0)
                    && (old_value_a == null || old_value_a.length() == 0)
                    && (old_table_a == null || old_table_a.length() == 0)
                    && (old_version_a == null || old_version_a.length() == 0)
                    && (old_identifier_b == null || old_identifier_b.length() == 0)
                    && (old_value_b == null || old_value_b.length() == 0)
                    && (old_table_b == null || old_table_b.length() == 0)
                    && (old_version_b == null || old_version_b.length() == 0))
                continue;

            String table = struct_CE.table();
            if (table != null) {
                // Numeric table names get the "HL7" prefix, otherwise the first character is replaced
                char ch = table.charAt(0);
                if (ch >= '0' && ch <= '9')
                    table = "HL7" + table;
                else
                    table = "HL7" + table.substring(1);
            }

            if (old_identifier_a != null && old_identifier_a.length() > 0) {
                if (table != null && (old_table_a == null || old_table_a.length() == 0))
                    old_table_a = table;
                if (hasVersion && (old_version_a == null || old_version_a.length() == 0)
                        && old_table_a != null && old_table_a.startsWith("HL7")) {
                    old_version_a = getMessageVersion();
                    if (old_version_a != null && old_version_a.indexOf('.') == -1)
                        old_version_a = renumCE(old_version_a);
                }
            }
            if (old_identifier_b != null && old_identifier_b.length() > 0) {
                if (hasVersion && (old_version_b == null || old_version_b.length() == 0)
                        && old_table_b != null && old_table_b.startsWith("HL7")) {
                    old_version_b = getMessageVersion();
                    if (old_version_b != null && old_version_b.indexOf('.') == -1)
                        old_version_b = renumCE(old_version_b);
                }
            }

            // Look up the text for each identifier and report mismatches

            String tabled_a = null;

            char expandCodedElementsOpt = m_edi.getExpandCodedElements();

            if (old_value_a == null || old_value_a.length() == 0 || expandCodedElementsOpt != 'n') {

                EDIContext testing = new StandardContext(current, element, component == 0 ? 1 : component, component == 0 ? 0 : 1, i);
                if (old_identifier_a != null && old_identifier_a.length() > 0 && old_table_a != null && old_table_a.length() > 0)
                    tabled_a = tableCE(old_table_a, old_identifier_a, old_version_a, old_table_a, testing);

                if (expandCodedElementsOpt == 'y' && notCloseEnough(tabled_a, old_value_a)) {
                    EDIContext err = new StandardContext(current, element, component == 0 ? 2 : component, component == 0 ? 0 : 2, i);
                    m_edi.error(Erc.E68, err, table, tabled_a, old_identifier_a, old_value_a);
                }

                if (tabled_a != null && tabled_a.length() > 0 && !tabled_a.equalsIgnoreCase(old_value_a))
                    old_value_a = tabled_a;
            }

            String tabled_b = null;
            if (old_value_b == null || old_value_b.length() == 0 || expandCodedElementsOpt != 'n') {
                EDIContext testing = new StandardContext(current, element, component == 0 ? 4 : component, component == 0 ? 0 : 4, i);
                if (old_identifier_b != null && old_identifier_b.length() > 0 && old_table_b != null && old_table_b.length() > 0)
                    tabled_b = tableCE(old_table_b, old_identifier_b, old_version_b, old_table_b, testing);

                if (expandCodedElementsOpt == 'y' && notCloseEnough(tabled_b, old_value_b)) {
                    EDIContext err = new StandardContext(current, element, component == 0 ? 5 : component, component == 0 ? 0 : 5, i);
                    m_edi.error(Erc.E68, err, table, tabled_b, old_identifier_b, old_value_b);
                }

                if (tabled_b != null && tabled_b.length() > 0 && !tabled_b.equalsIgnoreCase(old_value_b))
                    old_value_b = tabled_b;
            }

            // Write the completed values back

            if (old_identifier_a != null && defined_a)
                current.setTokenValue(element, component, 0, i, null);
            current.setTokenValue(element, component == 0 ? 1 : component, component == 0 ? 0 : 1, i, old_identifier_a);

            if (old_value_a != null)
                current.setTokenValue(element, component == 0 ? 2 : component, component == 0 ? 0 : 2, i, old_value_a);
            if (old_table_a != null)
                current.setTokenValue(element, component == 0 ? 3 : component, component == 0 ? 0 : 3, i, old_table_a);

            if (old_identifier_b != null)
                current.setTokenValue(element, component == 0 ? 4 : component, component == 0 ? 0 : 4, i, old_identifier_b);
            if (old_value_b != null)
                current.setTokenValue(element, component == 0 ? 5 : component, component == 0 ? 0 : 5, i, old_value_b);
            if (old_table_b != null)
                current.setTokenValue(element, component == 0 ? 6 : component, component == 0 ? 0 : 6, i, old_table_b);

            if (old_version_a != null)
                current.setTokenValue(element, component == 0 ? 7 : component, component == 0 ? 0 : 7, i, old_version_a);
            if (old_version_b != null)
                current.setTokenValue(element, component == 0 ? 8 : component, component == 0 ? 0 : 8, i, old_version_b);
        }
    }

    private static boolean notCloseEnough(String tabled, String old) {
        return tabled != null && tabled.length() > 0 && old != null && old.length() > 0 && !tabled.equalsIgnoreCase(old);
    }

    private String renumCE(String orig) {
        if (orig.indexOf('.') > 0)
            return orig;

        if ("20D".equals(orig))
            return "2.0D";

        if (orig.length() == 2) {
            return orig.charAt(0) + "." + orig.charAt(1);
        } else if (orig.length() == 3) {
            return orig.charAt(0) + "." + orig.charAt(1) + "." + orig.charAt(2);
        }

        return orig;
    }

    private String tableCE(String table, String identifier_a, String version, String encoding, EDIContext error) throws IOException {
        if (version == null) {
            version = getMessageVersion();
        }

        if (version == null || table == null || version.length() == 0 || table.length() == 0)
            return null;

        if (table.startsWith("HL7") && table.length() == 7) {
            String version_strong = AdapterHelpers.remove(version, ". \t\r\n");
            Object obj = getValue("H" + table.substring(3), identifier_a, version_strong);

            if (obj == Dialect.NO_TABLE_MARKER)
                obj = getValue("U" + table.substring(3), identifier_a, version_strong);
            if (obj instanceof String)
                return (String) obj;

            if (obj == null && m_edi.getCheckCodelist())
                m_edi.error(Erc.E8, error, identifier_a, table, null, null, encoding);
        }

        return null;
    }

    // ____________________________________________________________ hl7 template

    public void emitTemplate(Writer writer, Flags flags) throws IOException {
        Template factory = new Template(writer, this, flags);

        factory.emitLocals();
        factory.emitOpen(getName());

        Symbol currs = getSymbol();
        if (currs.peekSegment() == '\uffff') {
            getSymbol().forceSegment('\r');
            getSymbol().forceElement('|');
            getSymbol().forceComponent('^');
            getSymbol().forceRepeat('~');
            getSymbol().forceRelease('\\');
            getSymbol().forceTertiary('&');
        }

        String currSymElement = c2s(currs.charElement(), '\0');
        String currSymRest = new StringBuffer().append(c2s(currs.charComponent(), '\0')).append(c2s(currs.charRepeat(), '\0')).append(c2s(currs.charRelease(), '\0')).append(c2s(currs.charTertiary(), '\0')).toString();

        if (flags.wrapInterchanges()) {
            factory.emitOpen("INTERCHANGE");
        }

        if (flags.wrapGroups() || flags.wrapInterchanges()) {
            factory.startSegment("FHS");
            factory.emitElement(1, 0, 0, emitEscapedText(currSymElement));
            factory.emitElement(2, 0, 0, emitEscapedText(currSymRest));
            factory.endSegment();
        }

        if (flags.wrapGroups()) {
            factory.emitOpen("GROUP");

            factory.startSegment("BHS");
            factory.emitElement(1, 0, 0, emitEscapedText(currSymElement));
            factory.emitElement(2, 0, 0, emitEscapedText(currSymRest));
            factory.endSegment();
        }

        String full = flags.getMessageSequence()[0].getMessage();

        String meta = full.substring(0, 3);
        String meta2 = null;
        if (full.length() > 3)
            meta2 = full.substring(4);

        if (meta.equals("ACK") || meta.equals("MCF") || meta.equals("NUL")) {
            factory.emitOpen(meta);
        } else {
            factory.emitOpen(full);
        }

        factory.startSegment("MSH");
        factory.emitElement(1, 0, 0, emitEscapedText(currSymElement));
        factory.emitElement(2, 0, 0, emitEscapedText(currSymRest));
        if (factory.elementExists(3, 1) == false) {
            factory.emitElement(3, 0, 0, "ASENDER");
            factory.emitElement(4, 0, 0, "ISENDER");
            factory.emitElement(5, 0, 0, "ARECEIVER");
            factory.emitElement(6, 0, 0, "IRECEIVER");
        } else {
            factory.emitOpenComposite(3, 0, 0);
            factory.emitElement(3, 1, 0, "ASENDER");
            factory.emitClose();
            factory.emitOpenComposite(4, 0, 0);
            factory.emitElement(4, 1, 0, "ISENDER");
            factory.emitClose();
            factory.emitOpenComposite(5, 0, 0);
            factory.emitElement(5, 1, 0, "ARECEIVER");
            factory.emitClose();
            factory.emitOpenComposite(6, 0, 0);
            factory.emitElement(6, 1, 0, "IRECEIVER");
            factory.emitClose();
        }
        if (factory.elementExists(7, 1) == false) {
            factory.emitElement(7, 0, 0, "{ concat(local:thisDate(8), local:thisTime()) }");
        } else {
            factory.emitOpenComposite(7, 0, 0);
            factory.emitElement(7, 1, 0, "{ concat(local:thisDate(8), local:thisTime()) }");
            factory.emitClose();
        }

        factory.emitOpenComposite(9, 0, 0);
        factory.emitElement(9, 1, 0, meta);
        factory.emitElement(9, 2, 0, meta2 == null ? meta : meta2);
        if (factory.elementExists(9, 3)) {
            String value = null;

            String key = full;

            try {
                // Find the message structure for the message type and event in table 0354
                Bag bag = null;
                if (meta2 != null)
                    bag = Repository.getVersionedTable(new StringBuffer().append("HTH-").append(flags.getVersion()).append("-0354").toString());

                if (bag != null && bag.containsKey(key))
                    value = key;
                else if (bag != null) {
                    for (Iterator iter = bag.entrySet().iterator(); iter.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        if (((String) entry.getKey()).substring(0, 3).equals(meta) && ((String) entry.getValue()).indexOf(meta2) != -1) {
                            value = (String) entry.getKey();
                            break;
                        }
                    }
                }
                if (value == null)
                    value = Repository.getVersionedTable("HTF-ALL").get(key);
                if (value == null)
                    value = key;
            } catch (IOException e) {
                throw new ConverterException(e);
            }

            if (!meta.equals(meta2) || !meta.equals(value)) {
                factory.emitElement(9, 3, 0, value);
            }
        }
        factory.emitClose();

        factory.emitElement(10, 0, 0, "ICONTROL");
        if (factory.getRuntype(11, 1, 0) == null)
            factory.emitElement(11, 0, 0, "D");
        else {
            factory.emitOpenComposite(11, 0, 0);
            factory.emitElement(11, 1, 0, "D");
            factory.emitClose();
        }
        if (factory.getRuntype(12, 1, 0) == null)
            factory.emitElement(12, 0, 0, renumCE(flags.getVersion()));
        else {
            factory.emitOpenComposite(12, 0, 0);
            factory.emitElement(12, 1, 0, renumCE(flags.getVersion()));
            factory.emitClose();
        }
        factory.endSegment();

        factory.emitBody(1, 0);

        factory.emitClose();

        if (flags.wrapGroups()) {
            factory.startAndEndSegment("BTS");
            factory.emitClose();
        }
        if (flags.wrapGroups() || flags.wrapInterchanges()) {
            factory.startAndEndSegment("FTS");
        }
        if (flags.wrapInterchanges()) {
            factory.emitClose();
        }
        factory.emitClose();
    }

    private static String emitEscapedText(String args) {
        int len = args.length();

        char[] result = new char[len * 5];
        int k = 0;

        for (int i = 0; i < len; i++) {
            char ch = args.charAt(i);
            switch (ch) {
                case '<':
                    result[k++] = '&';
                    result[k++] = 'l';
                    result[k++] = 't';
                    result[k++] = ';';
                    break;
                case '&':
                    result[k++] = '&';
                    result[k++] = 'a';
                    result[k++] = 'm';
                    result[k++] = 'p';
                    result[k++] = ';';
                    break;
                default:
                    result[k++] = ch;
                    break;
            }
        }

        if (k == len)
            return args;

        return new String(result, 0, k);
    }

    // ____________________________________________________________

    public String createTag(String arg, int seg) {
        return new StringBuffer().append(arg).append('.').append(AdapterHelpers.toString(seg, 10, 0)).toString();
    }

    public Segment createSegment(String tag, int line) throws ConverterException {
        return new HL7Segment(this, tag, line);
    }

    public Segment createSegment(String tag, StrBuilder raw, int d1, int d2) throws ConverterException {
        return new HL7Segment(this, tag, raw, d1, d2);
    }

    EDITokenizer createEDITokenizer(EDI edi) {
        return new HL7Tokenizer(edi, this);
    }

    // ____________________________________________________________ layering

    private static String[] INTERCHANGE_SEGS = new String[]{
            "FHS", "FTS"
    };

    private static String[] GROUP_SEGS = new String[]{
            "BHS", "BTS"
    };

    public int getSegmentLevel(String name) {
        if (isOneOf(name, INTERCHANGE_SEGS))
            return 1;
        if (isOneOf(name, GROUP_SEGS))
            return 2;
        return 3;
    }

    // ____________________________________________________________

    private static String[] TRAILER_SEGS = new String[]{
            "FTS", "BTS"
    };
    private static String[] HEADER_SEGS = new String[]{
            "MSH", "FHS", "BHS"
    };

    public int getSegmentType(String segment) {
        if (isOneOf(segment, TRAILER_SEGS))
            return 3;
        if (isOneOf(segment, HEADER_SEGS))
            return 1;
        if ("MST".equals(segment))
            return 4;
        return 2;
    }

    // ____________________________________________________________


    public void writeResponse(EDITestListener listener, XWriter writer) throws Exception {
    }
}
