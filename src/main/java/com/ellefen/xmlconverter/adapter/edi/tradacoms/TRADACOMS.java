/*
 * Handles the TRADACOMS EDI dialect: it recognises the STX/BAT/MHD/MTR/EOB/END envelope, sets the
 * separators, loads dictionaries from repository tables, and works out running totals for
 * autofill. deduceContext runs for each segment, counts it in m_sums and calls the matching
 * context handler. contextMHD picks the roles of the current message (header, detail, VAT or
 * trailer) from a repository row, and MTR, EOB and END reset the counters. autofill uses the
 * action table in m_actions to fill count and amount elements from m_sums and the per-rate m_vats.
 * It also folds "R" sign flags into leading minus signs around that step. Static helpers sniff
 * input, list messages and versions, and generate schemas.
 */
package com.ellefen.xmlconverter.adapter.edi.tradacoms;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.Context;
import com.ellefen.xmlconverter.adapter.edi.DataTypeImpl;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.EDI;
import com.ellefen.xmlconverter.adapter.edi.EDIContext;
import com.ellefen.xmlconverter.adapter.edi.Flags;
import com.ellefen.xmlconverter.adapter.edi.Parser;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.Sample;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.StandardDialect;
import com.ellefen.xmlconverter.adapter.edi.StandardSegment;
import com.ellefen.xmlconverter.adapter.edi.StandardSegmenter;
import com.ellefen.xmlconverter.adapter.edi.StandardVersion;
import com.ellefen.xmlconverter.adapter.edi.Symbol;
import com.ellefen.xmlconverter.adapter.edi.Tree3;
import com.ellefen.xmlconverter.adapter.edi.UnoBuffer;
import com.ellefen.xmlconverter.adapter.edi.UnoWriter;
import com.ellefen.xmlconverter.adapter.edi.VersionInfo;
import com.ellefen.xmlconverter.adapter.edi.repos.Cache;
import com.ellefen.xmlconverter.adapter.edi.repos.Repository;
import com.ellefen.xmlconverter.adapter.edi.repos.RepositoryKey;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.meta.Address;
import com.ellefen.xmlconverter.meta.Segment;
import com.ellefen.xmlconverter.platform.XWriter2Text;
import com.ellefen.xmlconverter.utilities.Bag;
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
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * <b>This class contains methods to process TRADACOMS data.</b>
 * <p>
 * The methods in this class are called from
 * various sources to support the processing of EDI data.
 * Normally these methods are invoked automatically
 * by the framework.
 * <p>
 * Refer to {@link com.ellefen.xmlconverter.adapter.edi.Dialect} and
 * {@link com.ellefen.xmlconverter.adapter.edi.StandardDialect}
 * for additional methods that can be used.
 */
public class TRADACOMS extends StandardDialect {
	////////////////////////////////////////////////////////////////////////
	// Declarations
	////////////////////////////////////////////////////////////////////////

	private Bag m_actions;
	/**
	 * Codes listed with a '$' prefix in any action row; doAutoSums adds the values of these
	 * elements into m_sums and m_vats. m_actions, loaded from the TTA table, maps an element code
	 * to its comma-separated action list.
	 */
	private HashSet<String> m_sources;
	/**
	 * Maps an element code to a "numberSub,signSub" pair that foldNegatives uses to read and write
	 * the amount and its "R" flag.
	 */
	private Bag m_negatives;

	/**
	 * Output Constructor.
	 *
	 * @param edi  The current {@link EDI} object instance.
	 * @param output  The current {@link UnoWriter} instance.
	 * @param sr The current {@link Parser} instance.
	 * @exception ConverterException Thrown on a serious processing error.
	 */
	public TRADACOMS(EDI edi, UnoWriter output, Parser sr)
		throws ConverterException {
		super(edi, output, sr);
		ConverterFactory.isAuthorized(2);
		// The superclass is set up and the authorization call made before any repository table is
		// loaded.
		init();
	}

	/**
	 * Sniffing Constructor.
	 * @exception ConverterException Thrown on a serious processing error.
	 */
	public TRADACOMS()
		throws ConverterException {
		// The sniffing constructor loads the same two base-version tables but passes no EDI,
		// writer or parser up.
		init();
	}

	/**
	 * Both tables are read at BASE_VERSION. Then each action value is split on commas and every
	 * piece that starts with '$' is recorded without that prefix. For example, a value
	 * "#ABC,$XYZW" adds "XYZW" to m_sources. Any IOException is rethrown wrapped in a
	 * ConverterException.
	 */
	private void init()
		throws ConverterException {
		try {
			m_negatives =
				getResource("TTN", BASE_VERSION, null, true);
			m_actions =
				getResource("TTA", BASE_VERSION, null, true);
			m_sources = new HashSet<String>();
			for (Iterator t = m_actions.values().iterator(); t.hasNext();) {
				String[] v = Str.split((String) t.next(), ',');
				for (int i = 0; i < v.length; i++) {
					if (v[i].charAt(0) == '$')
						m_sources.add(v[i].substring(1));
				}
			}
		}
		catch (IOException ioe) {
			throw new ConverterException(ioe);
		}
	}

	/**
	 * A new map is built on each call, with one envelope segment per context. The fourth argument
	 * is false only for the optional batch pair BAT/EOB.
	 */
	public Map<Context, Segment> getContextSegments() {
		Map<Context, Segment> map = new HashMap<Context, Segment>();
		map.put(
			Context.START_INTERCHANGE,
			new Segment(this, "STX", "Stand of Transmission", true, 1));
		map.put(
			Context.START_GROUP,
			new Segment(this, "BAT", "Batch Header Segment", false, 1));
		map.put(
			Context.START_MESSAGE,
			new Segment(this, "MHD", "Message Header", true, 1));
		map.put(
			Context.END_MESSAGE,
			new Segment(this, "MTR", "Message Trailer", true, 1));
		map.put(
			Context.END_GROUP,
			new Segment(this, "EOB", "Batch Trailer Segment", false, 1));
		map.put(
			Context.END_INTERCHANGE,
			new Segment(this, "END", "End of Transmission", true, 1));
		return map;
	}

	////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////

	private static BigDecimal ONE_PERCENT = new BigDecimal(".01");
	/**
	 * Rate multiplies a decimal VAT percentage by this to get an integer rate, so 17.5 becomes
	 * 17500.
	 */
	private static BigDecimal ONE_THOUSAND = BigDecimal.valueOf(1000, 0);

	/**
	 * Version used for the TTN/TTA tables and for the segment, composite and element caches,
	 * whatever the message version is.
	 */
	public static String BASE_VERSION = "931";
	protected static final String NAME = "TRADACOMS";

