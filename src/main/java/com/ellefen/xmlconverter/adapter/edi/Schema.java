/*
 * Generates an XML Schema for the EDI messages chosen in Flags by writing XSD elements through an
 * XWriter. emitSchema installs the writer and, for CARGO, a type-name suffix, then getRoot writes
 * the root element and its complex type: an optional UNA block, optional INTERCHANGE and GROUP
 * wrappers, the FILE/GROUP first and last segments, and one reference per message. It then emits,
 * in this order, message types, loop group types, segment types and element simple types. The sets
 * m_st, m_et and m_op link these passes: each pass records the names it references, and a later
 * pass emits a definition for each recorded name. That is why the order of the calls at the end of
 * getRoot matters.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.adapter.edi.al3.AL3;
import com.ellefen.xmlconverter.adapter.edi.cargo.CARGO;
import com.ellefen.xmlconverter.adapter.edi.cargo.CargoRuntype;
import com.ellefen.xmlconverter.adapter.edi.edifact.EDIFACT;
import com.ellefen.xmlconverter.adapter.edi.hl7.HL7;
import com.ellefen.xmlconverter.adapter.edi.tradacoms.TRADACOMS;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XMLChar;
import com.ellefen.xmlconverter.platform.XNameTable;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * EDI Schema generation.
 */
public class Schema {
	/**
	 * XALAN compatibility mode.
	 */
	public static final int EDIXSD_XALAN_MODE =		0x010000;
	/**
	 * Add comments
	 */
	public static final int EDIXSD_ADD_COMMENTS =		0x020000;
	/**
	 * Convert enumeration codes to enumeration types.
	 */
	public static final int EDIXSD_EXPAND_ENUMS =		0x040000;
	/**
	 * Use extended names for element and attribute names.
	 */
	public static final int EDIXSD_LONG_ENAMES =		0x080000;
	/**
	 * Interactive-only source.
	 */
	public static final int EDIXSD_INTERACTIVE =		0x100000;
	/**
	 * Always wrap in INTERCHANGE and GROUP elements.
	 */
	public static final int EDIXSD_GROUP_ALWAYS =		0x200000;
	/**
	 * Always emit segments even if they are not used in the source.
	 */
	public static final int EDIXSD_EMIT_SEGMENTS =	0x400000;
	/**
	 * Always emit elements even if they are not used in the source.
	 */
	public static final int EDIXSD_EMIT_ELEMENTS =	0x800000;
	/**
	 * Always prefix loops with the message type.
	 */
	public static final int EDIXSD_LOOP_PREFIX =	0x1000000;
	/**
	 * Add a 'value' attribute to simple elements.
	 */
	public static final int EDIXSD_VALUE_ATTRIBUTE=	0x2000000;
	/**
	 * Add a 'decode' attribute to simple elements
	 */
	public static final int EDIXSD_DECODE_ATTRIBUTE=0x4000000;
	/**
	 * Use long names for segments
	 */
	public static final int EDIXSD_LONG_SNAMES =	0x8000000;
	/**
	 * HIPAA loop naming.
	 */
	public static final int EDIXSD_HIPAA_LOOP =	0x10000000;
	/**
	 * Called from SEF processing.
	 */
	public static final int EDIXSD_CALLED_FROM_SEF =0x20000000;

	private Flags m_flags;
	private Dialect m_dialect;
	private XWriter m_xw;
	/**
	 * Set only for CARGO: an underscore plus the message id up to any slash. getTypeName strips it
	 * from type names, and its presence makes every component optional in doMinMaxOccurs.
	 */
	private String m_cargoSuffix;
	/**
	 * Built from the adapter parameter "reserved"; fixEDIName on it normalises group and segment
	 * names, and element names when they get long descriptions.
	 */
	private XNameTable m_nt;

