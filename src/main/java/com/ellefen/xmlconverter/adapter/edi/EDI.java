/*
 * Converts EDI input to XML one segment per next() call, returns an XML handler for the reverse
 * direction, and drives schema, XQuery, XHTML and sample generation. updateParams reads the
 * adapter parameters into fields on the first next() or nextXsd() call. Getters then expose those
 * fields to the parser, handler, Flags and dialect code. m_direction holds the current direction
 * (1 to XML, -1 from XML, 0 idle), and the auto-fill and clean modes depend on it. The active
 * Dialect comes from the parser, then the handler, then the Flags object, and error reporting uses
 * it to build coded messages that a per-dialect resource table can turn into warnings.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.ConverterListener;
import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.adapter.ConverterContext;
import com.ellefen.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.adapter.edi.repos.Extender;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.sef.SEFParserException;
import com.ellefen.xmlconverter.analyze.AnalyzeReport;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.IContextProvider;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.URIProperties;
import com.ellefen.xmlconverter.platform.Smart;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.AdapterMap;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.NullIterator;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.xml.sax.SAXException;

/**
 * Adapter converting electronic data interchange (EDI) formats to and from XML.
 **/
public class EDI extends AdapterBase {

	@Override
	public String getDescription() {
		return "Electronic Data Interchange";
	}

	@Override
	public String getExtensions() {
		return "al3,cargo,eancom,edifact,edigas,hipaa,hl7,iata,ncpdp,telco,tradacoms,x12";
	}

	@Override
	public String getUrlName() {
		return "EDI";
	}

	@Override
	public String getNativeEncodingString() {
		return "raw";
	}

	@Override
	public String getConfigFileExtension() {
		return "sef,extension";
	}

	@Override
	public boolean canToXsd() {
		return true;
	}

	@Override
	public boolean canToXQuery() {
		return true;
	}

	@Override
	public boolean canToXHTML() {
		return true;
	}

	@Override
	public boolean canToSample() {
		return true;
	}

	@Override
	public boolean requiresSourceForSchema() {
		return false;
	}

	
	public boolean requiresBinaryData() { return false; }

	

public static String EDI_EXTENSION_NAMESPACE_URI =
   "http://www.converter.example/edixml";

    /**
     * The constant value indicating the decoding location is to a comment.
     */
    public final static int DECODE_TO_COMMENT = 1;

    /**
     * The constant value indicating the decoding location is to an attribute.
     *
     */
    public final static int DECODE_TO_ATTRIBUTE = 2;

    /**
     * The constant value indicating the decoding location is to text.
     */
    public final static int DECODE_TO_TEXT = 3;

    /**
     * The constant value indicating the value location is to an attribute.
     */
    public final static int VALUE_TO_ATTRIBUTE = 2;

    /**
     * The constant value indicating the value location is to text.
     */
    public final static int VALUE_TO_TEXT = 3;

    /**
     * Both factories store the new Parser in m_sr as well as returning it, because getParser,
     * getDialect, next and the error builder all read the parser from that field; the no-argument
     * form builds a parser without a reader.
     */
    protected Parser newParser(UnoReader r) {
       m_sr = new Parser(this, r);
       return m_sr;
    }

    protected Parser newParser() {
       m_sr = new Parser(this, null);
       return m_sr;
    }

    /**
     * Returns the string of dialect names which can be used for the "dialect" adapter parameter.
     */
    @Override
    public String getDialects() {
        return AdapterMap.getMetaDataAPIDialectNames();
    }

    /** Returns the decode location. */
    int getDecodeLocation() {
        return m_decodeLocation;
    }

    /** Returns the value location. */
    int getValueLocation() {
        return m_valueLocation;
    }

    /**
     * Returns whether the value should be set as comment.
     * @return Whether the value should be set as comment.
     */
    public boolean getCommentValue() {
        return m_commentValue;
    }

    /** Returns whether short comments should be used. */
    boolean getCommentShort(){
        // Both comment getters need m_commentType, which the field parameter can switch off. Long
        // element names select short comments and the default short names select long comments, so
        // with field=no both getters return false.
        return m_elementLong && m_commentType;
    }

    /** Returns whether long comments should be used. */
    boolean getCommentLong() {
        return !m_elementLong && m_commentType;
    }

    /**
     * Sets the segment and element name modes together; updateParams sets the same pair from the
     * long parameter, and firstSegment clears both when the parser reports no name.
     */
    void setLongMode(boolean segmentLong, boolean elementLong) {
       m_segmentLong = segmentLong;
       m_elementLong = elementLong;
    }

    boolean getSegmentLong() {
       return m_segmentLong;
    }

    public boolean getElementLong() {
       return m_elementLong;
    }

    /**
     * Defaults before updateParams runs: comments on, values commented, element and segment names
     * short; the field, decode and long parameters change them.
     */
    private boolean m_commentType = true;
    private boolean m_commentValue = true;
    private boolean m_elementLong = false;
    private boolean m_segmentLong = false;

    // Whether loop names should be generated even if reorder="a"...
    private boolean m_loopNames = false;

    /**
     * Change whether the value should be set as comment.
     * @param comment The new "comment value setting".
     */
    private void setCommentValue(boolean comment) {
        m_commentValue = comment;
    }


    /**
     * Change whether the decoded values should be handled.
     * @param s The value of the decode parameter.
     */
    private void setDecodeProperty(String s) {
        // Matching ignores case. Attribute, text, comment or any true value turn value comments on
        // and choose the location. A false value turns them off, sets the location to 0 and
        // records decode=no, which updateParams uses for the indent default. Any other string
        // leaves both settings unchanged.
        if (s.equalsIgnoreCase("attribute")) {
            setCommentValue(true);
            m_decodeLocation = DECODE_TO_ATTRIBUTE;
        } else if (s.equalsIgnoreCase("text")) {
            setCommentValue(true);
            m_decodeLocation = DECODE_TO_TEXT;
        } else if (AdapterHelpers.isTrue(s) || s.equalsIgnoreCase("comment")) {
            setCommentValue(true);
            m_decodeLocation = DECODE_TO_COMMENT;
        } else if (AdapterHelpers.isFalse(s)) {
            m_explicitDecodeNo = true;
            setCommentValue(false);
            m_decodeLocation = 0;
        }
    }

    /**
     * Change the location for new values.
     * @param s The value of the value parameter.
     */
    private void setValueProperty( String s ) {
        // Only "attribute" in any case selects attributes; every other string, including "text"
        // and unrecognized words, selects text.
        if (s.equalsIgnoreCase("attribute")) {
            m_valueLocation = VALUE_TO_ATTRIBUTE;
        } else { // if s.equalsIgnoreCase("text")
            m_valueLocation = VALUE_TO_TEXT;
        }
    }

    /**
     * @param comment The long/short field value setting.
     */

    private void setFieldProperty(boolean comment) {
        // m_explicitFieldNo records field=no so that, combined with decode=no, updateParams turns
        // indentation off when no indent parameter is given.
        m_commentType = comment;
        m_explicitFieldNo = !comment;
    }

    /**
     * TA1 acknowledgement mode from the ta1 parameter, one of 'n' (default), 'a' or 'y'; the three
     * constants after it are the values the count parameter stores in m_strictCounts.
     */
    private char m_acknowledgementWithTA1 = 'n';
    static final int EDI_COUNTS_MULTI = 2;
    static final int EDI_COUNTS_STRICT = 1;
    static final int EDI_COUNTS_IGNORE = 0;

    public char getAcknowledgementWithTA1() {
       return m_acknowledgementWithTA1;
    }

    /**
     * Whether group names are prefixed with the formatted message tag.
     */
    boolean getLoopPrefix() {
        return m_loopPrefix;
    }


    void setLoopPrefix(boolean val) {
        m_loopPrefix = val;
    }

    public boolean getOptionalize() {
        return m_optionalize;
    }

    public String getNamespacePrefix() {
        return m_namespacePrefix;
    }

    public String getNamespaceUri() {
        return m_namespaceUri;
    }

    /**
     * The wrap checks read m_groupMsgs from the group parameter: wrapGroups accepts WRAP_YES or
     * WRAP_ALWAYS, while wrapInterchanges and wrapGroupsAlways need WRAP_ALWAYS.
     */
    boolean wrapInterchanges() {
        return m_groupMsgs == WRAP_ALWAYS;
    }

    boolean wrapGroups() {
        return m_groupMsgs != WRAP_NO;
    }

    boolean wrapGroupsAlways() {
        return m_groupMsgs == WRAP_ALWAYS;
    }

    private boolean m_backmappingInitialized;
    private boolean m_backmapping;