	////////////////////////////////////////////////////////////////////////
	// Names and Versions, first message
	////////////////////////////////////////////////////////////////////////

	public char getCode() {
		return 'T';
	}

	public String getName() {
		return "TRADACOMS";
	}

	/**
	 * Passes the superclass's first message name through the "TMH-" table for the current internal
	 * version. If that table is absent the name is returned unchanged, and if reading it fails the
	 * result is null.
	 */
	public String getFirstMessage() {
		String m = super.getFirstMessage();
		if (m == null)
			return null;
		String v = getVersionInfo().getInternalVersion();
		if (v == null)
			v = null;
		try {
			Bag bag = Repository.getVersionedTable("TMH-" + v);
			if (bag == null)
				return m;
			return bag.get(m);
		}
		catch (IOException ioe) {
			return null;
		}
	}

	/**
	 * Accepts exactly six uppercase ASCII letters, or the literal "GENERAL"; null gives false.
	 */
	public boolean isValidMessageName(String name) {
		return name != null && (name.matches("[A-Z]{6}")
			|| name.equals("GENERAL"));
	}

	public String getMessageStartName() {
		return "MHD";
	}

	public String getMessageEndName() {
		return "MTR";
	}

	/**
	 * Note that this method is not intended to do validation.
	 */
	public String getExternalVersion(String version) {
		// Delegates to the current version info, so the result depends on which version info is
		// set.
		return getVersionInfo().intToExt(version);
	}

	/**
	 * Note that this method is not intended to do validation.
	 */
	public String getInternalVersion(String version) {
		return getVersionInfo().extToInt(version);
	}

	/**
	 * Turns null into "" so that later equals and length checks never see null.
	 */
	private static String clean(String s) {
		if (s == null)
			return "";
		return s.trim();
	}

	////////////////////////////////////////////////////////////////////////
	// Start and End Segment handling
	////////////////////////////////////////////////////////////////////////

	private String m_msg = null;

	/**
	 * Remembers the message code from MHD element 2, component 1, so the matching MTR can report
	 * the same name. "GENERAL" is stored as "GENRAL" to fit the six-character repository keys.
	 */
	protected String extractMessageNameFromStartSegment(com.ellefen.xmlconverter.adapter.edi.Segment sg)
		throws ConverterException {
		if (!sg.name().equals("MHD"))
			return null;
		m_msg = clean(sg.getTokenValue(StandardAddress.P2S1));
		if ("GENERAL".equals(m_msg))
			m_msg = "GENRAL"; // Repository requires 6-character
		return m_msg;
	}

	/**
	 * Returns the name kept from the last MHD; any segment other than MTR gives null.
	 */
	protected String extractMessageNameFromEndSegment(com.ellefen.xmlconverter.adapter.edi.Segment sg) {
		if (!sg.name().equals("MTR"))
			return null;
		return m_msg;
	}

	/**
	 * Same rule as isValidMessageName, but the name is trimmed first. So " ABCDEF " is accepted
	 * and "ABCDE" is rejected.
	 */
	public boolean isMessageElement(String localName, boolean isStartElement) {
		String m = clean(localName);
		if ("GENERAL".equals(m))
			return true;
		if (m.length() != 6)
			return false;
		for (int i = 0; i < 6; i++)
			if (m.charAt(i) < 'A' || m.charAt(i) > 'Z')
				return false;
		return true;
	}

	protected boolean isReset(String segment) {
		// END both resets state and ends the transmission, as isFinale also shows.
		return "END".equals(segment);
	}

	protected boolean isMessageStart(String segment) {
		return "MHD".equals(segment);
	}

	protected boolean isMessageEnd(String segment) {
		return "MTR".equals(segment);
	}

	public boolean isFinale(String segment) {
		return "END".equals(segment);
	}

	protected boolean isGroupStart(String segment) {
		return "BAT".equals(segment);
	}

	protected boolean isGroupEnd(String segment) {
		return "EOB".equals(segment);
	}

	////////////////////////////////////////////////////////////////////////
	// Context stuff
	////////////////////////////////////////////////////////////////////////

	@Override
	protected void
	deduceContext(com.ellefen.xmlconverter.adapter.edi.Segment sg) throws IOException {
		// The context is NONE by default and is set only after the handler returns, so a handler
		// that throws leaves it at NONE.
		m_context = Context.NONE;
		if (sg.name().equals("STX")) {
			contextSTX();
			m_context = Context.START_INTERCHANGE;
		}
		else if (sg.name().equals("BAT")) {
			contextBAT(sg);
			m_context = Context.START_GROUP;
		}
		else if (sg.name().equals("MHD")) {
			contextMHD(sg);
			m_context = Context.START_MESSAGE;
		}
		else if (sg.name().equals("MTR")) {
			contextMTR();
			m_context = Context.END_MESSAGE;
		}
		else if (sg.name().equals("EOB")) {
			contextEOB(sg);
			m_context = Context.END_GROUP;
		}
		else if (sg.name().equals("END")) {
			contextEND();
			m_context = Context.END_INTERCHANGE;
		}

		// update segment counters
		Sum sum = m_sums.get(sg.name());
		// Every segment, envelope or not, is counted in both its per-message and per-file count.
		// These counts are what "#" actions with a three-letter segment name read.
		if (sum == null) {
			sum = new Sum(sg.name());
			m_sums.put(sg.name(), sum);
		}
		sum.mcount++;
		sum.fcount++;
	}

	private void contextSTX()
		throws IOException {
		// A new interchange resets the version, loads the base dictionary without a message, sets
		// the fixed separators and calls incrementAllReset.
		StandardVersion versInfo = (StandardVersion) getVersionInfo();
		versInfo.reset();
		loadDictionary(null);
		// Config for future segments
		m_symbol.setFollowing('=', 1);
		m_symbol.setElement('+', 1);
		m_symbol.setComponent(':', 1);
		m_symbol.setSegment('\'', 1);
		m_symbol.setRelease('?', 1);
		incrementAllReset();
	}

	private void contextBAT(com.ellefen.xmlconverter.adapter.edi.Segment sg)
		throws ConverterException {
		setGroup(sg);
	}

	/**
	 * True until the first MHD is handled, so warning 181 about a forced message is issued at most
	 * once per instance.
	 */
	private boolean noForcedMessage = true;

