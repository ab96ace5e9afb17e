/*
 * Adapts the EDIFACT dialect to NCPDP interchanges, whose envelope uses UIB, UIH, UIT and UIZ
 * segments. It recognises an interchange from its opening characters, re-reads separators after a
 * UNA, and maps dotted external versions such as "5.1" to six-digit internal ones such as
 * "005001". Dictionary resources for groups, segments, composites, elements and messages are
 * looked up by those six-digit versions. Static helpers use them to list versions and messages, or
 * to write a schema and a sample template.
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
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.version.Version;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.SAXException;

    public class NCPDP extends EDIFACT {
        /**
         * Six-digit internal version used when none is given, both by convertToInternalVersion and
         * by loadDictionary.
         */
        static final String DEFAULT_NCPDP_VERSION = "000000";
        /**
         * A segment terminator equal to either smart quote is replaced by an apostrophe, both on
         * construction and after a UNA is re-read.
         */
        static final char OPEN_SMART_QUOTE = 0x0091;
        static final char CLOSE_SMART_QUOTE = 0x0092;
        public NCPDP(EDI edi, UnoWriter out, Parser parser) throws ConverterException {
            super(edi, out, parser);
            // Repertoire "N" is set on the shared charset before any data is read.
            Charset character = edi.getCharset();
            character.setRepetoir("N");
            if ((edi.getSymbol().peekSegment() == OPEN_SMART_QUOTE) || (edi.getSymbol().peekSegment() == CLOSE_SMART_QUOTE)) {
                edi.getSymbol().forceSegment( '\'' );
            }
            ConverterFactory.isAuthorized(2);
        }
    
        /**
         * Standalone instance on a fresh EDI with no writer or parser, as getVersions and
         * getMessages use it.
         */
        public NCPDP() throws ConverterException {
            this(new EDI(), null, null);
        }
    
        public char getCode() { return 'N'; }
        public String getName() { return "NCPDP"; }
    
        public static boolean sniffNCPDP(EDI edi, Parser parser, char[] init)
            throws IOException {
            Symbol unes = edi.getSymbol();
            return sniffNCPDPinUNB(init, unes);
        }
    
        /**
         * Builds the expected prefix from the current Symbol: "UIB", element separator, "UNOA",
         * component separator, "0", element separator. Positions 7 and 9 are wildcards checked
         * separately. With '+' and ':' as separators, "UIB+UNOB:0+" passes, while "UIB+UNOZ:0+"
         * fails, and so does any input shorter than eleven characters.
         */
        private static boolean sniffNCPDPinUNB(char[] s, Symbol unes) {
            boolean matched = true;
            char[] unbTest = { 'U', 'I', 'B', unes.charElement(), 'U', 'N', 'O', 'A', unes.charComponent(), '0', unes.charElement() };
            if (s.length < unbTest.length) return false;
            if ("ABCDEFGHIJKXY".indexOf(s[7]) == -1) return false;
            if ((s[9] != '0') &&
                (s[9] != 0xd8)) return false;
            // Every other position must match exactly, so getting through the loop means success.
            for (int i = 0; i < unbTest.length; i++)
                if ((i != 7) && (i != 9) && (unbTest[i] != s[i])) return false;
            return matched;
        }
    
        /**
         * Only a UNA segment triggers re-detection, and the Symbol is reset first so separators
         * from an earlier interchange do not survive.
         */
        public void resniff(String segName, UnoBuffer ah, EDI edi, int segno) throws IOException {
            if (segName.equals("UNA")) {
                char[] test = new char[9];
                edi.getSymbol().reset();
                // A peek result of -1 is reported as E99 against UNA, and the reset separators are
                // kept.
                if (ah.peek(test) == -1) {
                    edi.error(Erc.E99, new EDIContext("UNA", this, segno), "UNA");
                } else {
                    // A tenth character is passed on only if it is present, not whitespace or NUL,
                    // and accepted by Symbol.isValidSeparator, so sniffUNA sees nine or ten
                    // characters.
                    int release = ah.peekChar(9);
                    if ((release != -1) &&
                        (" \t\r\n\0".indexOf((char)release) == -1) &&
                        Symbol.isValidSeparator(release))
                        test = appendToArray(test, (char)release);
                    sniffUNA(edi.getSymbol(), test);
                }
                // The check is repeated because the UNA may itself declare a smart quote as
                // terminator.
                if ((edi.getSymbol().peekSegment() == OPEN_SMART_QUOTE) || (edi.getSymbol().peekSegment() == CLOSE_SMART_QUOTE)) {
                    edi.getSymbol().forceSegment( '\'' );
                }
            }
        }
        /**
         * Commas wrap the name before searching, so only whole entries match: "NEWRX" is found,
         * but "RX" is not, although it occurs inside "NEWRX".
         */
        public boolean isMessageElement(String segment, boolean ignoreInUNG) {
                return ",CANRES,CANRX,CENSUS,CHGRES,ERROR,GETMSG,NEWRX,PASCHG,REFREQ,REFRES,RESUPP,RXCHG,RXFILL,RXHREQ,RXHRES,STATUS,VERIFY,".
                    indexOf("," + segment + ",") != -1;
        }
    
        /**
         * Returns comma-separated versions such as "5.1,10.6" whose NMB directory exists and is
         * non-empty, or the constructor's error message.
         */
        static public String getVersions() {
            NCPDP n;
            StrBuilder aggregate = null;
    
            try {
                n = new NCPDP();
            } catch (ConverterException ce) {
                return ce.getMessage();
            }
    
            // Each major is probed through its minor 0 directory. Missing majors are skipped up to
            // 10, and after that the first missing major ends the search.
            for (int thousands = 1; true; thousands++) {
                // Adding 1000000 and dropping the first digit zero-pads to six characters, so
                // major 5 gives 1005000 and then "005000".
                int version = n.hasVersion( ("" + (1000000 + (thousands * 1000))).substring(1));
                if (version != 0) {
                    // Minors are scanned upward from 0 and stop at the first missing one, so a gap
                    // hides any later minors of that major.
                    for (int tens = 0; tens <= 999; tens++) {
                        version = n.hasVersion( ("" + (1000000 + (thousands * 1000) + tens)).substring(1));
                        if (version != 0) {
                            // A directory that exists but is empty (result 1) keeps the scan going
                            // but is not listed.
                            if (version != 1) {
                                if (aggregate == null)
                                    aggregate = new StrBuilder();
                                else
                                    aggregate.append(',');
                                aggregate.append((thousands) + "." + tens);
                            }
                        } else
                            break; // for
                    }
                } else
                    if (thousands > 10)
                        break; // for
            }
            return aggregate == null ? new StrBuilder().toString() : aggregate.toString();
        }
    
        /**
         * Returns 0 when the NMB resource is absent or unreadable, 1 when it exists but is empty,
         * and 2 when it holds entries.
         */
        private int hasVersion(String version) {
            Bag dir = null;
    
            try {
                dir = getResource( "NMB", version, null, false);
                return dir == null ? 0 : dir.size() > 0 ? 2 : 1;
            } catch (IOException ioe) { return 0; }
        }
    
        /**
         * Takes comma-separated dotted versions such as "5.1,10" and returns one line per message
         * entry, "5.1=key=value", sorted by internal version and then by key.
         */
        static public String getMessages(String versions) {
            NCPDP n;
            try {
                n = new NCPDP();
            } catch (ConverterException ce) {
                return ce.getMessage();
            }
            // The key "internalVersion=key" sets the order and collapses duplicates, so a version
            // listed twice contributes its entries once.
            TreeMap TM = new TreeMap();
            String[] vs = Str.split(versions, ',');
            for (int i = 0; i < vs.length; i++) {
                int a;
                int b;
                int cut = vs[i].indexOf('.');
                // A version without a dot is read as minor 0, so "10" becomes 10.0, internal
                // "010000".
                if (cut == -1) {
                    a = AdapterHelpers.toInteger(vs[i]);
                    b = 0;
                } else {
                    a = AdapterHelpers.toInteger(vs[i].substring(0, cut));
                    b = AdapterHelpers.toInteger(vs[i], cut + 1);
                }
                String version = ("" + (1000000 + (a * 1000) + b)).substring(1);
                Bag dir = null;
                try {
                    dir = n.getResource( "NMB", version, null, false);
                } catch (IOException ioe) { }
                if (dir != null) {
                    for (Iterator j = dir.entrySet().iterator(); j.hasNext();) {
                        Map.Entry entry = (Map.Entry)j.next();
                        TM.put(version + "=" + entry.getKey(),
                            a + "." + b + "=" + entry.getKey() + "=" + entry.getValue());
                    }
                }
            }
            Iterator j = TM.entrySet().iterator();
            StrBuilder a = new StrBuilder();
            while (j.hasNext()) {
                if (a.length() > 0)
                    a.append('\n');
                a.append((String)((Map.Entry)j.next()).getValue());
            }
            return a.toString();
        }
    
        /**
         * Only six-character values are converted, by reading two three-digit decimal fields, so
         * "005001" becomes "5.1"; anything else is returned unchanged.
         */
        public String getExternalVersion(String version) {
            if (version.length() == 6) {
                return AdapterHelpers.toInteger(10, version, 0, 3) + "." + AdapterHelpers.toInteger(10, version, 3, 3);
            }
            return version;
        }
        public String getInternalVersion(String version) {return convertToInternalVersion(version);}
        /**
         * Inverse of getExternalVersion: "5.1" gives 5*1000+1 = 5001, written as six decimal
         * digits "005001", and null yields the default.
         */
        static String convertToInternalVersion(String version) {
            if (version == null) return DEFAULT_NCPDP_VERSION;
            int ui = version.indexOf('.');
            int major;
            int minor;
            if (ui == -1) {
                major = AdapterHelpers.toInteger(version);
                minor = 0;
            } else {
                // A dotted major keeps only its last three digits, so "2005.1" is read as major 5.
                major = AdapterHelpers.toInteger(10, version, 0, ui) % 1000;
                minor = AdapterHelpers.toInteger(version, ui + 1);
            }
            version = AdapterHelpers.toString( ((major * 1000) + minor) , 10, 6);
            return version;
        }
        /**
         * For REQ with indices[0] of 2 and indices[2] of 0 under run type code "1131", the value 1
         * becomes "Return Receipt Requested" and any other value "No receipt requested". All other
         * cases go to the EDIFACT handling.
         */
        String specialHandling(Segment segment, int[] indices, Runtype runtype, String s) throws IOException {
            if (segment.name().equals("REQ") && (indices[0] == 2) && (indices[2] == 0)) {
                if (runtype.code().equals("1131")) {
                    if (AdapterHelpers.toInteger(s) == 1)
                        return "Return Receipt Requested";
                    return "No receipt requested";
                }
            }
            return super.specialHandling(segment, indices, runtype, s);
        }
    
        /**
         * Writes a schema, a template or both for one message and version, and reports failure as
         * the returned exception message instead of throwing. An empty string means success.
         */
        public static String getSchema(String schema, String template, String i18n, int style, String version, String msg) throws IOException {
            EDI edi = new EDI();
            edi.setAdapterParam("dialect", "NCPDP");
            edi.setAdapterParam("version", version);
            edi.setAdapterParam("message", msg);
            if ((i18n != null) && (i18n.length() > 0)) edi.setAdapterParam("user", i18n);
            // Runs after every adapter parameter is set and before Flags reads the EDI.
            edi.updateParams();
            Flags flags;
            OutputStream schemaStream = null;
            OutputStream templateStream = null;
            XWriter2Text schemaWriter = null;
            Writer templateWriter = null;
            try {
                // Style bits are applied before any output file is opened, so a bad style creates
                // no files.
                flags = new Flags(edi);
                flags.setFlagsFromStylus(style);
            } catch (Exception ioe) {
                return ioe.getMessage();
            }
            try {
                // A null or empty path skips that output, and the writer-based overload then
                // receives null for it.
                if ((schema != null) && (schema.length() > 0)) {
                    schemaStream = FileHelpers.getStaticResolver().createOutputStream( StUrl.newInstance( schema).getCanonical(), null );
                    schemaWriter = new XWriter2Text( schemaStream, "UTF-8");
                }
                if ((template != null) && (template.length() > 0)) {
                    templateStream = FileHelpers.getStaticResolver().createOutputStream( StUrl.newInstance( template).getCanonical(), null );
                    templateWriter = new OutputStreamWriter( templateStream, "UTF-8");
                }
                getSchema(schemaWriter, templateWriter, flags);
            } catch (Exception ioe) {
                return ioe.getMessage();
            } finally {
                if (schemaStream != null) {
                    try { schemaStream.flush(); } catch (IOException ioe) {}
                    try { schemaStream.close(); } catch (IOException ioe) {}
                }
                if (templateStream != null) {
                    try { templateStream.flush(); } catch (IOException ioe) {}
                    try { templateStream.close(); } catch (IOException ioe) {}
                }
            }
            return  "";
        }
    
        /**
         * Uses the NCPDP dialect held by flags and the first message of its sequence to load the
         * dictionary, then writes the requested outputs.
         */
        public static void getSchema(XWriter schema, Writer template, Flags flags)
                throws Exception {
            NCPDP n = (NCPDP)flags.getDialect();
            Flags.FlagsMessage[] list = flags.getMessageSequence();
            String msg = list[0].getMessage();
            String[] lv = n.loadDictionary(null, flags.getVersion(), msg);
            // lv[0] is the version actually loaded, which is the default when flags carries none.
            flags.setEdifactGroups(lv[0]);
            try {
                if (schema != null) {
                    Schema xs = new Schema(flags);
                    xs.emitSchema(schema);
                }
                if (template != null) {
                    n.emitTemplate( template, flags);
                }
            } catch (SAXException enr) {
                if (enr.getException() instanceof IOException) {
                    throw (IOException)enr.getException();
                } else {
                    IOException io = new IOException(enr.getMessage());
                    io.initCause(enr);
                    throw io;
                }
            } finally {
                // Writers are flushed but not closed, since the caller owns them.
                if (schema != null) schema.flush();
                if (template != null) template.flush();
            }
        }
    
        /**
         * Loads caches for versionExternal, or for the default when it is null. Groups load only
         * when msg is given, while segments, composites and elements always load. The first
         * returned entry is the version used.
         */
        String[] loadDictionary(String version, String versionExternal, String msg) throws IOException {
            if (versionExternal == null) versionExternal = DEFAULT_NCPDP_VERSION;
            if (msg != null) loadGroups( "NGB", versionExternal, msg, 2);
            loadSegments( "NSB", versionExternal, 2);
            loadComposites( "NCB", versionExternal, 2);
            loadElements( "NEB", versionExternal, 2);
            return new String[] { versionExternal, null };
        }
    
        public MessageDefinition getMessageDefinition(String version, String msg, boolean ignore)  throws IOException {
            loadGroups( "NGB", version, msg, 2);
            return getMessageDefinition();
        }
        public void loadSegmentCache( String version) throws IOException {
            loadSegments( "NSB", version, 2);
        }
        public void loadCompositeCache( String version) throws IOException {
            loadComposites( "NCB", version, 2);
        }
        public void loadElementCache( String version) throws IOException {
            loadElements( "NEB", version, 2);
        }
        public void loadMessageCache( String version, String msg) throws IOException {
            loadMessages( "NMB", version, 2);
        }
        public String getMessageStartName() { return "UIH"; }
        public String getMessageEndName() { return "UIT"; }
    
        public Segment createSegment(String name, int level) throws ConverterException {
            return new NCPDPSegment(this, name, level);
        }
    
        public Segment createSegment(String name, StrBuilder value, int remember, int col) throws ConverterException {
            return new NCPDPSegment(this, name, value, remember, col);
        }
    
        /**
         * Open and close calls must pair up: root, optional INTERCHANGE, UIB, optional GROUP, then
         * one message with UIH, body and UIT. After that come UIZ and the closing wrappers. UIZ
         * sits inside INTERCHANGE but outside GROUP.
         */
        public void emitTemplate(Writer writer, Flags flags) throws IOException {
            Template template = new Template(writer, this, flags);
    
            // write preamble
            template.emitLocals();
    
            template.emitOpen(getName());
            if (flags.wrapInterchanges()) {
                template.emitOpen("INTERCHANGE");
            }
    
            // the UIB should always be generated, even if not in the schema, etc
            template.startSegment("UIB");
            // Header values are fixed samples, except date and time, which are template
            // expressions evaluated when the template runs.
            template.emitOpenComposite(1, 0, 0); // S001
                template.emitElement(1, 1, 0, "UNOA");
                template.emitElement(1, 2, 0, "0");
            template.emitClose(); // S001 - Syntax id
            template.emitOpenComposite(6, 0, 0); // S003
                template.emitElement(6, 1, 0, "ISENDER");
                template.emitElement(6, 2, 0, "M"); // switch code field
            template.emitClose(); // S003
            template.emitOpenComposite(7, 0, 0); // S004
                template.emitElement(7, 1, 0, "IRECIPIENT");
                template.emitElement(7, 2, 0, "M"); // switch code field
            template.emitClose(); // S004
            template.emitOpenComposite(8, 0, 0); // S005
                template.emitElement(8, 1, 0, "{ local:thisDate(8) }"); // 0017
                template.emitElement(8, 2, 0, "{ local:thisTime() }"); // 0019
            template.emitClose(); // S005
            // S007 is written only when the template reports element 11.1 in the loaded
            // definition.
            if (template.elementExists(11, 1)) {
                template.emitOpenComposite(11, 0, 0); // S007
                    template.emitElement(11, 1, 0, "EXAMPLE VENDOR");
                    template.emitElement(11, 2, 0, "XML CONVERTERS");
                    template.emitElement(11, 3, 0, Version.getProductVersion());
                template.emitClose(); // S007
            }
            template.endSegment();
            if (flags.wrapGroups()) {
                template.emitOpen("GROUP");
            }
    
            // figure out the first message to emit.
            Flags.FlagsMessage fmsg = flags.getMessageSequence()[0];
    
            template.emitOpen(fmsg.getMessage());
    
            // write message preamble
            String versionNums = convertToInternalVersion(fmsg.getVersion());
            template.startSegment("UIH");
            template.emitOpenComposite(1, 0, 0);
                template.emitElement(1, 1, 0, "SCRIPT");
                // The six-digit version is split into three-digit halves, so "005001" gives "005"
                // and "001".
                template.emitElement(1, 2, 0, versionNums.substring(0, 3));
                template.emitElement(1, 3, 0, versionNums.substring(3, 6));
                template.emitElement(1, 4, 0, fmsg.getMessage());
            template.emitClose();
            template.emitElement(2, 0, 0, "IMESSAGE");
            template.endSegment();  // message preamble
    
            template.emitBody(1, 0);
    
            template.startAndEndSegment("UIT");
            template.emitClose();
    
            if (flags.wrapGroups()) {
                template.emitClose();
            }
    
            template.startAndEndSegment("UIZ");
    
            if (flags.wrapInterchanges()) {
                template.emitClose();
            }
            template.emitClose();
        }
    
        public void writeResponse(EDITestListener l, XWriter x)
            throws Exception {
        }
    }