	/**
	 * Filled by the static initializer; nonDOS appends 'X' to any type name found here.
	 */
	private static Set<String> m_dos;		// DOS reserved names
	/**
	 * Constructor
	 */
	public Schema(Flags flags) {
		m_flags = flags;
		m_dialect = flags.getDialect();
		// The writer is only held for the duration of emitSchema; every generate method writes
		// through it, so none of them can run outside that call.
		m_xw = null;						// set in emitSchema

		// m_lt is only tested for membership. The three TreeSets keep their names sorted, so
		// segment and element types come out in alphabetical order.
		m_lt = new HashSet<String>();
		m_st = new TreeSet<String>();
		m_et = new TreeSet<String>();
		m_op = new TreeSet<String>();
		m_nt = new XNameTable(flags.getEDI().getAdapterParam("reserved"));
	}
	/**
	 * Emit the schema.
	 * @param xw the writer
	 * @exception Exception
	 */
	public void emitSchema(XWriter xw)
		throws Exception
	{
		m_xw = xw;
		// The first message of the sequence drives the CARGO suffix, so the sequence must hold at
		// least one entry.
		String m = m_flags.getMessageSequence()[0].getMessage();
		// CARGO type names carry a message suffix, which is stripped later.
		m_cargoSuffix = null;
		// Example: a message "ABC/1" gives the suffix "_ABC", and a message "ABC" with no slash
		// gives "_ABC" too.
		if (m_dialect instanceof CARGO) {
			m_cargoSuffix = m;
			int slash = m_cargoSuffix.indexOf('/');
			if (slash == -1)
				m_cargoSuffix = '_' + m_cargoSuffix;
			else
				m_cargoSuffix = '_' + m_cargoSuffix.substring(0,slash);
		}

		// The finally block drops the writer even when generation throws, so a failed run leaves
		// no stale writer behind.
		try {
			getRoot();
		} finally {
			m_xw = null;
		}
	}
	/**
	 * Build the root of the schema.
	 */
	private void getRoot()
		throws Exception
	{
		String nspace = m_flags.getEDI().getNamespaceUri();
		m_xw.namespace("xsd", "http://www.w3.org/2001/XMLSchema");
		m_xw.startElement("schema");
		// The target namespace, default namespace and qualified element form are only set when a
		// URI is configured. Without one, the schema has no target namespace.
		if (!AdapterHelpers.isEmpty(nspace)) {
			m_xw.attribute("targetNamespace", nspace);
			m_xw.attribute("xmlns", nspace);
			m_xw.attribute("elementFormDefault", "qualified");
		}
		// The global element and its complex type share the dialect name. XSD keeps element and
		// type names in separate symbol spaces, so the type attribute resolves to the complexType
		// written just below.
		m_xw.startElement("element");
		m_xw.attribute("name", m_dialect.getName());
		m_xw.attribute("type", m_dialect.getName());
		m_xw.endElement();
		m_xw.startElement("complexType");
		m_xw.attribute("name", m_dialect.getName());
		m_xw.startElement("sequence");
		// In modes H and C the root content occurs once; in every other mode the whole sequence
		// may repeat.
		if (m_flags.getMode() != 'H' && m_flags.getMode() != 'C') {
			m_xw.attribute("maxOccurs", "unbounded");
		}
		// SETUP?
		if (m_flags.getSetup() && m_dialect instanceof EDIFACT) {
			m_xw.startElement("element");
			m_xw.attribute("name", "UNA");
			m_xw.attribute("minOccurs", "0");
			m_xw.startElement("complexType");
			m_xw.startElement("sequence");
			int usage = 0;
			String name;
			while ((name = Symbol.getNameFromUsage(usage)) != null) {
				if (Symbol.inUNA(usage)) {
					m_xw.startElement("element");
					m_xw.attribute("name", name.toUpperCase());
					m_xw.attribute("minOccurs", "0");
					m_xw.attribute("type", "xsd:string");
					m_xw.endElement();
				}
				usage++;
			}
			m_xw.endElement();	// sequence
			m_xw.endElement();	// complexType
			m_xw.endElement();	// element 
		}

		// INTERCHANGE?
		if (m_flags.wrapInterchanges()) {
			m_xw.startElement("element");
			m_xw.attribute("name",
				getRenamedOrOriginal("INTERCHANGE"));
			if (m_flags.getMode() != 'H' && m_flags.getMode() != 'C') {
				m_xw.attribute("maxOccurs", "unbounded");
			}
			m_xw.startElement("complexType");
			m_xw.startElement("sequence");
		}

		// FILEFIRST
		if (m_flags.getFileFirst() != null) {
			// FILEFIRST is a comma-separated list of segment ids. With two or more ids they are
			// wrapped in a choice, so one of them may appear. Each id goes into m_st so that
			// generateSegments later emits its type.
			String ee[] = Str.split(m_flags.getFileFirst(), ',');
			if (ee.length > 1) {
				m_xw.startElement("choice");
			}
			for (String e : ee) {
				m_xw.startElement("element");
				m_xw.attribute("name", getSegmentName(e));
				m_xw.attribute("type", nonDOS(getTypeName(e)));
				// Leading file segments are optional only in modes H, C and O.
				if (m_flags.getMode() == 'H' || m_flags.getMode() == 'C' || m_flags.getMode() == 'O') {
					m_xw.attribute("minOccurs", "0");
				}
				m_xw.endElement();
				m_st.add(e);
			}
			if (ee.length > 1) {
				m_xw.endElement();
			}
		}

		// GROUPFIRST
		// A GROUP to simplify recognition.
		if (m_flags.getGroupFirst() != null) {
			// This unbounded sequence and the optional GROUP wrapper opened inside it stay open
			// across the message references. The GROUPLAST block closes both.
			m_xw.startElement("sequence");
			m_xw.attribute("maxOccurs", "unbounded");
			if (m_flags.wrapGroups()) {
				m_xw.startElement("element");
				m_xw.attribute("name",
					getRenamedOrOriginal("GROUP"));
				m_xw.startElement("complexType");
				m_xw.startElement("sequence");
			}
			String ee[] = Str.split(m_flags.getGroupFirst(), ',');
			if (ee.length > 1) {
				m_xw.startElement("choice");
			}
			for (String e : ee) {
				m_xw.startElement("element");
				m_xw.attribute("name", getSegmentName(e));
				m_xw.attribute("type", nonDOS(getTypeName(e)));
				// Group header segments are optional in every mode except X.
				if (m_flags.getMode() != 'X') {
					m_xw.attribute("minOccurs", "0");
				}
				m_xw.endElement();
				m_st.add(e);
			}
			if (ee.length > 1) {
				m_xw.endElement();	// choice
			}
		}

		// Messages
		Flags.FlagsMessage[] messages = m_flags.getMessageSequence();
		// Example: minimum 0 and maximum 0 give minOccurs="0" maxOccurs="unbounded". Minimum 1 and
		// maximum 1 write neither attribute, since 1 is the XSD default.
		for (int m = 0; m < messages.length; m++) {
			m_xw.startElement("element");
			String element = m_dialect.formatMessageTag(messages[m].getMessage());
			// The element name may be renamed, but the type keeps the formatted message tag. That
			// matches the complexType name that generateMessage writes later through nonDOS.
			String renamedElement = getRenamedOrOriginal(element);
			m_xw.attribute("name", renamedElement);
			m_xw.attribute("type", nonDOS(element));
			if (messages[m].getMinimum() != 1) {
				m_xw.attribute("minOccurs", ""+messages[m].getMinimum());
			}
			if (messages[m].getMaximum() == 0) {
				m_xw.attribute("maxOccurs", "unbounded");
			} else if (messages[m].getMaximum() > 1) {
				m_xw.attribute("maxOccurs", ""+messages[m].getMaximum());
			}
			m_xw.endElement();
		}

		// GROUPLAST
		if (m_flags.getGroupLast() != null) {
			String[] ee = Str.split(m_flags.getGroupLast(), ',');
			if (ee.length > 1) {
				m_xw.startElement("choice");
			}
			for (String e : ee) {
				m_xw.startElement("element");
				m_xw.attribute("name", getSegmentName(e));
				m_xw.attribute("type", nonDOS(getTypeName(e)));
				if (m_flags.getMode() != 'X') {
					m_xw.attribute("minOccurs", "0");
				}
				m_xw.endElement();
				m_st.add(e);
			}
			if (ee.length > 1) {
				m_xw.endElement();	// choice
			}
			// This closes the GROUP wrapper in order: sequence, then the tag and implicit
			// attributes of its complexType, then complexType and element. The endElement after
			// the if then closes the outer sequence opened for GROUPFIRST.
			if (m_flags.wrapGroups()) {
				m_xw.endElement();	// sequence
				generateTagAttribute("GROUP");
				if (m_flags.wrapGroupsAlways())
					generateImplicitAttribute();
				m_xw.endElement();
				m_xw.endElement();
			}
			m_xw.endElement();	// element
		}

		// FILELAST
		if (m_flags.getFileLast() != null) {
			String[] ee = Str.split(m_flags.getFileLast(), ',');
			if (ee.length > 1) {
				m_xw.startElement("choice");
			}
			for (String e : ee) {
				m_xw.startElement("element");
				m_xw.attribute("name", getSegmentName(e));
				m_xw.attribute("type", nonDOS(getTypeName(e)));
				// Trailing file segments are always optional, whatever the mode.
				m_xw.attribute("minOccurs", "0");
				m_xw.endElement();
				m_st.add(e);
			}
			if (ee.length > 1) {
				m_xw.endElement();	// choice
			}
		}

		// End of interchange.
		if (m_flags.wrapInterchanges()) {
			m_xw.endElement();
			generateTagAttribute("INTERCHANGE");
			generateImplicitAttribute();
			m_xw.endElement();
			m_xw.endElement();
		}
		m_xw.endElement(); // sequence
		m_xw.endElement(); // complexType

		// Message
		for (int m = 0; m < messages.length; m++) {
			Flags.FlagsMessage fm = messages[m];
			// Version info must be set before loadDictionary, and the dictionary must be loaded
			// before generateMessage, which reads getMessageDefinition from it.
			VersionInfo vinfo = fm.getVersionInfo();
			m_dialect.setVersionInfo(vinfo);
			m_dialect.loadDictionary(fm.getMessage());
			generateMessage(fm.getMessage(), vinfo);
		}

		// Generate GROUPs; the dictionary is reloaded per message
		// when there is more than one.
		for (int m = 0; m < messages.length; m++) {
			// With a single message, the dictionary loaded in the previous loop is still current,
			// so it is only reloaded when several messages compete for it.
			if (messages.length > 1) {
				VersionInfo vinfo = messages[m].getVersionInfo();
				m_dialect.setVersionInfo(vinfo);
				m_dialect.loadDictionary(messages[m].getMessage());
			}
			generateGroups(messages[m].getMessage());
		}

		// Segments come after every message and group pass, because those passes fill m_st.
		// Elements come last, because generateSegments fills m_et and m_op.
		generateSegments();

		generateElements();

		m_xw.endElement();	// Root element
	}
	private void generateAL3SegmentPrefixSchema(String seg)
		throws Exception
	{
		// Segments starting with 1-4 get no prefix group.
		if (seg.charAt(0) >= '1' && seg.charAt(0) <= '4')
			return;
		// Strip any underscore suffix from the segment name.
		int under = seg.indexOf('_', 1);
		if (under > 1)
			seg = seg.substring(0, under);
		if (!XMLChar.isNameStart(seg.charAt(0)))
			seg = '_' + seg;
		// Emits an optional element named segment plus "00" holding seven optional string
		// children. Each child is named from the segment id and its position 1 to 7. With long
		// element names, the AL3.LONGS entry for that position is appended through the name table.
		m_xw.startElement("element");
		m_xw.attribute("name", seg + "00");
		m_xw.attribute("minOccurs", "0");
		m_xw.startElement("complexType");
		m_xw.startElement("sequence");
		for (int pos = 1; pos <= 7; pos++) {
			String name = seg + Numbers.toString(pos, 10, 4);
			if (m_dialect.getEDI().getElementLong()) {
				name = m_dialect.getEDI().getNameTable().fixEDIName(
					name + '-' + AL3.LONGS[pos-1]);
			}
			m_xw.startElement("element");
			m_xw.attribute("name", name);
			m_xw.attribute("minOccurs", "0");
			m_xw.attribute("type", "xsd:string");
			m_xw.endElement();
		}
		m_xw.endElement();
		m_xw.endElement();
		m_xw.endElement();
	}
	private void generateImplicitAttribute()
		throws Exception
	{
		m_xw.startElement("attribute");
		m_xw.attribute("name", "implicit");
		m_xw.attribute("type", "xsd:string");
		m_xw.endElement();
	}
	// Each message
	private void generateMessage(String message, VersionInfo version)
		throws Exception
	{
		// Reduces the version info to its external version string and uses the string overload.
		generateMessage(message, version.getExternalVersion());
	}
	private void generateMessage(String message, String version)
		throws Exception
	{
		// A null definition means the loaded dictionary does not know this message for this
		// version. Generation stops with a ConverterException that names the message, the version
		// and the dialect.
		MessageDefinition msgDef = m_dialect.getMessageDefinition();
		if (msgDef == null)
			throw new ConverterException(Translate.format("edi.flags.badmsg", 
				message, m_dialect.getExternalVersion(version), 
				m_dialect.getName()));
		String element = m_dialect.formatMessageTag(message);
		m_xw.startElement("complexType");
		// nonDOS here must match the type attribute written for the message reference in getRoot.
		m_xw.attribute("name", nonDOS(element));
		// Emit annotation with message reference and description
		if (m_flags.getAnnotations()) {
			m_xw.startElement("annotation");
			m_xw.startElement("appinfo");
			// appinfo holds the external version and the message id. For HL7, underscores in the
			// id are shown as '^'.
			m_xw.characters(m_dialect.getExternalVersion(version));
			m_xw.characters(" ");
			if (m_dialect instanceof HL7)
				m_xw.characters(message.replace('_','^'));
			else
				m_xw.characters(message);
			m_xw.endElement();

			String documentation  = m_dialect.lookupMessage(message);
			// If the plain message id has no description, the lookup is retried with '*' appended.
			if (documentation == null) {
				documentation = m_dialect.lookupMessage(message+'*');
			}
			m_xw.startElement("documentation");
			m_xw.characters(documentation);
			m_xw.endElement();
			m_xw.endElement();
		}
		m_xw.startElement("sequence");
		// A fresh iterator with no loop name walks the whole message. Loops nested inside it
		// appear only as references to GROUP or UNIQUE types.
		generateLoop(message, msgDef.iterator(), null);
		m_xw.endElement();				// sequence
		String hackedElement = m_dialect.formatMessageTag(message);
		generateTagAttribute(hackedElement);
		m_xw.endElement();				// complexType
	}
	private void generateSegmentStep(MessageDefinition.MessageDefinitionStep mds, String loopShortName)
		throws Exception
	{
		// The name may hold several ids separated by '|', and the multi-name branch below turns
		// those into a choice.
		String one = mds.getAllNames(true);
		boolean min = mds.getRequired();
		int max = mds.getCount();
		if (m_flags.getMode() == 'E') {
			// Convert all UIH to UNH, etc.
			String middle = m_flags.getInteractive() ? "UI" : "UN";
			// Example: in mode E, a non-interactive run rewrites "UIH" to "UNH", and an
			// interactive one rewrites "UNT" to "UIT". Any "-suffix" after the three letters is
			// kept.
			if (one.matches("U[IN][TH]") || one.matches("U[IN][TH]-.*")) {
				one = middle + one.substring(2);
			}
		}
		// If an unbounded threshold is set and the count reaches it,
		// force maxOccurs to "unbounded".
		int maxone = m_flags.getUnbounded() > 0 &&
			max > (min ? 1 : 0) && max >= m_flags.getUnbounded() ? 0 : max;
		if (!mds.isStar() && !mds.isNot()) {
			if (one.indexOf('|') == -1) {
				// A single name
				m_st.add(one);
				m_xw.startElement("element");
				m_xw.attribute("name", getSegmentName(one, loopShortName));
				m_xw.attribute("type", nonDOS(getTypeName(one)));
				if (!min)
					m_xw.attribute("minOccurs", "0");
				if (maxone != 1) {
					m_xw.attribute("maxOccurs", maxone <= 0 ? "unbounded" : ""+maxone);
				}
				m_xw.endElement();
			} else {
				// Multiple names
				String[] multi = Str.split(one, '|');
				m_xw.startElement("choice");
				// The occurrence limits apply to the choice as a whole.
				if (!min)
					m_xw.attribute("minOccurs", "0");
				if (maxone != 1) {
					m_xw.attribute("maxOccurs", maxone <= 0 ? "unbounded" : ""+maxone);
				}
				for (int j = 0; j < multi.length; j++) {
					m_st.add(multi[j]);
					m_xw.startElement("element");
					m_xw.attribute("name", getSegmentName(multi[j], loopShortName));
					m_xw.attribute("type", nonDOS(getTypeName(multi[j])));
					m_xw.endElement();
				}
				m_xw.endElement();			// choice
			}
		} else {
			// * = any or not foo
			m_xw.startElement("any");
			if (!min)
				m_xw.attribute("minOccurs", "0");
			if (maxone != 1) {
				m_xw.attribute("maxOccurs", maxone <= 0 ? "unbounded" : ""+maxone);
			}
			m_xw.endElement();
		}
	}
	private void generateLoopStep(MessageDefinition.MessageDefinitionStep mds, String message)
		throws Exception
	{
		// This is the top (non-nested) group level.
		// We may actually expand this group out to many group levels.
		Map<String,String[]> loopSuffixMap = m_flags.getEDI().getLoopSuffixMap(message);
		String[] triplet = null;
		// Subordinate and interleave loops never use the suffix map. The map key is the message,
		// "_GROUP_" or "_UNIQUE_", and the step's group id.
		if (loopSuffixMap != null && !mds.isSubordinateLoop() && !mds.isInterleaveLoop()) {
			String g = message + (mds.isUniqueLoop() ? "_UNIQUE_" : "_GROUP_") + mds.getStepGroupId();
			triplet = loopSuffixMap.get(g);
		}
		if (triplet == null) {
			doOneSequenceLoopInner(mds, message, mds.getRequired(), mds.getCount(), null);
		} else {
			// there is no outer sequence.
			int maxSuffix = 10;
			// The third triplet entry gives the number of copies; Integer.parseInt throws if it is
			// not an integer. Otherwise the count is capped at 10. Example: loop count 3 with a
			// two-entry triplet gives three elements suffixed _1 to _3, each with a maximum of 1,
			// and only the first keeps the loop's required flag.
			if (triplet.length >= 3)
				maxSuffix = Integer.parseInt(triplet[2]);
			else
				maxSuffix = Math.min(maxSuffix, mds.getCount());
			boolean required = mds.getRequired();
			for (int i = 1; i <= maxSuffix; i++) {
				doOneSequenceLoopInner(mds, message, required, 1, ""+i);
				required = false;
			}
		}
	}
	private void doOneSequenceLoopInner(MessageDefinition.MessageDefinitionStep mds, String message,
        boolean required, int max, String suffix)
		throws Exception
	{
		// A subordinate or interleave loop is expanded inline rather than referenced by type. The
		// whole definition is rescanned from the start for the first matching step with the same
		// group id, and only that one is used because of the break.
		if (mds.isSubordinateLoop() || mds.isInterleaveLoop()) {
			// Expand out the sequence of steps required.
			MessageDefinition.MessageDefinitionIterator mdi = m_dialect.getMessageDefinition().iterator();
			while (mdi.hasNext()) {
				mdi.next();
				if ((mdi.isSubordinateLoop() || mdi.isInterleaveLoop()) 
					&& mdi.getStepGroupId() == mds.getStepGroupId()) 
				{
					// With named loops, a subordinate loop's short name replaces any suffix passed
					// in. generateLoop then appends it to the segment names inside.
					if (mdi.isSubordinateLoop()
						&& m_dialect.getEDI().getNamedLoops()) {
						suffix = mds.getShortLoopName(false,
							m_dialect.useTriggerAsDefault());
					}
					m_xw.startElement("sequence");
					if (!mdi.getRequired())
						m_xw.attribute("minOccurs", "0");
					// mdi now points just after the matching loop start, so generateLoop emits
					// that loop's body and stops at its end.
					generateLoop(message, mdi, suffix);
					m_xw.endElement();
					break;
				}
			}
		} else {
			String longName = "";
			String loopId = null;		// id
			// loopId is derived exactly as in generateGroups, so the type attribute written below
			// names a complexType that generateGroups emits.
			if (m_dialect.getEDI().getNamedLoops() || m_dialect instanceof AL3) {
				loopId = mds.getShortLoopName(false,
					m_dialect.useTriggerAsDefault());
				if (m_dialect.getEDI().getSegmentLong()) {
					longName = mds.getLongLoopName();
				}
			}
			// It's a top-level group.
			if (loopId == null)
				loopId = ""+mds.getStepGroupId();
			m_xw.startElement("element");
			// Example: group id 4, not unique, loop prefix on, message tag "M" gives "M_GROUP_4"
			// before long name, renaming and suffix. The type attribute stays "GROUP_4".
			String loopName = ((mds.isUniqueLoop()?"UNIQUE_":"GROUP_") + loopId);
			if (m_flags.getLoopPrefix())
				loopName = m_dialect.formatMessageTag(message) + 
					'_'+loopName; 
			loopName = getGroupName(loopName, longName, message, suffix); 

			m_xw.attribute("name", loopName);
			m_xw.attribute("type", ((mds.isUniqueLoop()?"UNIQUE_":"GROUP_") + loopId));
			if (!required)
				m_xw.attribute("minOccurs", "0");
			// See comment for segments above
			int maxone = m_flags.getUnbounded() > 0 &&
				max > (required ? 1 : 0) && max >= m_flags.getUnbounded() ? 0 : max;
			if (maxone != 1) {
				m_xw.attribute("maxOccurs", 
					maxone <= 0 ? "unbounded" : ""+maxone);
			}
			m_xw.endElement();
		}
	}
	/**
	 * Generate all of the GROUPs
	 */
	private void generateGroups(String message)
		throws Exception
	{
		// First pass: every used segment loop start anywhere in the message, nested ones included,
		// because the outer iterator keeps visiting steps inside loops.
		MessageDefinition.MessageDefinitionIterator mdi = m_dialect.getMessageDefinition().iterator();
		while (mdi.hasNext()) {
			MessageDefinition.MessageDefinitionStep mds = mdi.next();
			if (mds.getStepType() == MessageDefinition.LOOP_START) {		// begin loop
				if (mds.isSegmentLoop() && !mds.isNotUsed()) {
					String loopId = null;		// id
					if (m_dialect.getEDI().getNamedLoops() || m_dialect instanceof AL3) {
						loopId = mds.getShortLoopName(false,
							m_dialect.useTriggerAsDefault());
					}
					if (loopId == null)
						loopId = ""+mds.getStepGroupId();
					String typeName = null;
					String loopShortName = null;
					if (m_dialect.getEDI().getNamedLoops() || m_dialect instanceof AL3) {
						loopShortName = mds.getShortLoopName(true,
							m_dialect.useTriggerAsDefault());
					}
					if (loopShortName == null)
						typeName = "GROUP_"+mds.getStepGroupId();
					else
						typeName = ("GROUP_"+loopShortName).replaceAll("~","");
					// m_lt is never cleared, so a loop type shared by several messages is emitted
					// once. The dedup key uses the short name with '~' removed, while the type is
					// named from loopId.
					if (!m_lt.contains(typeName)) {
						m_lt.add(typeName);
						String loopName;	// For annotation, when loopPrefix is set.
						if (m_flags.getLoopPrefix())
							loopName = m_dialect.formatMessageTag(message)+'_'+ typeName;
						else
							loopName = typeName;

						m_xw.startElement("complexType");
						m_xw.attribute("name", "GROUP_" + loopId);
						m_xw.startElement("sequence");
						// generateLoop consumes the clone up to the loop's end, leaving the outer
						// scan free to continue into the same loop and reach its nested loop
						// starts.
						MessageDefinition.MessageDefinitionIterator mdi2 = mdi.clone();
						generateLoop(message, mdi2, loopShortName);
						m_xw.endElement();
						generateTagAttributeGroup(loopName, message);
						m_xw.endElement();
					}
				}
			}
		}
		// Second pass for unique loops. These are named by group id only and are not checked
		// against m_lt.
		mdi = m_dialect.getMessageDefinition().iterator();
		while (mdi.hasNext()) {
			MessageDefinition.MessageDefinitionStep mds = mdi.next();
			if (mds.getStepType() == MessageDefinition.LOOP_START) {		// begin loop
				if (mds.isUniqueLoop() && !mds.isNotUsed()) {
					m_xw.startElement("complexType");
					String typeName = "UNIQUE_"+mds.getStepGroupId();
					String loopName;	// For annotation, when loopPrefix is set.
					if (m_flags.getLoopPrefix())
						loopName = m_dialect.formatMessageTag(message)+'_'+ typeName;
					else
						loopName = typeName;
					m_xw.attribute("name", typeName);
					m_xw.startElement("sequence");
					MessageDefinition.MessageDefinitionIterator mdi2 = mdi.clone();
					generateLoop(message, mdi2, null);
					m_xw.endElement();
					generateTagAttributeGroup(loopName, message);
					m_xw.endElement();
				}
			}
		}
	}
	/**
	 * Generate a block of loop elements and segments with message
	 * definition as directed by an MDS.
	 */
	private void generateLoop(String message, MessageDefinition.MessageDefinitionIterator mdi, String loopShortName)
		throws Exception
	{
		// depth counts loop levels below the starting point. Only steps at depth 0 are written,
		// because nested loops are emitted as their own types by generateGroups.
		int depth = 0;
		// At what point do we reach the end?
		boolean done = false;
		Stack<Set<String>> dups = null;
		// In condensed mode, we eliminate duplicate optional segments
		// within each loop level.
		if (m_flags.getMode() == 'C') {
			dups = new Stack<Set<String>>(); 
			dups.push(new HashSet<String>());
		}
		while (!done && mdi.hasNext()) {
			MessageDefinition.MessageDefinitionStep mds = mdi.next();
			switch (mds.getStepType()) {
			case MessageDefinition.ATOMIC:		// segment
				if (dups != null && !mds.getRequired()) {
					String name = mds.getAllNames(true);
					if (dups.peek().contains(name)) 
						break;
					dups.peek().add(name);
				}
				if (depth == 0 && !mds.isNotUsed()) {
					generateSegmentStep(mds, loopShortName);
				}
				break;
			case MessageDefinition.LOOP_START:		// begin loop
				if (dups != null)
					dups.push(new HashSet<String>());
				if (depth == 0 && !mds.isNotUsed()) {
					generateLoopStep(mds, message);
				}
				// Go down.
				depth++;
				break;
			case MessageDefinition.LOOP_END:		// end loop
				if (dups != null)
					dups.pop();
				// Go up.
				depth--;
				break;
			// An end-of-message step closes the current level like LOOP_END, then emits its own
			// named segment, if any, with no loop name.
			case MessageDefinition.EOM:		// switch
			{
				// Go up - terminate the current loop
				depth--;
				// Temp = segment type as a segment item
				String eomName = mds.getAllNames(true);
				if (eomName != null && eomName.length() > 0)
					generateSegmentStep(mds, null);
			}	break;
			}
			// If we've stopped the parent loop, done.
			if (depth < 0)
				done = true;
		}
	}