    boolean getBackmapping() {
        // Read once and then cached; backmapping counts as on whenever the configuration defines
        // the backmapping property at all, whatever its value.
        if (!m_backmappingInitialized) {
            m_backmapping = getConfiguration().getProperty("com.ellefen.xmlconverter.backmapping", null) != null;
            m_backmappingInitialized = true;
        }

        return m_backmapping;
    }

    ConverterFactory getFactory() {
       return getConfiguration().getConverterFactory();
    }

    private void setCheckStrict(boolean strict) {
       m_strictCheck = strict;
    }

    void setCheckLength(boolean strict) {
       m_lengthCheck = strict;
    }

    public void setCheckType(boolean strict) {
       m_typeCheck = strict;
    }

    void setCheckCodelist(boolean strict) {
       m_codelistCheck = strict;
    }

    public boolean getChecksStrict() {
       return m_strictCheck;
    }

    public boolean getCheckLength() {
       // Length checks take effect only while type checks are also on, so typ=no disables them
       // even when len=yes.
       return m_lengthCheck && m_typeCheck;
    }

    public boolean getCheckType() {
       return m_typeCheck;
    }

    public boolean getCheckCodelist() {
       return m_codelistCheck;
    }

    boolean getStrictOrdering() {
        return m_strictOrdering;
    }

    public boolean getCheckIntraSegmentConstraints() {
        return m_checkIntraSegmentConstraints;
    }

    public boolean useISODateTime() {
        return m_isoDateTime;
    }

    int getStrictCounts() {
        return m_strictCounts;
    }

    public boolean getValidate() {
       return m_validate;
    }

    /**
     * Parameter-backed settings with their values before updateParams runs; most char fields hold
     * the lowercased first letter that updateParams accepted for the matching parameter.
     */
    private boolean m_validate = true;
    private boolean m_strictOrdering = true;
    private boolean m_optionalize = false;
    /**
     * -1 by default and for eol=y, 0 for eol=n, otherwise the eol number clamped to the range
     * -1..1024.
     */
    private int m_segmentWrap = -1;
    private String m_namespacePrefix = null;
    private String m_namespaceUri = null;
    /**
     * Century pivot taken from the cent parameter and clamped to 0..99; 80 when the parameter is
     * empty.
     */
    private int m_century = 80;
    private char m_dosetupseg = 'd';
    private int m_strictCounts = EDI_COUNTS_STRICT;
    private boolean m_typeCheck = true;
    private boolean m_lengthCheck = false;
    private boolean m_codelistCheck = false;
    private boolean m_strictCheck = false;
    /**
     * Anchored pattern built from the noautofill list and matched against uppercase tags; null
     * means canAutoFill never refuses a position on its own.
     */
    private Pattern m_noAutoFill = null;
    /**
     * Stays 0 unless the toobig parameter is given, in which case it is clamped to 10..32766.
     */
    private int m_toobig = 0;
    private boolean m_isoDateTime = false;
    public static final int WRAP_NO = 0;
    public static final int WRAP_YES = 1;
    public static final int WRAP_ALWAYS = 2;
    private int m_groupMsgs = WRAP_NO;
    private boolean m_leadingZeros = false;
    private char m_clean = 'b'; // b: both directions -- t: to XML only -- f: from XML only -- n: never
    private char m_ldate = 'h';
    private char m_empty = 'a';
    private char m_rtrim = 'n';
    private com.ellefen.xmlconverter.adapter.edi.repos.Extender m_extender = null;
    private boolean m_loopPrefix = false;
    /**
     * 1 while converting to XML, -1 while converting from XML, and 0 before either starts and
     * again after lastSegment or completed.
     */
    private int m_direction = 0;

    /**
     * Segment counter, reset by initToXml and getXHandlerImpl and advanced only by newSegnum.
     */
    private int m_segnum;
    private char m_auto = 'b';
    private boolean m_expandHexEscape = false;
    private char m_expandCodedElements = 'y';
    private boolean m_stripComments = false;
    private char m_autodetectHIPAA = 'n';

    private int m_decodeLocation = EDI.DECODE_TO_COMMENT;
    private int m_valueLocation = EDI.VALUE_TO_TEXT;
    private boolean m_indent = true;

    private boolean m_explicitFieldNo = false;
    private boolean m_explicitDecodeNo = false;
    private boolean m_checkIntraSegmentConstraints = false;
    private char m_reorder = 'a';
    private char m_whichZZs = 'n';
    private char m_noChangeFill = 's';
    private char m_compression = 'n';
    private boolean m_matchInputCount = false;
    private boolean m_usePlusSign = false;
    private String m_decNames = null;

    /**
     * Values forced by the dialect, version, message and syntax parameters; a "message/version"
     * value also overwrites m_forcedVersion.
     */
    private String m_forcedDialect;
    private String m_forcedVersion;
    private String m_forcedMessage;
    private int m_forcedSyntax;
    private Symbol m_symbol;
    private Charset m_charset;
    private Tokenizer m_ediTokenizer;

    /**
     * m_sr is the to-XML parser and m_handler the from-XML handler; getDialect consults them in
     * that order.
     */
    protected Parser m_sr;
    protected XWriter m_xw;
    /**
     * True until the first next() call has read the parameters, opened the input and started the
     * root element.
     */
    private boolean m_bof;
    private Handler m_handler;

    /**
     * Set only when the registered converter listener is an EDIParserListener; newSegnum reports
     * each segment number to it.
     */
    protected EDIParserListener m_edipl;

    private boolean getIndent() {
        return m_indent;
    }

    boolean[] getIgnoreErrors() {
        return m_ignoreError;
    }

    public boolean getTrimLeadingZeros() {
        return m_leadingZeros;
    }

    public boolean getExpandHexEscape() {
        return m_expandHexEscape;
    }

    boolean getStripComments() {
        return m_stripComments;
    }

    public char getExpandCodedElements() {
        return m_expandCodedElements;
    }

    public char getHandleHL7LDate() {
        return m_ldate;
    }

    public char getHandleHL7Empty() {
        return m_empty;
    }

    char getTrimDelims() {
        return m_rtrim;
    }


    public int getTooBig() {
      return m_toobig;
    }

    public char getWhichZZs() {
        return m_whichZZs;
    }

    public char getNoChangeFill() {
        return m_noChangeFill;
    }

    public char getCompression() {
        return m_compression;
    }

    public char getReorder() {
        return m_reorder;
    }

    public boolean getMatchInputCount() {
        return m_matchInputCount;
    }

    public boolean usePlusSign() {
        return m_usePlusSign;
    }

    public boolean useDECModeForNames(String segment) {
       // A null decname list disables the mode and "*" enables it for every segment. Otherwise any
       // text from the first underscore on is removed before the lookup in the comma-separated
       // list. For example, with decname "N1,REF", segment "N1_2" is looked up as "N1" and
       // matches.
       if (m_decNames == null) return false;
       if (m_decNames.equals("*")) return true;
       int index = segment.indexOf('_');
       if (index != -1) segment = segment.substring(0, index);
       return Str.lookup(m_decNames, segment, ',') != -1;
    }

    public boolean toXML() {
       // toXML and fromXML are both false while m_direction is 0, before a conversion starts and
       // after it ends.
       return m_direction == 1;
    }

    public boolean fromXML() {
       return m_direction == -1;
    }

    public char getAutoDetectHIPAA() {
       return m_autodetectHIPAA;
    }

    public void setAutoDetectHIPAA(char c) {
        m_autodetectHIPAA = c;
    }

    public boolean hasAutoFill() {
        // 'b' always allows auto-fill. Otherwise m_auto is compared with 't' when converting to
        // XML and with 'f' in every other state; so with auto=t it is allowed only in the to-XML
        // direction.
        return m_auto == 'b' || m_auto == (m_direction == 1 ? 't' : 'f');
    }

    public boolean canAutoFill(Segment sg, Address a) {
        // The tag comes from the dialect using the segment name and the address's position, sub
        // and tri parts. Because the pattern is anchored with ^( and )$, find() succeeds only when
        // the whole tag matches one of the listed alternatives.
        if (!hasAutoFill()) return false;
        if (m_noAutoFill == null) return true;
        String s = sg.name();

        Dialect d = sg.getDialect();
        String e = d.tag(s, a.getPos(), a.getSub(), a.getTri(), null);
        if (m_noAutoFill.matcher(e).find()) return false;
        return true;
    }

    void setNamedLoops(boolean useNamedLoops) {
        m_loopNames = useNamedLoops;
    }

    public boolean getNamedLoops() {
        // Loop names are used when HIPAA detection is set to 'l', when reorder=n, or when the
        // loopnames parameter is true.
        return m_autodetectHIPAA == 'l' || m_reorder == 'n' || m_loopNames;
    }

    public String getForcedDialect() {
    	return m_forcedDialect;
    }

    public String getForcedVersion() {
    	return m_forcedVersion;
    }

