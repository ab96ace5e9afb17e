/*
 * Reads an extender document and turns it into lookup tables that can add to or replace parts of a
 * driver or attributes file. The SEF converter turns the input into SAX events, and
 * ExtenderHandler consumes them. The handler dispatches on element depth and tag name and writes
 * compact encoded strings into the enclosing Extender's maps: message titles, per-message group
 * bags, segments, composite components, composites, elements and code tables. The handler tracks
 * which message, segment, composite, element, table and item is open, and rejects a second one of
 * the same kind before the first closes. After parsing, postProcessExtender attaches a
 * MessageDefinition to each message bag that has top-level content. A static table maps external
 * type names to internal type codes, and writeElementDetails maps the codes back when writing.
 */
package com.ellefen.xmlconverter.adapter.edi.repos;

import com.ellefen.xmlconverter.ConvertToXML;
import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.MapCode;
import com.ellefen.xmlconverter.adapter.edi.MessageDefinition;
import com.ellefen.xmlconverter.adapter.sef.Text;
import com.ellefen.xmlconverter.adapter.sef.TextSets;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Bag;
import com.ellefen.xmlconverter.utilities.CharHelpers;
import com.ellefen.xmlconverter.adapter.AdapterHelpers;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Str;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An internal representation of the contents of an <b><i>extender</i></b> file.
 * <p>
 * The extender is read through the SEF converter and collects message, group,
 * segment, composite, element and table definitions, which are used to
 * augment and/or replace selected portions of a driver and/or attributes file.
 */
public class Extender {
    // The values in an extender
    private Bag m_messages;          // messageName => messageDescription
    /**
     * Each message name maps to its own Bag, keyed by group id ("$S0" for the message body, then
     * "$S1", "$U1", "$L1", "$M1"...). Each value is a comma-joined list of segment uses and nested
     * group references. After post-processing, a bag with body content also holds "$MD".
     */
    private Map<String, Bag> m_groups; // messageName => Map(definition-name => definition)
    /**
     * Keys are the segment name (title), name.V (';'-joined validation rules), name.P (pattern),
     * name.L (layout), name.F (description or flag overlay) and name.1, name.2... (one per use-*
     * step, in document order).
     */
    private Bag m_segments;          // key => value
    /**
     * Composite name maps to a comma-joined list of its members, for example "!E1 v1^3,2?E2". The
     * repeat count is written only when it is above 1.
     */
    private Map<String, String> m_components;     // key => value
    /**
     * Holds titles, numbered member entries ("!name"/"?name"), '%'-prefixed element definitions
     * and the Cache.NO_COMPONENT_MARKER end entry, so the value type is Object rather than String.
     */
    private Map<String, Object> m_composites;     // key => value
    private Map<String, String> m_elements;       // key => value
    /**
     * Filled through update() from <item> children. The owner is either an <element> name or a
     * <table> name, so element code lists and stand-alone tables share this map.
     */
    private Map<String, Bag> m_tables;    // tableName => Map(key => value)

    private Map<String, String> m_renameMap;

    private Map<String, MapCode> m_mapCodesMap;

    private Map<String, String[]> m_loopSuffixMap;

    /**
     * Supplies composite titles when a <composite> has no title attribute. reset() does not clear
     * it.
     */
    private Map<String, Text> m_textComs;

    private String m_converterUrl;

    /**
     * Identity of this extender's source; getCacheKey copies it, so two extenders with equal keys
     * produce the same cache key text.
     */
    private String m_extenderKey;

    // Sole constructor
    public Extender(String extenderKey) {
        m_extenderKey = extenderKey;
        // reset() is what creates every collection, so the object is usable only because the
        // constructor calls it.
        reset();
    }

    /**
     * Records key attributes of the Extender that affect the generation of a Driver
     * @param buf for accumulating the key
     */
    public void getCacheKey(StrBuilder buf) {
        // The key is wrapped as "EXT*<key>*". A caller composing a larger key can then append
        // other parts without them running into this one.
        buf.append("EXT*").append(m_extenderKey).append("*");
    }

    /**
     * Resets the extender to its original (empty) state.
     */
    public void reset() {
        m_messages = new Bag();
        m_groups = new HashMap<String, Bag>();
        m_segments = new Bag();
        m_components = new HashMap<String, String>();
        m_composites = new HashMap<String, Object>();
        m_elements = new HashMap<String, String>();
        m_tables = new HashMap<String, Bag>();
        // The rename, map-code, loop-suffix and converter-URL values are set only through the
        // handler's setters during parsing. Until then the getters return null, not empty maps.
        // m_textComs, m_mode and m_SEFFlags are left as they are.
        m_renameMap = null;
        m_mapCodesMap = null;
        m_loopSuffixMap = null;
        m_converterUrl = null;
    }

    // Type data: external type name => internal type code
    static private Bag m_typeBag = new Bag();
    static private String m_typeString;