	/**
	 * Reads the message code (element 2, component 1) and version (element 2, component 2), sets
	 * the type and version, then the display name, then the dictionary. After that it works out
	 * which role the message plays in the summing scheme.
	 */
	private void contextMHD(com.ellefen.xmlconverter.adapter.edi.Segment sg)
		throws IOException {
		StandardVersion versInfo = (StandardVersion) getVersionInfo();
		String m = clean(sg.getTokenValue(StandardAddress.P2S1));
		String v = clean(sg.getTokenValue(StandardAddress.P2S2));
		// A forced version replaces the one in the data for every message except RSGRSG.
		if (m_edi.getForcedVersion() != null && !"RSGRSG".equals(m)) {
			v = versInfo.extToInt(m_edi.getForcedVersion());
		}
		if ("RSGRSG".equals(m)) {
			v = "2"; // RSGRSG is always read as version 2
		}
		if (noForcedMessage) { // not after the first one
			String f = m_edi.getForcedMessage();
			if (f != null)
				m_edi.warning(181, sg.createContext(), getName(), f);
		}
		noForcedMessage = false;
		setMessageType(m);
		versInfo.setInternalVersion(v);
		// Set the name
		Bag bag = getResource("TMB", v, null, false);
		String name = (bag == null) ? null : bag.get(m + '*');
		if (name != null)
			setMessageName(name);
		assert versInfo == getVersionInfo();
		// Load in message stuff
		loadDictionary(m);
		setFirstVersionInfo();
		// Now prepare to compute message sums
		bag = getResource("TMH", v, null, false);
		String row = null;
		if (bag != null)
			row = bag.get(m);
		if (row != null) {
			if (row.indexOf(',') == -1)
				row = bag.get(row); // an alias.
			else
				row = null; // treat as complex
		}
		// Error 52 is raised only when validating and the message has neither a usable TMH row nor
		// a TMB "code*" entry.
		if (row == null && lookupMessage(m + '*') == null) {
			if (m_edi.getValidate()) {
				m_edi.error(52, sg.createContext(StandardAddress.P2S2), m, v);
			}
		}
		if (row != null) {
			String[] msgs = Str.split(row, ',');
			for (int i = 0; i < msgs.length; i++)
				msgs[i] = msgs[i].substring(0, Str.indexMarker(msgs[i]));
			// A row with 3 entries has no VAT message and one with 4 does; any other count leaves
			// the previous roles in place.
			if (msgs.length == 3 || msgs.length == 4) {
				m_hdr = msgs[0];
				m_det = msgs[1];
				m_vat = msgs.length == 3 ? null : msgs[2];
				m_tlr = msgs[msgs.length - 1];
			}
		}
		// Set up the incoming type
		if (m != null) {
			if (m.equals(m_hdr))
				m_in = HEADER;
			else if (m.equals(m_det))
				m_in = DETAIL;
			else if (m.equals(m_vat))
				m_in = VAT;
			else if (m.equals(m_tlr))
				m_in = TRAILER;
			else
				m_in = NOTHING;
			Sum sum = m_sums.get(m);
			if (sum == null) {
				sum = new Sum(m);
				m_sums.put(m, sum);
			}
			sum.mcount++;
			sum.fcount++;
		}
	}

	private void contextMTR() {
		// When a trailer message ends, all file state is discarded. Otherwise only the per-message
		// counts and amounts are zeroed, and the per-file totals carry on to the next message.
		if (m_in == TRAILER)
			resetAllCounters();
		for (Iterator<Sum> ts = m_sums.values().iterator(); ts.hasNext();) {
			Sum sum = ts.next();
			sum.mcount = 0;
			sum.mamount = BigDecimal.ZERO;
		}
		for (Iterator<Vat> tv = m_vats.values().iterator(); tv.hasNext();) {
			Vat vat = tv.next();
			vat.mcount = 0;
			vat.mamount = BigDecimal.ZERO;
		}
		setMessageType(null);
		setMessageName(null);
	}

	private void contextEOB(com.ellefen.xmlconverter.adapter.edi.Segment sg)
		throws ConverterException {
		unsetGroup(sg);
		// Totals never cross a batch boundary.
		resetAllCounters();
	}

	private void contextEND()
		throws ConverterException {
		// Reaching END while a BAT is still open reports error 76 against BAT and clears the flag,
		// so it is reported once.
		if (m_ingroup) {
			m_edi.error(76, new EDIContext(
					"BAT", this, m_edi.getSegnum()),
			"BAT",
			"END");
			m_ingroup = false;
		}
		resetAllCounters();
	}

	////////////////////////////////////////////////////////////////////////
	// Message summations
	////////////////////////////////////////////////////////////////////////

	private String m_hdr = null;
	/**
	 * Codes of the header, detail, VAT and trailer messages, taken from the TMH row at MHD and
	 * cleared by resetAllCounters.
	 */
	private String m_det = null;
	private String m_vat = null;
	private String m_tlr = null;

	/**
	 * Role of the current message. DETAIL reads per-message totals; TRAILER and VAT read per-file
	 * totals; HEADER and NOTHING leave sums at zero.
	 */
	private static int NOTHING = 0;
	private static int HEADER = 1;
	private static int DETAIL = 2;
	private static int VAT = 3;
	private static int TRAILER = 4;

	private int m_in = NOTHING;

	/**
	 * Counts of AVD segments whose element 2 is 0 or 1. ATR and PAT are later filled with these
	 * counts.
	 */
	private int m_autoAvdInApinZero = 0;
	private int m_autoAvdInApinOne = 0;

	/**
	 * Entries are created lazily. mcount and mamount are zeroed at each MTR, while fcount and
	 * famount last until resetAllCounters.
	 */
	private HashMap<String, Sum> m_sums = new HashMap<String, Sum>();
	// Message and file counts and amounts, keyed by segment, message or element code

	private HashMap<String, Vat> m_vats = new HashMap<String, Vat>();
	// Amounts per VAT code, VAT rate and element code

	private static class Sum {
		Sum(String field) {
			m_field = field;
		}

		/**
		 * Segment, message or element code this total belongs to.
		 */
		protected String m_field;

		/**
		 * The "m" fields are per-message totals and the "f" fields are per-file totals.
		 */
		int mcount = 0;
		BigDecimal mamount = BigDecimal.ZERO;
		int fcount = 0;
		BigDecimal famount = BigDecimal.ZERO;
	}

	private static class Vat extends Sum {
		/**
		 * Named after the element code. In m_vats each instance is filed under Rate.key, which
		 * adds the VAT code and rate.
		 */
		Vat(Runtype rt) {
			super(rt.code());
		}

		private String m_vatc = "";
		private int m_vatp = 0;

		private boolean m_fused = false; // used by a file-level sum

		private boolean m_mused = false; // used by a message-level sum