    public String getForcedMessage() {
    	return m_forcedMessage;
    }

    public int getForcedSyntax() {
       return m_forcedSyntax;
    }

    public int newSegnum() {
        // The listener sees the new number before the caller gets it, and next() reads it back
        // through getSegnum.
        ++m_segnum;
        if (m_edipl != null) m_edipl.notifyNewSegment(m_segnum);
        return m_segnum;
    }

    public int getSegnum() {
        return m_segnum;
    }

    public Symbol getSymbol() {
        return m_symbol;
    }

    public Charset getCharset() {
        return m_charset;
    }

    void newSymbolAndCharset() throws ConverterException {
       // The Charset is built over the new Symbol, so the Symbol has to be created first; next()
       // calls this once per to-XML run before opening the reader.
       m_symbol = new Symbol(this);
       m_charset = new Charset(this, m_symbol);
    }

    public int getCentury() {
        return m_century;
    }

    public Extender getExtender() {
        return m_extender;
    }


    /**
     * Returns the setup segment mode taken from the "setup" parameter: b, f, n, t or d (default).
     */
    public char getEmitSetupSegment() {
        return m_dosetupseg;
    }

    public int getSegmentWrap() {
        return m_segmentWrap;
    }


    /**
     * Tests whether the SEF flags of the extender contain "ND".
     */
    public boolean hasSEFFlag(String flag) {
       return (m_extender != null && m_extender.getSEFFlags() != null && Str.in(m_extender.getSEFFlags(), "ND", ','));
    }

    protected static void append(StrBuilder sb, String option, String type, String args) {
        // Adds one option description line of the form option|type|description|args, using a
        // newline as the separator between lines. For example, option "len", type "bool" and args
        // "yes,no" give "len|bool|" followed by the translation of edi.len, then "|yes,no".
        if (sb.length() > 0) sb.append('\n');
        sb.append(option);
        sb.append('|');
        sb.append(type);
        sb.append('|');
        sb.append(Translate.format("edi." + option));
        sb.append('|');
        sb.append(args);
    }

    /**
     * Reads the adapter parameters into fields. The order matters: the extender is chosen first
     * because it can prepend its converter URL; decode and field are read before indent, whose
     * default depends on them; hipaa comes before dialect, and version before message, so the
     * later ones can override. An empty parameter usually leaves the field's current value in
     * place.
     */
    public void updateParams() throws IOException {

       String s;
       Extender configExtender = null;

       // SEF processing.
       if (getConfiguration() != null) {
          // get SEF, which may have been set from the ConverterFactory
          configExtender = getConfiguration().getExtender();
       }
       // A user parameter wins over an extender supplied by the configuration; when both exist the
       // conflict is reported and the user extender is still loaded.
       s = getAdapterParam("user");
       if (!AdapterHelpers.isEmpty(s)) {
          if (configExtender != null) {
             // Can't handle both extender and user parms
             error(88, null);
          }
          try {
             m_extender = Repository.getExtender(s, true);
          } catch (SEFParserException sefpe) {
             fatal(182, sefpe, URIProperties.getURIPropertiesContext("user"), sefpe.getMessage());
          }
       } else {
          m_extender = configExtender;
       }
       // An extender can name a converter URL, which is prepended to the configuration URL before
       // the remaining parameters are read.
       if (m_extender != null) {
          String urlFromSEF = m_extender.getConverterUrl();
          if (urlFromSEF != null) {
              prependConfigUrl(urlFromSEF);
          }
       }

       // Handle 'val' param
       parseValidateUriProperty();

       // Handle 'decode' param
       s = getAdapterParam("decode");
       if (!AdapterHelpers.isEmpty(s)) setDecodeProperty(s);

       // Handle 'value' param
       s = getAdapterParam("value");
       // An empty value parameter selects text, so decode=text without value=attribute always
       // reaches the check below and is rejected with an exception.
       if (AdapterHelpers.isEmpty(s)) setValueProperty("text");
       else setValueProperty(s);

       // Check location
       if (m_valueLocation == EDI.VALUE_TO_TEXT && m_decodeLocation == EDI.DECODE_TO_TEXT)
          throw new ConverterException(Translate.format("edi.edi!24"));

       // Handle field
       s = getAdapterParam("field");
       if (!AdapterHelpers.isEmpty(s)) setFieldProperty(AdapterHelpers.isTrue(s));

       // Handle len param
       s = getAdapterParam("len");
       if (!AdapterHelpers.isEmpty(s)) setCheckLength(AdapterHelpers.isTrue(s));

       // Handle seg param
       s = getAdapterParam("seg");
       if (!AdapterHelpers.isEmpty(s)) m_strictOrdering = AdapterHelpers.isTrue(s);

       // Handle tbl param
       s = getAdapterParam("tbl");
       if (!AdapterHelpers.isEmpty(s)) setCheckCodelist(AdapterHelpers.isTrue(s));

       // Handle typ param
       s = getAdapterParam("typ");
       if (!AdapterHelpers.isEmpty(s)) setCheckType(AdapterHelpers.isTrue(s));

       // Handle opt param
       s = getAdapterParam("opt");
       if (!AdapterHelpers.isEmpty(s)) m_optionalize = AdapterHelpers.isTrue(s);

        // Handle intra param
       s = getAdapterParam("intra");
       if (!AdapterHelpers.isEmpty(s)) m_checkIntraSegmentConstraints = AdapterHelpers.isTrue(s);

       // Handle eol param
       s = getAdapterParam("eol");
       if (!AdapterHelpers.isEmpty(s)) {
          // Only the first character is checked for n or y; anything else is read as a number, so
          // "80" gives 80 and "5000" is clamped to 1024.
          switch (s.charAt(0)) {
             case 'n' :
             case 'N' :
                 m_segmentWrap = 0;
                 break;
             case 'y' :
             case 'Y' :
                 m_segmentWrap = -1;
                 break;
             default :
                m_segmentWrap = Numbers.toInteger(s);
                m_segmentWrap = Math.min(Math.max(m_segmentWrap, -1), 1024);
          }
       }

        // Handle noautofill param/regular expression
        s = getAdapterParam("noautofill");
        if (!AdapterHelpers.isEmpty(s)) {
            // Builds an uppercase alternation regex from a comma-separated list of tags. Letters
            // are uppercased, digits, hyphens and underscores are kept, dots are escaped, commas
            // become alternation bars and other characters are dropped. For example "n1*,ref.01"
            // becomes ^(N1.*|REF\.01)$.
            char buf[] = new char[(s.length() << 5)];
            int pos = 0;
            buf[pos++] = '^';
            buf[pos++] = '(';
            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                if (c >= 'A' && c <= 'Z') buf[pos++] = c;
                else if (c >= 'a' && c <= 'z') buf[pos++] = (char)(c - 'a' + 'A');
                else if (c >= '0' && c <= '9') buf[pos++] = c;
                else if (c == '-' || c == '_') buf[pos++] = c;
                else if (c == '.') {
                    buf[pos++] = '\\';
                    buf[pos++] = '.';
                }
                else if (c == ',' && pos > 0) buf[pos++] = '|';
                else if (c == '*' && pos > 0 && buf[pos - 1] != '|') {
                    // A star becomes ".*" unless it directly follows a comma, in which case it is
                    // dropped; a leading star such as "*X" gives ^(.*X)$.
                    buf[pos++] = '.';
                    buf[pos++] = '*';
                }
            }
            // The buffer is sized at 32 characters per input character, while each input character
            // produces at most two, so the start, end and anchor characters always fit.
            buf[pos++] = ')';
            buf[pos++] = '$';
            while (pos > 0 && buf[pos - 1] == '|') --pos;
            if (buf.length > 4) {
                try {
                    // Only the filled part of the buffer is compiled; a pattern that fails to
                    // compile is reported as fatal together with the original parameter text.
                    m_noAutoFill = Pattern.compile(new String(buf, 0, pos));
                }
                catch (PatternSyntaxException pse) {
                    fatal(164, URIProperties.getURIPropertiesContext("noautofill"), s);
                }
            }
        }

       // Handle clean param
       s = getAdapterParam("clean");
       if (!AdapterHelpers.isEmpty(s)) {
          // First letter n, t or f picks never, to-XML only or from-XML only; any other non-empty
          // value means both directions.
          switch (s.charAt(0)) {
             case 'n' :
             case 'N' :
                 m_clean = 'n';
                 break;
             case 't' :
             case 'T' :
                 m_clean = 't';
                 break;
             case 'f' :
             case 'F' :
                 m_clean = 'f';
                 break;
             default :
                 m_clean = 'b';
          }
       }