    static {
        // Lookups ignore case, so "AN", "an" and "An" all map to "s" in both
        // getInternalFromExternalType and doStartElement.
        m_typeBag.setCaseSensitivity(false);
        m_typeBag.put("a",                "a");
        m_typeBag.put("n",                "n");
        // Several external names share one internal code: "an", "ad", "pn", "st" and "string" all
        // become "s". "s0".."s9" map to the same codes as "n0".."n9".
        m_typeBag.put("an",               "s");
        m_typeBag.put("b",                "b");
        m_typeBag.put("dt",               "d");
        m_typeBag.put("n0",               "n0");
        m_typeBag.put("n1",               "n1");
        m_typeBag.put("n2",               "n2");
        m_typeBag.put("n3",               "n3");
        m_typeBag.put("n4",               "n4");
        m_typeBag.put("n5",               "n5");
        m_typeBag.put("n6",               "n6");
        m_typeBag.put("n7",               "n7");
        m_typeBag.put("n8",               "n8");
        m_typeBag.put("n9",               "n9");
        m_typeBag.put("s0",               "n0");
        m_typeBag.put("s1",               "n1");
        m_typeBag.put("s2",               "n2");
        m_typeBag.put("s3",               "n3");
        m_typeBag.put("s4",               "n4");
        m_typeBag.put("s5",               "n5");
        m_typeBag.put("s6",               "n6");
        m_typeBag.put("s7",               "n7");
        m_typeBag.put("s8",               "n8");
        m_typeBag.put("s9",               "n9");
        m_typeBag.put("u",                "u");
        m_typeBag.put("u0",               "u0");
        m_typeBag.put("u1",               "u1");
        m_typeBag.put("u2",               "u2");
        m_typeBag.put("u3",               "u3");
        m_typeBag.put("u4",               "u4");
        m_typeBag.put("u5",               "u5");
        m_typeBag.put("u6",               "u6");
        m_typeBag.put("u7",               "u7");
        m_typeBag.put("u8",               "u8");
        m_typeBag.put("u9",               "u9");
        m_typeBag.put("r",                "r");
        m_typeBag.put("tm",               "t");
        m_typeBag.put("ft",               "f");
        m_typeBag.put("tx",               "w");
        m_typeBag.put("ts",               "m");
        m_typeBag.put("gt",               "g");
        m_typeBag.put("si",               "q");
        m_typeBag.put("tn",               "p");
        m_typeBag.put("ad",               "s");
        m_typeBag.put("dtm",              "m");
        m_typeBag.put("ean",              "e");
        m_typeBag.put("gts",              "g");
        m_typeBag.put("id",               "h");
        m_typeBag.put("is",               "i");
        m_typeBag.put("nm",               "n");
        m_typeBag.put("pn",               "s");
        m_typeBag.put("st",               "s");
        m_typeBag.put("yn",               "y");
        // Native types
        m_typeBag.put("alpha",            "a");
        m_typeBag.put("bcd",              "nbcd");
        m_typeBag.put("biginteger",       "nint");
        m_typeBag.put("blob",             "b");
        m_typeBag.put("boolean",          "y");
        m_typeBag.put("byte",             "n8");
        m_typeBag.put("clr-decimal",      "nclr");
        m_typeBag.put("comp-3",           "nc3");
        m_typeBag.put("date",             "d");
        m_typeBag.put("datetime",         "e");
        m_typeBag.put("double",           "nd");
        m_typeBag.put("epoch",            "ne");
        m_typeBag.put("float",            "nf");
        m_typeBag.put("integer",          "n32");
        m_typeBag.put("long",             "n64");
        m_typeBag.put("number",           "n");
        m_typeBag.put("short",            "n16");
        m_typeBag.put("string",           "s");
        m_typeBag.put("time",             "t");
        m_typeBag.put("zoned",            "nz");

        // Comma-separated list of the external type names
        StrBuilder sb = new StrBuilder();
        // Every name gets a leading comma, for example ",a,n,an". The first character is then
        // dropped below, which leaves no stray separator.
        for (String t : m_typeBag.keySet()) {
            sb.append(',').append(t);
        }
        // If the bag were empty, substring(1) would throw. The static block above fills it, so the
        // string is never empty here.
        m_typeString = sb.substring(1);
    }

    private static Bag getTypes() {
        return m_typeBag;
    }

    public static String getInternalFromExternalType(String type) {
        String internal = m_typeBag.get(type);
        // Unknown or null names fall back to "s", whereas doStartElement rejects an unknown type
        // with an error.
        return internal == null ? "s" : internal;
    }

    public static String getExternalTypes() {
        return m_typeString;
    }

    // Provide access to the collections contained in an Extender.
    //
    public Bag getMessages() {
        return m_messages;
    }

    /**
     * Returns null for a message with no groups; the handler uses getGroupsAlways instead, which
     * creates the bag on first use.
     */
    public Bag getGroups(String message) {
        return m_groups.get(message);
    }

    /**
     * Creates and registers an empty Bag the first time a message is touched, so later use-segment
     * and group steps can append to it.
     */
    private Bag getGroupsAlways(String message) {
        Bag bag = m_groups.get(message);
        if (bag == null) {
            bag = new Bag();
            m_groups.put(message, bag);
        }
        return bag;
    }

    public Bag getSegments() {
        return m_segments;
    }

    public Map<String, String> getComponents() {
        return m_components;
    }

    public Map<String, Object> getComposites() {
        return m_composites;
    }

    public Map<String, String> getElements() {
        return m_elements;
    }

    public Map<String, Bag> getTables() {
        return m_tables;
    }

    private String m_mode = null;
    public String getMode() {
        return m_mode;
    }

    private String m_SEFFlags = null;
    /**
     * Supplies the random half of makeKeyFromUrl's key when there is no URL.
     */
    static Random s_keyGenerator;

    static {
        s_keyGenerator = new Random();
    }

    public String getSEFFlags() {
        return m_SEFFlags;
    }

    /**
     * Creates the owner's Bag on first use. A repeated key replaces the earlier value in that Bag.
     */
    private void update(String table, String key, String value) {
        Bag map = m_tables.get(table);

        if (map == null) {
            map = new Bag();
            m_tables.put(table, map);
        }

        map.put(key, value);
    }

    public Map<String, String> getRenameMap() {
        return m_renameMap;
    }

    public Map<String, MapCode> getMapCodesMap() {
        return m_mapCodesMap;
    }

    public Map<String, String[]> getLoopSuffixMap() {
        return m_loopSuffixMap;
    }

    public String getConverterUrl() {
        return m_converterUrl;
    }

    // Writes the attributes of an element, given the dialect's lookupElement() row & XWriter
    //
    static void writeElementDetails(Dialect dialect, String element, XWriter xw) throws Exception {
        String row;
        int comma, from;

        xw.attribute("name", element);
        // The row follows the same "type,min,max,fmt/refs,title" layout that doStartElement
        // builds. Each field below is located by the next comma, so the title may itself contain
        // commas.
        row = dialect.lookupElement(element);
        // row syntax:	type,min,max,refs,title
        comma = row.indexOf(',');

        // Only the first character is tested for the four single-letter codes. Example: row
        // "s,1,35,,Name" is written as type "an", while "n2,1,6,,Qty" falls to default and is
        // written as "n2" unchanged.
        switch (row.charAt(0)) {
            case 'd': xw.attribute("type", "dt"); break;
            case 'i': xw.attribute("type", "id"); break;
            case 's': xw.attribute("type", "an"); break;
            case 't': xw.attribute("type", "tm"); break;
            default:  xw.attribute("type", row.substring(0, comma));
        }

        // Trace for "n2,1,6,,Qty": minLength is the text between commas 1 and 2 ("1"), and
        // maxLength is the text between commas 2 and 3 ("6").
        from = comma;
        comma = row.indexOf(',', comma + 1);
        xw.attribute("minLength", row.substring(from + 1, comma));
        from = comma;
        comma = row.indexOf(',', comma + 1);
        xw.attribute("maxLength", row.substring(from + 1, comma));
        // The fourth field is skipped, and everything after its closing comma becomes the title
        // ("Qty").
        comma = row.indexOf(',', comma + 1);
        xw.attribute("title", row.substring(comma + 1));
    }

