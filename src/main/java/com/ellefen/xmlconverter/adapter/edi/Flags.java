/*
 * Gathers the settings used to generate EDI schemas or sample data: which dialect, version and
 * message to use, which envelope segments wrap files and groups, and which output options are on.
 * The main constructor resolves dialect, version and message. It takes them from forced values or
 * adapter parameters, and can fill gaps by first parsing a sample with the EDI adapter. It then
 * picks a mode letter and envelope markers for the dialect, checks the version and message against
 * the dialect's lists, and reads the generation options. setFlagsFromStylus sets most of the same
 * options from a single bit mask instead. The two-argument constructor sets only the adapter and
 * dialect, so mode, markers, version and sequence stay empty until setters fill them.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.al3.AL3;
import com.ellefen.xmlconverter.adapter.edi.cargo.CARGO;
import com.ellefen.xmlconverter.adapter.edi.edifact.EdifactVersion;
import com.ellefen.xmlconverter.adapter.edi.generic.GENERIC;
import com.ellefen.xmlconverter.adapter.edi.generic.GenericVersion;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.ellefen.xmlconverter.adapter.edi.x12.HIPAA;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.platform.XWriter2Null;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.Translate;

import java.util.ArrayList;

public class Flags {
    private String m_dialectName;
    private Dialect m_dialect;
    /**
     * External form of the version. Near the end of the main constructor it is replaced by the
     * external version reported by m_versionInfo.
     */
    private String m_version;
    /**
     * When this is already set before the version check, the constructor skips the ambiguity test
     * and does not build version info from the dialect. It can be set by the sample, by AL3 or by
     * a GENERIC flat file.
     */
    private VersionInfo m_versionInfo;
    private String m_internalVersion;
    private String m_codeListVersion;
    /**
     * Only the main constructor can set this, and only in mode 'E' when the "setup" parameter
     * starts with B, b, T or t.
     */
    private boolean m_setup;

    /**
     * Leaves the mode as char 0, all markers and versions null, m_syntax null, m_unbounded 0 and
     * every boolean option false. m_groupMsgs keeps its WRAP_NO initializer.
     */
    public Flags(EDI edi, Dialect d) {
        m_edi = edi;
        m_dialect = d;
    }

    /**
     * Throws ConverterException in these cases: no dialect can be found, the dialect is not
     * handled, the version is missing or ambiguous, the version is not in the dialect's list, the
     * message is unknown, or the message is missing or holds a comma.
     */
    public Flags(EDI edi) throws Exception {
        m_edi = edi;

        m_dialectName = edi.getForcedDialect();
        String message;
        // For CARGO the version and message come only from the adapter parameters, not from the
        // forced values.
        if ("CARGO".equals(m_dialectName)) {
            m_version = edi.getAdapterParam("version"); // ignore setDialectVersion
            message = edi.getAdapterParam("message"); // ignore setDialectMessage
        } else {
            m_version = edi.getForcedVersion();
            message = edi.getForcedMessage();
        }

        // Only the first letter counts: "m..." selects minimal data and "r..." selects random
        // data. Any other value keeps the sample mode at ' ' (none).
        String s = edi.getAdapterParam("data");
        if (!AdapterHelpers.isEmpty(s)) {
            if (s.startsWith("m"))
                setMinimalMode();
            else if (s.startsWith("r"))
                setRandomMode();
        }

        // Empty strings are turned into null, so the later null tests cover both "not given" and
        // "given empty".
        if (m_dialectName == null || m_dialectName.length() == 0)
            m_dialectName = null;
        if (m_version == null || m_version.length() == 0)
            m_version = null;
        if (message == null || message.length() == 0)
            message = null;

        // Parses the sample to its end with output thrown away, so that the detected dialect can
        // supply values. Only fields still null are filled, so explicit dialect, message and
        // version values win. The interactive flag is always taken from the parsed dialect here.
        if (edi.useSample()) {
            edi.initToXml(new XWriter2Null()); // prepare...
            edi.runToEnd(); // parse...
            if (edi.getParser() != null) {
                m_dialect = edi.getDialect();
                m_inter = m_dialect.isInteractive();
                if (m_dialectName == null)
                    m_dialectName = m_dialect.getName();
                if (message == null)
                    message = m_dialect.getFirstMessage();
                if (m_version == null) {
                    m_versionInfo = m_dialect.getFirstVersionInfo();
                    m_version = m_versionInfo.getExternalVersion();
                }
            }
        }

        // override interchange flag if need be
        s = edi.getAdapterParam("inter");
        // An explicit "inter" parameter overrides whatever the sample parse reported.
        if (!AdapterHelpers.isEmpty(s))
            m_inter = AdapterHelpers.isTrue(s);

        if (m_dialectName == null) {
            throw new ConverterException(Translate.format("edi.flags.dialect"));
        }

        // change PADIS - IATA, etc.
        m_dialectName = m_dialectName.toUpperCase();
        // The aliases are checked after upper-casing, so "edig@s" and "padis" are mapped too.
        if (m_dialectName.equals("EDIG@S"))
            m_dialectName = "EDIGAS";
        if (m_dialectName.equals("PADIS"))
            m_dialectName = "IATA";

        // look up edi dialect instance
        if (m_dialect == null)
            m_dialect = AdapterMap.getDialectInstance(m_dialectName, edi, null, null);

        // late file/group separators
        // generate mode
        if ("AL3".equals(m_dialectName)) {
            // AL3 brings its own fixed version and version info, so it never reaches the
            // ambiguous-version error. Later it is also exempt from the version-list check.
            m_version = AL3.AL3_VERSION;
            m_versionInfo = AL3.AL3_VERSION_INFO;
            m_mode = 'A';
            m_inter = false;
            m_fileFirst = "1MHG";
            m_fileLast = "3MTG";
            m_groupFirst = null;
            m_groupLast = null;
        } else if ("CARGO".equals(m_dialectName)) {
            m_mode = 'C';
            m_inter = false; // never
            m_fileFirst = "MAH";
            m_fileLast = "EMT";
            m_groupFirst = null; // no wrapper
            m_groupLast = null;
        } else if ("EDIFACT,IATA,EANCOM,EDIGAS,NCPDP".indexOf(m_dialectName) != -1) {
            m_mode = 'E';
            // With null version info, no syntax is known, so setEdifactGroups picks the
            // UNB/UNZ/UNG/UNE envelope and leaves the heading unset.
            setEdifactGroups(null); // defaults
        } else if ("GENERIC".equals(m_dialectName)) {
            m_mode = 'Z';
            m_inter = false; // never
            m_fileFirst = m_edi.getAdapterParam("is");
            m_fileLast = m_edi.getAdapterParam("ie");
            m_groupFirst = m_edi.getAdapterParam("gs");
            m_groupLast = m_edi.getAdapterParam("ge");
            // With no version given, GENERIC defaults to "FLATFILE" and builds its GenericVersion
            // here. Because of that, the later lookup through the dialect is skipped.
            if (m_dialectName.equals("GENERIC") && AdapterHelpers.isEmpty(m_version)) {
                m_version = "FLATFILE";
                m_versionInfo = new GenericVersion();
                m_versionInfo.setExternalVersion(m_version, null);
            }
        } else if (GENERIC.getPseudoDialect(m_dialectName) != null) { // pseud-Generic dialects
            m_mode = 'Z';
            m_inter = false; // never
            m_fileFirst = m_edi.getAdapterParam("is");
            m_fileLast = m_edi.getAdapterParam("ie");
            m_groupFirst = m_edi.getAdapterParam("gs");
            m_groupLast = m_edi.getAdapterParam("ge");
            m_version = m_dialectName;
            m_dialectName = "GENERIC";
        } else if ("HL7".equals(m_dialectName)) {
            m_mode = 'H';
            m_inter = false; // never
            m_fileFirst = "FHS";
            m_fileLast = "FTS";
            m_groupFirst = "BHS";
            m_groupLast = "BTS";
        } else if ("X12,HIPAA".indexOf(m_dialectName) != -1) {
            m_mode = 'X';
            m_inter = false;
            // m_inter is cleared just above, so X12 and HIPAA always get the ISA/GS envelope.
            m_fileFirst = "ISA"; // even in interactive mode,
            m_fileLast = "IEA"; // we force interchange
            m_groupFirst = "GS"; // separators on...
            m_groupLast = "GE";
        } else if ("TELCO".equals(m_dialectName)) {
            m_mode = 'O';
            m_inter = false; // never
            m_fileFirst = "B00";
            m_fileLast = "B99";
            m_groupFirst = "BG1";
            m_groupLast = "BXX";
        } else if ("UCS".equals(m_dialectName)) {
            // Interactive UCS keeps m_inter true but uses mode 'X' and the X12 envelope.
            // Non-interactive UCS uses DXS/DXE and has no group markers.
            if (m_inter) {
                m_mode = 'X'; // trick flags gen mode, noting m_inter: ucs interchanges are x12
                m_fileFirst = "ISA";
                m_fileLast = "IEA";
                m_groupFirst = "GS";
                m_groupLast = "GE";
            } else {
                m_mode = 'U';
                m_fileFirst = "DXS";
                m_fileLast = "DXE";
                m_groupFirst = null;
                m_groupLast = null;
            }
        } else if ("TRADACOMS".equals(m_dialectName)) {
            m_mode = 'T';
            m_inter = false; // never
            m_fileFirst = "STX";
            m_fileLast = "END";
            m_groupFirst = "BAT";
            m_groupLast = "EOB";
        } else {
            // Reached for any upper-cased name not matched by one of the branches above.
            throw new ConverterException(Translate.format("edi.flags.noxsd", m_dialectName));
        }

        // environment can override file/layer markers
        s = edi.getAdapterParam("is");
        // These overrides run after the dialect defaults, so they win for every dialect. Str.nth
        // reduces each value to one comma-separated field at position 1. GENERIC read the same
        // parameters in raw form above; here they are narrowed.
        if (!AdapterHelpers.isEmpty(s))
            m_fileFirst = Str.nth(s, 1, ',');
        s = edi.getAdapterParam("ie");
        if (!AdapterHelpers.isEmpty(s))
            m_fileLast = Str.nth(s, 1, ',');
        s = edi.getAdapterParam("gs");
        if (!AdapterHelpers.isEmpty(s))
            m_groupFirst = Str.nth(s, 1, ',');
        s = edi.getAdapterParam("ge");
        if (!AdapterHelpers.isEmpty(s))
            m_groupLast = Str.nth(s, 1, ',');

        // special parameters for setup--limited to parsing
        m_setup = false;
        // The setup flag applies only to the Edifact family.
        if (m_mode == 'E') {
            s = m_edi.getAdapterParam("setup");
            if (!AdapterHelpers.isEmpty(s))
                if (s.charAt(0) == 'B' || s.charAt(0) == 'T' || s.charAt(0) == 'b' || s.charAt(0) == 't')
                    m_setup = true;
        }

        // default parameters
        m_unbounded = 99;
        m_syntax = "4"; // default conforming to XSD standard
        m_heading = null; // plug-in syntax+version for Edifact_XSD_dialects, blank otherwise

        // DaVinci will translate '^' to '_' in tag name of message
        if (m_dialectName.equals("HIPAA") && message != null && message.startsWith("837") && message.length() == 4) {
            message = message.substring(0, 3);
        }
        if (m_dialectName.equals("HIPAA") && message != null && message.startsWith("278") && message.length() == 4) {
            message = message.substring(0, 3);
        }
        // HL7 names such as "ADT^A01" become "ADT_A01". The bad-message error further down turns
        // '_' back into '^' for display.
        if (m_dialectName.equals("HL7") && message != null) {
            message = message.replace('^', '_');
        }

        // The EDIFACT service messages CONTRL, AUTACK and KEYMAN are tied to syntax versions
        // rather than directories. "S3", "D3" or "3.0" give syntax 3 and version "3.0". "40" or
        // "4.0" give "4.0". Any other version becomes "4.1".
        if ("EDIFACT".equals(m_dialectName)) {
            if ("CONTRL".equals(message) || "AUTACK".equals(message) || "KEYMAN".equals(message)) {
                if (Str.lookup("S3,D3,3.0", m_version, ',') >= 0) {
                    m_syntax = "3";
                    m_version = "3.0";
                } else if (Str.lookup("40,4.0", m_version, ',') >= 0) {
                    m_version = "4.0";
                } else {
                    m_version = "4.1";
                }
            } else if (m_version != null && "881,901,902,911,912,921,932,S93A,D94A,D94B,D95B,D96A,D96B,D97A".indexOf(m_version) > -1) {
                m_syntax = "3";
            }
        }
        // EDIGAS always uses syntax 3. NCPDP is set to 4, which is the same as the default.
        if ("EDIGAS".equals(m_dialectName))
            m_syntax = "3";
        if ("NCPDP".equals(m_dialectName))
            m_syntax = "4";
        // CARGO resolves the message into a message name and a package version. When the lookup
        // returns null, both values stay as they were.
        if ("CARGO".equals(m_dialectName) && message != null) {
            String[] vm = CARGO.getMessageAndPackageVersion(message, m_version);
            if (vm != null) {
                message = vm[0];
                m_version = vm[1];
            }
        }

        // check for ambiguous version numbers (unless VersionInfo already passed in from Sample)
        if (m_versionInfo == null && (m_version == null || m_version.indexOf(',') != -1)) {
            throw new ConverterException(Translate.format("edi.flags.novsn"));
        }

        // check for ambiguous message names
        if (message != null && message.indexOf(',') == -1) {

            // 0 is the same maximum that a '*' marker gives in the part-string constructor of
            // FlagsMessage. CARGO allows one message.
            int m = 0; // maximum message occurrence
            if ("CARGO".equals(m_dialectName))
                m = 1;

            // make sure version and message are okay
            // get from the Dialect the version string and VersionInfo
            if (m_versionInfo == null)
                m_versionInfo = m_dialect.createSchemaGenVersionInfo(m_version, message, edi);

            // Replaces any previous sequence with this one message, which has a minimum of 1.
            setMessageSequence(new FlagsMessage(message, 1, m, m_versionInfo));

            // if X12 and version is only 5 digits, append a trailing zero
            if ("X12".equals(m_dialectName) && m_version.length() == 5)
                m_version = m_version + '0';

            // From here on, all three version strings come from m_versionInfo. The external
            // version overwrites whatever m_version held before.
            m_internalVersion = m_versionInfo.getInternalVersion();
            m_codeListVersion = m_versionInfo.getIntBodyCodeListVersion(); // typically same as m_internalVersion
            m_version = m_versionInfo.getExternalVersion();

            String versions = m_dialect.getVersions();
            String messages = m_dialect.getMessages(m_version);

            // Both checks are substring searches of the dialect's comma lists. An unlisted message
            // is still accepted when the dialect reports it as present in its SEF.
            if (!"AL3".equals(m_dialectName) && versions.indexOf(m_version) == -1) {
                throw new ConverterException(Translate.format("edi.flags.badvsn", m_version, versions.replaceAll(",", ", ")));
            }
            if (messages.indexOf(message) == -1) {
                if (!m_dialect.isMessageInSEF(message)) {
                    if ("HL7".equals(m_dialectName))
                        throw new ConverterException(Translate.format("edi.flags.badmsg", message.replace('_', '^'), m_version, m_dialectName));
                    else
                        throw new ConverterException(Translate.format("edi.flags.badmsg", message, m_version, m_dialectName));
                }
            }

            // prep generation details
            s = edi.getAdapterParam("tbl");
            // The "tbl" and "doc" options are on when the parameter is absent. They are off only
            // when a non-empty value is not true.
            m_enums = AdapterHelpers.isEmpty(s) || AdapterHelpers.isTrue(s); // default: on if something or no value
            s = edi.getAdapterParam("doc");
            m_notes = AdapterHelpers.isEmpty(s) || AdapterHelpers.isTrue(s); // default: on if something or no value
            // A value starting with "un" gives 0. A number from 2 to 1000000000 is kept as is.
            // Anything else gives 0, so "1" becomes 0 while "500" stays 500.
            s = edi.getAdapterParam("unbounded");
            if (!AdapterHelpers.isEmpty(s)) {
                if (s.toLowerCase().startsWith("un"))
                    m_unbounded = 0;
                else {
                    m_unbounded = Numbers.toInteger(s);
                    if (m_unbounded < 2 || m_unbounded > 1000000000)
                        m_unbounded = 0;
                }
            }

            // A value starting with 'l' always selects ST03 detection. Any other non-empty value
            // is decided only by the dialect name, whatever its text: 'y' for HIPAA, 'n'
            // otherwise.
            s = edi.getAdapterParam("hipaa");
            if (!AdapterHelpers.isEmpty(s)) {
                char c = s.toLowerCase().charAt(0);
                if (c == 'l')
                    m_edi.setAutoDetectHIPAA('l'); // look at ST03 to decide HIPAA or X12
                else if ("HIPAA".equals(m_dialectName)) // dialect explicit, so markup with hipaa dialect
                    m_edi.setAutoDetectHIPAA('y');
                else
                    m_edi.setAutoDetectHIPAA('n'); // dialect X12--markup as X12 unless loop attributes ask otherwise
            }

            s = edi.getAdapterParam("loopnames");
            if (!AdapterHelpers.isEmpty(s))
                m_edi.setNamedLoops(AdapterHelpers.isTrue(s));

                // Only the first character counts: A/a turns on both, E/Y turns on elements, N
                // turns on neither, and S turns on segments. Anything else sets elements from
                // AdapterHelpers.isTrue and leaves segments off. setLongMode takes segment first
                // and element second.
                s = edi.getAdapterParam("long");
                if (!AdapterHelpers.isEmpty(s)) {
                    boolean element = false;
                    boolean segment = false;
                    switch (s.charAt(0)) {
                    case 'A':
                    case 'a':
                        element = true;
                        segment = true;
                        break;
                    case 'E':
                    case 'Y':
                    case 'e':
                    case 'y':
                        element = true;
                        segment = false;
                        break;
                    case 'N':
                    case 'n':
                        element = false;
                        segment = false;
                        break;
                    case 'S':
                    case 's':
                        element = false;
                        segment = true;
                        break;
                    default:
                        element = AdapterHelpers.isTrue(s);
                        segment = false;
                        break;
                    }
                    m_edi.setLongMode(segment, element);
                }

                m_loopPrefix = m_edi.getLoopPrefix();
                m_edi.setLoopPrefix(m_loopPrefix); // for possible use by loops at parse time

                // Both flags are copied from the EDI adapter's current output-location settings
                // rather than from parameters.
                m_valueAttribute = (m_edi.getValueLocation() == EDI.VALUE_TO_ATTRIBUTE);
                m_decodeAttribute = (m_edi.getDecodeLocation() == EDI.DECODE_TO_ATTRIBUTE);

                s = edi.getAdapterParam("group");
                // A true value gives WRAP_YES, which wraps groups but not interchanges; a value
                // starting with 'A' or 'a' gives WRAP_ALWAYS, which wraps both. Anything else keeps
                // the default WRAP_NO.
                if (AdapterHelpers.isTrue(s))
                    m_groupMsgs = EDI.WRAP_YES;
                else if (!AdapterHelpers.isEmpty(s)) {
                    if ("Aa".indexOf(s.charAt(0)) > -1)
                        m_groupMsgs = EDI.WRAP_ALWAYS;
                }

                // Both options start off. A value starting with "s" turns on segments. A value
                // starting with "e" turns on segments and elements.
                m_emitOptionalSegments = m_emitOptionalElements = false;
                s = edi.getAdapterParam("emit");
                if (!AdapterHelpers.isEmpty(s)) {
                    char c = Character.toLowerCase(s.charAt(0));
                    if (c == 's' || c == 'e')
                        m_emitOptionalSegments = true;
                    if (c == 'e')
                        m_emitOptionalElements = true;
                }

                // TRADACOMS -- determine whether or not RSGRSG wrapper is in play
                if ("TRADACOMS".equals(m_dialectName)) {
                    // The TMH table for the internal version maps a message to its message
                    // sequence. Only a sequence with a comma, meaning more than one message,
                    // replaces the single entry.
                    Bag b = Repository.getVersionedTable("TMH-" + m_internalVersion);
                    if (b != null) {
                        String seq = b.get(message);
                        if (seq != null && seq.indexOf(',') != -1) {
                            // "RSGRSG?1" is added last, so it ends up at the end of the sequence.
                            // Each string part is parsed with m_versionInfo. Because only a '!'
                            // marker gives a minimum of 1, RSGRSG is optional with at most one
                            // occurrence.
                            setMessageSequence(Str.split(seq + ",RSGRSG?1", ','));
                            FlagsMessage[] fm = getMessageSequence();
                            // now fix version on RSGRSG
                            String versionRSGRSG = ((TRADACOMS) m_dialect).getVersionForRSGRSG(m_internalVersion);
                            VersionInfo vRSGRSG = m_dialect.createSchemaGenVersionInfo(versionRSGRSG, "RSGRSG", m_edi);
                            // Changing the array element updates the stored message, because
                            // getMessageSequence copies references, not FlagsMessage objects.
                            fm[fm.length - 1].setVersionInfo(vRSGRSG);
                        }
                    }
                }

        } // unambiguous message name
        else
            throw new ConverterException(Translate.format("edi.flags.nomsg"));
    }

    public String getDialectName() {
        return m_dialectName;
    }

    public Dialect getDialect() {
        return m_dialect;
    }

    public String getCodeListVersion() {
        return m_codeListVersion;
    }

    public String getExternalVersion() {
        return m_version;
    }

    public String getInternalVersion() {
        return m_internalVersion;
    }

    public boolean getSetup() {
        return m_setup;
    }

    // -------------------------------------------------------------------------

    private boolean m_xquery = false;

    /**
     * One-way switch: nothing in this class clears it again.
     */
    public void setXQuery() {
        m_xquery = true;
    }

    public boolean isXQuery() {
        return m_xquery;
    }

    /**
     * One message in the generated sequence, with its minimum and maximum occurrence counts. A
     * maximum of 0 comes from a '*' marker or from the constructor's caller.
     */
    public static class FlagsMessage {
        private VersionInfo m_versionInfo;
        private String m_message;
        private String m_version; // Note: external form!!
        private int m_minimum, m_maximum;

        FlagsMessage(String message, int min, int max, String version) {
            m_minimum = min;
            m_maximum = max;
            m_message = message;
            m_version = version;
        }

        /**
         * Parses a part such as "NAME!*". Str.indexMarker gives the marker position. The minimum
         * is 1 only when the marker is '!'. The maximum is 0 when the next character is '*', and
         * otherwise it is the number read after the marker. With "NAME!*", this gives message
         * "NAME", minimum 1 and maximum 0.
         */
        FlagsMessage(String part, String version) {
            int i = Str.indexMarker(part);
            m_minimum = (part.charAt(i) == '!' ? 1 : 0);
            m_maximum = (part.charAt(i + 1) == '*' ? 0 : Numbers.toInteger(part, i + 1));
            m_message = part.substring(0, i);
            m_version = version;
        }

        /**
         * Only the VersionInfo constructors set m_versionInfo. Objects built with a plain version
         * string need setVersionInfo before getVersionInfo is called.
         */
        FlagsMessage(String message, int min, int max, VersionInfo vi) {
            this(message, min, max, vi.getExternalVersion());
            m_versionInfo = vi;
        }

        FlagsMessage(String part, VersionInfo vi) {
            this(part, vi.getExternalVersion());
            m_versionInfo = vi;
        }

        public int getMinimum() {
            return m_minimum;
        }

        public int getMaximum() {
            return m_maximum;
        }

        public String getMessage() {
            return m_message;
        }

        public void setVersion(String version) {
            m_version = version;
        }

        public String getExternalVersion() {
            return m_version;
        }

        public String getInternalVersion() {
            return m_version;
        }

        public VersionInfo getVersionInfo() {
            assert (m_versionInfo != null);
            return m_versionInfo;
        }

        public void setVersionInfo(VersionInfo vsn) {
            m_versionInfo = vsn;
        }

    } // FlagsMessage

    private ArrayList<FlagsMessage> m_messageSequence = new ArrayList<FlagsMessage>();

    /**
     * Returns a new array on each call. Reordering it does not change the sequence, but its
     * elements are the stored objects.
     */
    public FlagsMessage[] getMessageSequence() {
        return m_messageSequence.toArray(new FlagsMessage[0]);
    }

    /**
     * Clears any earlier sequence, including a multi-message TRADACOMS one.
     */
    public void setMessageSequence(FlagsMessage single) {
        m_messageSequence.clear();
        m_messageSequence.ensureCapacity(1);
        m_messageSequence.add(single);
    }

    // used for setting multiple sequence/message names
    public void setMessageSequence(Object[] seq) {
        m_messageSequence.clear();
        m_messageSequence.ensureCapacity(seq.length);
        for (int m = 0; m < seq.length; m++) {
            if (seq[m] instanceof String)
                m_messageSequence.add(new FlagsMessage((String) seq[m], m_versionInfo));
            else if (seq[m] instanceof FlagsMessage)
                m_messageSequence.add(((FlagsMessage) seq[m]));
        }
    }

    // -------------------------------------------------------------------------

    private String m_syntax = null;

    /**
     * Null after the two-argument constructor. The main constructor sets "4" or "3".
     */
    public String getSyntax() {
        return m_syntax;
    }

    public void setSyntax(String syntax) {
        m_syntax = syntax;
    }

    // -------------------------------------------------------------------------

    private String m_heading = null;

    public String getHeading() {
        return m_heading;
    }

    public void setHeading(String heading) {
        m_heading = heading;
    }

    // -------------------------------------------------------------------------

    private String m_extraXQueryUriParameters = null;
    private EDI m_edi;

    public String getExtraXQueryUriParameters() {
        return m_extraXQueryUriParameters;
    }

    public void setExtraXQueryUriParameters(String uriparams) {
        m_extraXQueryUriParameters = uriparams;
    }

    // -------------------------------------------------------------------------

    public EDI getEDI() {
        return m_edi;
    }

    // -------------------------------------------------------------------------

    private char m_sampleData = ' ';
    /**
     * One letter per dialect family: A for AL3, C for CARGO, E for the Edifact family, Z for
     * GENERIC, H for HL7, X for X12/HIPAA and interactive UCS, O for TELCO, U for plain UCS, T for
     * TRADACOMS.
     */
    private char m_mode;
    private int m_unbounded;
    private boolean m_notes, m_enums, m_inter;

    public boolean isMinimalMode() {
        return m_sampleData == 'm';
    }

    public boolean isRandomMode() {
        return m_sampleData == 'r';
    }

    public boolean isNoneMode() {
        return m_sampleData == ' ';
    }

    public void setMinimalMode() {
        m_sampleData = 'm';
    }

    public void setRandomMode() {
        m_sampleData = 'r';
    }

    /**
     * Bits 0x10000, 0x20000, 0x40000, 0x100000, 0x400000 and 0x800000 are always applied. For
     * example, 0x30000 gives unbounded 99, notes on and enums off. When bit 0x20000000 is set, the
     * long mode, wrapping, loop prefix, attribute and HIPAA settings are left as they were.
     */
    public void setFlagsFromStylus(int flags) {

        m_unbounded = (flags & 0x10000) != 0 ? 99 : 0;
        m_notes = (flags & 0x20000) != 0;
        m_enums = (flags & 0x40000) != 0;
        m_inter = (flags & 0x100000) != 0;

            m_emitOptionalSegments = ((flags & 0x400000) != 0);
            m_emitOptionalElements = ((flags & 0x800000) != 0);

            if ((flags & 0x20000000) == 0) {
                // Bit 0x08000000 selects long segment names and bit 0x00080000 selects long
                // element names.
                m_edi.setLongMode(((flags & 0x08000000) != 0), ((flags & 0x00080000) != 0));

                // This mask can produce only WRAP_ALWAYS or WRAP_NO, never WRAP_YES.
                if ((flags & 0x00200000) != 0) {
                    m_groupMsgs = EDI.WRAP_ALWAYS; // qualified/parsable "wrapper"
                } else {
                    m_groupMsgs = EDI.WRAP_NO;
                }
                m_loopPrefix = ((flags & 0x01000000) != 0);
                m_edi.setLoopPrefix(m_loopPrefix);

                m_valueAttribute = ((flags & 0x02000000) != 0);
                m_decodeAttribute = ((flags & 0x04000000) != 0);

                // For HIPAA, bit 0x10000000 selects detection from ST03 and otherwise HIPAA markup
                // is forced. Other dialects always get 'n'.
                if (m_dialect instanceof HIPAA) {
                    if ((flags & 0x10000000) != 0) {
                        m_edi.setAutoDetectHIPAA('l');
                    } else {
                        m_edi.setAutoDetectHIPAA('y');
                    }
                } else {
                    m_edi.setAutoDetectHIPAA('n');
                }
            }
        }

        /**
         * setEdifactGroups reads m_inter, so change it before that call if the Edifact envelope
         * must reflect it.
         */
        public void setInteractive (boolean inter) {
                m_inter = inter;
        }

        public boolean getInteractive ()
        {
            return m_inter;
        }
        /**
         * Turning on optional elements also reports optional segments as on.
         */
        public boolean getEmitOptionalSegments()
        {
                return (m_emitOptionalSegments || m_emitOptionalElements);
        }

        public boolean getEmitOptionalElements()
        {
                return m_emitOptionalElements;
        }

        private int m_groupMsgs = EDI.WRAP_NO;
        private boolean m_loopPrefix, m_valueAttribute, m_decodeAttribute, m_emitOptionalSegments, m_emitOptionalElements;
        /**
         * A null group marker means messages are not wrapped in groups.
         */
        private String  m_fileFirst, m_fileLast, m_groupFirst, m_groupLast; // explicit, conveys dialects and Generic phony dialects

        // update edifact envelope defn, should switch on/off interchange segs,
        // then pick proper UN markers
        public void setEdifactGroups (VersionInfo versInfo) {
            String syntax = null;
            if (versInfo != null) {
            if (m_inter && m_dialect.lookupSegment("UNH") != null && m_dialect.lookupSegment("UIH") == null) // no uih so not interactive
                m_inter = false;
            syntax = versInfo.getSyntaxVersion();
            }

        // A heading set earlier is kept. Only a null heading is filled from the version's internal
        // heading version.
        if (m_heading == null && versInfo != null)
        m_heading = ((EdifactVersion)versInfo).getIntHeadVersion(); // same as generation at schema creation name for headings schema

            if (m_inter && syntax != null && syntax.length() >= 1 && syntax.charAt(0) != '3') {          // only in o/f
                m_fileFirst = "UIB";
                m_fileLast = "UIZ";
                m_groupFirst = null;
                m_groupLast = null;
            }
        else {
                m_fileFirst = "UNB";
                m_fileLast = "UNZ";
                m_groupFirst = "UNG";
                m_groupLast = "UNE";
        }
        } // edifactGroups

    public String getFileFirst ()
    {
        return m_fileFirst;
    }
    public String getFileLast ()
    {
        return m_fileLast;
    }
    public String getGroupFirst ()
    {
        return m_groupFirst;
    }
    public String getGroupLast ()
    {
        return m_groupLast;
    }

    public char getMode() {
        return m_mode;
    }

    /**
     * 0 stands for the "un..." setting or a rejected number. Otherwise this is the repeat limit,
     * 99 by default.
     */
    public int getUnbounded() {
        return m_unbounded;
    }

    public boolean getAnnotations() {
        return m_notes;
    }

    public boolean getEnumCodelists() {
        return m_enums;
    }

    public boolean wrapInterchanges() {
            // WRAP_ALWAYS wraps both interchanges and groups, WRAP_YES wraps groups only.
            return m_groupMsgs == EDI.WRAP_ALWAYS; // groups always have interchanges
    }

    /**
     * True for both WRAP_YES and WRAP_ALWAYS.
     */
    public boolean wrapGroups() {
        return m_groupMsgs != EDI.WRAP_NO; // bothways, but on separate lines always
    }

    /**
     * Same test as wrapInterchanges: only WRAP_ALWAYS passes.
     */
    public boolean wrapGroupsAlways() {
            return m_groupMsgs == EDI.WRAP_ALWAYS; // always, and even for one
    }

    public boolean getLoopPrefix() {
        return m_loopPrefix;
    }

    public boolean getValueAttribute() {
        return m_valueAttribute;
    }

    public boolean getDecodeAttribute() {
        return m_decodeAttribute;
    }
} // Flags