       // Handle group param
       s = getAdapterParam("group");
       // A true value selects WRAP_YES and a value starting with A or a selects WRAP_ALWAYS; any
       // other value, including false, leaves the current mode.
       if (AdapterHelpers.isTrue(s)) m_groupMsgs = WRAP_YES;
       else if (!AdapterHelpers.isEmpty(s) && "Aa".indexOf(s.charAt(0)) > -1) {
          m_groupMsgs = WRAP_ALWAYS;
       }

       // Handle leading param, whether to trim off leading zeros in numbers
       s = getAdapterParam("leading");
       if (!AdapterHelpers.isEmpty(s)) m_leadingZeros = AdapterHelpers.isTrue(s);



       // Handle iso param
       s = getAdapterParam("iso");
       if (!AdapterHelpers.isEmpty(s)) m_isoDateTime = AdapterHelpers.isTrue(s);

       // Handle hexpand param, whether to expand hex escapes
       s = getAdapterParam("hexpand");
       if (!AdapterHelpers.isEmpty(s)) m_expandHexEscape = AdapterHelpers.isTrue(s);

        // Handle cexpand param
          s = getAdapterParam("cexpand");
          if (!AdapterHelpers.isEmpty(s)) {
              switch (s.charAt(0)) {
                case 'n':  case 'N':  case 'o': case 'O':
                    // n and o are kept lowercased; any other non-empty value means 'y'.
                    m_expandCodedElements = Character.toLowerCase(s.charAt(0));
                    break;
                default: m_expandCodedElements = 'y';
              }
          }

       // Handle strip param, whether to strip off comments
       s = getAdapterParam("strip");
       if (!AdapterHelpers.isEmpty(s)) m_stripComments = AdapterHelpers.isTrue(s);

       // Handle hipaa param
       s = getAdapterParam("hipaa");
       if (!AdapterHelpers.isEmpty(s)) {
          switch (s.charAt(0)) {
             case 'y' :
             case 'Y' :
             case 'l' :
             case 'L' :
                 // y and l are kept lowercased and anything else disables detection; a forced
                 // HIPAA dialect can later raise 'n' to 'y'.
                 m_autodetectHIPAA = Character.toLowerCase(s.charAt(0));
                 break;
             default :
                 m_autodetectHIPAA = 'n';
          }
       }

       // Handle ldate param
       s = getAdapterParam("ldate");
       if (!AdapterHelpers.isEmpty(s)) {
          switch (s.charAt(0)) {
             case 'h' :
             case 'H' :
             case 'c' :
             case 'C' :
             case 'e' :
             case 'E' :
             case 'p' :
             case 'P' :
                 // Only h, c, e and p are kept, lowercased; any other first letter falls back to
                 // 'h'.
                 m_ldate = Character.toLowerCase(s.charAt(0));
                 break;
             default :
                 m_ldate = 'h';
          }
       }

       // Handle empty param
       s = getAdapterParam("empty");
       if (!AdapterHelpers.isEmpty(s)) {
          switch (s.charAt(0)) {
             case 'a' :
             case 'A' :
             case 'q' :
             case 'Q' :
             case 'e' :
             case 'E' :
                 // Only a, q and e are kept, lowercased; any other first letter falls back to 'a'.
                 m_empty = Character.toLowerCase(s.charAt(0));
                 break;
             default : m_empty = 'a';
          }
       }
       // Handle rtrim param
       s = getAdapterParam("rtrim");
       if (!AdapterHelpers.isEmpty(s)) {
          switch (s.charAt(0)) {
             case '1' :
             case '2' :
             case '3' :
             case 'p' :
             case 'P' :
                 // 1, 2, 3 or p as first letter start at '1'. A '2' anywhere then gives '2', and a
                 // '3' anywhere wins over both, so "p23" gives '3'. n and a are kept lowercased,
                 // and any other value gives 'y'.
                 m_rtrim = '1';
                 if (s.indexOf('2') != -1) m_rtrim = '2';
                 if (s.indexOf('3') != -1) m_rtrim = '3';
                 break;
             case 'n' :
             case 'N' :
             case 'a' :
             case 'A' :
                 m_rtrim = Character.toLowerCase(s.charAt(0));
                 break;
             default :
                  m_rtrim = 'y';
          }
       }

        // Handle ZZs param
       s = getAdapterParam("zz");
       if (!AdapterHelpers.isEmpty(s)) {
          switch (s.charAt(0)) {
             case 'd' :
             case 'D' :
             case 'm' :
             case 'M' :
             case 'a' :
             case 'A' :
                 // d, m and a are kept lowercased; any other first letter gives 'n'.
                 m_whichZZs = Character.toLowerCase(s.charAt(0));
                 break;
             default :
                  m_whichZZs = 'n';
          }
       }

       // Handle nochange param
       s = getAdapterParam("nochange");
       if (!AdapterHelpers.isEmpty(s)) {
          switch (s.charAt(0)) {
             case 's':
             case 'S':
                 // Only a value starting with s keeps 's'; every other non-empty value gives 'f'.
                 m_noChangeFill = 's';
                 break;
             default :
                  m_noChangeFill = 'f';
          }
       }

 // Handle reorder param
       s = getAdapterParam("reorder");
       if (!AdapterHelpers.isEmpty(s)) {
          switch (s.charAt(0)) {
             case 'n' :
             case 'N' :
                 // n and s are kept; every other non-empty value returns to 'a'.
                 m_reorder = 'n';
                 break;
             case 's':
             case 'S':
                 m_reorder = 's';
                 break;
             default :
                  m_reorder = 'a';
          }
       }

      // Handle compress param
       s = getAdapterParam("compress");
       if (!AdapterHelpers.isEmpty(s)) {
          switch (s.charAt(0)) {
             case 'r' :
             case 'R' :
                 // Only r enables compression; any other non-empty value gives 'n'.
                 m_compression = 'r';
                 break;
             default :
                  m_compression = 'n';
          }
       }

      // Handle match param
       s = getAdapterParam("match");
       if (!AdapterHelpers.isEmpty(s)) m_matchInputCount = AdapterHelpers.isTrue(s);

      // Handle sign param
       s = getAdapterParam("sign");
       if (!AdapterHelpers.isEmpty(s)) m_usePlusSign = AdapterHelpers.isTrue(s);

     // Handle decname param
       s = getAdapterParam("decname");
       if (!AdapterHelpers.isEmpty(s)) m_decNames = s.trim();

      // Handle cent param
       s = getAdapterParam("cent");
       if (AdapterHelpers.isEmpty(s)) m_century = 80;
       else
           m_century = Math.min(99, Math.max(0, Numbers.toInteger(s)));

       // Handle setup param
       s = getAdapterParam("setup");
       if (!AdapterHelpers.isEmpty(s)) {
          switch (s.charAt(0)) {
             case 'n':
             case 'N':
                  // y and f both select 'f'; any unrecognized letter gives 'd'.
                  m_dosetupseg ='n';
                  break;
             case 'f':
             case 'y':
             case 'Y':
             case 'F':
                  m_dosetupseg ='f';
                  break;
             case 'b':
             case 'B':
                  m_dosetupseg ='b';
                  break;
             case 't':
             case 'T':
                  m_dosetupseg ='t';
                  break;
             default:
                  m_dosetupseg = 'd';
          }
       }

       // Handle count param
       s = getAdapterParam("count");
       if (!AdapterHelpers.isEmpty(s)) {
          switch (s.charAt(0)) {
             case 'y' :
             case 'Y' :
             case 't' :
             case 'T' :
                 // y or t select strict counts and m selects multi; any other non-empty value,
                 // including n, ignores counts.
                 m_strictCounts = EDI_COUNTS_STRICT;
                 break;
             case 'm' :
             case 'M' :
                 m_strictCounts = EDI_COUNTS_MULTI;
                 break;
             default :
                 m_strictCounts = EDI_COUNTS_IGNORE;
          }
       }

       // Handle long params
       s = getAdapterParam("long");
       if (!AdapterHelpers.isEmpty(s))
       switch (s.charAt(0)) {
          case 'y' :
          case 'Y' :
              // y and e both mean long element names only, s means long segment names only and a
              // means both. Any other value turns on element names when it reads as true, and
              // segment names stay short.
              m_elementLong = true;
              m_segmentLong = false;
              break;
          case 'n' :
          case 'N' :
              m_elementLong = false;
              m_segmentLong = false;
              break;
          case 's' :
          case 'S' :
              m_elementLong = false;
              m_segmentLong = true;
              break;
          case 'e' :
          case 'E' :
              m_elementLong = true;
              m_segmentLong = false;
              break;
          case 'a' :
          case 'A' :
              m_elementLong = true;
              m_segmentLong = true;
              break;
          default :
              m_elementLong = AdapterHelpers.isTrue(s);
              m_segmentLong = false;
      }