    // Return TRUE if marked char indicates 'mandatory'
    //
    private static boolean resolveMark(char mark, boolean mandatory) {
        // An explicit mark overrides the mandatory attribute. '.', '$', '-' and '&' force
        // optional, '!' forces mandatory, and any other character, including no mark, keeps the
        // attribute's value.
        if ((mark == '.') || (mark == '$') || (mark == '-') || (mark == '&')) {
            return false;
        } else if (mark == '!') {
            return true;
        }
        return mandatory;
    }

    // SAX Handler
    //
    public class ExtenderHandler implements ContentHandler, ErrorHandler {
        // Ctor
        ExtenderHandler(Extender parent) {
            m_parent = parent;
        }

        /**
         * createExtender passes the same Extender that owns this inner instance, so m_parent and
         * Extender.this refer to one object.
         */
        private Extender m_parent;

        // For accumulating character data
        private StrBuilder m_value = new StrBuilder();

        // Current element depth
        private int m_depth = 0;

        // Accumulate character data in m_value
        public void characters(
                char[] ch,
                int start,
                int length)
                throws SAXException {
            // SAX may split one text node across several calls, so the text is appended here.
            // startElement clears the buffer, which leaves only the text read since the most
            // recent start tag.
            m_value.append(ch, start, length);
        }

        // Current object being processed
        private String m_inMessage = null;
        /**
         * At most one of each may be open at a time. The matching doStart* method throws if its
         * slot is already set, and doEnd* clears the slot.
         */
        private String m_inSegment = null;
        private String m_inComponent = null;
        private String m_inElement = null;
        private String m_inTable = null;
        private String m_inItem = null;
        private Stack<String> m_group = new Stack<String>();
        /**
         * Per-message counters that name groups by kind: 'S' uses m_groupStep, 'U' m_uniqueStep,
         * 'L' m_subordinateStep and 'M' m_interleaveStep. doStartMessage zeroes them all.
         */
        private int m_groupStep,
                m_uniqueStep, // The current step in the group definition
                m_subordinateStep,
                m_interleaveStep;   // The current step in the group definition
        /**
         * Key in the message's group bag that use-segment and nested groups currently append to.
         * m_group stacks the outer keys so they can be restored on close.
         */
        private String m_inGroup = null;
        /**
         * Numbers a segment's use-* children, producing keys name.1, name.2...; doStartSegment
         * restarts it at 0.
         */
        private int m_segmentStep;    // The current step in the segment definition (used by <use-component>, <use-element>
        /**
         * Numbers a composite's members for the name.N entries; the end marker takes the next
         * number after the last member.
         */
        private int m_compositeStep = 0;

        // Dispatch by element depth and name
        public void startElement(
                String uri,
                String localName,
                String qName,
                Attributes atts)
                throws SAXException {
            // Clearing here means <description> and <item> text is only what follows the last
            // start tag. A child element inside them would discard the text before it.
            m_value.setLength(0);

            // The depth is incremented first, so the root element is depth 1 and its direct
            // children are depth 2.
            switch (++m_depth) {
                case 1:
                    if (localName.equals("edi")) {
                        // Any root name other than "edi" selects "XML" mode. The root's "standard"
                        // attribute, possibly null, is kept as the SEF flags.
                        m_parent.m_mode = "ELLEFEN";
                    } else {
                        m_parent.m_mode = "XML";
                    }

                    m_parent.m_SEFFlags = atts.getValue("standard");
                    return;   // special process

                case 2:
                    if (localName.equals("message")) {
                        doStartMessage(atts);
                    } else if (localName.equals("segment")) {
                        doStartSegment(atts);
                    } else if (localName.equals("composite")) {
                        doStartComposite(atts);
                    } else if (localName.equals("element")) {
                        doStartElement(atts);
                    } else if (localName.equals("table")) {
                        doStartTable(atts);
                    }
                    return;

                // Depth 3 uses break rather than return, so its tags still reach the checks below.
                // Those checks therefore run only at depth 3 and deeper, because depths 1 and 2
                // return early.
                case 3:
                    if (localName.equals("item")) {
                        doStartItem(atts);
                    } else if (m_inSegment != null && localName.equals("use-component")) {
                        doSegmentComponent(atts);
                    } else if (m_inSegment != null && localName.equals("use-element")) {
                        doSegmentElement(atts);
                    } else if (m_inSegment != null && localName.equals("use-composite")) {
                        doSegmentComposite(atts);
                    } else if (m_inSegment != null && localName.equals("validate")) {
                        doSegmentValidation(atts);
                    } else if (m_inComponent != null && localName.equals("use-element")) {
                        doCompositeElement(atts);

                    } else if (m_inComponent != null && localName.equals("use-component")) {
                        doCompositeComponent(atts);
                    }
                    break;
            }

            //----------------------------------------------------------------- anywhere
            if (localName.equals("use-segment")) {
                doUseSegment(atts);
            } else if (localName.equals("group")) {
                doStartGroup('S', atts);
            } else if (localName.equals("unique")) {
                doStartGroup('U', atts);
            } else if (localName.equals("subordinate-loop")) {
                doStartGroup('L', atts);
            } else if (localName.equals("interleave-loop")) {
                doStartGroup('M', atts);
            }
        }

        public void endElement(
                String uri,
                String localName,
                String qName)
                throws SAXException {
            // Post-decrement tests the depth the element had in startElement, so start and end
            // tags of the same element hit the same case.
            switch (m_depth--) {
                case 1:
                    return;   // special process

                case 2:
                    if (localName.equals("message")) {
                        doEndMessage();
                    } else if (localName.equals("segment")) {
                        doEndSegment();
                    } else if (localName.equals("composite")) {
                        doEndComposite();
                    } else if (localName.equals("element")) {
                        doEndElement();
                    } else if (localName.equals("table")) {
                        doEndTable();
                    }
                    return;

                case 3:
                    if (localName.equals("description")) {
                        doDescription();
                    } else if (localName.equals("item")) {
                        doEndItem();
                    }
                    break;
            }

            //-------------------------------------------------------------------- anywhere
            if (localName.equals("group")) {
                doEndGroup('S');
            } else if (localName.equals("unique")) {
                doEndGroup('U');
            } else if (localName.equals("subordinate-loop")) {
                doEndGroup('L');
            } else if (localName.equals("interleave-loop")) {
                doEndGroup('M');
            }
        }