	/**
	 * Generate segments in schema.
	 */
	private void generateSegments()
		throws Exception
	{
		// m_st is sorted, so segment types come out alphabetically. Its names go through the same
		// getTypeName and nonDOS as the references written earlier.
		Iterator<String> i = m_st.iterator();
		while (i.hasNext()) {
			String segment = i.next();
			m_xw.startElement("complexType");
			m_xw.attribute("name", nonDOS(getTypeName(segment)));
			annotation(m_dialect.getSegmentDescription(segment));
			m_xw.startElement("sequence");
			if (m_dialect instanceof AL3)
				generateAL3SegmentPrefixSchema(segment);
			// For each elements
			int pos = 1;
			String step;
			// Positions run from 1 until the dialect returns no step. Invisible runtypes are
			// skipped but still use up a position, so later components keep their dictionary
			// index.
			while ((step = m_dialect.getSegmentStep(segment, pos)) != null) {
				Runtype rt = Runtype.newRuntype(m_dialect, segment, pos, step);
				if (rt.visibleToXSD())
					generateComponent(null, rt, new Tag(m_dialect, segment), pos, 1);
				pos++;
			}
			m_xw.endElement();
			// Add segment tag attribute.
			generateTagAttribute(segment);
			m_xw.endElement();
		}
		generateMappedTargets();
	}