       // Handle indent param
       s = getAdapterParam("indent");
       if (!AdapterHelpers.isEmpty(s)) {
           m_indent = AdapterHelpers.isTrue(s);
       } else {
           // With no indent parameter, indentation is off only when both decode=no and field=no
           // were given, since neither comments nor long fields are then written.
           if (m_explicitDecodeNo && m_explicitFieldNo)
               m_indent = false;
           else
           m_indent = true;
       }

       // Handle strict param
       s = getAdapterParam("strict");
       if (!AdapterHelpers.isEmpty(s)) setCheckStrict(AdapterHelpers.isTrue(s));

       // Handle auto param
       s = getAdapterParam("auto");
       if (!AdapterHelpers.isEmpty(s)) {
          switch (s.charAt(0)) {
             case 'n' :
             case 'N' :
                 m_auto = 'n';
                 break;
             case 't' :
             case 'T' :
                 m_auto = 't';
                 break;
             case 'f' :
             case 'F' :
                 m_auto = 'f';
                 break;
             default :
                 m_auto = 'b';
          }
       }

       // handle toobig param
       s = getAdapterParam("toobig");
       if (!AdapterHelpers.isEmpty(s)) {
          // For example, toobig=5 gives 10 and toobig=99999 gives 32766.
          m_toobig = Math.min(Math.max(Numbers.toInteger(s), 10), 32766);
       }

       // Handle loop-prefix param
       s = getAdapterParam("loop-prefix");
       if (!AdapterHelpers.isEmpty(s)) m_loopPrefix = AdapterHelpers.isTrue(s);

       // Handle named-loops param
       s = getAdapterParam("loopnames");
       if (!AdapterHelpers.isEmpty(s)) m_loopNames = AdapterHelpers.isTrue(s);


       // Handle dialect param
       s = getAdapterParam("dialect");

       // The checks below test m_forcedDialect even when the parameter is empty, so they also
       // apply to a dialect value kept from earlier.
       if (!AdapterHelpers.isEmpty(s)) m_forcedDialect = s.toUpperCase().trim();
       if ("DOD".equals(m_forcedDialect)) {
          error(152, getContext(), m_forcedDialect);
        } else if ("SWIFT".equals(m_forcedDialect)) {
          error(151, getContext(), m_forcedDialect);
        }
        // Forcing the HIPAA dialect turns detection on as 'y', but does not override an explicit
        // 'l'.
        if ("HIPAA".equals(m_forcedDialect) && m_autodetectHIPAA == 'n') m_autodetectHIPAA = 'y';


       // Handle version param
       s = getAdapterParam("version");
       if (!AdapterHelpers.isEmpty(s)) m_forcedVersion = s.toUpperCase().trim();

       // Handle message param, optionally followed by "/version"
       s = getAdapterParam("message");
       if (!AdapterHelpers.isEmpty(s)) {
          s = s.toUpperCase().trim();
          int slash = s.indexOf('/');
          // The split happens only when the slash has text on both sides: "ABC/V2" gives message
          // "ABC" and version "V2" (overriding the version parameter), while "ABC/" and "/V2" stay
          // whole as the message.
          if (slash > 0 && slash < (s.length() - 1)) {
             m_forcedVersion = s.substring(slash + 1);
             s = s.substring(0, slash);
          }
          m_forcedMessage = s;
       }

      // Handle syntax param
       s = getAdapterParam("syntax");
       if (!AdapterHelpers.isEmpty(s)) m_forcedSyntax = Numbers.toInteger(s);

        // Handle ta1 param
        s = getAdapterParam("ta1");
        if (!AdapterHelpers.isEmpty(s)) {
            switch (s.charAt(0)) {
            case 'a':
            case 'A':
                m_acknowledgementWithTA1 = 'a';
                break;
            case 'y':
            case 'Y':
                m_acknowledgementWithTA1 = 'y';
                break;
            default:
                m_acknowledgementWithTA1 = 'n';
                break;
            }
        }

        // Handle the errors to ignore.
        parseIgnoreUriProperty();