        //------------------------------------------------------------------ <message>
        private void doStartMessage(Attributes atts) throws SAXException {
            // A missing or empty name is rejected before the nesting check, so the error names the
            // attribute rather than the clash.
            String name = atts.getValue("name");

            if ((name == null) || (name.length() == 0)) {
                throw new SAXException(Translate.format("edi.extender!1", "@name"));
            }

            if (m_inMessage != null) {
                throw new SAXException(Translate.format("edi.extender!2", name, m_inMessage));
            }

            String title = atts.getValue("title");

            if ((title == null) || (title.length() == 0)) {
                title = name + " Message Type";
            }

            // Counters restart per message, so group ids such as "$S1" repeat across messages.
            // That is harmless because each message has its own bag in m_groups.
            m_inMessage = name;
            m_groupStep = 0;
            m_uniqueStep = 0;
            m_interleaveStep = 0;
            m_subordinateStep = 0;
            // "$S0" is the message body; top-level use-segment and group steps append under this
            // key.
            m_inGroup = "$S0";

            // A message name seen twice keeps the title from its last definition.
            m_parent.getMessages().put(name, title);
        }

        private void doEndMessage() throws SAXException {
            m_inMessage = null;
        }

        //------------------------------------------------------------------ <segment>
        private void doStartSegment(Attributes atts) throws SAXException {
            String name = atts.getValue("name");

            if ((name == null) || (name.length() == 0)) {
                throw new SAXException(Translate.format("edi.extender!3", "@name"));
            }

            if (m_inSegment != null) {
                throw new SAXException(Translate.format("edi.extender!4", name, m_inSegment));
            }

            String title = atts.getValue("title");

            if ((title == null) || (title.length() == 0)) {
                title = name + " Segment Type";
            }

            m_inSegment = name;
            m_segmentStep = 0;

            // name.V starts empty so doSegmentValidation can tell the first rule from later ones
            // and join them with ';'.
            m_parent.getSegments().put(name, title);
            m_parent.getSegments().put(name + ".V", "");

            // pattern
            String s = atts.getValue("pattern");

            if (s != null) {
                m_parent.getSegments().put(m_inSegment + ".P", s);
            }

            // layout
            s = atts.getValue("layout");

            if (s != null) {
                m_parent.getSegments().put(m_inSegment + ".L", s);
            }
        }

        /**
         * doStartSegment resets the counter anyway, so the value left here is not read by the next
         * segment.
         */
        private void doEndSegment() throws SAXException {
            // Increment step count (used in conjunction with <use-component> and <use-element>)
            m_segmentStep++;

            m_inSegment = null;
        }

        //------------------------------------------------------------------ <composite>
        private void doStartComposite(Attributes atts) throws SAXException {
            String name = atts.getValue("name");

            if ((name == null) || (name.length() == 0)) {
                throw new SAXException(Translate.format("edi.extender!5", "@name"));
            }

            if (m_inComponent != null) {
                throw new SAXException(Translate.format("edi.extender!6", name, m_inComponent));
            }

            String title = atts.getValue("title");

            // The title is looked up in order: title attribute, the text-table title for the full
            // name, the title for the part before the first '-' (for example "C040" for "C040-2"),
            // and finally the fixed text "@Composite Type@".
            if ((title == null) || (title.length() == 0)) {
                title = null;
                if (Extender.this.m_textComs != null) {
                    title = Text.getTitle(Extender.this.m_textComs, name);
                }
                if (title == null) {
                    int variationIdx = name.indexOf('-');
                    if (variationIdx > 0) {
                        title = Text.getTitle(Extender.this.m_textComs, name.substring(0, variationIdx));
                    }
                }
                if (title == null) {
                    title = "@Composite Type@";
                }
            }
            m_inComponent = name;
            m_compositeStep = 0;

            // The composite is also listed as an element with "*" placeholders for type, min and
            // max and an empty fourth field. Element lookups therefore find it with its title in
            // the fifth field.
            m_parent.getElements().put(name, "*,*,*,," + title);
            m_parent.getComposites().put(name, title);
        }

        private void doEndComposite() throws SAXException {
            // Mark the end of the composite's components
            String key = m_inComponent + "." + ++m_compositeStep;

            // Example: members C040.1 and C040.2 leave m_compositeStep at 2, so "C040.3" receives
            // the marker. Reading code can then stop at the first marker key instead of probing
            // beyond the last member.
            m_parent.getComposites().put(key, Cache.NO_COMPONENT_MARKER);

            m_inComponent = null;
        }