	/**
	 * Add mapping targets
	 */
	private void generateMappedTargets() throws Exception
	{
		// The TreeMap sorts mapped tags, and every tag is resolved before anything is written, so
		// a tag with no runtype fails before partial output.
		Map<String, Runtype> complexMap = new TreeMap<String, Runtype>();
		Iterator<String> mi = m_flags.getEDI().getMappedCodesIterator();
		while (mi.hasNext()) {
			String tag = mi.next();
			Runtype rt = Runtype.newRuntype(m_dialect, tag);
			if (rt == null)
				throw new ConverterException(Translate.format("sef.mapcode5a", tag));
			complexMap.put(tag, rt);
		}
		Iterator<Map.Entry<String,Runtype>> j = complexMap.entrySet().iterator();
		while (j.hasNext()) {
			Map.Entry<String,Runtype> entry = j.next();
			Runtype rt = entry.getValue();
			String tag = entry.getKey();
			String renamedTag = m_flags.getEDI().doRename(tag);
			if (renamedTag == null)
				renamedTag = tag;
			// These global types are the targets that the per-code elements of
			// generateChoicesForMapCode refer to by tag.
			if (rt.isComplex())
				generateComplexElement(rt, new Tag(m_dialect, tag), 1, renamedTag, true);
			else
				generateComplexElementWithSimpleContent(null, rt, new Tag(m_dialect, tag), 1, renamedTag, true);
		}
	}