       // Handle the namespace URI parameters.
       parseNamespaceUriProperties();
    }

    private Calendar m_date;

    public synchronized Calendar getDate() {
       // Created once and then reused, so every date written in one run agrees; in debug mode
       // fixed fields are set so that generated dates are the same on every run.
       if (m_date == null) {
          m_date = Calendar.getInstance();
          if (getDebug()) {
             m_date.set(Calendar.YEAR, 2007);
             m_date.set(Calendar.MONTH, Calendar.JUNE);
             m_date.set(Calendar.DAY_OF_MONTH, 5);
             m_date.set(Calendar.HOUR_OF_DAY, 4);
             m_date.set(Calendar.MINUTE, 3);
             m_date.set(Calendar.SECOND, 2);
             m_date.set(Calendar.MILLISECOND, 10);
          }
       }
       return m_date;
    }

    public void setDate(Calendar date) {
       m_date = date;
    }

    /**
     * Handle the namespace URI parameters "prefix" and "uri".
     * An empty parameter leaves the corresponding value unset.
     */
    protected void parseNamespaceUriProperties() {

       // An empty prefix or uri becomes null here; firstSegment later turns null into an interned
       // empty string and declares a namespace only if either value is non-empty.
       String s = getAdapterParam("prefix");
       m_namespacePrefix = AdapterHelpers.isEmpty(s) ? null : s;
       s = getAdapterParam("uri");
       m_namespaceUri = AdapterHelpers.isEmpty(s) ? null : s;
    }

    /**
     * Handle the val parameter.
     */
    protected void parseValidateUriProperty() {
       String s = getAdapterParam("val");
       if (!AdapterHelpers.isEmpty(s)) m_validate = AdapterHelpers.isTrue(s);
    }

    String[] getRemappedGroupTag(Dialect dialect, String message, String tag, int suffix) {

        // Returns {name, original tag}; the second entry is non-null only when renaming, prefixing
        // or the loop suffix map changed the name. A rename looks up "message_tag" first and,
        // without a loop prefix, the bare tag; a renamed tag gets no loop prefix.
        String newName = tag;
        String userTag = null;

        boolean applySuffix = true;

        // First, see if the rename map has an entry for the group tag, qualified by message.
        if (m_extender != null) {
           Map<String,String> renameMap = m_extender.getRenameMap();
           if (renameMap != null) {
              String s;
              if ((s = renameMap.get(message + "_" + newName)) != null) {
                  newName = s;
                  userTag = tag;
                  applySuffix = false;
              } else {
                  if (!getLoopPrefix()) { // Without a loop prefix, the unqualified group tag may be renamed too.
                      if ((s = renameMap.get(newName)) != null) {
                          newName = s;
                          userTag = tag;
                          applySuffix = false;
                      }
                  }
              }
           }
        }

        // Then, prefix the group if no user remapping has been applied and loopprefix is on
        if (applySuffix && getLoopPrefix() && (newName.startsWith("GROUP_") || newName.startsWith("UNIQUE_")))  {
            // For example, message M, tag GROUP_2, loop prefix on and no rename give the formatted
            // message tag followed by "_GROUP_2".
            newName = dialect.formatMessageTag(message) + "_" + newName;
            userTag = tag;
        }

        // Finally, apply suffix if necessary.
        Map<String,String[]> mm;
        // A suffix of -1 appends "_1" only when the loop suffix map has an entry for
        // "message_tag". A positive suffix is always appended, even after a rename, so GROUP_2
        // with suffix 3 becomes GROUP_2_3. Zero appends nothing.
        if (suffix == -1 && m_extender != null && (mm = m_extender.getLoopSuffixMap()) != null && mm.get(message + "_" + tag) != null) {
              newName += "_1";
              userTag = tag;
        }
        else if (suffix > 0) {
            newName += "_" + suffix;
        }

        // Only names recorded with their original tag are interned; a name changed only by a
        // positive suffix is returned as built.
        if (userTag != null) newName = getNameTable().internString(newName);
        return new String[]{newName, userTag};
    }

    String[] getRemappedTag(Dialect dialect, String tag) {

        if (m_extender != null) {
           Map<String,String> renameMap = m_extender.getRenameMap();
           if (renameMap != null) {
               String nn = tag;
               int k = nn.indexOf('-');
               // Anything from the first hyphen is dropped before the lookup, so "N1-01" is looked
               // up as "N1"; without a rename the tag returns unchanged with a null second entry.
               if (k != -1) nn = nn.substring(0,k); // trim pos values
               nn = renameMap.get(nn);
               if (nn != null) {
                   nn = getNameTable().internString(nn);
                   return new String[]{nn, tag};
               }
           }
        }
        return new String[]{tag, null};
    }


    /**
     * Map one tag name to another, case-sensitive.
     *
     */
    public String doRename(String name) {
        String result;
        Map<String,String> renameMap;
        // Returns null rather than the input when no rename applies, so callers can tell whether a
        // mapping exists; a found name is interned.
        if (m_extender != null && (renameMap = m_extender.getRenameMap()) != null &&

            (result = renameMap.get(name)) != null) {

            return getNameTable().internString(result);
        }
        return null;
    }

    /**
     * Map a value to another, case-sensitive.
     *
     */
    public MapCode getMapCode(String mapTag) {
        Map<String,MapCode> mapCodesMap;
        if ((m_extender != null) && (mapCodesMap = m_extender.getMapCodesMap()) != null) {
            return mapCodesMap.get(mapTag);
        }
        return null;
    }

    /**
     * Returns an iterator over all mapping tags
     */
    @SuppressWarnings("unchecked")
    Iterator<String> getMappedCodesIterator() {
        Map<String,MapCode> mapCodesMap;

        if ((m_extender != null) && (mapCodesMap = m_extender.getMapCodesMap()) != null) {
            // Without an extender or a code map this returns a shared empty iterator, so callers
            // need no null check.
            return mapCodesMap.keySet().iterator();
        } else {
            return (Iterator<String>) NullIterator.INSTANCE;
        }
    }

    Map<String,String[]> getLoopSuffixMap(String message) {
        Map<String,String[]> mm;
        // Returns the whole suffix map, not just the message's entry, and only when it has a key
        // for the message; otherwise null.
        if (m_extender != null && (mm = m_extender.getLoopSuffixMap()) != null &&
           mm.containsKey(message))
           return mm;
        else
           return null;
    }

    public boolean getClean() {
       // Follows the same rule as hasAutoFill: 'b' always cleans, otherwise m_clean is compared
       // with 't' while converting to XML and with 'f' in any other state.
       return (m_clean == 'b' || m_clean == (m_direction == 1 ? 't' : 'f'));
    }

    public Tokenizer getEDITokenizer() {
       return m_ediTokenizer;
    }

    void setEDITokenizer(Tokenizer val) {
       m_ediTokenizer = val;
    }

    public Parser getParser() {
       return m_sr;
    }

    public UnoBuffer getUnoBuffer() {
      return getParser().getUnoBuffer();
    }

    public Dialect getDialect() {
        // Parser first, then handler, then the Flags used for schema generation; null before any
        // of them exists.
        if (null != m_sr) { return m_sr.getDialect(); }
        if (null != m_handler) { return m_handler.getDialect(); }
        if (null != m_flags) return m_flags.getDialect();
        return null;
    }

    public boolean getCopyMessageToErrorReport() {
        // Without a parser, which only the to-XML direction creates through next(), the message is
        // never copied.
        if (getParser() == null) return false;
        Dialect dialect = getDialect();
        if (dialect == null) return false;
        return dialect.getCopyMessageToErrorReport();
    }

    public boolean isFirstSegmentAHeader() {
      return true;
    }
    public boolean isLastSegmentATrailer() {
      return true;
    }

    private StrBuilder m_unparsedSegment = null;

    private AnalyzeReport m_analyzeReport;

    @Override
    public void setConverterListener(ConverterListener cl) {
        super.setConverterListener(cl);
        // Keeps a typed reference so newSegnum can report segment numbers.
        if (cl instanceof EDIParserListener) m_edipl = (EDIParserListener)cl;
    }

    public void setAnalyzeReport(AnalyzeReport ar) {
       m_analyzeReport = ar;
    }

    public AnalyzeReport getAnalyzeReport() {
       return m_analyzeReport;
    }

    public boolean usingAnalyzeReport() {
       return m_analyzeReport != null;
    }

    @Override
    public void initToXml(XWriter writer) {
       // Resets per-run state: direction to XML, segment count zero, generator writers cleared and
       // the parser dropped so next() builds a new one and reads the parameters again.
       m_direction = 1;
       m_segnum = 0;
       m_xw = writer;
       m_xsd = null;
       m_qw = null;
       m_hw = null;
       m_bof = true;
       m_sr = null;
    }

    /**
     * Writes the next segment as XML; without an XML writer the schema generators are run instead.
     * @return false once the input is exhausted.
     */
    @Override
    public boolean next() throws Exception {
       // Without an XML writer, as after initToXsd, the call goes to the generators and returns
       // false after one pass.
       if (m_xw == null) return nextXsd();
       newSegnum();
       int segnum = getSegnum();
       SegWrapper sw;
       boolean first;
       if (m_bof) {
          // Parameters have to be read before the indent setting, Symbol, Charset and reader are
          // used.
          updateParams();
          if (!getIndent()) m_xw.indent(false, 0, ' ', null);
          newSymbolAndCharset();
          UnoReader r;
          // Binary data needs a byte source, so a character source is fatal; a character source is
          // wrapped directly, and a byte source is decoded using the encoding parameter.
          if (requiresBinaryData()) {
             if (isSourceACharacterStream()) fatal(140, null);
             r = new UnoReader(this, getSourceAsByteStream(), null);
          } else if (isSourceACharacterStream()) {
             r = new UnoReader(this, getSourceAsCharacterStream());
          } else {
             r = new UnoReader(this, getSourceAsByteStream(), getAdapterParam("encoding"));
          }
          newParser(r);
          m_bof = false;
          sw = firstSegment();
          first = true;
       } else {
          // Segments are fetched by the number newSegnum just assigned and released after writing.
          sw = m_sr.getSegment(segnum);
          first = false;
       }
       // The end of input closes the document and resets the direction, so the caller stops when
       // false is returned.
       if (sw == null) {
          lastSegment();
          return false;
       }
       // A segment marked for skipping in the analyze report is still counted and released but
       // produces no XML.
       if (!skipSegment(segnum)) {
          try {
             // The check for the end of a message runs before writing every segment except the
             // first, using the segment name without its suffix.
             if (!first) m_sr.getDialect().checkMessageEnd(HandlerBase.prefixOnly(sw.getName()), m_xw, null);
             sw.setDialect(m_sr.getDialect());
             sw.getSegment().writeXML(m_xw);
          } catch (SAXException saxe) {
             // close the stream, but report the original failure
             try {
                // Closes the output so the written part is ended, ignoring any second failure, and
                // then rethrows the original exception.
                m_xw.endStream();
             } catch (SAXException e) {}
             throw saxe;
          }
       }
       m_sr.releaseSegment(segnum);
       return true;
    }

    // Reads the first segment, sets up tokenizer and namespace, and starts the root element.
    private SegWrapper firstSegment() throws Exception {
       // Symbol settings from the parameters have to be applied before segment 1 is read; an empty
       // input returns null, so no root element is started.
       m_symbol.assignFromURI(this);
       SegWrapper sw = m_sr.getSegment(1);
       if (sw == null) return null;
       setEDITokenizer(getDialect().createEDITokenizer(this));
       // Long names need the name the parser reports, so without one both modes are turned off for
       // the run.
       if ((getElementLong() || getSegmentLong()) && m_sr.getName() == null) {
          m_elementLong = false;
          m_segmentLong = false;
       }
       if (getDialect() instanceof EDIFACT) {
          ((EDIFACT) getDialect()).initialSegmentCheck(sw.getBuffer());
       }
       // Namespace values are interned as empty strings when unset, which keeps the length test
       // below and the name table consistent.
       m_namespacePrefix = getNameTable().internString(m_namespacePrefix == null ? "" : m_namespacePrefix);
       m_namespaceUri = getNameTable().internString(m_namespaceUri == null ? "" : m_namespaceUri);
       if (m_namespacePrefix.length() + m_namespaceUri.length() > 0) {
          m_xw.namespace(m_namespacePrefix, m_namespaceUri);
       }
       // The root element takes the parser's name, or EDI when there is none, and any setup
       // segment is written inside it.
       String root = getNameTable().internString(m_sr.getName() == null ? "EDI" : m_sr.getName());
       m_xw.startElement(root);
       if (m_sr.getDialect() != null) m_sr.getDialect().writeSetupSegment(m_xw);
       return sw;
    }

    // Checks for a missing trailer, then closes the XML output.
    private void lastSegment() throws Exception {
       Dialect dialect = m_sr.getDialect();
       // Multi-occurrence counts still open at the end of input are reported against the current
       // segment.
       if (dialect.getCursor().multiCheckRemaining()) {
          error(130, dialect.currentSegmentContext());
       }
       String last = dialect.current() == null ? "" : dialect.current().name();
       // A missing trailer is reported only when the last segment is not a trailer, auto-fill is
       // off or autoFinale returned false, strict checks are on, and the dialect needs a trailer
       // and is inside an interchange.
       if (!dialect.isFinale(last) && (!hasAutoFill() || !dialect.autoFinale(m_xw, m_segnum)) && getChecksStrict()
             && dialect.needsFinale() && dialect.isInInterchange()) {
          error(1084, null);
       }
       // The dialect ends its stream before the writer leaves all open elements, and the direction
       // then returns to idle.
       dialect.endStream(m_xw);
       m_xw.leave(0);
       m_direction = 0;
    }

    protected XWriter m_xsd = null;
    protected Writer m_qw = null;
    protected XWriter m_hw = null;
    protected XWriter m_ew = null;
    protected Flags m_flags = null;


    private UnoWriter m_nativeOutput;
    private OutputStream m_binaryOutputStream;

    @Override
    protected void initToXsd(XWriter xw, Writer qw, XWriter hw, XWriter ew)
        throws InternalConverterError, IOException, Exception {
        // Clearing m_xw sends next() to nextXsd. A non-null sample writer switches generation from
        // schema to sample, and the schema writer is wrapped so names go through the name table.
        m_xw = null;
        m_xsd = null;
        m_qw = qw;
        m_hw = hw;
        m_ew = ew; //this is for the sample (non null means for sample instead of xsd)
        if (xw != null) m_xsd = new XWriterInterner(xw, getNameTable());
    }

    protected boolean nextXsd() throws Exception {
      // Only the first call reads the parameters and builds Flags. The writers are cleared while
      // Flags is constructed and then restored for the generators.
      if (m_flags == null) {
          updateParams();
          XWriter savedWriter = m_xsd;
          Writer savedQW = m_qw;
          XWriter savedHW = m_hw;
          XWriter savedEW = m_ew;
          m_xsd = null; m_qw = null; m_hw = null; m_ew = null;
          m_flags = new Flags(this);
          m_xw = null;
          m_xsd = savedWriter;
          m_qw = savedQW;
          m_hw = savedHW;
          m_ew = savedEW;
      }
      // All generators run in this single call; afterwards the schema stream is ended, the writers
      // are cleared, and false is returned so generation stops.
      m_flags.getDialect().callGenerators(m_xsd, m_qw, m_hw, m_ew, m_flags);
      if (m_xsd != null) m_xsd.endStream(); m_xsd = null; m_qw = null; m_hw = null; m_ew = null;
      return false;
    }

    /**
     * Returns whether a sample instance document should be generated.
     * @return Whether a sample instance document should be generated.
     */
    boolean isSampleGeneration() {
        // True only while a sample writer was passed to initToXsd.
        return m_ew != null;
    }

    public boolean useSample() {
       try {
        // A sample is used when a real source exists and at least one of dialect, message or
        // version is missing; any exception while checking counts as false.
        return getSource() != null && !(getSource() instanceof Smart.NullSource) &&
        (AdapterHelpers.isEmpty(getAdapterParam("dialect")) || AdapterHelpers.isEmpty(getAdapterParam("message")) || AdapterHelpers.isEmpty(getAdapterParam("version")));
      } catch (Exception e) { return false; }
    }

    @Override
    protected XHandler getXHandlerImpl() throws IOException {
      // Starts a from-XML run: direction -1, segment count zero, output writer reset, and a new
      // Handler that getDialect then consults.
      m_direction = -1;
      m_segnum = 0;
      m_nativeOutput = null;
      m_handler = new Handler(this);
      return m_handler;
    }

    UnoWriter getNativeOutput() throws ConverterException, IOException {
        // Created on first use and cached until completed(). Binary output refuses a character
        // result; a character result is wrapped directly, and a byte result is encoded with the
        // encoding parameter.
        if (m_nativeOutput == null) {
            if (requiresBinaryData()) {
                if (isResultACharacterStream()) fatal(141, null);
                m_nativeOutput = new UnoWriter(this, getResultAsByteStream(), null);
            } else {
               if (isResultACharacterStream()) {
                  m_nativeOutput = new UnoWriter(this, getResultAsCharacterStream());
               } else {
                  m_nativeOutput = new UnoWriter(this, getResultAsByteStream(), getAdapterParam("encoding"));
               }
            }
        }
        return m_nativeOutput;
    }

    public OutputStream getBinaryOutputStream() {
       if (m_binaryOutputStream == null) {
           // Valid only after getNativeOutput has created the writer; completed() clears that
           // writer and this cached stream.
           m_binaryOutputStream = m_nativeOutput.getBinaryOutputStream();
       }
       return m_binaryOutputStream;
    }

    void completed() throws IOException {
       // Drops the cached writer and stream so the next run creates new ones, signals that input
       // is finished, and returns the direction to idle.
       m_nativeOutput = null;
       m_binaryOutputStream = null;
       OnInputFinished();
       m_direction = 0; // done
    }

    public String unknown(String element, Address address, String item) {
        // Returns null without a dialect, a current segment or an EDI listener; otherwise the
        // listener receives the segment name and address parts and can supply a replacement for
        // the unknown code list value.
        Dialect dialect = getDialect(); if (dialect == null) return null;
        Segment sg = dialect.current(); if (sg  == null) return null;
        EDIConverterListener edicl = getEDIConverterListener();
        if (edicl != null)
           return edicl.unknownCodelistValue(sg.name(), address.getPos(), address.getSub(), address.getTri(), address.getRep1(), element, item);
        return null;
    }

    int invalid(char c) {
        EDIConverterListener edicl = getEDIConverterListener();
        // -1 tells the caller that no listener handled the invalid character.
        if (edicl != null)
           return edicl.invalidCharacter(c, getCharset().forced());
        return -1;
    }