        //------------------------------------------------------------------ <element>
        private void doStartElement(Attributes atts) throws SAXException {
            String name = atts.getValue("name");

            if ((name == null) || (name.length() == 0)) {
                throw new SAXException(Translate.format("edi.extender!7", "@name"));
            }

            // Turn a trailing "_<digit>" suffix into ".<digit>"
            int i = name.lastIndexOf('_');

            // Only a '_' followed by a digit and not in first position is converted: "DTM_2"
            // becomes "DTM.2", while "_2" and "ID_x" stay unchanged.
            if ((i > 0) && (i < (name.length() - 1)) && Character.isDigit(name.charAt(i + 1))) {
                name = name.substring(0, i) + '.' + name.substring(i + 1);
            }

            // Elements may not nest, and an <element> cannot open inside a <table>, so each <item>
            // has exactly one owner in doEndItem.
            if (m_inElement != null) {
                throw new SAXException(Translate.format("edi.extender!8", name, m_inElement));
            }

            if (m_inTable != null) {
                throw new SAXException(Translate.format("edi.extender!29", name, m_inTable));
            }

            String title = atts.getValue("title");

            if ((title == null) || (title.length() == 0)) {
                title = "@Element Type@";
            }

            m_inElement = name;

            // min/max?
            int
                    min = Numbers.toInteger(atts.getValue("minLength")),
                    max = Numbers.toInteger(atts.getValue("maxLength"));

            // A maxLength that parses to 0 is stored as -1, meaning no upper limit. The range
            // check below then skips the max < min comparison.
            if (max == 0) {
                max = -1;    // unspecified maxLength
            }

            // Example: minLength="5" maxLength="3" fails here. minLength="5" with maxLength="0"
            // passes because max became -1.
            if ((min < 0) || ((max != -1) && (max < min))) {
                throw new SAXException(Translate.format("edi.extender!9", Integer.toString(min), Integer.toString(max)));
            }

            // Map external type => internal type
            String type = atts.getValue("type");

            if (type == null) {
                throw new SAXException(Translate.format("edi.extender!10"));
            }

            // The external type is replaced by its internal code from m_typeBag
            // (case-insensitive). Names not in that table are an error here rather than defaulting
            // to "s".
            type = getTypes().get(type);

            if (type == null) {
                throw new SAXException(Translate.format("edi.extender!11", atts.getValue("type")));
            }

            // Table?
            String table = atts.getValue("table");

            if ((table != null) && (table.length() == 0)) {
                table = null;    // treat empty table name as none
            }

            // A code table is attached to the type after a '*'. Example: type "id" with table="T1"
            // gives "h*T1".
            if (table != null) {
                type += '*' + table;
            }

            // Blank or all-space format and options attributes are treated as absent, so they add
            // nothing to the definition.
            String
                    format = ((format = atts.getValue("format")) == null || format.trim().length() == 0) ? "" : format,
                    options = ((options = atts.getValue("options")) == null || options.trim().length() == 0) ? "" : options;

            // name=type,min,max,fmt,title
            String definition = type + ","
                    + min + ","
                    + max + ","
                    + ((format.length() + options.length() == 0) ? "" : format.replace(",", "\\u002C") + " " + options) + ","
                    + title;

            m_parent.getElements().put(name, definition);

            // NOTE: a "%" prefix on a composite entry's definition marks an element with a dot in its name.
            if (name.indexOf('.') > 0) {
                // Dotted names such as "DTM.2" also go into the composites map with a '%' prefix.
                // doCompositeComponent avoids writing over such an entry.
                m_parent.getComposites().put(name, '%' + definition);
            }
        }

        private void doEndElement() throws SAXException {
            m_inElement = null;
        }

        //------------------------------------------------------------------ <table>
        private void doStartTable(Attributes atts) throws SAXException {
            String name = atts.getValue("name");

            // The name is required even when segment/position attributes are given, although those
            // then replace it.
            if ((name == null) || (name.length() == 0)) {
                throw new SAXException(Translate.format("edi.extender!30", "@name"));
            }

            // There are two ways to define a table: using a name directly, or by segment, position, and
            // subposition - which, incidentally, forms the name.  Turn the latter into the former.
            String segment = atts.getValue("segment");

            if ((segment != null) && (segment.length() > 0)) {
                String
                        p = atts.getValue("position"),
                        s = atts.getValue("sub-position");
                int pos = Numbers.toInteger(p), sub = Numbers.toInteger(s);

                // Position must be 1 to 99 and sub-position 0 to 99; a sub-position of 0 adds no
                // third part to the name.
                if ((pos <= 0) || (pos >= 100)) {
                    throw new SAXException(Translate.format("edi.extender!35", name, segment, p == null ? "" : p));
                }

                if ((sub < 0) || (sub >= 100)) {
                    throw new SAXException(Translate.format("edi.extender!36", name, segment, p == null ? "" : p, s == null ? "" : s));
                }

                // The generated name is the segment, '-', the formatted position and, only when
                // sub > 0, another '-' with the formatted sub-position.
                name = segment + '-' + Numbers.toString(pos, 10, 0);

                if (sub > 0) {
                    name += '-' + Numbers.toString(sub, 10, 0);
                }
            }

            // Tables cannot open inside an element or another table, which keeps doEndItem's
            // choice of owner unambiguous.
            if (m_inElement != null) {
                throw new SAXException(Translate.format("edi.extender!33", name, m_inElement));
            }

            if (m_inTable != null) {
                throw new SAXException(Translate.format("edi.extender!31", name, m_inTable));
            }

            m_inTable = name;
        }

        private void doEndTable() throws SAXException {
            m_inTable = null;
        }

        //----------------------------------------------------------------- <description>
        private void doDescription() throws SAXException {
            String d = m_value.toString();

            // Blank descriptions are ignored everywhere, including outside any definition.
            // Non-blank text is stored untrimmed.
            if (d.trim().length() == 0) {
                return;
            }

            // Order matters: an open message wins, then a segment. Text inside a composite or
            // element is dropped, and anything else is an error.
            if (m_inMessage != null) {
                ; // Message descriptions are not kept
            } else if (m_inSegment != null) {
                // This uses the same name.F key that doSegmentComponent overlays with marks.
                // Whichever is written last determines the stored value.
                m_parent.getSegments().put(m_inSegment + ".F", d);
            } else if ((m_inComponent != null) || (m_inElement != null)) {
                ; // Composite and element descriptions are not kept
            } else {
                throw new SAXException(Translate.format("edi.extender!12", "<description>"));
            }
        }

        //------------------------------------------------------------------- <item>
        private void doStartItem(Attributes atts) throws SAXException {
            // Items only make sense inside an <element> (its code list) or a <table>; anywhere
            // else they are an error.
            if ((m_inElement == null) && (m_inTable == null)) {
                throw new SAXException(Translate.format("edi.extender!13"));
            }

            // A missing key becomes "", so a keyless item is stored under the empty key.
            String key = atts.getValue("key");

            if (key == null) {
                key = "";
            }

            if (m_inItem != null) {
                throw new SAXException(Translate.format("edi.extender!15", key, m_inItem));
            }

            // Reject items that are already defined
            if ((m_inElement != null) && m_parent.getElements().containsKey("*." + m_inElement + '.' + key)) {
                throw new SAXException(Translate.format("edi.extender!16", m_inElement, key));
            }

            if ((m_inTable != null) && m_parent.getElements().containsKey("*." + m_inTable + '.' + key)) {
                throw new SAXException(Translate.format("edi.extender!32", m_inTable, key));
            }

            // Remembered until doEndItem, which needs the key once the item's text has been
            // collected.
            m_inItem = key;
        }

        private void doEndItem() throws SAXException {
            // An open element takes precedence over a table as the owner. The text is trimmed
            // before being stored into m_tables through update().
            String k = (m_inElement == null) ? m_inTable : m_inElement;
            String v = m_value.toString().trim();

            m_parent.update(k, m_inItem, v);

            m_inItem = null;
        }