	/**
	 * Generate the schema for one component of a segment or composite.
	 * Composites nested deeper than two levels are flattened.
	 * @param parentRt the enclosing runtype, or null for a segment
	 * @param childRt the runtype of the component
	 * @param parentTag the closest parent with a Tag set
	 * @param nextIndex the index of the component
	 * @param depth the element depth, from the segment tag.
	 * @return the index of the next component
	 */
	private int generateComponent(Runtype parentRt, Runtype childRt, Tag parentTag, int nextIndex, int depth)
		throws Exception
	{
		// An explicit XML index from the runtype overrides the running position. Otherwise the
		// component takes nextIndex.
		Tag childTag = new Tag(parentTag, m_dialect, 
			childRt.getXmlIndex() == 0 ? nextIndex : childRt.getXmlIndex());

		MapCode mapCode = m_flags.getEDI().getMapCode(childTag.tag());
		if (mapCode != null) {
			// Have a code map 
			generateChoicesForMapCode(childRt, childTag, mapCode, depth);
			nextIndex++;
		} else {
			String renamedTag = m_flags.getEDI().doRename(childTag.tag());
			if (childRt.isComplex()) {
				if (depth > 2) {
					// Composites nested deeper than two levels return their own advanced index,
					// because their children are numbered as siblings of the parent's components.
					nextIndex = generateFlattenedElement(childRt, parentTag, 
						nextIndex, depth, renamedTag);
				} else {
					generateComplexElement(childRt, childTag, depth, renamedTag, false);
					nextIndex++;
				}
			} else {
				CargoRuntype crt = 
					(childRt instanceof CargoRuntype) ? (CargoRuntype)childRt : null;
				// A simple element, needs to be a complex with simple content
				// if there are any attributes
				if (renamedTag != null ||
					(m_flags.getDecodeAttribute() && childRt.canDecode()) ||
					m_flags.getValueAttribute()) {
					generateComplexElementWithSimpleContent(parentRt, childRt, childTag, depth, renamedTag, false);
				}
				else if (crt != null && (crt.isLiteral() || crt.isRegexTest())) {
					// no element generation for |xx| regex or "xx" literal
				}
				else if (crt != null && crt.isChoiceStart()) {
					// A CARGO choice start opens a choice that stays open across the following
					// components until the matching choice-end marker closes it. A repeat of 0
					// means unbounded.
					m_xw.startElement("choice");
					m_xw.attribute("minOccurs", "0");
					if (crt.repeat() == 0)
						m_xw.attribute("maxOccurs", "unbounded");
					else if (crt.repeat() > 1)
						m_xw.attribute("maxOccurs", ""+crt.repeat());
				} else if (crt != null && crt.isChoiceEnd()) {
					m_xw.endElement();	// end choice
				} else if (crt != null && crt.isRepeatStart()) {
					// { repeat...} gets wrapped in a complex element
					// Generate an optional repeat element
					m_xw.startElement("element");
					m_xw.attribute("name", CARGO.toRepeat(crt.getRepeatID()));
					m_xw.attribute("minOccurs", "0");
					if (crt.repeat() == 0)
						m_xw.attribute("maxOccurs", "unbounded");
					else if (crt.repeat() > 1)
						m_xw.attribute("maxOccurs", ""+crt.repeat());
					m_xw.startElement("complexType");
					m_xw.startElement("sequence");
				} else if (crt != null && crt.isRepeatEnd()) {
					m_xw.endElement();	// end sequence
					m_xw.endElement();	// end complexType
					m_xw.endElement();	// end element
				} else if (crt != null && crt.isSegSplit()) {
					// segment split generates nothing
				} else if (crt != null && crt.isEndSegment()) {
					// end segment generates nothing
				} else {
					// Plain old simple element.
					generateSimpleElement(parentRt, childRt, childTag, depth);
				}
				// Every simple-branch case, markers included, advances the index, so marker
				// runtypes use up a component number.
				nextIndex++;
			}
		}
		return nextIndex;
	}
	/**
	 * Create a group name during generateLoop.
	 */
	private String getGroupName(String shortName, String longName,
		String message, String suffix)
	{
		// Example: short "GROUP_2" with long name "Party" and suffix "1" becomes "GROUP_2-Party"
		// before fixEDIName and group renaming, and then gets "_1" appended.
		String name = shortName;
		if (longName != null && longName.length() > 0) {
			name += ('-' + longName);
		}
		name = m_nt.fixEDIName(name);
		name = getRenamedOrOriginalGroup(name, message);
		if (suffix != null)
			name += '_' + suffix;
		return name;
	}
	/**
	 * Create a segment name during loop generation.
	 */
	private String getSegmentName(String shortName)
	{
		return getSegmentName(shortName, null);			
	}
	private String getSegmentName(String shortName, String loopShortName)
	{
		// The type name is cut at the first dash. A named loop's short name is then appended so
		// segments inside different loops get distinct element names.
		String name = getTypeName(shortName);
		// Drop anything after a dash in the name.
		int dash = name.indexOf('-');
		if (dash != -1)
			name = name.substring(0,dash);
		if (loopShortName != null && m_flags.getEDI().getNamedLoops())
			name = name + '-' + loopShortName; 
		String newName = m_flags.getEDI().doRename(name);
		// A renamed segment name is used as given. Only unrenamed names get the long description
		// and go through fixEDIName.
		if (newName != null) {
			name = newName;
		} else {
			if (m_dialect.getEDI().getSegmentLong()) {
				String longName = m_dialect.lookupSegment(shortName);
				// Fall back to the truncated name.
				if (longName == null || longName.length() == 0)
					longName = m_dialect.lookupSegment(name);
				if (longName != null && longName.length() != 0) 
					name += ('-' + longName);
			}
			name = m_nt.fixEDIName(name);
		}
		return name;
	}
	private String getElementName(Runtype rt, Tag tag, boolean isLong)
	{
		String longTag = tag.tag();
		// The description comes from the tag's lowest index. An empty description leaves the plain
		// tag.
		if (isLong) {
			String desc = rt.desc(tag.lowest());
			if (desc.length() > 0) {
				longTag = m_nt.fixEDIName(tag.tag() + '-' + desc);
			}
		}
		// Underbar is legal inside an element name.
		if (!XMLChar.isNameStart(longTag.charAt(0)))
			longTag = '_' + longTag;
		return longTag;
	}
	/**
	 * Get the base name of a type, possibly ready for an element name.
	 */
	private String getTypeName(String shortName)
	{
		// Squeeze out special characters
		shortName = Str.remove(shortName, "[]:");
		// A CARGO name ending in the message suffix is returned stripped, and it skips the
		// name-start check below. Example: suffix "_ABC" turns "XYZ_ABC" into "XYZ".
		if (m_cargoSuffix != null && shortName.endsWith(m_cargoSuffix))
			return shortName.substring(0, shortName.length() - m_cargoSuffix.length());
		// Make sure we can use the name in an element or type reference.
		if (!XMLChar.isNameStart(shortName.charAt(0)))
			shortName = '_' + shortName;
		return shortName;
	}

