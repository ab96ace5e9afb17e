/*
 * Reads and writes the CARGO EDI dialect. sniff recognizes slash-separated, line-oriented input,
 * installs a CARGO segmenter and tokenizer, and builds the dialect, which loads segment,
 * composite, element and message tables from the Repository for one fixed version. As segments
 * arrive, deduceContext reacts to MAH, SMI and EMT. The SMI handling resolves the message type and
 * package, sets the message prefix and loads that message's groups. Later structure lookups and
 * segment-name mapping depend on that prefix. typecheck and match validate element values against
 * character classes, special code patterns, code lists and the AWB check digit. Static helpers
 * resolve message/package versions from the cross-reference table and emit schemas, templates and
 * message listings.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoContext;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoHandler;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoSegment;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoSegmenter;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoTokenTree;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoTokenizer;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.IContextProvider;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.SortableMap;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

public class CARGO extends Dialect {
	/**
	 * Message type to message name, loaded from the "CMB"/"ALL" resource by loadDictionary;
	 * contextSMI and isMessageElement use it to decide whether a type is known.
	 */
	private Bag m_allMessagesBag;
	/**
	 * Message name, optionally with "/package", mapped to a comma-separated list of versions;
	 * loaded from "CMX"/"ALL" and read by getAcceptableVersions.
	 */
	private Bag m_xrefMessagesBag;
	/**
	 * Filled lazily from the "CMS-ALL" table on the first call to getSupportedVersion, then
	 * reused.
	 */
	private Bag m_supportedMessagesBag;
	/**
	 * Message type taken from the most recent SMI, or "XXX" when that type was unknown; stays null
	 * until an SMI is processed.
	 */
	private String m_messagePrefix;

	// maximum message and segment sizes
	public final static int MAXIMUM_MESSAGE_SIZE = 1600;
	public final static int MAXIMUM_SEGMENT_SIZE = 69;

	protected static final int POS = 0;
	protected static final int POSREP = 1;
	protected static final int SUB = 2;
	protected static final int SUBREP = 3;
	protected static final int TRI = 4;
	/**
	 * The single version used for segments, composites, elements, code lists and the message
	 * version; getVersions returns it.
	 */
	static final String CargoIMP_Version = "27";
	/**
	 * Separates message type from package, as in "ABC/2"; a value with no separator means package
	 * "0".
	 */
	static final char CARGO_VERSION_SEP = '/';
	static final char CARGO_VERSION_SEP_IN_XMLTAG = '_';
	static final int MAX_MESSAGE_SUFFIX = 20;

	public static final String CRLF = "\r\n";
	public static final String THE_END = "EMT";

	/**
	 * Order matters here: the base dialect must be set up before the version table is loaded. The
	 * IOException from loadDictionary is wrapped so that callers see only ConverterException.
	 */
	public CARGO(EDI edi, UnoWriter printer, Parser parser) throws ConverterException {
		super(edi, printer, parser);

		ConverterFactory.isAuthorized(7);

		edi.setCheckType(true);
		m_edi.getCharset().setRepetoir("P");

		try {
			// Passing a null message name loads only the shared segment, composite and element
			// tables and the two message bags; no message groups are loaded yet.
			loadDictionary(null, null, null); // load version table
		} catch (IOException ex) {
			throw new ConverterException(ex);
		}
	}

	public CARGO() throws ConverterException {
		this(new EDI(), null, null);
	}

	public String getName() {
		return "CARGO";
	}

	public char getCode() {
		return 'C';
	}

	int getTagDigits() {
		return 0;
	}

	/**
	 * Only an SMI segment starts a message; the prefix returned is whatever the last contextSMI
	 * call stored.
	 */
	String getMessageStart(Segment seg) throws ConverterException {
		if (!"SMI".equals(seg.name())) {
			return null;
		}
		return m_messagePrefix;
	}

	String getSegmentName(StrBuilder ediRecord) {
		// Throws on every call; this dialect never derives segment names through this path.
		throw new InternalConverterError("CARGO.getSegmentName should never be called");
	}

	String getMessageEnd(Segment seg) {
		return null;
	}

	/**
	 * Closes the current XML element only for the EMT tag and only when a writer is present;
	 * messageEnd must not be null because equals is called on it.
	 */
	public void checkMessageEnd(String messageEnd, XWriter xw, UnoWriter uw)
			throws Exception {
		if (messageEnd.equals(THE_END) && xw != null)
			xw.endElement();

	}

	public String getMessagePrefix() {
		return m_messagePrefix;
	}

	/**
	 * The current segment is recorded for every segment, so getStructure and getInternalSegname
	 * can use it; only SMI segments are passed on to the base class store.
	 */
	void memoryStore(Segment segment) {
		m_current = segment;
		if ("SMI".equals(segment.name())) {
			super.memoryStore(segment);
		}
	}

	EDITokenizer createEDITokenizer(EDI edi) {
		return new CargoTokenizer(edi, this);
	}

	/**
	 * The context handler runs before m_context is set, so contextSMI completes its dictionary
	 * loading first; any other segment resets the context to 0.
	 */
	void deduceContext(Segment seg) throws IOException {
		// MAH opens the interchange, SMI starts a message, EMT closes the interchange

		if (("MAH".equals(seg.name()))) {
			contextMAH((CargoSegment) seg);
			m_context = 17;

		} else if ("SMI".equals(seg.name())) {
			contextSMI((CargoSegment) seg);
			m_context = 49;
		} else if ("EMT".equals(seg.name())) {
			contextEMT((CargoSegment) seg);
			m_context = 16;
		} else
			m_context = 0;

	}

	private void contextMAH(CargoSegment seg) {
		// MAH clears the message type so that getStructure falls back to unsuffixed tags until the
		// next SMI.
		setMessageType(null);
		setMessageVersion(CargoIMP_Version);
	}

	private void contextEMT(CargoSegment seg) {
	}

	/**
	 * Message type comes from token address {1,1} and the version from {3,1}. An empty type
	 * returns without changing any state. An unknown type is reported (E104) and replaced by "XXX"
	 * with package "0". If no "CGB-<package>-<type>" table exists, E103 is reported and the
	 * message switches to the supported version from "CMS-ALL".
	 */
	private void contextSMI(CargoSegment seg) throws IOException {

		/* set message type */
		String sMessageType = seg.getTokenValue(new int[] { 1, 1 });
		String sMessageVer = seg.getTokenValue(new int[] { 3, 1 });
		if (AdapterHelpers.isEmpty(sMessageType))
			return;
		String message = composeMessage(sMessageType, sMessageVer);
		String sPackage = getMessageSuffix(message);
		String sMessageName = m_allMessagesBag.get(sMessageType);
		/* If specified message type is not in the List of supported messages */
		if (sMessageName == null) {
			m_edi.error(Erc.E104, new CargoContext(seg), sMessageType);
			sMessageType = "XXX";
			sPackage = "0";
			message = composeMessage(sMessageType, sPackage);
			sMessageName = m_allMessagesBag.get(sMessageType);
		}
		// For example, type "ABC" with version "2" gives message "ABC/2" and package "2", so this
		// looks up "CGB-2-ABC".
		if (Repository.getVersionedTable("CGB-" + sPackage + "-" + sMessageType) == null) {
			String supportedVersion = getSupportedVersion(sMessageType);
			m_edi.error(Erc.E103, new CargoContext(seg), message, supportedVersion);
			message = supportedVersion;
			sPackage = getMessageSuffix(message);
		}

		setMessageType(message);
		// The prefix is set from the type, not from the substituted supported version, so its type
		// part stays the one read from the segment or "XXX".
		m_messagePrefix = sMessageType;
		setMessageVersion(CargoIMP_Version);
		setMessageName(sMessageName);
		setCodeListVersion(CargoIMP_Version);
		loadMessageDictionary(CargoIMP_Version, sMessageType, sPackage);
	}

	/**
	 * Builds a dotted name from positive indices: ("NAM", 2, 3) gives "NAM.2.3", ("NAM", 2, 0)
	 * gives "NAM.2", and b is ignored when a is 0 or negative.
	 */
	public String composeName(String name, int a, int b, int c) {
		StrBuilder buf = new StrBuilder();
		buf.append(name);
		if (a > 0) {
			buf.append('.');
			buf.append(a);
			if (b > 0) {
				buf.append('.');
				buf.append(b);
			}
		}
		return buf.toString();

	}

	boolean isGroupStart(String segname) {
		return false;
	}

	boolean isGroupEnd(String segname) {
		return false;
	}

	boolean isMessageEnd(String segname) {
		return THE_END.equals(segname);
	}

	boolean isMessageStart(String segname) {
		return "SMI".equals(segname);
	}

	boolean isFinale(String segname) {
		return false;
	}

	public static boolean isRepeat(String name) {
		return name != null
				&& (name.equals("REPEAT") || name.startsWith("REPEAT_"));
	}

	/**
	 * "REPEAT" counts as 1; any other name goes to AdapterHelpers.toInteger with the index of its
	 * underscore, so the caller should first test it with isRepeat.
	 */
	public static int fromRepeat(String name) {
		if ("REPEAT".equals(name))
			return 1;
		else
			return AdapterHelpers.toInteger(name, name.indexOf('_'));
	}

	/**
	 * Inverse of fromRepeat for the count 1 and the "REPEAT_n" form: 1 gives "REPEAT", 3 gives
	 * "REPEAT_3".
	 */
	public static String toRepeat(int n) {
		return (n == 1) ? "REPEAT" : "REPEAT_" + n;
	}

	public boolean isMessageElement(String foundSegName,
			boolean segmentSPecifiedInRequest) {
		// Only the found name is checked, against the keys of the all-messages bag.
		return m_allMessagesBag.containsKey(foundSegName);
	}

	/* Dialect impl */
	boolean needsFinale() {
		return false;
	}

	boolean autoFinale(XWriter gen, int context) {
		return true;
	}


    public int[] decomposeTagToAddr(StrBuilder tag)
    {
		return decomposeDottedTagToAddr (tag);
   }

	public String createSegmentTag(String segname) {
		return this.getExternalSegname(segname);
	}

	public String formatMessageTag(String msgTag)
	{
		return getMessagePrefix(msgTag);
	}

     public char[] notifySeparators()
	 {
		 // The version separator and the hyphen are reported as the separators this dialect
		 // reserves.
		 return new char[] { CARGO_VERSION_SEP, '-' };
	 }

	/**
	 * A version such as "27/3" is split into version "27" and package "3"; with no separator the
	 * package is "0". The groups are loaded first, then the base definition is returned.
	 */
	public MessageDefinition getMessageDefinition(String msgname, String version, boolean incLevel) throws IOException {
		int p = version.indexOf(CARGO_VERSION_SEP);
		String pkg;
		if (p < 0) {
			pkg = "0";
		} else {
			pkg = version.substring(p + 1);
			version = version.substring(0, p);
		}
		loadGroups("CGB", pkg, version, 2);
		return getMessageDefinition();
	}

    public void loadSegmentCache (String segName) throws IOException 
    {
        loadSegments("CSB", segName, 2);
    }
    public void loadCompositeCache (String codeElement) throws IOException 
    {
        loadComposites("CCB", codeElement, 2);
    }
    public void loadElementCache(String code) throws IOException 
    {
	 	loadElements("CEB", code, 2);
    }
    public void loadMessageCache(String messageVer, String messageName) throws IOException
    {
		loadMessages("CMB", messageVer, 2);   
    }

	public String getMessageStartName() {
		return "SMI";
	}

	public String getMessageEndName() {
		return "";
	}

	public boolean isStructureReadonly() {
		return true;
	}

	/**
	 * Cross-reference entries take precedence; types missing from the bag fall back to the base
	 * dialect's answer.
	 */
	public String getAcceptableVersions(String msgType) {
		String bagVals = (String) m_xrefMessagesBag.get(msgType);
		if (bagVals == null)
			return super.getAcceptableVersions(msgType);
		else
			return bagVals;
	}

	/**
	 * Returns null when the type has no entry in "CMS-ALL".
	 */
	private String getSupportedVersion(String sMessageType) throws IOException {
		if (m_supportedMessagesBag == null)
			m_supportedMessagesBag = Repository.getVersionedTable("CMS-ALL");
		return (String) m_supportedMessagesBag.get(sMessageType);
	}

	/*
	 * Dialect override for static methods
	 */
	static Dialect sniff(UnoBuffer buffer, Parser parser)
			throws IOException {
		boolean cargo = false;
		// skip initial whitespace characters
		int ptr = 0;
		// Spaces, tabs, CR, LF and NUL before the first segment are skipped.
		while (" \t\r\n\0".indexOf((char) buffer.peekChar(ptr)) >= 0)
			ptr += 1;

		int n = 5;
		char[] pchFirst5 = new char[n];
		// Five characters are peeked without consuming input, so the caller can still read from
		// the start of the buffer.
		if (-1 == buffer.peek(pchFirst5, ptr))
			throw new ConverterException("Premature EOF found in the initial segment in the input.");

		// Validate first characters: a three-letter tag followed by '/' and a digit, or by a line end
		if (pchFirst5.length == 5 &&
		    ((pchFirst5[0]>='A') && (pchFirst5[0]<='Z')) && ((pchFirst5[1]>='A') && (pchFirst5[1]<='Z'))  &&
			 ((pchFirst5[2]>='A') && (pchFirst5[2]<='Z')) && (pchFirst5[3]=='/') && 
			  (pchFirst5[4]>'0') && (pchFirst5[4]<='9' ))
			cargo = true;
		else if (pchFirst5.length >= 4 &&
		    ((pchFirst5[0]>='A') && (pchFirst5[0]<='Z')) && ((pchFirst5[1]>='A') && (pchFirst5[1]<='Z'))  &&
		     ((pchFirst5[2]>='A') && (pchFirst5[2]<='Z')) && ((pchFirst5[3]=='\r') || (pchFirst5[3]=='\n')))
			cargo = true;
		else if (pchFirst5.length >= 4 &&
				 (((pchFirst5[0]=='Q') && ((pchFirst5[1]>='A') && (pchFirst5[1]<='Z')) && (pchFirst5[2]==' ')  )) )
			cargo = true;
		else {
			// A line starting with '.' must follow within the first MAX_SEGMENT_LENGTH characters
			final int MAX_SEGMENT_LENGTH = 70;
			// The match must begin after position 0 and within the first 70 characters; both CRLF
			// and bare LF line ends count.
			if ((0 < buffer.indexOf("\r\n.", 0, MAX_SEGMENT_LENGTH)) ||
				(0 < buffer.indexOf("\n.", 0, MAX_SEGMENT_LENGTH)))
				cargo = true;
		}

		if (!cargo) {
			return null;
		}
		// The segmenter is installed and separator hints are given before the dialect is built, so
		// parsing uses '/' between elements and CR between segments.
		parser.setSegmenter(new CargoSegmenter(parser.getEDI(), buffer));
		Symbol symbol = parser.getSymbol();
		symbol.hintElement('/');
		symbol.hintSegment('\r');
		return new CARGO(parser.getEDI(), null, parser);
	}

	public static boolean isEOLFollowedBy (UnoBuffer buffer, String s, int ptr)
		throws IOException
	{
	    // An optional CR followed by a required LF and then s: "\r\nSMI" and "\nSMI" both match
	    // "SMI", but a lone "\r" before "SMI" does not.
	    if (buffer.peekChar(ptr)=='\r')
			ptr++;
		return (buffer.peekChar(ptr)=='\n' && buffer.starts(s,ptr+1));
	}

	public static boolean isEOL(UnoBuffer buffer, int ptr)
	    throws IOException
	{
		return(buffer.peekChar(ptr)=='\r' || buffer.peekChar(ptr)=='\n');
	}

	/**
	 * Skips at most one CR and then at most one LF, returning ptr unchanged when neither is
	 * present; "\r\n" advances by 2.
	 */
	public static int  skipEOL (UnoBuffer buffer, int ptr)
		throws IOException
	{
	    if (buffer.peekChar(ptr)=='\r')
			ptr++;
	    if (buffer.peekChar(ptr)=='\n')
			ptr++;
		return ptr;
	}

    public static boolean isEOL (StrBuilder buf,int ptr)
    {
		return(buf.charAt(ptr)=='\r' || buf.charAt(ptr)=='\n');
	}

	public static int skipEOL (StrBuilder buf, int ptr)
	{
	    if (buf.charAt(ptr)=='\r')
			ptr++;
	    if (buf.charAt(ptr)=='\n')
			ptr++;
		return ptr;
	}

	/* ----------------------------CARGO related ------------------------------*/
	private String m_pendingName = null;

	public void setPendingName(String name) {
		m_pendingName = name;
	}

	public String getPendingName() {
		return m_pendingName;
	}

	/**
	 * Code of the element whose value typecheck tests with checkAWBCheckDigit.
	 */
	public final static String AWB_SERIALNUM = "113";

	public String getExternalTypes() {
		return "A,NM,AN,R,TX";
	}

	/**
	 * A type holding '*' becomes "ID" plus the text from the star on, so "a*5" gives "ID*5".
	 * Otherwise the first character maps a→A, n→NM, m→AN, t→TX, r→R, and anything else is returned
	 * unchanged. The argument must not be empty.
	 */
	public String translateInternalToExternalType (String internalType)
	{
		int pos = internalType.indexOf('*');
		if (pos >= 0) {
			return "ID"+internalType.substring(pos);
		}
		switch (internalType.charAt(0)) {
			case 'a':
				return "A";
			case 'n':
				return "NM";
			case 'm':
				return "AN";
			case 't':
				return "TX";
			case 'r':
				return "R";
			default:
				return internalType;
		}
	}

	/** Translates an external type to a SAX extender name */
	static public String translateExternalToExtenderType (String externalType)
	{
				// Maps the external names back to the one-letter internal codes; any unrecognized
				// name, including null, gives "s".
				if ("A".equals(externalType))
			return "a";
		else if ("AN".equals(externalType))
			return "m";
		else if ("NM".equals(externalType))
			return "n";
		else if ("R".equals(externalType))
			return "r";
		else if ("TX".equals(externalType))
			return "t";
		else
			return "s";
	}

	public String[] typecheck(boolean ZConvert, IContextProvider provider, Runtype table,
			String datum) throws ConverterException {
		// Null becomes "" and surrounding whitespace is removed before any check, and the trimmed
		// value is what gets returned.
		datum = (datum == null) ? "" : datum.trim(); // clear any surrounding
		// whitespace

		if (ZConvert) {
			// With ZConvert set, length errors are reported against the runtype's minimum and
			// maximum, and checking continues so several errors can be raised for one value.
			if (datum.length() < table.minimum()) {
				m_edi.error(Erc.E6 + Erc.E1024, provider.getContext(), ""
						+ datum.length(), table.minimum() + "");
			}
			if (datum.length() > table.maximum()) {
				m_edi.error(Erc.E5 + Erc.E1024, provider.getContext(), ""
						+ datum.length(), table.maximum() + "");
			}
			char ch = table.type().charAt(0);
			int lenMatched;
			switch (ch) {
			case 'a':
			case 'm':
			case 't':
				// For text-like types a code-list subset takes priority over the table check. Only
				// when both pass is the character pattern tested, and the first character that
				// fails is reported with E120.
				if (table.hasSubset()) {
					if (!table.isInCodelistSubset(datum))
						m_edi.error(Erc.E119, provider.getContext(),
								datum, table.getSortedCodelistSubset());
				} else if (!doTableCheck(table, datum))
					m_edi.error(Erc.E8 + Erc.E1024, provider
							.getContext(), datum, table.table(), null, null,
							table.table());

				else if ((lenMatched = match(new StrBuilder(datum), 0,
						table)) < datum.length()) {
					m_edi.error(Erc.E120, provider.getContext(), "" + datum
							.charAt(lenMatched), datum);
				}
				break;

			case 'n':
			case 'r':
				// A numeric value found in the subset skips the pattern test entirely.
				if (table.hasSubset() && table.isInCodelistSubset(datum))
					break;
				if ((lenMatched = match(new StrBuilder(datum), 0,
						table)) < datum.length()) {
					m_edi.error(Erc.E120, provider.getContext(), "" + datum
							.charAt(lenMatched), datum);
				} else if ((datum != null)) {
					// Two or more dots make the first and last index differ: "1.2.3" gives 1 and
					// 3, so E94 is reported, while "1.25" passes.
					if (datum.indexOf('.') != datum.lastIndexOf('.'))
						m_edi.error(Erc.E94 + Erc.E1024, provider
								.getContext(), datum);
				}

				break;
			}
		} else {
			// Without ZConvert only the decimal type gets a check, the repeated-dot test.
			char ch = table.type().charAt(0);
			switch (ch) {
			case 'r':
				if ((datum != null)) {
					if (datum.indexOf('.') != datum.lastIndexOf('.'))
						m_edi.error(Erc.E94, provider.getContext(), datum);
				}
				break;
			}
		}

		// The check digit test runs in both modes, for every value of element 113.
		if ((table.code().equals(AWB_SERIALNUM)) && (!checkAWBCheckDigit(datum)))
			m_edi.error(Erc.E118, provider.getContext(), datum, ""
					+ calcAWBCheckDigit(datum));

		return new String[] { datum, null };
	}

	/**
	 * Returns true when code-list checking is off or the runtype names no table; otherwise false
	 * only when getValue finds no entry for arg. I/O failures are rethrown as ConverterException.
	 */
	public boolean doTableCheck(Runtype table, String arg) throws ConverterException {
		if (!m_edi.getCheckCodelist())
			return true;
		if (table.table() == null)
			return true;
		try {
			if (null == getValue(table.table(), arg, null))
				return false;
		} catch (IOException ex) {
			throw ConverterException.WrapAsConverterException(ex);
		}
		return true;
	}

	/**
	 * This variant checks only for repeated dots when dialectCode begins with 'r', then returns
	 * the trimmed value; a null datum becomes "".
	 */
	String[] typecheck(boolean ZConvert, EDIContext context, String dialectCode, Runtype table, int numIters, int dataType, int lineNo,
			String datum) throws ConverterException {
    	
    	switch (dialectCode.charAt(0)) {
        case 'r':
 			if ((datum != null)) {
				if (datum.indexOf('.') != datum.lastIndexOf('.'))
					m_edi.error(Erc.E94, context, datum);

			}
             break;
        }
        return new String[] { datum == null ? "" : datum.trim(), null };
	}