        //------------------------------------------------- <segment> <use-component>
        private void doSegmentComponent(Attributes atts) throws SAXException {
            String name = atts.getValue("name");

            if ((name == null) || (name.length() == 0)) {
                throw new SAXException(Translate.format("edi.extender!18a"));
            }

            // The mark is resolved before the count, so '.', '$', '-' or '&' can make a
            // use-component optional even when mandatory="yes".
            char marked = CharHelpers.decodeSymbol(atts.getValue("marked"));
            boolean mandatory = toBoolean(atts.getValue("mandatory"));

            mandatory = resolveMark(marked, mandatory);

            // A missing count means 1, "*" means 0, and an explicit value that parses to 0 is
            // raised to 1.
            int count;
            String countStr = atts.getValue("count");
            if (countStr == null) {
                count = 1;
            } else if (countStr.equals("*")) {
                count = 0;
            } else {
                count = Numbers.toInteger(atts.getValue("count"));
                if (count == 0) {
                    count = 1;
                }
            }
            // Example: name "C040", mandatory, count 2, minLength 1, maxLength 3, as third step of
            // segment "N1" gives key "N1.3" and value "2!C040 v1^3".
            String
                    key = m_inSegment + "." + ++m_segmentStep,
                    val = Integer.toString(count)
                            + (mandatory ? '!' : '?')
                            + name
                            + lengths(atts);

            m_parent.getSegments().put(key, val);

            // Any explicit Flags?
            if (marked != Character.MAX_VALUE) {
                // Only a real mark (anything other than Character.MAX_VALUE from decodeSymbol) is
                // written. The current .F text, the step number and the mark are passed to
                // Str.overlay, and its result replaces name.F.
                key = m_inSegment + ".F";
                val = m_parent.getSegments().get(key);
                val = Str.overlay(val, m_segmentStep, marked);
                m_parent.getSegments().put(key, val);
            }
        }

        //-------------------------------------------------- <segment> <use-element>
        private void doSegmentElement(Attributes atts) throws SAXException {
            String name = atts.getValue("name");
            boolean mandatory = toBoolean(atts.getValue("mandatory"));
            int count = Numbers.toInteger(atts.getValue("count"));

            // Only a missing count defaults to 1. An explicit count that parses to 0 or less fails
            // the check below.
            if ((count == 0) && (atts.getValue("count") == null)) {
                count = 1;
            }

            if ((name == null) || (name.length() == 0)) {
                throw new SAXException(Translate.format("edi.extender!18"));
            }

            if (count < 1) {
                throw new SAXException(Translate.format("edi.extender!19"));
            }

            String
                    key = m_inSegment + "." + ++m_segmentStep,
                    val = Integer.toString(count)
                            + (mandatory ? '!' : '?')
                            + name
                            + lengths(atts);

            // Example: <use-element name="I01" mandatory="yes" minLength="2" maxLength="2"/> as
            // the first step of "SEG" stores "SEG.1" = "1!I01 v2^2".
            m_parent.getSegments().put(key, val);
        }

        //------------------------------------------------ <segment> <use-composite>
        private void doSegmentComposite(Attributes atts) throws SAXException {
            String name = atts.getValue("name");
            boolean mandatory = toBoolean(atts.getValue("mandatory"));
            int count = Numbers.toInteger(atts.getValue("count"));
            // "*" gives count 0, a missing count gives 1, and only a negative count is rejected.
            // Zero is therefore accepted here, unlike in use-element.
            if ("*".equals(atts.getValue("count"))) {
                count = 0;
            } else if ((count == 0) && (atts.getValue("count") == null)) {
                count = 1;
            }

            if ((name == null) || (name.length() == 0)) {
                throw new SAXException(Translate.format("edi.extender!20"));
            }

            if (count < 0) {
                throw new SAXException(Translate.format("edi.extender!21"));
            }

            String
                    key = m_inSegment + "." + ++m_segmentStep,
                    val = Integer.toString(count)
                            + (mandatory ? '!' : '?')
                            + name
                            + lengths(atts);

            m_parent.getSegments().put(key, val);
        }

        //------------------------------------------------- <segment> <validate>
        private void doSegmentValidation(Attributes atts) throws SAXException {
            String key = m_inSegment + ".V";
            String val = m_parent.getSegments().get(key);

            // The first rule replaces the empty initial value; later rules are appended after ';',
            // for example "R0102;C0304".
            if ((val == null) || (val.length() == 0)) {
                val = atts.getValue("rule");
            } else {
                val += ';' + atts.getValue("rule");
            }

            m_parent.getSegments().put(key, val);
        }

        //-------------------------------------------------- <composite> <use-component>
        private void doCompositeComponent(Attributes atts) throws SAXException {
            String name = atts.getValue("name");

            if ((name == null) || (name.length() == 0)) {
                throw new SAXException(Translate.format("edi.extender!18a"));
            }

            // Turn a trailing "_<digit>" suffix into ".<digit>"
            int i = name.lastIndexOf('_');

            // The name is normalised the same way as in doStartElement, so "E1_2" here matches an
            // element declared as "E1_2" and stored as "E1.2".
            if ((i > 0) && (i < (name.length() - 1)) && Character.isDigit(name.charAt(i + 1))) {
                name = name.substring(0, i) + '.' + name.substring(i + 1);
            }

            char marked = CharHelpers.decodeSymbol(atts.getValue("marked"));
            boolean mandatory = toBoolean(atts.getValue("mandatory"));

            mandatory = resolveMark(marked, mandatory);

            int count = Numbers.toInteger(atts.getValue("count"));

            if ((count == 0) && (atts.getValue("count") == null)) {
                count = 1;
            }

            String
                    key = m_inComponent,
                    val = m_parent.getComponents().get(key);

            // Example: an existing list "!E1" plus an optional member "E2" with count 3 and no
            // lengths becomes "!E1,3?E2". A count of 1 is omitted.
            val = ((val == null) ? "" : (val + ',')) + ((count > 1) ? ("" + count) : "") + (mandatory ? '!' : '?') + name + lengths(atts);

            m_parent.getComponents().put(key, val);

            // Don't map the composite step to the element when the step key equals the element name.
            //
            key = key + '.' + ++m_compositeStep;

            // Example: in composite "C1", the second member named "C1_2" normalises to "C1.2" and
            // equals the step key. Writing it would overwrite the '%' entry doStartElement stores
            // under that dotted name, so it is skipped.
            if (!key.equals(name)) {
                m_parent.getComposites().put(key, (mandatory ? '!' : '?') + name);
            }
        }