	/**
	 * Generate elements.
	 */
	private void generateElements()
		throws Exception
	{
		StrBuilder integral = new StrBuilder();
		StrBuilder numeric = new StrBuilder();
		boolean al3nametype = false;
		boolean al3booleantype = false;
		// Each name here is a type recorded by getSchemaType: an element code, optionally followed
		// by ".table" or, for AL3 name types, "..tag".
		Iterator<String> i = m_et.iterator();
		while (i.hasNext()) {
			String name = i.next();
			String table = null;
			// Handle non-EDI names, possible indicated by a tilde.
			int tilde = name.indexOf('~');
			int al3nm = name.indexOf("..");
			// An AL3 name type becomes a complexType of 13 optional children. Each child is named
			// underscore plus the text after "..", the sub number in two digits, and the al3longs
			// suffix when long element names are on. The first child uses AL3name, and the rest
			// are strings.
			if (al3nm != -1) {
				al3nametype = true;
				m_xw.startElement("complexType");
				m_xw.attribute("name", "type"+name);
				m_xw.startElement("sequence");
				for (int sub = 1; sub <= 13; sub++) {
					String e = "_"+name.substring(al3nm+2)
						+ Numbers.toString(sub, 10, 2)
						+ al3longs[m_flags.getEDI().getElementLong() ? sub : 0];
					m_xw.startElement("element");
					m_xw.attribute("name", e);
					m_xw.attribute("type", sub == 1 ? "AL3name" : "xsd:string");
					m_xw.attribute("minOccurs", "0");
					m_xw.endElement();
				}
				m_xw.endElement();
				m_xw.endElement();
				continue;
			} 
			if (tilde != -1)
				name = name.substring(0, tilde);
			// Handle dotted names, convert to a map lookup.
			int dot1 = name.indexOf('.');
			// For TRADACOMS, composites are identified through the dictionary.
			boolean simple = name.charAt(0) < 'A' || name.charAt(0) > 'Z'; 
			if (m_dialect instanceof TRADACOMS) {
				String find = name;
				if (dot1 != -1)
					find = find.substring(0, dot1);
				simple = (m_dialect.lookupComposite(find) == null);	
			}
			if (simple) {
				if (dot1 != -1) {
					table = name.substring(dot1+1);
					name = name.substring(0,dot1);
				}
			} else {
				int dot2 = name.lastIndexOf('.');
				if (dot1 != -1 && dot2 != dot1) {
					table = name.substring(dot2+1);
					name = name.substring(0,dot2);
				}
			}
			String info = m_dialect.lookupElement(name);
			// In mode H, fall back to the composite entry.
			if (info == null && m_flags.getMode() == 'H') {
				// In mode H, an element missing from the dictionary falls back to its composite
				// entry without the first character.
				info = m_dialect.lookupComposite(name).substring(1);
			}
			char type = Character.toLowerCase(info.charAt(0));
			boolean isint = false;
			// The dictionary entry is comma-separated: the type letter (optionally "*table"),
			// minimum, maximum, and description in the fifth field. The split limit of 5 keeps any
			// commas inside the description.
			String[] chop = Str.split(info, ',', 5);
			int min = Numbers.toInteger(chop[1]);
			int max = Numbers.toInteger(chop[2]);

			m_xw.startElement("simpleType");
			// Example: name "ABC" with table "T+1" gives "typeABC.T_1", which matches the "type"
			// prefix that element declarations add to getSchemaType's result.
			String typeName = "type"
				+ (table == null ? name : name + '.' + 
				table.replace('+', '_'));
			m_xw.attribute("name", typeName);

			// Establish table, if user doesnt have preferred table.
			if (table == null) {
				// Without a table from the type name, the dictionary's "*table" suffix on the type
				// letter supplies one.
				int star = chop[0].indexOf('*');
				if (star > -1)
					table = chop[0].substring(star+1);
			}

			// Look up the code list table.
			Bag map = null;
			if (m_flags.getEnumCodelists()) {
				// Tables containing 'X' are never enumerated. Otherwise the element's own name is
				// used as the table id when none is known.
				if (table != null && table.indexOf('X') != -1) {
					; // ignore non-listable codes
				} else {
					table = (table == null ? name : table);
				    map = m_dialect.getDialectHelper().getTable(table,
						m_dialect.getRepositoryConnection());
					if (map == Bag.NO_TABLE_MARKER)
						map = null;
				}
			}

			// In mode H, a code list replaces the length limit.
			if (map != null && m_flags.getMode() == 'H')
				max = 0;

			// Tables that are never enumerated.
			if (m_flags.getEnumCodelists()) {
				if (m_dialect instanceof EDIFACT && "0001".equals(table))
					map = null;
				if (m_dialect instanceof CARGO && "103".equals(table))
					map = null;

				// A table that has an ellipsis is left open rather than enumerated.
				if (map != null && map.getEllipsis() != null){
					map = null;
				}
			}

			if (m_flags.getAnnotations()) {
				String d = chop[4];
				// A description of just "#" counts as none.
				if (d.length() > 0 && !"#".equals(d)) {
					annotation(d);
				}
			}

			// Generate the base type
			m_xw.startElement("restriction");
			switch (type) {
			case 'a':		// Alphabetic
			case 'd':
			case 'e':
			case 'f':
			case 'g':
			case 'h':
			case 'i':
			case 'm':
			case 'p':
			case 's':
			case 't':
			case 'w':
				m_xw.attribute("base", "xsd:string");
				// No maxLength for AL3 enumerations.
				if (max > 0 && (map == null || !(m_dialect instanceof AL3))) {
					m_xw.startElement("maxLength");
					m_xw.attribute("value", ""+max);
					m_xw.endElement();
				}
				break;
			case 'b':		// Binary
				m_xw.attribute("base", "xsd:base64Binary");
				if (max > 0) {
					m_xw.startElement("maxLength");
					m_xw.attribute("value", ""+max);
					m_xw.endElement();
				}
				break;
			case 'n':		// Numbers
			case 'q':
			case 'r':
			case 'u':
				if (isint) {
					if (min == 0 && max > 0) {
						m_xw.attribute("base", "integral"+chop[2]);
						if (integral.length() < max + 1)
							integral.setLength(max+1);
						integral.setCharAt(max, 'x');
					} else {
						m_xw.attribute("base", "integral");
						if (integral.length() == 0)
							integral.append('x');
						else
							integral.setCharAt(0, 'x');
					}
				} else {
					// Example: minimum 0 and maximum 15 give base "numeric15" and mark slot 15 of
					// the builder, so the loop after the main loop emits numeric15. Any other
					// minimum or maximum uses the shared "numeric" type and marks slot 0.
					if (min == 0 && max > 0) {
						m_xw.attribute("base", "numeric"+chop[2]);
						if (numeric.length() < max + 1)
							numeric.setLength(max+1);
						numeric.setCharAt(max, 'x');
					} else {
						m_xw.attribute("base", "numeric");
						if (numeric.length() == 0)
							numeric.append('x');
						else
							numeric.setCharAt(0, 'x');
					}
				}
				break;
			case 'y':		// Boolean
				if (m_dialect instanceof AL3) {
					// Generate special boolean for AL3
					m_xw.attribute("base", "AL3boolean");
					al3booleantype = true;
				} else {
					m_xw.attribute("base", "xsd:boolean");
				}
				break;
			// Any type letter not listed here stops generation with a RuntimeException.
			default:
				throw new RuntimeException(Translate.format("edi.schema!1",
					Character.toString(type)));
			}

			// Codeset enumerations.
			if (map != null) {
				Iterator<String> e = sort(map).iterator();
				TreeMap<String, String> extra = null;
				// For HL7 table H0003, add the message names as codes.
				if (!m_flags.isNoneMode() && m_dialect instanceof HL7 && "H0003".equals(table)) {
					for (int m = 0; m < m_flags.getMessageSequence().length; m++) {
						String message = m_flags.getMessageSequence()[m].getMessage();
						if (message.length() >= 3) {
							if (extra == null)
								extra = new TreeMap<String, String>();
							extra.put(
								message.length() == 3 ? message : message.substring(4),
								message);
						}
					}
				}
				if (!m_flags.isNoneMode() && m_dialect instanceof CARGO && "409".equals(table)) {
					if (extra == null)
						extra = new TreeMap<String, String>();
					extra.put("D", "Door-to-Door Service");
					extra.put("S", "Substitute Truck");
				}
				// AL3 optional elements must also allow an empty value
				if (m_dialect instanceof AL3 && m_op.contains(name)) {
					if (extra == null)
						extra = new TreeMap<String, String>();
					extra.put("", "");
				}
				while (e.hasNext()) {
					m_xw.startElement("enumeration");
					String k = e.next();
					m_xw.attribute("value", k);
					// Extra codes already in the table are dropped from extra, so each value is
					// listed once. The remaining extras follow the table codes in key order.
					if (extra != null && extra.containsKey(k))
						extra.remove(k);
					annotation(map.get(k));
					m_xw.endElement();
				}
				if (extra != null) {
					Iterator<Map.Entry<String,String>> ie = extra.entrySet().iterator();
					while (ie.hasNext()) {
						Map.Entry<String,String> me = ie.next();
						m_xw.startElement("enumeration");
						m_xw.attribute("value", me.getKey());
						if (me.getValue() != null)
							annotation(me.getValue());
						m_xw.endElement();
					}
				}
			}
			
			m_xw.endElement();
			m_xw.endElement();
		}

		// Spit out "integral" object
		if (integral.length() > 0 && integral.charAt(0) == 'x') {
			m_xw.startElement("simpleType");
			m_xw.attribute("name", "integral");
			m_xw.startElement("restriction");
			m_xw.attribute("base", "xsd:integer");
			m_xw.endElement();
			m_xw.endElement();
		}
		// Each marked slot n becomes a union type "integraln" that accepts any integer or any
		// string of at most n characters.
		for (int n = 1; n < integral.length(); n++) {
			if (integral.charAt(n) == 'x') {
				m_xw.startElement("simpleType");
				m_xw.attribute("name", "integral" + n);
				m_xw.startElement("union");
				m_xw.startElement("simpleType");
				m_xw.startElement("restriction");
				m_xw.attribute("base", "xsd:integer");
				m_xw.endElement();
				m_xw.endElement();
				m_xw.startElement("simpleType");
				m_xw.startElement("restriction");
				m_xw.attribute("base", "xsd:string");
				m_xw.startElement("maxLength");
				m_xw.attribute("value", ""+n);
				m_xw.endElement();
				m_xw.endElement();
				m_xw.endElement();
				m_xw.endElement();
				m_xw.endElement();
			}
		}
		
		// Spit out "numeric" object
		if (numeric.length() > 0 && numeric.charAt(0) == 'x') {
			m_xw.startElement("simpleType");
			m_xw.attribute("name", "numeric");
			m_xw.startElement("restriction");
			// For AL3, "numeric" is a pattern string that accepts an optional sign, digits and an
			// optional fraction, and also matches the empty string. Other dialects use
			// xsd:decimal.
			if (m_dialect instanceof AL3) {
				m_xw.attribute("base", "xsd:string");
				m_xw.startElement("pattern");
				m_xw.attribute("value", "[\\-+]?[0-9]*(\\.[0-9]+)?");
				m_xw.endElement();
			} else {
				m_xw.attribute("base", "xsd:decimal");
			}
			m_xw.endElement();
			m_xw.endElement();
		}
		// Same union scheme as the integral types, but with xsd:decimal: "numeric15" accepts any
		// decimal or any string of at most 15 characters.
		for (int n = 1; n < numeric.length(); n++) {
			if (numeric.charAt(n) == 'x') {
				m_xw.startElement("simpleType");
				m_xw.attribute("name", "numeric" + n);
				m_xw.startElement("union");
				m_xw.startElement("simpleType");
				m_xw.startElement("restriction");
				m_xw.attribute("base", "xsd:decimal");
				m_xw.endElement();
				m_xw.endElement();
				m_xw.startElement("simpleType");
				m_xw.startElement("restriction");
				m_xw.attribute("base", "xsd:string");
				m_xw.startElement("maxLength");
				m_xw.attribute("value", ""+n);
				m_xw.endElement();
				m_xw.endElement();
				m_xw.endElement();
				m_xw.endElement();
				m_xw.endElement();
			}
		}

		// Generate AL3 special boolean which allows empty
		if (al3booleantype) {
			m_xw.startElement("simpleType");
			m_xw.attribute("name", "AL3boolean");
			m_xw.startElement("restriction");
			m_xw.attribute("base", "xsd:string");
			if (m_flags.getEnumCodelists()) {
				enumeration("Y", "Yes");
				enumeration("N", "No");
				enumeration("", "");
			}
			m_xw.endElement();
			m_xw.endElement();
		}

		// Generate AL3 special name type element
		if (al3nametype) {
			m_xw.startElement("simpleType");
			m_xw.attribute("name", "AL3name");
			annotation("Name Type Code");
			m_xw.startElement("restriction");
			m_xw.attribute("base", "xsd:string");
			if (m_flags.getEnumCodelists()) {
				enumeration("C", "Commercial");
				enumeration("D", "DEC");
				enumeration("F", "Family");
				enumeration("G", "Generic");
				enumeration("P", "Personal");
			}
			m_xw.endElement();
			m_xw.endElement();
		}
	}