//***************************************************************************

    protected StrBuilder getLocalErrorInfo(Dialect dialect, int errno, EDIContext context) throws IOException {
        String local = null;
        // Looks up the dialect's "TE" resource from the most specific key to the most general:
        // tag-errno, tag, segment-errno, segment, errno, then "unspecified". The first hit is
        // returned as a new buffer; with no resource or no hit the result is null.
        Bag xte = dialect.getResource(dialect.getCode() + "TE", "ALL", null, false);
        if (xte != null) {
            local = xte.get(context.getTag() + "-" + errno);
            if (null == local) {
                local = xte.get(context.getTag());
            }
            if (null == local) {
               local = xte.get(context.getSegmentName() + "-" + errno);
            }
            if (null == local) {
               local = xte.get(context.getSegmentName());
            }
            if (null == local)
               local = xte.get("" + errno);
            if (null == local)
               local = xte.get("unspecified");
        }
        return (null == local) ? null : new StrBuilder(local);
    }

    private boolean isWarning(StrBuilder localErrorInfo) {
        if (localErrorInfo == null) return false;
        // A leading "*W" marks a warning; it and a following comma are removed in place, so
        // "*W,TBL,CODE" leaves "TBL,CODE" for the native code helpers.
        if (localErrorInfo.startsWith("*W")) {
            localErrorInfo.delete(0,2);
            if (localErrorInfo.startsWith(",")) {
                localErrorInfo.deleteCharAt(0);
            }
            return true;
        }
        return false;
    }

    private String getNativeCode(StrBuilder localErrorInfo) {

      // The text after the first comma is the native code and the text before it is the table, so
      // "TBL,CODE" gives table TBL and code CODE; no comma, or a comma at the start, gives null.
      int commaLoc = localErrorInfo.indexOf(',');
      if (commaLoc > 0) {
         return localErrorInfo.substring(commaLoc+1);
      }
      return null;
    }

    private String getNativeTable(StrBuilder localErrorInfo) {

      int commaLoc = localErrorInfo.indexOf(',');
      if (commaLoc > 0) {
         return localErrorInfo.substring(0, commaLoc);
      }
      return null;
    }


//***************************************************************************

    @Override
    public void error(int errno, ConverterContext context, String... args) throws ConverterException {

        // The ignore list is parsed lazily because errors can arise before updateParams runs. The
        // masked error number indexes it, and numbers beyond its length are never ignored.
        if (m_ignoreError == null) parseIgnoreUriProperty();
        if (m_ignoreError.length > (errno & Erc.MASK) && m_ignoreError[errno & Erc.MASK]) return;

        Dialect dialect = getDialect();
        if (context == null) context = getContext();

        // Only HL7 consults the resource table here; an entry starting with *W turns the error
        // into a warning, and a lookup failure falls through to a normal error.
        if (dialect instanceof HL7) {
            // test whether this error is configured as a warning...
            try {
                StrBuilder localErrorInfo = getLocalErrorInfo(dialect, errno, (EDIContext) context);
                if (isWarning(localErrorInfo)) {
                    warning(errno, context, args);
                    return;
                }
            }
            catch (IOException ioe) {}
        }

        // Builds the message with severity E and passes it to the exception-based error method.
        ConverterException ce = errorBuilder(errno, context, 'E', null, args);
        error(ce);
    }