		/**
		 * Two instances are equal when the integer rate, VAT code and field code all match, with
		 * two nulls counting as the same.
		 */
		public boolean equals(Object obj) {
			if (!(obj instanceof Vat))
				return false;
			Vat vat = (Vat) obj;
			return m_vatp == vat.m_vatp
				&& same(m_vatc, vat.m_vatc)
				&& same(m_field, vat.m_field);
		}

		// Handle null
		private boolean same(Object o1, Object o2) {
			if (o1 == null && o2 == null)
				return true;
			if (o1 != null && o2 != null)
				return o1.equals(o2);
			return false;
		}

		private String vatc() {
			return m_vatc;
		}

		private String vatp() {
			// Passes the integer rate to Numbers.rescale with three decimals and '.' as the point,
			// matching the ×1000 scaling done in Rate.
			return Numbers.rescale("" + m_vatp, 3, '.', true);
		}

		private String message() {
			// toPlainString avoids exponent notation in error texts.
			return mamount.toPlainString();
		}

		private String file() {
			return famount.toPlainString();
		}
	}

	void
	resetAllCounters() {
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

	////////////////////////////////////////////////////////////////////////
	// Segment memory stuff
	////////////////////////////////////////////////////////////////////////

	protected void memoryStore(com.ellefen.xmlconverter.adapter.edi.Segment sg) {
		// m_current is updated even for null. An STX clears stored segments, so isInMemory cannot
		// find segments from an earlier interchange.
		m_current = sg;
		if (sg == null)
			return;
		if ("STX".equals(sg.name()))
			memoryClear();
		super.memoryStore(sg);
	}

	public boolean autoFinale(XWriter xw, int segNum)
		throws Exception {
		// END is written only when none has been stored: to the EDI output when no XML writer is
		// given, otherwise as XML. The method returns true either way.
		if (isInMemory("END"))
			return true;
		com.ellefen.xmlconverter.adapter.edi.Segment sg = createSegment("END", segNum);
		if (xw == null)
			sg.writeEDI(m_out);
		else
			sg.writeXML(xw);
		return true;
	}

	protected void autofill(com.ellefen.xmlconverter.adapter.edi.Segment sg, boolean toEDI)
		throws ConverterException {
		// Does nothing unless autofill is enabled on the EDI object.
		if (!m_edi.hasAutoFill())
			return;
		if (sg.name().equals("STX")) {
			// STX element 4, component 2 is filled only when component 1 is empty, and this check
			// runs before component 1 is filled.
			if (AdapterHelpers.isEmpty(sg.getTokenValue(StandardAddress.P4S1)))
				autofill(sg, "STX", 4, 2, "t6", 0, 0, null);
			autofill(sg, "STX", 4, 1, "d6", 0, 0, null);
		}
		else if (sg.name().equals("DNA") && m_msg != null && m_msg.endsWith("HDR")) {
			autofill(sg, "DNA", 1, 0, "$0", 0, 0, null);
		}
		else if (sg.name().equals("MHD")) {
			autofill(sg, "MHD", 1, 0, "!am", 0, 0, null);
		}
		else if (sg.name().equals("MTR")) {
			autofill(sg, "MTR", 1, 0, "!sg", 0, 0, null);
		}
		else if (sg.name().equals("EOB")) {
			autofill(sg, "EOB", 1, 0, "!ms", 0, 0, null);
		}
		else if (sg.name().equals("RSG")) {
			autofill(sg, "RSG", 1, 0, "STX", 5, 0, null);
			autofill(sg, "RSG", 2, 0, "STX", 3, 1, null);
		}
		else if (sg.name().equals("END")) {
			// Leftover VAT totals are checked before END is filled, while the file totals are
			// still present.
			doAutoLeftovers(sg);
			autofill(sg, "END", 1, 0, "!am", 0, 0, null);
		}
		else if (sg.name().equals("ATR")) {
			autofill(sg, "ATR", 1, 0, "eq", 0, 0, "" + m_autoAvdInApinZero);
		}
		else if (sg.name().equals("PAT")) {
			autofill(sg, "PAT", 1, 0, "eq", 0, 0, "" + m_autoAvdInApinOne);
		}
		else if (sg.name().equals("AVD")) {
			// AVD counts grow only for values 0 and 1. An ATR or PAT sees only AVD segments
			// autofilled before it.
			int apin = Numbers.toInteger(sg.getTokenValue(StandardAddress.P2));
			if (apin == 0)
				m_autoAvdInApinZero++;
			if (apin == 1)
				m_autoAvdInApinOne++;
		}
		// Sign flags are folded into a leading minus before summing so that get parses signed
		// values. For EDI output they are unfolded again afterwards, restoring the "R" form.
		if (sg.structure() != null) {
			boolean folded = foldNegatives(sg,  /*fold*/
			true);
			doAutoSums(sg, toEDI);
			if (folded && toEDI)
				foldNegatives(sg,  /*fold*/
				false);
		}
	}

	/**
	 * Runs two passes over every element and component. The first fills targets from the action
	 * lists; the second adds source values into the totals. Because of this order, a segment's own
	 * values are not part of the totals it fills. Sub 0 visits the element itself when t3.has(pos)
	 * is true; otherwise components 1 to size(pos) are visited.
	 */
	private void doAutoSums(com.ellefen.xmlconverter.adapter.edi.Segment sg, boolean toEDI)
		throws ConverterException {
		Tree3 t3 = sg.structure();
		Rate rate = Rate.newRate(this, sg, toEDI);
		for (int pos = 1; pos <= t3.size(); pos++) {
			for (int sub = t3.has(pos) ? 0 : 1; sub <= t3.size(pos); sub++) {
				Runtype rt;
				if (sub == 0)
					rt = t3.get(pos);
				else
					rt = t3.get(pos, sub);
				String action = m_actions.get(rt.code());
				if (action != null) {
					char op = ' ';
					long answerLong = 0;
					BigDecimal answerDecimal = BigDecimal.ZERO;
					// Actions are applied left to right into one running value. The kind of the
					// last action seen decides whether a count ('L') or a decimal ('D') is
					// written.
					String[] actions = Str.split(action, ',');
					for (int a = 0; a < actions.length; a++) {
						switch (actions[a].charAt(0)) {
							// A length of 4 or 7 means '#' plus a segment or message name, whose
							// count is taken per message for DETAIL or per file for TRAILER/VAT.
							// '#' plus digits instead adds sg.index of that number.
							case '#' :
								{
									op = 'L';
									// # followed by a segment or message name takes its count,
									// # followed by digits adds a segment index
									if (actions[a].length() == 4
										|| actions[a].length() == 7) {
										Sum sum = m_sums.get(actions[a].substring(1));
										if (sum != null) {
											if (m_in == DETAIL)
												answerLong= sum.mcount;
											else if (m_in == TRAILER || m_in == VAT)
												answerLong= sum.fcount;
										}
									}
									else if (
										actions[a].charAt(1) >= '0'
											&& actions[a].charAt(1) <= '9')
										answerLong += sg.index(
											Numbers.toInteger(
												actions[a],
												1));
								}
								break;
							// With a VAT rate in this segment, the per-rate total is tried first
							// and marked used at message or file level. Otherwise the plain total
							// for the code after '$' is taken.
							case '$' :
								{
									Sum sum = null;
									// VATC-specific?
									if (rate != null) {
										String[] find =
											Str.split(
												actions[a],
												1,
												',',
												actions[a].length(),
												false);
										for (int f = 0; f < find.length && sum == null; f++)
											sum = m_vats.get(rate.key(find[f]));
										if (sum != null) {
											if (m_in == DETAIL)
												((Vat) sum).m_mused = true;
											if (m_in == TRAILER || m_in == VAT)
												((Vat) sum).m_fused = true;
										}
									}
									// Or a simple and general one?
									if (sum == null)
										sum = m_sums.get(actions[a].substring(1));
									// Set the candidate sum
									if (sum != null) {
										if (m_in == DETAIL)
											answerDecimal = sum.mamount;
										else if (m_in == TRAILER || m_in == VAT)
											answerDecimal = sum.famount;
									}
								}
								op = 'D';
								break;
							// Percent step: 200.00 with a referenced value of 17.5 gives 3500.000
							// and then 35.00000.
							case '%' :
								answerDecimal =
									answerDecimal.multiply(
										get(sg, actions[a].substring(1), 0, 0, toEDI));
								answerDecimal = answerDecimal.multiply(ONE_PERCENT);
								op = 'D';
								break;
							case '*' :
								answerDecimal =
									answerDecimal.multiply(
										get(sg, actions[a].substring(1), 0, 0, toEDI));
								op = 'D';
								break;
							case '+' :
								answerDecimal =
									answerDecimal.add(
										get(sg, actions[a].substring(1), 0, 0, toEDI));
								op = 'D';
								break;
							case '-' :
								answerDecimal =
									answerDecimal.subtract(
										get(sg, actions[a].substring(1), 0, 0, toEDI));
								op = 'D';
								break;
						}
					}
					// Only do autofill if the data allows
					StandardAddress a = new StandardAddress(pos, sub, 1);
					if (m_edi.canAutoFill(sg, a)) {
						switch (op) {
							case 'D' :
								{
									// A decimal is written only when the element already has a
									// value or the result is non-zero, so zero totals do not
									// create new elements.
									if (sg.getTokenValue(a) != null
										|| answerDecimal.compareTo(BigDecimal.ZERO) != 0) {
										// The value is moved to the element's implied scale and
										// rounded. With scale 2, 35.005 becomes 3500.5 and then
										// "3501".
										String n = round(answerDecimal.movePointRight(rt.scale()));
										if (toEDI)
											n = Numbers.rescale(n, rt.scale(), '.', false);
										sg.setTokenValue(a, n);
									}
								}
								break;
							case 'L' :
								{
									// Counts are always written, even when zero.
									sg.setTokenValue(a, "" + answerLong);
								}
								break;
						}
					}
				}
			}
		}

		for (int pos = 1; pos <= t3.size(); pos++) {
			for (int sub = t3.has(pos) ? 0 : 1; sub <= t3.size(pos); sub++) {
				Runtype rt;
				if (sub == 0)
					rt = t3.get(pos);
				else
					rt = t3.get(pos, sub);
				if (m_sources.contains(rt.code())) {
					Sum sum = m_sums.get(rt.code());
					if (sum == null) {
						sum = new Sum(rt.code());
						m_sums.put(rt.code(), sum);
					}
					// Values come from get, so when reading EDI they already have the implied
					// decimal applied.
					BigDecimal a = get(sg, null, pos, sub, toEDI);
					sum.mamount = sum.mamount.add(a);
					sum.famount = sum.famount.add(a);
					if (rate != null) {
						Vat vat = m_vats.get(rate.key(rt.code()));
						if (vat == null) {
							vat = new Vat(rt);
							m_vats.put(rate.key(rt.code()), vat);
						}
						vat.mamount = vat.mamount.add(a);
						vat.famount = vat.famount.add(a);
					}
				}
			}
		}
	}

	// Make sure everything in m_vats fits with the VAT segments

	private void doAutoLeftovers(com.ellefen.xmlconverter.adapter.edi.Segment sg)
		throws ConverterException {
		// Reports error 100 or 101 for a non-zero per-message or per-file VAT total with a
		// non-zero rate that no action marked as used at that level.
		for (Iterator<Vat> t = m_vats.values().iterator(); t.hasNext();) {
			Vat vat = t.next();
			if (!vat.m_mused && vat.m_vatp != 0) {
				if (!vat.mamount.equals(BigDecimal.ZERO))
					m_edi.error(
						100,
						null,
						vat.vatc(),
						vat.vatp(),
						vat.message());
			}
			if (!vat.m_fused && vat.m_vatp != 0) {
				if (!vat.famount.equals(BigDecimal.ZERO))
					m_edi.error(
						101,
						null,
						vat.vatc(),
						vat.vatp(),
						vat.file());
			}
		}
	}

	/**
	 * Rounds half away from zero using only the first decimal digit: 12.49 gives 12, 12.5 gives
	 * 13, and -12.5 gives -13.
	 */
	private String round(BigDecimal d) {
		String n = d.toPlainString();
		int i = n.indexOf('.');
		if (i == -1)
			return n;
		if (n.charAt(i + 1) < '5')
			return n.substring(0, i);
		if (n.charAt(0) == '-')
			d = d.subtract(BigDecimal.ONE);
		else
			d = d.add(BigDecimal.ONE);
		n = d.toPlainString();
		i = n.indexOf('.');
		return n.substring(0, i);
	}

	/**
	 * Holds the VAT code and rate of a segment that has both a VATC and a VATP element. The last
	 * position with each code wins. newRate returns null when either is absent.
	 */
	private static class Rate {
		static Rate newRate(TRADACOMS t, com.ellefen.xmlconverter.adapter.edi.Segment sg, boolean toEDI)
			throws ConverterException {
			Rate rate = new Rate(t, sg, toEDI);
			if (rate.m_posp == 0)
				return null;
			return rate;
		}

		private Rate(TRADACOMS t, com.ellefen.xmlconverter.adapter.edi.Segment sg, boolean toEDI)
			throws ConverterException {
			Tree3 t3 = sg.structure();
			int p = 0, c = 0;
			for (int pos = 1; pos <= t3.size(); pos++) {
				Runtype rt = t3.get(pos);
				if ("VATP".equals(rt.code()))
					p = pos;
				if ("VATC".equals(rt.code()))
					c = pos;
			}
			if (c > 0 && p > 0) {
				m_posc = c;
				m_posp = p;
				m_vatc = sg.getTokenValue(new StandardAddress(m_posc));
				// For EDI output the rate is a decimal percentage scaled ×1000 and truncated (17.5
				// -> 17500). When reading EDI, the raw token is taken as already scaled.
				if (toEDI) {
					BigDecimal pct = t.get(sg, null, m_posp, 0, toEDI);
					pct = pct.multiply(ONE_THOUSAND);
					m_vatp = pct.intValue();
				}
				else
					m_vatp =
						Numbers.toInteger(
							sg.getTokenValue(new StandardAddress(m_posp)));
			}
		}

		int m_posp = 0;
		int m_posc = 0;
		int m_vatp;
		String m_vatc;

		/**
		 * Builds "code,rate,element", for example "S,17500,ABCD", so totals are kept apart per VAT
		 * code and rate.
		 */
		String key(String code) {
			return m_vatc + ',' + m_vatp + ',' + code;
		}
	}
	
	/**
	 * Returns a numeric element value, or zero when it is missing or empty. When looked up by
	 * code, the first element whose code starts the given code is used, and the characters from
	 * index 4 give the component. Read from EDI, the implied decimals are applied: "1750" with
	 * scale 2 gives 17.50. An unparsable value reports error 12 and counts as zero.
	 */
	private BigDecimal get(com.ellefen.xmlconverter.adapter.edi.Segment sg, String code, int pos, int sub, boolean toEDI)
		throws ConverterException {
		Tree3 t3 = sg.structure();
		Runtype rt = null;
		if (pos == 0) {
			for (int e = 1; e <= t3.size() && pos == 0; e++) {
				rt = t3.get(e);
				if (code.startsWith(rt.code()))
					pos = e;
			}
			if (pos == 0)
				return BigDecimal.ZERO;
			sub = Numbers.toInteger(code, 4);
		}
		StandardAddress a = new StandardAddress(pos, sub, 1);
		String s = sg.getTokenValue(a);
		if (s == null || s.length() == 0)
			return BigDecimal.ZERO;
		s = s.trim();
		try {
			if (toEDI)
				return new BigDecimal(s);
			if (sub > 0)
				rt = t3.get(pos, sub);
			else if (rt == null)
				rt = t3.get(pos);
			return new BigDecimal(s).movePointLeft(rt.scale());
		}
		catch (NumberFormatException nfe) {
			m_edi.error(12, sg.createContext(a), s);
			return BigDecimal.ZERO;
		}
	}

	/**
	 * With fold true, an "R" flag becomes a leading '-' and the flag is cleared: "150"+"R" gives
	 * "-150". With fold false, a '-' is stripped and the flag set to "R". A zero loses its sign,
	 * and '-' together with "R" cancel out. The result is true when any element has a TTN entry,
	 * even an empty one.
	 */
	private boolean foldNegatives(com.ellefen.xmlconverter.adapter.edi.Segment sg, boolean fold)
		throws ConverterException {
		boolean hasnegs = false;
		Tree3 t3 = sg.structure();
		if (t3 == null)
			return false;
		for (int pos = 1; pos <= t3.size(); pos++) {
			Runtype rt = t3.get(pos);
			if (rt == null)
				continue;
			String pair = m_negatives.get(rt.code());
			if (pair == null)
				continue;
			hasnegs = true;
			int i = pair.indexOf(',');
			int nsub = Numbers.toInteger(10, pair, /*start*/
			0, /*finish*/
			i);
			int ssub = Numbers.toInteger(pair, i + 1);
			String number = sg.getTokenValue(new StandardAddress(pos, nsub, 1));
			if (AdapterHelpers.isEmpty(number))
				continue;
			boolean negative =
				"R".equals(sg.getTokenValue(new StandardAddress(pos, ssub, 1)));
			if (Numbers.toInteger(number) == 0) {
				negative = false;
				number = (number == null || number.trim().length() == 0) ? null : "0";
			}
			else if (number.charAt(0) == '-' && negative) {
				negative = false;
				number = number.substring(1);
			}
			else if (number.charAt(0) == '-') {
				negative = true;
				if (!fold)
					number = number.substring(1);
			}
			else if (negative && fold)
				number = '-' + number;
			sg.setTokenValue(new StandardAddress(pos, nsub, 1), number);
			sg.setTokenValue(
				new StandardAddress(pos, ssub, 1),
				(!fold && negative) ? "R" : null);
		}
		return hasnegs;
	}

	////////////////////////////////////////////////////////////////////////
	// Dictionary stuff
	////////////////////////////////////////////////////////////////////////

	public void loadDictionary(String message)
		throws IOException {
		// A changed version key drops the repository connection so that caches are rebuilt.
		// Message groups are loaded only when a message is given.
		VersionInfo versInfo = getVersionInfo();
		boolean versionChanged = getRepositoryKey().setVersionInfo(versInfo);
		if (versionChanged) {
			clearRepositoryConnection();
		}
		loadSegments();
		loadComposites();
		loadElements();
		loadMessages();
		if (message != null) {
			loadGroups("TGB", versInfo.getInternalVersion(), "GENERAL".equals(message) ? "GENRAL" : message,
			2);
		}
	}

	@Override
	public Cache createSegmentCache(RepositoryKey versionKey) throws IOException {
		// Segment, composite and element caches always use BASE_VERSION.
		return new Cache(this, getRepositoryConnection(), "TSB", BASE_VERSION, null);
	}

	@Override
	public Cache createCompositeCache(RepositoryKey versionKey) throws IOException {
		return new Cache(this, getRepositoryConnection(), "TCB", BASE_VERSION, null);
	}

	@Override
	public Cache createElementCache(RepositoryKey versionKey) throws IOException {
		return new Cache(this, getRepositoryConnection(), "TEB", BASE_VERSION, null);
	}

	@Override
	public Cache createMessageCache(RepositoryKey versionKey) throws IOException {
		// Message definitions are versioned; with no internal version an empty cache is used.
		String messageVersion = versionKey.getVersionInfo().getInternalVersion();
		if (messageVersion != null) {
			return new Cache(this, getRepositoryConnection(), "TMB", messageVersion, null);
		} else {
			return Cache.EMPTY_CACHE;
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Sniffing
	////////////////////////////////////////////////////////////////////////

	/**
	 * Test if the current parser input refers to a TRADACOMS dialect.
	 *
	 * @param unoBuffer The {@link UnoBuffer} we are testing against.
	 * @param parser The current {@link Parser}.
	 * This is where we <b>must</b>
	 * set a segmenter to handle segmentation.
	 * @return null, or a {@link Dialect} to handle segmentation.
	 * @exception IOException Thrown if an I/O error occurs.
	 */
	public static Dialect sniff(UnoBuffer unoBuffer, Parser parser) throws IOException {
		int inLoc;
		// Skips spaces, tabs, line breaks and NULs before the data.
		for (inLoc = 0; " \t\r\n\0".indexOf((char) unoBuffer.peekChar(inLoc)) >= 0; inLoc++) {
			; // skip over initial whitespace characters
		}
		// Accepts only input that starts with "STX" and has a character at offset 5. Otherwise
		// null lets other dialects be tried.
		if ((!unoBuffer.starts("STX", inLoc)) || (unoBuffer.peekChar(inLoc + 5) == -1)) {
			return null;
		}
		// The segmenter and separators must be set on the parser before the dialect is built
		// around it.
		parser.setSegmenter(new StandardSegmenter(parser.getEDI(), unoBuffer));
		Symbol symbol = parser.getSymbol();
		init(symbol);
		return new TRADACOMS(parser.getEDI(), null, parser);
	}

	public void forceDialect(UnoBuffer unoBuffer) {
		init(getSymbol());
		getParser().setSegmenter(new StandardSegmenter(getEDI(), unoBuffer));
	}

	private static void init(Symbol symbol) {
		symbol.setFollowing('=', 1);
		symbol.setElement('+', 1);
		symbol.setComponent(':', 1);
		symbol.setSegment('\'', 1);
		symbol.setRelease('?', 1);
	}

	////////////////////////////////////////////////////////////////////////
	// Strictness/compliance
	////////////////////////////////////////////////////////////////////////

	/**
	 * Returns a comma-separated list of version names.
	 * @return A comma-separated list of version names.
	 */
	public String getVersions() {
		// Fixed list of known versions, in the order getVersionForRSGRSG scans backwards.
		return "1,2,3,4,5,6,8,9";
	}

	////////////////////////////////////////////////////////////////////////
	// Messages and schema
	////////////////////////////////////////////////////////////////////////

	public String getMessages(String versions) {
		return getMessages(versions, /*asterisk*/
		false);
	}

	/**
	 * Lists "version=key=value" lines from each "TMB-" table with keys sorted. The flag chooses
	 * either only the '*' keys (shown without the '*') or only the plain keys. Versions whose
	 * table fails to load are skipped.
	 */
	public static String getMessages(String versions, boolean useAsteriskVersions) {
		StrBuilder sb = new StrBuilder();
		String[] v = Str.split(versions, ',');
		for (int i = 0; i < v.length; i++) {
			try {
				Map<String, Object> m = (Map<String, Object>) Repository.getVersionedTable("TMB-" + v[i]);
				if (m != null) {
					m = new TreeMap(m);
					for (Iterator t = m.entrySet().iterator(); t.hasNext();) {
						Map.Entry me = (Map.Entry) t.next();
						String k = (String) me.getKey();
						if (useAsteriskVersions != (k.charAt(k.length() - 1) == '*'))
							continue;
						if (sb.length() > 0)
							sb.append('\n');
						sb.append(v[i]);
						sb.append('=');
						if (useAsteriskVersions)
							k = k.substring(0, k.length() - 1);
						sb.append(k);
						sb.append('=');
						sb.append((String) me.getValue());
					}
				}
			}
			catch (IOException ioe) {
			}
		}
		return sb.toString();
	}

	/**
	 * Configures a throwaway EDI object for the version and message and writes an XSD and/or
	 * XQuery to the given locations. It returns "" on success or the exception message. Streams
	 * are flushed and closed in finally, and errors while doing so are ignored.
	 */
	public static String getSchema(
		String xsd,
		String xquery,
		String sef,
		int flags,
		String version,
		String message)
		throws IOException {
		EDI edi = new EDI();
		edi.setAdapterParam("dialect", "TRADACOMS");
		edi.setAdapterParam("version", version);
		edi.setAdapterParam("message", "GENERAL".equals(message) ? "GENRAL" : message);
		if (sef != null && sef.length() > 0)
			edi.setAdapterParam("user", sef);
		edi.updateParams();
		Flags f;
		OutputStream xo, qo;
		XWriter xw;
		Writer qw;
		try {
			f = new Flags(edi);
			f.setFlagsFromStylus(flags);
			xo = qo = null;
			xw = null;
			qw = null;
		}
		catch (Exception e) {
			return e.getMessage();
		}
		try {
			if (xsd != null && xsd.length() > 0) {
				xo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xsd).getCanonical(), null);
				xw = new XWriter2Text(xo, "UTF-8");
			}
			if (xquery != null && xquery.length() > 0) {
				qo = FileHelpers.getStaticResolver().createOutputStream(StUrl.newInstance(xquery).getCanonical(), null);
				qw = new OutputStreamWriter(qo, "UTF-8");
			}
			f.getDialect().callGenerators(xw, qw, null, null, f);
		}
		catch (Exception e) {
			return e.getMessage();
		}
		finally {
			if (xo != null) {
				try {
					xo.flush();
				}
				catch (IOException ioe) {
				}
				try {
					xo.close();
				}
				catch (IOException ioe) {
				}
			}
			if (qo != null) {
				try {
					if (qw != null) qw.flush();
					qo.flush();
				}
				catch (IOException ioe) {
				}
				try {
					qo.close();
				}
				catch (IOException ioe) {
				}
			}
		}
		return "";
	}

	/**
	 * Returns the guessed version if it has an RSGRSG message, otherwise
	 * the latest known version that has one, or null if no version has one.
	 *
	 * @param guess The version that is tried first.
	 * @return A version that contains an RSGRSG, or <b>null</b> if no such version exists.
	 * @throws IOException If a processing error occurs.
	 */
	public String getVersionForRSGRSG(String guess)
		throws IOException {
		if (Repository.getVersionedTable("TGB-" + guess + "-RSGRSG") != null) {
			return guess;
		}
		String[] vs = Str.split(getVersions(),  /*sepChar*/ ',');
		// Scans from the last listed version, so "9" is tried first.
		for (int i = vs.length - 1; i >= 0; i--) {
			if(Repository.getVersionedTable("TGB-" + vs[i] + "-RSGRSG") != null) {
				return vs[i];
			}
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////
	// Misc
	////////////////////////////////////////////////////////////////////////

	@Override
	protected String specialHandling(com.ellefen.xmlconverter.adapter.edi.Segment sg, Address address, Runtype rt,
		String raw)
		throws IOException {
		// For a DNAC2 component after the first, the component before it names the code table. A
		// decoded String is returned; otherwise null.
		if (address.getPos() > 0 && address.getSub() > 1 && "DNAC2".equals(rt.code())) {
			String table = sg.getTokenValue(new StandardAddress(address.getPos(), address.getSub() - 1, 1));
			Object value = null;
			if (table != null && raw != null)
				value = decodeValue(table, raw);
			if (value instanceof String)
				return (String) value;
		}
		return null;
	}

	public String translateInternalToExternalType(String inside) {
		// Only "n" is mapped here; every other type goes to the superclass.
		if ("n".equals(inside))
			return "NM";
		return super.translateInternalToExternalType(inside);
	}

	public DataTypeImpl[] getDataTypes() {
		return TradacomsDataType.values();
	}

	/* ****************
	 * XQUERY SAMPLES
	 * ****************/

	public void emitSample(final XWriter xw, final Flags flags)
		throws Exception {
		// Writes a sample interchange: an STX with fixed or random values, then for each message
		// an MHD, the body and an MTR, optionally wrapped in INTERCHANGE and GROUP, then END.
		final Sample sample = new Sample(xw, this, flags);
		sample.emitOpen(getName()); // sample
		if (flags.wrapInterchanges())
			sample.emitOpen("INTERCHANGE");
		sample.startSegment("STX");
		sample.emitOpenComposite(1, 0, 0);
		sample.emitElement(1, 1, 0, "ANAA");
		sample.emitElement(1, 2, 0, "1");
		sample.emitClose();
		sample.emitOpenComposite(2, 0, 0);
		sample.emitElement(2, 2, 0, "ISENDER");
		sample.emitClose();
		sample.emitOpenComposite(3, 0, 0);
		sample.emitElement(3, 2, 0, "IRECIPIENT");
		sample.emitClose();
		sample.emitOpenComposite(4, 0, 0);
		sample.emitElement(4, 1, 0,
			flags.isXQuery() ? "{ local:thisDate(6) }" : Sample.randomDate(6)[0]);
		sample.emitElement(4, 2, 0,
			flags.isXQuery() ? "{ local:thisTime() }" : Sample.randomTime(4)[0]);
		sample.emitClose();
		sample.emitElement(5, 0, 0, "REFS");
		sample.emitElement(6, 0, 0, "REFR");
		sample.endSegment();
		if (flags.wrapGroups())
			sample.emitOpen("GROUP");
		Flags.FlagsMessage[] fm = flags.getMessageSequence();
		for (int m = 0; m < fm.length; m++) {
			sample.emitOpen(fm[m].getMessage());
			sample.startSegment("MHD");
			// The MHD reference is the 1-based position of the message in the sequence.
			sample.emitElement(1, 0, 0, "" + (m + 1));
			sample.emitOpenComposite(2, 0, 0);
			sample.emitElement(2, 1, 0, fm[m].getMessage());
			String internalVersion = getInternalVersion(fm[m].getExternalVersion());
			sample.emitElement(2, 2, 0, internalVersion);
			sample.emitClose();
			sample.endSegment();
			try {
				// The message's version and dictionary are loaded after its MHD is written and
				// before emitBody runs.
				setVersionInfo(fm[m].getVersionInfo());
				loadDictionary(fm[m].getMessage());
			} catch (IOException ioe) {
				throw new ConverterException(ioe);
			}
			sample.emitBody(1, m); // Emit the segments
			sample.startAndEndSegment("MTR");
			sample.emitClose(); // fm.getMessage()
		}
		if (flags.wrapGroups())
			sample.emitClose(); // GROUP
		sample.startAndEndSegment("END");
		if (flags.wrapInterchanges())
			sample.emitClose(); // INTERCHANGE
		sample.emitClose(); // sample
	}

	public String[] randomValue(Runtype rt) {
		// Chooses by the first character of the type. Unknown types throw InternalConverterError.
		switch (rt.type().charAt(0)) {
			case 's' :
				int scale = rt.maximum();
				// Sample strings are capped at 50 characters, unless the minimum is larger.
				if (scale > 50)
					scale = Math.max(rt.minimum(), 50);
				return Sample.randomString(rt.minimum(), scale, true, true);
			case 'q' :
				return Sample.randomNumber(rt.minimum(), rt.maximum(), 0, false);
			case 'n' :
				return Sample.randomNumber(rt.minimum(), rt.maximum(), rt.scale(), true);
			case 'd' :
				return new String[] {TradacomsDataType.DT.getImplementation().sample(rt), null};
			case 't' :
				return new String[] {TradacomsDataType.TM.getImplementation().sample(rt), null};
			case 'e' :
				return new String[] { TradacomsDataType.EAN.getImplementation().sample(rt), null };
			default :
				throw new InternalConverterError(
					"Unknown " + getName() + " datatype \"" + rt.type() + "\" in " + rt.code());
		}
	}

    @Override
    public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(String name, int segNum) throws ConverterException {
        return new StandardSegment(this, name, segNum);
    }

    @Override
    public com.ellefen.xmlconverter.adapter.edi.Segment createSegment(String name, StrBuilder buffer,
            int segNum, int lineNum) throws ConverterException {
        return new StandardSegment(this, name, buffer, segNum, lineNum);
    }

	@Override
    public VersionInfo createVersionInfo() {
		return new TradacomsVersion();
	}
	
	@Override
	public TradacomsHelper getDialectHelper(){
	    return TradacomsHelper.getInstance();
	}

	private static String[] INTERCHANGE_SEGS = { "STX", "END" };
		
	@Override
	public int getSegmentLevel(String name) {
		// STX/END are interchange level, BAT/EOB group level, and every other name message level.
		if(isOneOf(name, INTERCHANGE_SEGS)){
			return INTERCHANGE_LEVEL;
		}
		
		if(isOneOf(name, GROUP_SEGS)){
			return GROUP_LEVEL;
		}
		
		return MESSAGE_LEVEL;
	}

	private static String[] GROUP_SEGS = { "BAT", "EOB" };
	
	private static String[] TRAILER_SEGS = { "MTR", "EOB", "END"};
	private static String[] HEADER_SEGS = { "MHD", "BAT", "STX"};
	
	@Override
	public int getSegmentType(String name) {
		// Trailers are checked before headers; the two lists share no names, and everything else
		// is data.
		if(isOneOf(name, TRAILER_SEGS)){
			return TRAILER_TYPE;
		}
		if(isOneOf(name, HEADER_SEGS)){
			return HEADER_TYPE;
		}
		return DATA_TYPE;
	}
	
}