	/**
	 * Generate an enumeration sub-schema.
	 */
	private void enumeration(String code, String desc)
		throws Exception
	{
		m_xw.startElement("enumeration");
		m_xw.attribute("value", code);
		annotation(desc);
		m_xw.endElement();
	}

	private void annotation(String d)
		throws Exception
	{
		// Empty or null text and a disabled annotation flag both write nothing, so callers may
		// pass any description.
		if (!AdapterHelpers.isEmpty(d) && m_flags.getAnnotations()) {
			m_xw.startElement("annotation");
			m_xw.startElement("documentation");
			m_xw.characters(d);
			m_xw.endElement();
			m_xw.endElement();
		}
	}

	/**
	 * Sort a map in lexio order
	 */
	private static TreeSet<String> sort(Map<String, ?> m)
	{
		// Copies the keys into a TreeSet so enumerations come out in natural string order.
		TreeSet<String> t = new TreeSet<String>();
		Iterator<String> i = m.keySet().iterator();
		while (i.hasNext()) {
			t.add(i.next());
		}
		return t;
	}
	/**
	 * Substitute names according to user-defined remapping.
	 */
	private String getRenamedOrOriginal(String name)
	{
		// Only the part before the first dash is looked up. An unrenamed name is returned
		// truncated and without the name-start fix that renamed names get.
		int dash = name.indexOf('-');
		if (dash != -1) 
			name = name.substring(0,dash);
		String newName = m_flags.getEDI().doRename(name);
		if (newName == null) {
			newName = name;
			return name;
		}
		// Underbar is legal inside an element name.
		if (!XMLChar.isNameStart(newName.charAt(0)))
			newName = "_" + newName;
		return newName;
	}

	/**
	 * Substitute group names according to user-defined remapping.
	 */
	private String getRenamedOrOriginalGroup(String name, String message)
	{
		// Element 0 of the remap result is the name to use. generateTagAttributeGroup reads
		// element 1 of the same call.
		String[] newName = m_flags.getEDI().getRemappedGroupTag(
			m_flags.getDialect(), message, name, 0);
		return newName[0];
	}
	private void generateTagAttribute(String originalTag)
		throws Exception
	{
		// Only renamed tags get a tag attribute, so the original id can still be recovered from
		// renamed XML.
		if (m_flags.getEDI().doRename(originalTag) != null) {
			generateTagAttributeInner(originalTag);
		}
	}
	private void generateTagAttributeGroup(String originalTag, String message)
		throws Exception
	{
		String[] newName = m_flags.getEDI().getRemappedGroupTag(
			m_flags.getDialect(), message, originalTag, 0);
		// A non-null second entry from the group remap is what triggers the tag attribute.
		if (newName[1] != null) {
			generateTagAttributeInner(originalTag);
		}
	}
	private void generateTagAttributeInner(String originalTag)
		throws Exception
	{
		m_xw.startElement("attribute");
		m_xw.attribute("name", "tag");
		m_xw.attribute("type", "xsd:string");
		// The fixed, required value pins each renamed element to the original tag it stands for.
		m_xw.attribute("fixed", originalTag);	
		m_xw.attribute("use", "required");
		m_xw.endElement();
	}
	private void generateDecodeAttribute()
		throws Exception
	{
		m_xw.startElement("attribute");
		m_xw.attribute("name", "decode");
		m_xw.attribute("type", "xsd:string");
		m_xw.endElement();
	}
	private void generateValueAttribute()
		throws Exception
	{
		m_xw.startElement("attribute");
		m_xw.attribute("name", "value");
		m_xw.attribute("type", "xsd:string");
		m_xw.endElement();
	}
	private void generateSimpleElement(Runtype parentRt, Runtype rt, Tag tag, int depth)
		throws Exception
	{
		m_xw.startElement("element");
		// The element is typed "type" plus the schema type, and that name is recorded in m_et so
		// generateElements defines it. Optional components are also recorded in m_op.
		m_xw.attribute("name", getElementName(rt, tag, m_dialect.getEDI().getElementLong()));
		String schemaType = getSchemaType(parentRt, rt, tag);
		m_xw.attribute("type", "type" + schemaType);
		doMinMaxOccurs(rt, depth, m_cargoSuffix != null);
		m_xw.endElement();
		m_et.add(schemaType);
		if (!rt.isMandatory())
			m_op.add(schemaType);
	}