        //------------------------------------------------- <composite> <use-element>
        private void doCompositeElement(Attributes atts) throws SAXException {
            String name = atts.getValue("name");
            boolean mandatory = toBoolean(atts.getValue("mandatory"));
            int count = Numbers.toInteger(atts.getValue("count"));

            if ((count == 0) && (atts.getValue("count") == null)) {
                count = 1;
            }

            if ((name == null) || (name.length() == 0)) {
                throw new SAXException(Translate.format("edi.extender!22"));
            }

            if (count < 1) {
                throw new SAXException(Translate.format("edi.extender!23"));
            }

            String
                    key = m_inComponent,
                    val = m_parent.getComponents().get(key);

            val = ((val == null) ? "" : (val + ',')) + ((count > 1) ? ("" + count) : "") + (mandatory ? '!' : '?') + name + lengths(atts);

            m_parent.getComponents().put(key, val);

            // Unlike doCompositeComponent, the numbered entry is written without comparing the
            // step key to the element name.
            m_parent.getComposites().put(key + '.' + ++m_compositeStep, (mandatory ? '!' : '?') + name);
        }

        //---------------------------------------------------------------- <group>
        private void doStartGroup(
                char group,
                Attributes atts)
                throws SAXException {
            // Groups of every kind must sit inside a <message>, because their definitions are
            // stored in that message's group bag.
            if (m_inMessage == null) {
                throw new SAXException(Translate.format("edi.extender!24"));
            }

            boolean mandatory = toBoolean(atts.getValue("mandatory"));
            int count = Numbers.toInteger(atts.getValue("count"));
            String name = atts.getValue("name");   // optional group name

            if (AdapterHelpers.isEmpty(name)) {
                name = null;
            }
            // "*" and a count that parses to 0 both reach the check below as 0 and are rejected,
            // so a group count must end up at least 1.
            if ("*".equals(atts.getValue("count"))) {
                count = 0;
            } else if ((count == 0) && (atts.getValue("count") == null)) {
                count = 1;
            }

            if (count < 1) {
                throw new SAXException(Translate.format("edi.extender!25"));
            }

            String
                    key = m_inGroup,
                    val;
            Bag map;

            // The enclosing key is saved before m_inGroup is replaced. It is both where this
            // group's reference is appended and what doEndGroup restores.
            m_group.push(m_inGroup);

            // Get the current step for this type of group
            switch (group) {
                // Each kind has its own counter, so ids are unique within a message: "$S1", "$S2"
                // for groups and "$U1" for the first unique, for example.
                case 'L':
                    m_inGroup = "$L" + ++m_subordinateStep;
                    break;
                case 'M':
                    m_inGroup = "$M" + ++m_interleaveStep;
                    break;
                case 'S':
                    m_inGroup = "$S" + ++m_groupStep;
                    break;
                case 'U':
                    m_inGroup = "$U" + ++m_uniqueStep;
                    break;
            }

            map = m_parent.getGroupsAlways(m_inMessage);
            // Trace: the body holds "BEG!1" and a <group count="5" name="Party"> opens. Then "$S0"
            // becomes "BEG!1,$S1?5\"Party\"", and steps inside the group go under "$S1".
            val = map.get(key);

            // Update the definition with the next
            //
            val = ((val == null) ? "" : (val + ',')) + m_inGroup + (mandatory ? '!' : '?') + Integer.toString(count);

            // Append the quoted group name, if any
            if (name != null) {
                val += '"' + name + '"';
            }

            map.put(key, val); // append the result
        }

        private void doEndGroup(char group) throws SAXException {
            // Pops without checking the group kind; the XML nesting guarantees the matching outer
            // key is on top.
            m_inGroup = m_group.pop();
        }

        //------------------------------------------------------------ <use-segment>
        private void doUseSegment(Attributes atts) throws SAXException {
            // Segment uses outside a message have no group bag to go into and are rejected.
            if (m_inMessage == null) {
                throw new SAXException(Translate.format("edi.extender!26"));
            }

            String name = atts.getValue("name");
            boolean mandatory = toBoolean(atts.getValue("mandatory"));
            int count = Numbers.toInteger(atts.getValue("count"));    // zero means repeating

            // "*" maps to 0, meaning repeating, a missing count means 1, and only a negative count
            // is rejected.
            if ("*".equals(atts.getValue("count"))) {
                count = 0;
            } else if ((count == 0) && (atts.getValue("count") == null)) {
                count = 1;
            }

            if ((name == null) || (name.length() == 0)) {
                throw new SAXException(Translate.format("edi.extender!27"));
            }

            if (count < 0) {
                throw new SAXException(Translate.format("edi.extender!28"));
            }

            String
                    key = m_inGroup,
                    val;
            Bag map = m_parent.getGroupsAlways(m_inMessage);

            val = map.get(key);
            // Example: <use-segment name="N1" count="*"/> inside group "$S1" appends "N1?0" to
            // that group's list.
            val = ((val == null) ? "" : (val + ',')) + name + (mandatory ? '!' : '?') + Integer.toString(count);

            map.put(key, val);
        }

        // Other DocumentHandler methods
        public void startDocument()
                throws SAXException {
            ;
        }

        public void endDocument()
                throws SAXException {
            ;
        }

        public void setDocumentLocator(Locator locator) {
            ;
        }

        public void startPrefixMapping(
                String prefix,
                String uri)
                throws SAXException {
            ;
        }

        public void endPrefixMapping(String prefix)
                throws SAXException {
            ;
        }

        public void ignorableWhitespace(
                char[] ch,
                int start,
                int length)
                throws SAXException {
            ;
        }

        public void processingInstruction(
                String target,
                String data)
                throws SAXException {
            ;
        }

        public void skippedEntity(String name)
                throws SAXException {
            ;
        }

        // ErrorHandler methods
        public void error(SAXParseException exception)
                throws SAXException {
            {
                // Recoverable and fatal parse errors both stop parsing by rethrowing; warnings are
                // ignored.
                throw exception;
            }
        }

        public void fatalError(SAXParseException exception)
                throws SAXException {
            {
                throw exception;
            }
        }

        public void warning(SAXParseException exception)
                throws SAXException {
            ;
        }