//***************************************************************************

    private boolean m_inErrorBuilder;

    @Override
    public ConverterException errorBuilder(int errno, ConverterContext context, char severity, Throwable cause, String... args) {

       // A nested call made while a message is being built returns null instead of recursing; the
       // flag is cleared in finally even if building throws.
       if (m_inErrorBuilder) return null;
       m_inErrorBuilder = true;
       try {
          return errorBuilderStateful(errno, context, severity, cause, args);
       } finally {
          m_inErrorBuilder = false;
       }
    }

    protected ConverterException errorBuilderStateful(int errno, ConverterContext cc, char severity, Throwable cause, String... args) {

        Dialect dialect = getDialect();


        EDIContext context = null;
        Segment sg = null;

        // Segment details are taken only from an EDI context; when it names neither a segment nor
        // a segment name, the dialect's current segment is used.
        if (cc instanceof EDIContext) {
            context = (EDIContext)cc;
            sg = context.getSegment();
            if (sg == null && context.getSegmentName() == null && dialect != null) {
                sg = dialect.current();
            }
        }

        // The masked number goes into the code and the stored error, while the full number selects
        // the message text and explanation.
        int baseErrno = errno & Erc.MASK;
        StrBuilder localErrorInfo = null;

        if (dialect != null && context != null) {
           try {
              localErrorInfo = getLocalErrorInfo(dialect, errno, context);
              if (isWarning(localErrorInfo)) {
                 severity = 'W';
              }
           } catch (IOException ioe) { }
        }
        // An empty buffer stands in for a missing table entry, so the native code checks below
        // simply find no comma.
        if (localErrorInfo == null) localErrorInfo = new StrBuilder(0);

        StrBuilder msg = new StrBuilder(250);
        String eol = System.getProperty("line.separator");
        // The header has the form "[DDE", the severity letter, the masked number formatted by
        // Numbers.toString with width 4, "] " and a severity label; the code stored later is taken
        // from characters 1 to 8 of this text.
        msg.append("[DDE" + severity);
        msg.append(Numbers.toString(baseErrno, 10, 4));
        msg.append("] ");
        switch (severity) {
            case 'F':
                msg.append("FATAL ERROR"); msg.append(' ');
                break;
            case 'E':
                msg.append("ERROR"); msg.append(' ');
                break;
            case 'W':
                msg.append("WARNING"); msg.append(' ');
                break;
        }

        msg.append(Translate.format("edi.error."+Integer.toString(errno), args));
        msg.append(eol);

        if (dialect != null) {

            msg.append("  Dialect: ").append(dialect.getName()).append(eol);
            if (dialect.getVersionInfo().formatErrorMessage(dialect, msg)) msg.append(eol);
            if (dialect.getMessageType() != null) msg.append("  Message: ").append(dialect.getMessageType()).append(eol);
        }

        String seg = null;
        if (context != null) {
            seg = context.getSegmentName();
        }

        // Without a segment name from the context, the text of a segment that could not be parsed
        // is preferred over the parser's current buffer, and its start supplies the name.
        StrBuilder seg2 = null;
        if (seg == null) {
            if (m_unparsedSegment != null) seg2 = m_unparsedSegment;
            else if (m_sr != null) seg2 = m_sr.getBuffer();
            if (seg2 != null) seg = Parser.getBufferInitial(seg2);
        }

        cc.formatErrorMessage(msg);

        if (getNativeCode(localErrorInfo) != null) {
           msg.append("  Native error: ").append(getNativeCode(localErrorInfo)).append(", in table: ").append(getNativeTable(localErrorInfo)).append(eol);
        }

        // get the long message...
        String explanation = getErrorExplanationString(errno);
        // The explanation is the part of the edi.long resource after the bar, wrapped to the
        // message's line length; an empty explanation adds nothing.
        if (explanation.length() > 0) {
          msg.append(eol);
          msg.append(StrBuilder.wrapTo(explanation, msg.getMaxLineLength()));
        }


        // Without an EDI context only a plain ConverterException with the message and code can be
        // built.
        if (context == null) {

            ConverterException ce;

            if (cause == null) ce = new ConverterException(msg.toString());
            else ce = new ConverterException(msg.toString(), cause);

            ce.setErrorCode(msg.substring(1, 9));
            return ce;
        }

        EDIConverterException edice;

        if (cause == null) {
            edice = new EDIConverterException(msg.toString(), context);
        }
        else {
            edice = new EDIConverterException(msg.toString(), cause, context);
        }

        edice.setParameters(args);

        // The element name comes from the segment and context, so an error without a segment
        // object carries no element.
        String code = (sg == null) ? null : sg.elementNameForError(context);
        if (null != dialect) {
            edice.setTransactionSet(dialect.getMessageType());
            edice.setVersion(null);
            edice.setDialect(dialect);
        }

        if (context.getOffset() >= 0) edice.setOffset(context.getOffset());
        if (context.getLineNum() > 0) edice.setDataLine(context.getLineNum());
        if (context.getSegnum() > 0) edice.setLine(context.getErrorLine());
        if (context.getLoopName() != null) edice.setLoopName(context.getLoopName());

        // Segment details are set from the most specific source available: the buffer text first,
        // then the parsed segment with its token and value when the context has a token address,
        // otherwise the text of the segment that could not be parsed or the segment name.
        if (seg2 != null) edice.setSegment(seg2);
        if (sg != null) {
            edice.setSegment(sg);
            if (context.hasTokenAddress()) {
                edice.setToken(sg.getEnclosingToken(context));
                edice.setData(sg.getTokenValue(context.getAddress()));
            }
        } else if (m_unparsedSegment != null) {
            edice.setSegment(m_unparsedSegment);
        } else if (seg != null) {
            edice.setSegment(seg);
        }

        if (code != null) edice.setElement(code);
        edice.setError(baseErrno);
        edice.setSeverity(severity);
        if (getNativeCode(localErrorInfo) != null) edice.setNativeError(getNativeTable(localErrorInfo), getNativeCode(localErrorInfo));

        // The exception's code is computed only after all the fields it may depend on have been
        // set.
        edice.calculateErrorCode();
        return edice;
    }

    public static String getErrorCorrectionString(int errno) {
        try {
            String corrections = Translate.format("edi.long."+errno);

            // The edi.long resource holds the correction before a bar and the explanation after
            // it. Literal backslash-n pairs become newlines. Without a bar there is no correction
            // and the whole text is the explanation; a missing resource gives an empty string for
            // both.
            int barLoc = corrections.indexOf('|');
            if (barLoc < 0) return "";

            return corrections.substring(0, barLoc).replaceAll("\\\\n", "\n");

        } catch (Exception e) {
            return "";
        }
    }

    public static String getErrorExplanationString(int errno) {
        String explanation = "";
        try {
            explanation = Translate.format("edi.long."+errno);
            int barLoc = explanation.indexOf('|');
            if (barLoc >= 0)
              explanation = explanation.substring(barLoc+1).replaceAll("\\\\n", "\n");
            else
              explanation = explanation.replaceAll("\\\\n", "\n");

            return explanation;
        } catch (Exception e) {
            return "";
        }
    }


//***************************************************************************

    IContextProvider m_contextProvider;
    Stack<IContextProvider> m_contextProviderStack;


    @Override
    public void setContextProvider(IContextProvider provider) {
       // Setting a provider pushes the one it replaces, and resetContextProvider pops it back, so
       // calls have to be paired in nested order.
       if (m_contextProvider != null) {
          if (m_contextProviderStack == null) {
             m_contextProviderStack = new Stack<IContextProvider>();
          }
          m_contextProviderStack.push(m_contextProvider);
       }
       m_contextProvider = provider;
    }

    @Override
    public void resetContextProvider() {
       // With nothing stacked the provider is cleared, so getContext falls back to the dialect.
       if (m_contextProviderStack != null && !m_contextProviderStack.isEmpty()) {
          m_contextProvider = m_contextProviderStack.pop();
       } else {
          m_contextProvider = null;
       }
    }

    @Override
    public EDIContext getContext() {

       // The current provider is used first, then the dialect's current segment context, and
       // finally one shared empty context.
       if (m_contextProvider != null) {
           return m_contextProvider.getContext();
       } else {
           Dialect dialect = getDialect();
           if (dialect != null) {
              return dialect.currentSegmentContext();
           }
       }
       return createInstanceEmptyContext();
    }

    private EDIContext m_instanceContext;

    public synchronized EDIContext createInstanceEmptyContext() {
       // The empty context is created once and reused by every call on this adapter.
       if (m_instanceContext == null) m_instanceContext = new EDIContext();
       return m_instanceContext;
    }

    public boolean skipSegment(int segnum) {
        // Without an analyze report no segment is skipped.
        return (null != m_analyzeReport && m_analyzeReport.skipSegment(segnum));
    }

}