	private void generateChoicesForMapCode(Runtype targetRt, Tag tag, MapCode mapCode, int depth)
		throws Exception
	{
		// First, get the code table information.
		Runtype codeRt = Runtype.newRuntype(m_dialect,mapCode.getCodeTag());
		if (codeRt == null)
			throw new ConverterException(Translate.format("sef.mapcode5",
				mapCode.toString(), mapCode.getCodeTag()));
		if (codeRt.isComplex()) {
			throw new ConverterException(Translate.format(
				"sef.mapcode1", mapCode.toString(), mapCode.getCodeTag()));
		}
		Bag codeListTable = m_dialect.getDialectHelper().getTable(
					codeRt.table(), m_dialect.getRepositoryConnection());
		// Record the target's element type, since it is not generated elsewhere.
		if (!targetRt.isComplex()) {
			// The target type would otherwise never be recorded, so it is added to m_et and m_op
			// here.
			String elementName = getSchemaType(null, targetRt, tag);
			m_et.add(elementName);
			if (!targetRt.isMandatory())
				m_op.add(elementName);
		}
		// Example: codes "A" and "B" for tag "T" give a choice of elements "T_A" and "T_B", both
		// of the global type "T" from generateMappedTargets. Without a code table there is a
		// single element named by the tag.
		if (codeListTable != Bag.NO_TABLE_MARKER) {
			m_xw.startElement("choice");
			doMinMaxOccurs(targetRt, depth, false);
			Iterator<String> values = sort(codeListTable).iterator();
			while (values.hasNext()) {
				String value = values.next();
				m_xw.startElement("element");
				m_xw.attribute("name", tag.tag() + '_' + value);
				m_xw.attribute("type", nonDOS(tag.tag()));
				m_xw.endElement();
			}
			m_xw.endElement();
		} else {
			m_xw.startElement("element");
			m_xw.attribute("name", tag.tag());
			m_xw.attribute("type", nonDOS(tag.tag()));
			if (!targetRt.isMandatory())
				m_xw.attribute("minOccurs", "0");
			m_xw.endElement();
		}
	}
	private void generateComplexElement(Runtype rt, Tag tag, int depth, String renamedTag, boolean global)
		throws Exception
	{
		String tagName = getElementName(rt, tag, m_dialect.getEDI().getElementLong());
		// A global call defines a named complexType for a mapped target. A local call wraps an
		// anonymous complexType in an element with occurrence limits.
		if (global) {
			m_xw.startElement("complexType");
			m_xw.attribute("name", nonDOS(tagName));
		} else {
			// Local element with an anonymous complex type
			m_xw.startElement("element");
			m_xw.attribute("name", ((renamedTag == null) ? tagName : renamedTag));
			doMinMaxOccurs(rt, depth, m_cargoSuffix != null);
			m_xw.startElement("complexType");
		}
		doSchemaComment(rt);
		m_xw.startElement("sequence");
		int nextIndex = 1;
		int sub = 1;									// Index on input
		// Children are read by input position until the child count, a null child, or 100 output
		// indexes. Invisible children advance the input position but not nextIndex.
		while (nextIndex < 100 && sub <= rt.getChildCount()) {
			Runtype subRt = rt.get(sub);
			if (subRt == null) {
				break;
			} else if (subRt.visibleToXSD()) {
				nextIndex = generateComponent(rt, subRt, tag, nextIndex, depth+1);
			}	
			sub++;													// Index on input
		}
		m_xw.endElement();
		if (global || renamedTag != null)
			generateTagAttributeInner(tag.tag());
		// Decode and value attributes go only on composites at depth 2 or deeper.
		if (depth >= 2) {
			if (m_flags.getDecodeAttribute() && rt.canDecode())
				generateDecodeAttribute();
			if (m_flags.getValueAttribute())
				generateValueAttribute();
		}
		m_xw.endElement();
		if (!global)
			m_xw.endElement();
	}
	private int generateFlattenedElement(Runtype rt, Tag tag, int nextIndex, int depth, String renamedTag)
		throws Exception
	{
		// Deeply nested composites are flattened into the parent.
		doSchemaComment(rt);
		int sub = 1;									// Index on input
		for (; sub <= 100 && sub <= rt.getChildCount(); sub++) {
			Runtype subRt = rt.get(sub);
			if (subRt == null)
				break;															
			nextIndex = generateComponent(rt, subRt, tag, nextIndex, depth+1);
		}
		return nextIndex;
	}
	private void generateComplexElementWithSimpleContent(Runtype parentRt, Runtype childRt, Tag tag, 
		int depth, String renamedTag, boolean global)	
		throws Exception																			 
	{
		String tagName = getElementName(childRt, tag, m_dialect.getEDI().getElementLong());

		if (global) {
			m_xw.startElement("complexType");
			m_xw.attribute("name", nonDOS(tag.tag()));
		} else {
			// Local element with an anonymous complex type
			m_xw.startElement("element");
			m_xw.attribute("name", ((renamedTag == null) ? tagName : renamedTag));
			doMinMaxOccurs(childRt, depth, m_cargoSuffix != null);
			m_xw.startElement("complexType");
		}
		// For a global call there are three open elements to close (complexType, simpleContent,
		// extension), and a local call adds the enclosing element.
		m_xw.startElement("simpleContent");
		m_xw.startElement("extension");
		// Add "base"
		String schemaType = getSchemaType(parentRt, childRt, tag);
		m_xw.attribute("base", "type" + schemaType);
		// Add "tag"
		if (renamedTag != null)
			generateTagAttributeInner(tag.tag());
		// Add "decode"
		if (m_flags.getDecodeAttribute() && childRt.canDecode())
			generateDecodeAttribute();
		// Add "value"
		if (m_flags.getValueAttribute())
			generateValueAttribute();
		m_xw.endElement();		
		m_xw.endElement();		
		m_xw.endElement();		
		if (!global)
			m_xw.endElement();
		m_et.add(schemaType);
		if (!childRt.isMandatory())
			m_op.add(schemaType);
	}
	/**
	 * Get the schema type that will be produced for this simple child.
	 * @param childRt the runtype that owns the individual tag
	 */
	private String getSchemaType(Runtype parentRt, Runtype childRt, Tag tag)
		throws IOException
	{
		// Starts from the element code. Only simple children get a table or AL3 suffix.
		String type = childRt.code();
		String table = null;
		String plainType = type;
		if (!childRt.isComplex()) {
			if (m_dialect instanceof AL3) {
				// An AL3 type "m" is keyed by code plus ".." plus the tag. generateElements
				// detects the ".." and builds the 13-part name type.
				if (childRt.type().equals("m")) {
					type += ".." + tag.tag();		// Segment + element number
				} else if (m_flags.getEnumCodelists()) {
					table = childRt.table();
				}
			} else if (m_dialect instanceof HL7) {
				// An HL7 dictionary entry may name a base type after '*';
				// a table equal to that type is not appended.
				if (m_flags.getEnumCodelists()) {
					// An HL7 dictionary entry with '*' before its first comma names a base type. A
					// table equal to that base type is not appended.
					String xebEntry = m_dialect.lookupElement(type);
					int star = xebEntry == null ? -1 : xebEntry.indexOf('*');
					if (star != -1) {
						int comma = xebEntry.indexOf(',');
						if (star < comma)
							plainType = xebEntry.substring(star+1, comma);
					}
					if (childRt.table() != null)
						table = childRt.table().replace('+', '_');
				}
			} else {
				if (m_flags.getEnumCodelists()) {
					table = childRt.table();
				}
			}
		}
		// Example: code "ABC" with table "T1" gives "ABC.T1"; with no table or a matching table it
		// stays "ABC".
		if (table != null && !table.equals(plainType)) {
			type += ('.' + table);
		}
		return type;
	}
	/**
	 * Put a comment before element, specifying code or runtype,
	 * depending on context.
	 */
	private void doSchemaComment(Runtype rt)
		throws Exception
	{
		// HL7 composites get a type comment: Z_C1 types read "CM", other Z_ types get none, and
		// any '*' part is cut. Every other dialect writes the runtype code.
		if (m_dialect instanceof HL7) {
			// For HL7, put the composite type into the schema.
			String type = rt.type();
			// Compress Z_C1 types to "CM".
			if (type.startsWith("Z_C1")) {
				m_xw.comment("CM");
			} else if (type.startsWith("Z_")) {
				;
			} else {
				// Drop anything from the '*' on.
				int starLoc = type.indexOf('*');
				if (starLoc <= 0)
					m_xw.comment(type + ": " + rt.desc());
				else
					m_xw.comment(type.substring(0, starLoc) + ": " + rt.desc());
			}
		} else
			m_xw.comment(rt.code());
	}
	private void doMinMaxOccurs(Runtype rt, int depth, boolean forceOptional)
		throws Exception
	{
		// Mandatory components need no minOccurs unless forced optional, which happens for every
		// CARGO component.
		int min = rt.isMandatory() && !forceOptional ? 1 : 0;
		if (min != 1)
			m_xw.attribute("minOccurs", Integer.toString(min));
		// See comment for segments above
		int max = rt.repeat();
		max = m_flags.getUnbounded() > 0 &&
			max > min && max >= m_flags.getUnbounded() ? 0 : max;
		if (max <= 0)
			m_xw.attribute("maxOccurs", "unbounded");
		else if (max > 1)
			m_xw.attribute("maxOccurs", Integer.toString(max));
	}
	/**
	 * Guard against illegal DOS names.
	 */
	private static String nonDOS(String name)
	{
		// The match is exact and case-sensitive. Example: "CON" becomes "CONX", while "Con" is
		// left unchanged.
		if (!m_dos.contains(name))
			return name;
		else
			return name + 'X';
	}
	static {
		m_dos = new HashSet<String>();
		m_dos.add("CON");
		m_dos.add("PRN");
		m_dos.add("AUX");
		m_dos.add("NUL");
		// Adds COM1 to COM9 and LPT1 to LPT9 beside the four fixed names.
		for (int i = 1; i <= 9; i++) {
			m_dos.add("COM"+i);
			m_dos.add("LPT"+i);
		}
	}

	Set<String> m_lt;			// Group types generated
	TreeSet<String> m_st;		// Segment types generated
	TreeSet<String> m_et;		// Element types generated
	TreeSet<String> m_op;		// Optional element types generated

	/**
	 * Index 0 is the empty suffix used when long element names are off. Indexes 1 to 13 match the
	 * sub-element numbers of an AL3 name type.
	 */
	private static String[] al3longs = {
		"", "-NameType", "-Prefix", "-FirstName", "-MiddleName", "-LastName", "-Suffix",
		"-CombinedNames", "-CompanyName", "-FileName", "-Name1", "-Name2", 
		"-DecName1", "-DecName2"
	};
	/**
	 * A tag for a segment or one of its components.
	 */
	protected static class Tag {
		private String m_tag;		// Tag as it appears
		private String m_seg;		// Tag's segment
		private int m_pos;			// Element index
		private int m_sub;			// Lowest-level index
		private int m_lowest;		// Lowest index as for long
		/**
		 * Construct a top-level segment.
		 */
		public Tag(Dialect dialect, String seg)
		{
			m_seg = seg;
			int dash = seg.indexOf('-');
			// A segment tag keeps only the id before any dash. For AL3, it is also cut at an
			// underscore found after the first character, as in generateAL3SegmentPrefixSchema.
			m_tag = (dash == -1 ? seg : seg.substring(0,dash));
			if (dialect instanceof AL3) {
				if (m_tag.indexOf('_', 1) > 1)
					m_tag = m_tag.substring(0, m_tag.indexOf('_', 1));
			}
			m_pos = m_sub = m_lowest = 0;
		}
		/**
		 * Construct a lower-level segment.
		 */
		public Tag(Tag parentTag, Dialect dialect, int pos)
		{
			// A child of a segment (position 0) is an element at pos. A child of an element is a
			// sub-component. Deeper children, which only arise through flattening, keep the
			// parent's position pair.
			if (parentTag.m_pos == 0) {
				// Parent is a segment.
				m_pos = pos;
				m_sub = 0;
			} else if (parentTag.m_sub == 0) {
				// Parent is an element.
				m_pos = parentTag.m_pos;
				m_sub = pos;
			} else {
				// Parent inherited already-used position ID.
				m_pos = parentTag.m_pos;
				m_sub = parentTag.m_sub;
			}
			m_seg = parentTag.seg();
			// The tag text comes from the dialect's createTag applied to the parent tag and this
			// position. m_lowest keeps that position for getElementName's description lookup.
			m_tag = dialect.createTag(parentTag.tag(), pos);
			m_lowest = pos;
		}
		public String tag()
			{ return m_tag; }
		public String seg()
			{ return m_seg; }
		public int lowest()
			{ return m_lowest; }
		public String toString()	{ return m_tag; }
	}
}