        public void setRenames(Map<String, String> renameMap) {
            // These setters write straight into the enclosing Extender, so the values remain
            // available through its getters after parsing ends.
            Extender.this.m_renameMap = renameMap;
        }

        public void setMapCodes(Map<String, MapCode> mapCodesMap) {
            Extender.this.m_mapCodesMap = mapCodesMap;
        }

        public void setLoopSuffix(Map<String, String[]> loopSuffixMap) {
            Extender.this.m_loopSuffixMap = loopSuffixMap;
        }

        public void setConverterUrl(String url) {
            Extender.this.m_converterUrl = url;
        }

        public void setTextComs(Map<String, Text> textComs) {
            // Must be set before any <composite> without a title is read, or the title lookup has
            // no text table to use.
            Extender.this.m_textComs = textComs;
        }

        public void setSEFMessages(Map<String, Bag> sefMessagesMap, Map<String, Text> textMessagesMap) {
            // Each SEF message is added with an empty title if it is new, and its group bag
            // replaces any bag built from extender XML for that name.
            for (Iterator<Map.Entry<String, Bag>> iter1 = sefMessagesMap.entrySet().iterator(); iter1.hasNext();) {
                Map.Entry<String, Bag> entry = iter1.next();

                String messageName = entry.getKey();

                if (!Extender.this.m_messages.containsKey(messageName)) {
                    Extender.this.m_messages.put(messageName, "");
                }

                Extender.this.m_groups.put(messageName, entry.getValue());
            }
            for (Iterator<Map.Entry<String, Text>> iter2 = textMessagesMap.entrySet().iterator(); iter2.hasNext();) {
                Map.Entry<String, Text> entry = iter2.next();

                // Each value must be a TextSets, or the cast throws ClassCastException. Only
                // non-empty titles overwrite; others leave the existing title in place.
                TextSets text = (TextSets) entry.getValue();
                String messageName        = text.getName();
                String messageDescription = text.getTitle();

                if (messageDescription != null && messageDescription.length() > 0) {
                    Extender.this.m_messages.put(messageName, messageDescription);  // overwrite
                }
            }
        }

    } // ExtenderHandler

    // Create and populate an Extender, given a URL and its InputStream
    //
    static Extender createExtender(String url, InputStream user) throws IOException {
        // Parse the referenced descriptor
        Extender e = new Extender(makeKeyFromUrl(url));
        // The raw stream is wrapped in a BufferedInputStream and attached to a StreamSource whose
        // system id is the URL. The SEF converter then reads it and emits SAX events into a
        // handler bound to the new Extender.
        BufferedInputStream rewind = new BufferedInputStream(user);
        ConverterFactory cf = new ConverterFactory();
        ConvertToXML c2x = cf.newConvertToXML("SEF");
        SAXResult result = new SAXResult(e.new ExtenderHandler(e));
        StreamSource sefInput = new StreamSource(url);
        sefInput.setInputStream(rewind);
        // Parsing fills the maps through the handler. Post-processing has to follow so that
        // messages parsed here get their "$MD" entry.
        c2x.convert(sefInput, result);

        // Post-process extender
        postProcessExtender(e);

        return e;
    }

    static public String makeKeyFromUrl(String url) {
        // With no URL the key is the current time in milliseconds followed by a random int, so two
        // URL-less extenders are unlikely to share a key.
        if (url == null) {
            return (new Date().getTime()) + "" + s_keyGenerator.nextInt();
        }
        // The URL is resolved through StUrl.newInstance together with Repository.getBaseUri().
        StUrl sturl = StUrl.newInstance(url, Repository.getBaseUri());
        String localFilePath;
        if ((localFilePath = sturl.getLocalFilePath()) != null) {
            // A local file's key ends with its modification time, so editing the file yields a new
            // cache key. File.lastModified returns 0 when the file does not exist.
            return localFilePath + "TimeStamp" + (new File(localFilePath)).lastModified();
        } else {
            // Non-local URLs are keyed by their canonical form alone, with no timestamp.
            return sturl.getCanonical();
        }
    }

    public static Extender createExtender(StreamSource source) throws IOException {
        // Parse the referenced descriptor
        Extender e = new Extender(makeKeyFromUrl(source.getSystemId()));

        ConverterFactory cf = new ConverterFactory();
        ConvertToXML c2x = cf.newConvertToXML("SEF");
        SAXResult result = new SAXResult(e.new ExtenderHandler(e));
        // Same flow as the URL/stream overload, but the caller's StreamSource is used as-is and
        // its system id supplies the key.
        c2x.convert(source, result);

        // Post-process extender
        postProcessExtender(e);

        return e;
    }

    private static void postProcessExtender(Extender e) {
        Iterator<Map.Entry<String, Bag>> t = e.m_groups.entrySet().iterator();

        while (t.hasNext()) {
            Map.Entry<String, Bag> me = t.next();
            Bag map = me.getValue();

            // Only bags with a "$S0" body get a MessageDefinition built from the whole bag. This
            // includes SEF bags installed by setSEFMessages when they have that key.
            if (map.getAsObject("$S0") != null) {
                map.put("$MD", new MessageDefinition("extender", map));
            }
        }
    }

    // Helper: interpret the user input to determine TRUE/FALSE.
    //
    private static boolean toBoolean(String s) {
        // Only "1" or a case-insensitive "yes" or "true" count as true; null, empty and anything
        // else give false.
        return ((s != null) && (s.equals("1")
                || s.equalsIgnoreCase("yes")
                || s.equalsIgnoreCase("true")));
    }

    // Return length constraints as a TPM substring, eg: " v8^12"
    //				     or "" (empty) when unspecified
    //
    private static String lengths(Attributes atts) {
        // s = " vN^M"
        StrBuilder sb = new StrBuilder(" ");

        // Attribute text is copied unparsed. Example: minLength="8" maxLength="12" gives " v8^12",
        // and minLength alone gives " v8".
        if (atts.getValue("minLength") != null) {
            sb.append("v" + atts.getValue("minLength"));
        }

        if (atts.getValue("maxLength") != null) {
            sb.append("^" + atts.getValue("maxLength"));
        }

        // The builder starts with one space, so a length above 1 means at least one bound was
        // added; otherwise "" is returned and no trailing space is appended.
        if (sb.length() > 1) {
            return sb.toString();
        }

        return "";
    }

} // Extender