/*'******************************************************************************************
'*
'* Scans the datum against the pattern of the runtype.
'* <P>In addition:<BR>
'*     - Checks "excluded values"<BR>
'*     - Handles the special codes 725, 512 and 307<HR>
'*
'    datum      - String for scanning
'    kDatum     - index the beginning of where to begin scanning
'    table      - Table that describes the datum
'    return     - Number of characters matching the pattern, 0 if an excluded
'                 value or a special code pattern does not match.
'******************************************************************************************/
	public static int match(StrBuilder datum, int kDatum, Runtype table) {
		// Codes 725 and 512 accept a capital followed by three digits, matching 4 characters, as
		// in "A123", or three digits, matching 3, as in "123"; anything else gives 0. Later
		// characters are not examined.
		if (("725".equals(table.code()))
				|| ("512".equals(table.code())))
			if ((datum.length() - kDatum) >= 4
					&& AdapterHelpers.isCapsLetter(datum.charAt(kDatum))
					&& AdapterHelpers.isDigit(datum.charAt(kDatum + 1))
					&& AdapterHelpers.isDigit(datum.charAt(kDatum + 2))
					&& AdapterHelpers.isDigit(datum.charAt(kDatum + 3))) {
				return 4;
			} else if ((datum.length() - kDatum) >= 3
					&& AdapterHelpers.isDigit(datum.charAt(kDatum))
					&& AdapterHelpers.isDigit(datum.charAt(kDatum + 1))
					&& AdapterHelpers.isDigit(datum.charAt(kDatum + 2))) {
				return 3;
			} else
				return 0;
		else if ("307".equals(table.code())) {
			if ((datum.length() - kDatum) >= 3
					&& AdapterHelpers.isCapsLetter(datum.charAt(kDatum))
					&& AdapterHelpers.isCapsLetter(datum.charAt(kDatum + 1))
					&& AdapterHelpers.isCapsLetter(datum.charAt(kDatum + 2))) {
				return 3;
			} else if ((datum.length() - kDatum) >= 2
					&& (AdapterHelpers.isDigit(datum.charAt(kDatum)) || AdapterHelpers
							.isCapsLetter(datum.charAt(kDatum)))
					&& (AdapterHelpers
							.isDigit(datum.charAt(kDatum + 1)) || AdapterHelpers
							.isCapsLetter(datum.charAt(kDatum + 1)))) {
				return 2;
			} else
				return 0;
		}

		// Any excluded value that the datum begins with, at kDatum, rejects it with 0 before any
		// character is scanned.
		for (Iterator iEx = table.getExcludedValuesIterator(); iEx != null
				&& iEx.hasNext();) {
			if (datum.startsWith((String) iEx.next(), kDatum))
				return 0;
		}

		int n;
		char ch, chContext = table.type().charAt(0);
		int max = table.maximum();

		// Scanning stops at the runtype maximum or at the end of the datum. A class that is not
		// listed below accepts every character. With type 'n', maximum 5 and datum "12a4", the
		// loop returns 2 at the letter.
		for (n = 0; n<max && n+kDatum<datum.length(); n++) {
			ch = datum.charAt(n + kDatum);
		    // The extra string, when present, overrides the class position by position; positions
		    // past its end keep the last class it supplied.
		    if (table.getExtra()!=null && n<table.getExtra().length())
				chContext = table.getExtra().charAt(n);
			switch (chContext) {
			case 'a':
				// alphabet, Capital letter from A to Z
				if (ch < 'A' || ch > 'Z')
					return n;
				break;

			case 't':
				// text, (Capital letter from A to Z) or 0-9, hyphen, period,
				// space
				// slash is legal if the runtype is LIN, item number/changes
				if ((ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9') && ch != '-'
						&& ch != '.' && ch != ' '
						&& !(ch == '/' && table.code().equals("LIN")))
					return n;
				break;

			case 'n':
				// number, 0-9
				if (ch < '0' || ch > '9')
					return n;
				break;

			case 'm':
				// alphanumeric, Capital letter from A to Z or 0-9
				if ((ch < '0' || (ch > '9' && ch < 'A') || ch > 'Z'))
					return n;
				break;

			case 'r':
				// number or decimal point, '.' or 0-9
				if (!((ch >= '0' && ch <= '9') || ch == '.'))
					return n;
				break;

			}
		}
		return n;
	}

	/**
	 * Only 8-character values can pass; the eighth character must equal the digit computed from
	 * the first seven.
	 */
	public static boolean checkAWBCheckDigit(String sBAWB) {
		if (sBAWB.length() != 8)
			return false;
		else
			return calcAWBCheckDigit(sBAWB) == sBAWB.charAt(7);
	}

	/**
	 * The number's remainder mod 7 selects a digit character. If the first seven characters parse
	 * as 1234567, then 1234567 % 7 = 5, so "12345675" passes checkAWBCheckDigit. Values shorter
	 * than 8 are parsed whole.
	 */
	public static char calcAWBCheckDigit(String sBAWB) {
    	int num;
		if (sBAWB.length() >= 8)
			num = AdapterHelpers.toInteger(10, sBAWB, 0, 7);
		else
			num = AdapterHelpers.toInteger(sBAWB);
		String june21 = "0123456";
		return june21.charAt(num % 7);

	}

	String getVerRel(String msgver, String rel) {
		return msgver;
	}

	/**
	 * Takes the part before the first separator: "ABC/2" gives "ABC". A separator at index 0 is
	 * ignored and the whole string is returned.
	 */
	private String getMessagePrefix(String sMessageType) {
		if (sMessageType.indexOf(CARGO_VERSION_SEP) > 0)
			return sMessageType.substring(0, sMessageType
					.indexOf(CARGO_VERSION_SEP));
		else
			return sMessageType;
	}

	/**
	 * Takes the part after the first separator: "ABC/2" gives "2"; with no separator, or one at
	 * index 0, the package is "0".
	 */
	private String getMessageSuffix(String sMessageType) {
		if (sMessageType.indexOf(CARGO_VERSION_SEP) > 0)
			return sMessageType.substring(sMessageType.indexOf(CARGO_VERSION_SEP)+1);
		else
			return "0";
	}

	/**
	 * Empty, null or "0" versions leave the bare type: ("ABC", "0") gives "ABC" and ("ABC", "2")
	 * gives "ABC/2".
	 */
	private String composeMessage(String sMessageType, String sMessageVer) {
		String sPackage;
		if (sMessageVer==null || sMessageVer.length()==0 || sMessageVer.equals("0"))
		    sPackage = sMessageType;
		else
		    sPackage = sMessageType+CARGO_VERSION_SEP+sMessageVer;
		return sPackage;
	}

	/* CARGO.loadDictionary() - Implementation geared for an implementation 
       that loads considerable default structure at startup */
	String[] loadDictionary(String messageType, String messageVer, String messageName) throws IOException {
		// These tables always use the fixed version; the messageType and messageVer arguments do
		// not affect what is loaded.
		loadSegments("CSB", CargoIMP_Version, 2);
		loadComposites("CCB", CargoIMP_Version, 2);
		loadElements("CEB", CargoIMP_Version, 2);

		if (messageName != null)
			loadMessageDictionary(CargoIMP_Version, getMessagePrefix(messageName), getMessageSuffix(messageName));
		m_allMessagesBag = getResource("CMB", "ALL", null,true);
		m_xrefMessagesBag = getResource("CMX", "ALL", null,true);
		return new String[] { null, null };

	}

	private void loadMessageDictionary(String messageType, String messageVer, String sPackage) throws IOException {
		loadGroups("CGB", sPackage, messageVer, 2);
	}

	/*************************************************************************************************************
	'* Based on the specified message and the version, it retrieves a canonical message type and applicability.<BR>
	'<PRE>
	'	sMessageCode  - Message Type form {"NNN" | "NNN/m123" | "GEN" }
	'                   "NNN" is Standard Message Identifier (Type) and /m123 is optional message override version
	'	sParmVer	  - Message Version to be accepted
	'	return		  - Array of {sMessageType,sMessageVer} (or null to indicate
	'		          that no supported combination was found)
	'<PRE>
	'**************************************************************************************************************/
	public static String[] getMessageAndPackageVersion(String sMessageCode, String sParmVer) 
		 throws IOException
	{
		if ( sMessageCode == null )
		   return null;
		
		// "ABC/2" splits into type "ABC" and package "2"; "ABC" alone gives package "0".
		int p = sMessageCode.indexOf(CARGO_VERSION_SEP);
		String sMessageType = (p==-1)? sMessageCode : sMessageCode.substring(0, p);
		String sPackage     = (p==-1)? "0"              : sMessageCode.substring(p+1);

		         
		String sUseVersion = sParmVer;

		Bag bagXrefMsgVers =  Repository.getVersionedTable("CMX-ALL");   
        
		// The whole code, package included, is the key into the cross-reference table.
		String sMessageVers = (String)bagXrefMsgVers.get(sMessageCode);
		if ( sMessageVers != null ) { // If an exact match of Message...
		    // With no requested version, newest picks one from the listed versions; the check that
		    // follows then succeeds whenever newest found one.
		    if (sUseVersion == null)
			    sUseVersion = newest(sMessageType, sPackage, sMessageVers);   // Get the newest version of the message
			if ( sUseVersion == null )  
			   return null; // Package Version requested, not found 

		   if (lookup(sMessageVers, sUseVersion))
		       return combine(sMessageType, sPackage, sUseVersion);
		   else
			   return null; // Message has Package applicability but nothing of the requested version
		}
		
		// ****** Getting here means No resource was found under the requested Message/Package name
        if ( sUseVersion == null )
		   return null;
		
		// Fallback: the first entry, in the bag's iteration order, whose key begins with the type
		// and whose version list contains the requested version. That entry's full name is
		// returned, so a superseding package can stand in for the one requested.
		Iterator i = bagXrefMsgVers.entryIterator();
		while (i.hasNext()) {
		    Map.Entry entry = (Map.Entry)i.next(); 
			String sResName = (String)entry.getKey();
			String sResPkgs = (String)entry.getValue(); // Applicable packages
			if (sResName.startsWith(sMessageType) &&
			    lookup(sResPkgs,sUseVersion))  // Success of finding the substitute/superseded message.  Is its package applicable?
			    return  new String[] {sResName, sUseVersion };
		}

		return null;
	}
		
	private static boolean lookup(String sVers,String sReqVer)
	{
		// The match must be exact, item by item: "2" does not match "12" in the list "12,3".
		String[] vers = Str.split(sVers,',');
		int n;
		for (n=0;n<vers.length; n++)
 	        if (sReqVer.equals(vers[n]))
				return true;
		return false;
	}

	private static String[] combine (String sMessageType,String sPackage, String sReqVer)
	{
		if (sMessageType==null || sPackage==null || sReqVer==null)
			return null;
        // Package "0" is dropped from the name: ("ABC", "0", "27") gives {"ABC", "27"}, while
        // package "2" gives {"ABC/2", "27"}.
        if ("0".equals(sPackage))
			return new String[] {sMessageType,sReqVer};
	    else
			return new String[] {sMessageType +CARGO_VERSION_SEP+ sPackage,sReqVer};
	}

	private static String newest(String sMessageType,String sPackage, String sMessageVers)
	  throws IOException
	{
	    String sResName = sMessageType;
	    if (!"0".equals(sPackage))
			sResName+=CARGO_VERSION_SEP+sPackage;
		
		int n;
		String[] vers = Str.split(sMessageVers,',');
		
		// Scans from the last listed version back to the first and returns the first one whose
		// "CMB-<version>" table holds the message name; returns null when none does.
		for (n=vers.length-1; n>= 0; n--) {
	        Bag bag = Repository.getVersionedTable("CMB-"+vers[n]);
			if (bag!=null && bag.containsKey(sResName))
			    return vers[n];
		}
 	    return null;
	}

//************************************************************************
// Description:  Returns the version handled by this module
//************************************************************************
	public static String getVersions()
	{
		return CargoIMP_Version;
	}

//************************************************************************
// Description:  Returns the messages applicable to the given comma delimited versions
// Returns:      Newline delimited list of "[version]=[message]=[name]" strings
//************************************************************************
public static String getMessages(String sLanguages) 
{
	  try {
		  // A new dialect, with its dictionary load, is built on every call; a ConverterException
		  // is turned into its message text instead of a listing.
		  return new CARGO().getAllMessages(sLanguages);
	  } catch (ConverterException ex) { 
		  return ex.getMessage();
	  }
}
public String getAllMessages(String sLanguages)
{
	// Each item in sLanguages is a version to match against the cross-reference lists.
	String[] languages = Str.split(sLanguages,',');
		Bag bagXrefMsgVers;
	try {
        bagXrefMsgVers = getResource("CMX","ALL",null,true);
	} catch (IOException ex) {
        return ex.getMessage();
 	}
	Bag bagAllMessages;
	try {
        bagAllMessages = getResource("CMB","ALL",null,true);
	} catch (IOException ex) {
        return ex.getMessage();
 	}
	SortableMap lines = new SortableMap();
	int i;
	for (i=0; i<languages.length; i++) {
		Iterator j= bagXrefMsgVers.entryIterator();
		while (j.hasNext()) {
		    Map.Entry entry = (Map.Entry)j.next(); 
			String sResName = (String)entry.getKey();
			// "XXX" is skipped. The list is wrapped in commas so only whole items match: ",2,3,"
			// contains ",3," but not ",1,".
			if (sResName.equals("XXX") || 
				(","+(String)entry.getValue()+",").indexOf(","+languages[i]+",") == -1)
				continue;
			String shortName = sResName;
			int p = sResName.indexOf(CARGO_VERSION_SEP);
			if (p > -1)
			    shortName = shortName.substring(0,p);
			// Keying on "version=name" removes duplicates. The display name is looked up by the
			// part before the separator, so "ABC/2" uses the name stored for "ABC".
			lines.put(languages[i]+"="+sResName, languages[i]+"="+sResName+"="+bagAllMessages.get(shortName));
		}
	}
	
	// After sorting, the lines are joined with '\n', with no trailing newline.
	lines.sort();
	StrBuilder buf = new StrBuilder();
	for (Iterator j=lines.values().iterator();j.hasNext();) {
		if (buf.length()>0)
			buf.append('\n');
	    buf.append((String)j.next());
	}
	return buf.toString();
}

	public static String getSchema(String schemaFile, String templateFile, String user, int sniffFlags, String messageVer, String messageType) throws IOException {

		// The dialect, version, message and optional user are set as adapter parameters before
		// updateParams, so the Flags built below see them.
		EDI edi = new EDI();
		edi.setAdapterParam("dialect", "CARGO");
		edi.setAdapterParam("version", messageVer);
		edi.setAdapterParam("message", messageType);

		if (user != null && user.length() > 0) {
			edi.setAdapterParam("user", user);
		}

		edi.updateParams();

		Flags flags;
		OutputStream schemaStream = null;
		XWriter2Text schemaWriter = null;
		OutputStream templateStream = null;
		OutputStreamWriter templateWriter = null;

		try {
			flags = new Flags(edi);
			flags.setFlagsFromStylus(sniffFlags);

			// Each output is opened only when a path is given; with neither given, nothing is
			// written and "" is still returned.
			if (schemaFile != null && schemaFile.length() > 0) {
				StUrl schemaUrl = StUrl.newInstance(schemaFile);
				schemaStream = FileHelpers.getStaticResolver().createOutputStream(schemaUrl.getCanonical(), null);
				schemaWriter = new XWriter2Text(schemaStream, "UTF-8");
			}

			if (templateFile != null && templateFile.length() > 0) {
				StUrl templateUrl = StUrl.newInstance(templateFile);
				templateStream = FileHelpers.getStaticResolver().createOutputStream(templateUrl.getCanonical(), null);
				templateWriter = new OutputStreamWriter(templateStream, "UTF-8");
			}
			getSchema(schemaWriter, templateWriter, flags);

		} catch (Exception e) {
			// Any failure is returned as text rather than thrown; an empty string means success.
			return e.toString();
		} finally {
			// The inner getSchema flushes the writers before this finally runs, so buffered writer
			// output reaches the streams before they are closed. Flush and close errors are
			// ignored.
			if (schemaStream != null) {
				try {
					schemaStream.flush();
				} catch (IOException ioe) {
				}
				try {
					schemaStream.close();
				} catch (IOException ioe) {
				}
			}

			if (templateStream != null) {
				try {
					templateStream.flush();
				} catch (IOException ioe) {
				}
				try {
					templateStream.close();
				} catch (IOException ioe) {
				}
			}
		}
		return "";
	}

	// Produce Schema or Template, either or both according to flags
	public static void getSchema(XWriter schemaWriter, Writer templateWriter, Flags flags) throws Exception {
		// The flags must name the CARGO dialect, or the cast fails. Only the first message in the
		// sequence is used, and loading it brings in its groups before schema or template output.
		CARGO dialect = (CARGO) flags.getDialect();
		dialect.loadDictionary(null, flags.getVersion(), flags.getMessageSequence()[0].getMessage());

		try {
			if (schemaWriter != null) {
				Schema schema = new Schema(flags);
				schema.emitSchema(schemaWriter);
			}
			if (templateWriter != null) {
				dialect.emitTemplate(templateWriter, flags);
			}
		} finally {
			if (schemaWriter != null) {
				schemaWriter.flush();
			}
			if (templateWriter != null) {
				templateWriter.flush();
			}
		}
	}
	public void emitTemplate(Writer writer, Flags flags) throws IOException {
		Template template = new Template(writer, this, flags);
		template.emitLocals();
		template.emitOpen(getName());
		if (flags.wrapInterchanges())
			template.emitOpen("INTERCHANGE");
		// "ABC/2" gives type "ABC" and version "2"; a bare "ABC" gives version "0", and in that
		// case element 3 is left out of the SMI segment.
		String message = flags.getMessageSequence()[0].getMessage();
		int p = message.indexOf(CARGO_VERSION_SEP);
		String sMessageType = message;
		String sMessageVer;
		if (p == -1) {
			sMessageVer = "0";
		} else {
			sMessageType = message.substring(0, p);
			sMessageVer = message.substring(p + 1);
		}
		template.emitOpen(sMessageType);
		template.startSegment("SMI");
		template.emitElement(1, 0, 0, sMessageType);
		if (p != -1)
			template.emitElement(3, 0, 0, sMessageVer);
		template.endSegment();
		loadGroups("CGB", sMessageVer, sMessageType, 2);
		// The opens and closes are nested: the dialect name, an optional INTERCHANGE, then the
		// message type, closed in reverse so the counts match.
		template.emitBody(1, 0);
		template.emitClose();
		if (flags.wrapInterchanges())
			template.emitClose();
		template.emitClose();
	}

	/* Adapter Structure Hookups */
	public Tree3 getStructure(String ixTag) throws ConverterException {
		// An empty tag is replaced by the current segment's assumed position; ConverterException
		// passes through and any other exception is wrapped.
		if (ixTag.length()==0) {
		  try {
			ixTag = m_current.getAssumedPosition();
		  } catch (ConverterException ex) {
			  throw ex;
		  } catch (Exception ex) {
		  	  throw new ConverterException(ex);
		  }
		}
		Tree3 veret;
		String ww;
		// A message-specific tag is tried first: with prefix "ABC", tag "NAM" looks up "NAM_ABC"
		// and falls back to plain "NAM". When neither exists, E121 is reported and the "UNX"
		// structure is used.
		if (getMessageType() != null) {
			ww = getMessagePrefix(getMessageType());
			veret = getStructureInner(ixTag + "_" +ww );
			if (veret != null)
				return veret;

		}
		veret = getStructureInner(ixTag);
		if (veret != null)
			return veret;
		m_edi.error(Erc.E121, new CargoContext(((CargoSegment) m_current)),
					ixTag, getMessageType());
		return getStructureInner("UNX");
	}

	private Tree3 getStructureInner(String ixTag)
			throws ConverterException {
		// Each tag asked for gets a cached Tree3, even an empty one, so repeated misses reuse the
		// same entry. An empty tree is reported as null.
		Tree3 tree = (Tree3) getStructure().get(ixTag);
		if (tree == null) {
			tree = new Tree3(this, ixTag);
			getStructure().put(ixTag, tree);
		}
		if (tree.size() == 0)
			return null;
		else
			return tree;
	}

	/**
	 * Before any SMI, names pass through unchanged. Otherwise "NAM" becomes "NAM_ABC" when that
	 * has a first step, else stays "NAM" when that has one, else null.
	 */
	public String getInternalSegname(String externalName) {
		String prefix = getMessagePrefix();
		if (prefix == null)
			return externalName;
		String composite = externalName + "_" + prefix;
		if (getSegmentStep(composite, 1) != null)
			return composite;
		if (getSegmentStep(externalName, 1) != null)
			return externalName;
		return null;
	}

	public String getExternalSegname(String internalName) {
		// Cuts at the first underscore: "NAM_ABC" gives "NAM". A leading underscore is kept
		// because the index must be positive.
		if (internalName.indexOf("_") > 0)
			return internalName.substring(0, internalName.indexOf("_"));
		return internalName;
	}

	// CARGO tags in XML are segtag.elemPos
	public String createTag(String segname, int valuePos) {
		// Drops any message suffix, then appends a dot and the position as formatted by
		// AdapterHelpers.toString, so ("NAM_ABC", 3) starts with "NAM.".
		return getExternalSegname(segname) + "." +
			   AdapterHelpers.toString(valuePos, 10, 0);
	}

	public Segment createSegment(String name, int numElements) throws ConverterException {
		return new CargoSegment(this, name, numElements);
	}

	public Segment createSegment(String firstSeg, StrBuilder rec, int ptrAfterTag, int ptrLimit) throws ConverterException {
		return new CargoSegment(this,firstSeg,rec,ptrAfterTag,ptrLimit);
	}

	TokenTree createTokenTree(boolean errorsOn) {
		return new CargoTokenTree(getEDI(), errorsOn);
	}

	HandlerBase createHandler(EDI edi) throws IOException {
		return new CargoHandler(edi, this);
	}
	
	boolean getCopyMessageToErrorReport() { return true; }

	private static String[] INTERCHANGE_SEGS = { "MAH", THE_END};

	/**
	 * MAH and EMT sit at level 1; every other segment, SMI included, is at level 3.
	 */
	public int getSegmentLevel(String segName) {
		if (isOneOf(segName, INTERCHANGE_SEGS))
			return 1;
		else
			return 3;
	}

	private static String[] TRAILER_SEGS = { THE_END};
	private static String[] HEADER_SEGS = { "SMI", "MAH" };

	/*
	 * Find the type of the segment: 1 for header, 2 for detail and 3 for trailer.
	 */
	public int getSegmentType(String segmentName) {
		// Trailer is tested first, so EMT is type 3; SMI and MAH are 1, and all others are 2.
		if (isOneOf(segmentName, TRAILER_SEGS))
			return 3;
		else if (isOneOf(segmentName, HEADER_SEGS))
			return 1;
		else
			return 2;
	}
}
