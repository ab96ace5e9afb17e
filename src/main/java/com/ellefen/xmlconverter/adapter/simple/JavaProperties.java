/*
 * Converts Java .properties files to XML and back, and can also emit a fixed XML Schema for the
 * XML form. initToXml and initToXsd each clear the other mode's state, and next() picks the schema
 * path when no cursor exists. The cursor produces one event per next() call: the "properties" root
 * first, then one comment or "property" element per logical line, with the root closed at end of
 * input. JavaPropsHandler does the reverse, writing each property element as an escaped key=value
 * line and each XML comment as a '#' line. decode and encode handle the backslash escapes used in
 * the two directions.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.platform.XWriterInterner;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

/**
 * xConverter adapter for Java property definition files.
 */


public class JavaProperties extends AdapterBase {
    /**
     * These characters count as whitespace when skipping indentation, ending a key and surrounding
     * the separator.
     */
    private static final String WHITESPACE = " \t\n\r\f"; // NOI18N

    private JavaPropsCursor m_cursor;

    @Override
    public String getUrlName() {
        return "JavaProps"; // NOI18N
    }

    @Override
    public String getDescription() {
        return "Java .properties File"; // NOI18N
    }

    @Override
    public String getExtensions() {
        return "properties"; // NOI18N
    }

    @Override
    public String getNativeEncodingString() {
        return "ISO-8859-1"; // NOI18N
    }

    @Override
    public boolean canToXsd() {
        return true;
    }

    @Override
    public boolean requiresSourceForSchema() {
        return false;
    }

    @Override
    protected void initToXml(XWriter writer) {
        m_cursor = new JavaPropsCursor(this, writer);
        // Clearing the schema writer ensures that a conversion set up earlier for the schema
        // cannot run in this mode.
        m_xsd = null;
    }

    @Override
    public boolean next() throws Exception {
        // The cursor is null only after initToXsd, so this path emits the schema instead of the
        // data.
        if (m_cursor == null) {
            return nextXsd();
        } else {
            return m_cursor.next();
        }
    }

    /**
     * Pull-style reader: each next() emits at most one item, and keeps the reader and progress
     * flags between calls.
     */
    private class JavaPropsCursor {
        private JavaProperties m_parent;
        private BufferedReader m_br;
        private XWriter m_xw;
        private boolean m_bof = true;
        private boolean m_eof = false;

        // Interned strings for this class
        private String m_name_properties;
        private String m_name_property;
        private String m_name_name;

        JavaPropsCursor(JavaProperties parent, XWriter xw) {
            m_parent = parent;
            m_xw = xw;

            // Establish interned Strings for this class
            m_name_properties = m_parent.getNameTable().internString("properties"); // NOI18N
            m_name_property = m_parent.getNameTable().internString("property"); // NOI18N
            m_name_name = m_parent.getNameTable().internString("name"); // NOI18N
        }

        public boolean next() throws Exception {
            if (m_eof) {
                return false;
            }
            // The source is opened lazily on the first call.
            if (m_br == null) {
                m_br = m_parent.getSourceAsCharacterStream();
            }
            if (m_bof) {
                // The first call only opens the root element and returns, so properties start from
                // the second call.
                m_xw.startElement(m_name_properties);
                m_bof = false;
                return true;
            }
            String line = null;

            int len = 0;
            int keyStart = 0;
            // Skips empty and whitespace-only lines. keyStart ends at the first non-whitespace
            // character of the line that is kept.
            while (true) {
                line = m_br.readLine();
                if (line == null) { // Reached End of File
                    // At end of input, leave(0) is called on the writer and m_eof is set, so the
                    // next call returns false.
                    m_xw.leave(0);
                    m_eof = true;
                    return true;
                }
                if (line.length() == 0) { //blank
                   continue;
                }
                len = line.length();
                for (keyStart = 0; keyStart < len; keyStart++) {
                    if (WHITESPACE.indexOf(line.charAt(keyStart)) == -1) {
                       break;
                    }
                }
                if (keyStart != len) {
                    break;
                }
            }
            // See if it's a comment line
            char firstChar = line.charAt(keyStart);
            if (firstChar == '#' || firstChar == '!') {
                // The comment text is everything after the marker, leading spaces included: "# hi"
                // gives " hi".
                m_xw.comment(line.substring(keyStart + 1));
                return true;
            }
            // It's an actual property definition
            while (true) {
                // See if the line should be continued
                boolean cont = false;
                int i = 0;
                // Counts trailing backslashes. An odd count continues the line, while an even
                // count is escaped backslashes: a line ending in two backslashes stops, and one
                // ending in three continues.
                for (i = line.length() - 1; i >= 0; i--) {
                    if (line.charAt(i) != '\\') {
                        break;
                    }
                    cont = !cont;
                }
                if (!cont) {
                    break;
                }
                // Line is continued, so get the next line
                String next = m_br.readLine();
                // The line read so far is still parsed as the final property.
                if (next == null) { //EOF
                    m_eof = true;
                    break;
                } else {
                    //Strip leading spaces
                    i = 0;
                    for (i = 0; i < next.length(); i++) {
                        if (WHITESPACE.indexOf(next.charAt(i)) == -1) {
                            break;
                        }
                    }
                    // Leading whitespace of a continuation line is dropped before joining.
                    next = next.substring(i, next.length());

                    // len - 1 removes the continuing backslash, so "k=a\" followed by "   b"
                    // becomes "k=ab". len must match the current line here, which is why it is
                    // updated after each join.
                    line = line.substring(0, len - 1) + next;
                    len = line.length();
                }
            }
            // The key ends at the first unescaped ':', '=' or whitespace. A backslash skips the
            // following character, so in "a\:b=c" the key is "a\:b", which decodes to "a:b".
            int keyEnd = keyStart;
            while (keyEnd < len) {
                char c = line.charAt(keyEnd);
                if (c == '\\') {
                    keyEnd++;
                } else if (c == ':' || c == '=' || WHITESPACE.indexOf(c) != -1) {
                    break;
                }
                keyEnd++;
            }
            // Skips whitespace, then at most one ':' or '=', then more whitespace. For example, "k
            // =  v" and "k v" both give the value "v", and "k==v" gives "=v".
            int valueStart = keyEnd;
            while (valueStart < len) {
                if (WHITESPACE.indexOf(line.charAt(valueStart)) == -1) {
                    break;
                }
                valueStart++;
            }
            //We are now either at the end of the line, or pointing
            //at a non-whitespace char
            //If we're at EOL, the value is an empty string
            //If we're not at EOL, we're at = or :  continue to next char
            if (valueStart < len) {
                if (line.charAt(valueStart) == ':' || line.charAt(valueStart) == '=') {
                    valueStart++;
                }
            }
            //Continue seeking for next non-whitespace char
            while (valueStart < len) {
                if (WHITESPACE.indexOf(line.charAt(valueStart)) == -1) {
                    break;
                }
                valueStart++;
            }
            //Finish parsing the line, and pick up key and value
            //at this point, if we're at EOL value is empty string
            String key = line.substring(keyStart, keyEnd);
            // When the key runs to the end of the line, the value is empty.
            String value = (keyEnd < len) ? line.substring(valueStart, len) : "";
            // Escapes are decoded only after splitting, so an escaped separator stays part of the
            // key.
            key = m_parent.decode(key);
            value = m_parent.decode(value);

            // Each property becomes one element: the key goes in the name attribute and the value
            // becomes the element's text.
            m_xw.startElement(m_name_property);
            m_xw.attribute(m_name_name, key);
            m_xw.characters(value);
            m_xw.endElement();
            return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected XHandler getXHandlerImpl() {
        return new JavaPropsHandler(this);
    }

    /**
     * Writes .properties output directly while SAX events arrive, so nothing is buffered beyond
     * the current property's text.
     */
    private class JavaPropsHandler extends XHandlerBase {
        private JavaProperties m_parent;
        private Writer m_out;
        private String m_name = ""; // NOI18N
        /**
         * Null whenever no property element is open, which makes characters() ignore text
         * elsewhere, such as between properties.
         */
        private StrBuilder m_value = null;
        private int m_depth = 0;
        private boolean m_bof = true;
        private boolean m_eof = false;

        public JavaPropsHandler(JavaProperties parent) {
            m_parent = parent;
        }

        @Override
        public void startDocument() throws IOException {
            if (!m_bof) {
                return;
            }
            m_bof = false;
            // The output stream is obtained at the first startElement or at an explicit
            // startDocument, whichever comes first.
            m_out = m_parent.getResultAsCharacterStream();
        }

        @Override
        public void comment(char[] ch, int start, int length) throws IOException {
            // Each XML comment becomes a '#' line, with its text copied verbatim.
            m_out.write("#"); // NOI18N
            m_out.write(ch, start, length);
            m_out.write(m_parent.getEndOfLine());
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws IOException {
            if (m_depth == 0) {
                startDocument();
            }
            ++m_depth;
            // Only elements whose qualified name is "property" are collected; all others, such as
            // the root, only affect the depth count.
            if (!qName.equals("property")) {
                return;
            }
            m_name = atts.getValue("name"); // NOI18N
            m_value = new StrBuilder();
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws IOException {
            // A property with an empty name is not written. The value is all text gathered since
            // its start tag.
            if (qName.equals("property") && (m_name.length()>0) && (m_value != null)) {
                // Output the key and value with escapes where needed
                m_out.write(m_parent.encode(m_name, true));
                m_out.write('=');
                m_out.write(m_parent.encode(m_value.toString(), false));
                m_out.write(m_parent.getEndOfLine());

                // Resetting stops the text that follows from being collected into the property
                // just written.
                m_name = ""; // NOI18N
                m_value = null;
            }
            --m_depth;
            if (m_depth == 0) {
                endDocument();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (m_value == null) {
                return;
            }
            m_value.append(ch, start, length);
        }

        @Override
        public void endDocument() throws IOException {
            if (m_eof) {
                return;
            }
            m_eof = true;
            try {
                m_out.flush();
            } finally {
                // Runs even if the flush throws.
                m_parent.OnInputFinished();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private String decode(String s) throws ConverterException {
        int len = s.length();
        StrBuilder sb = new StrBuilder(len);
        int x = 0;
        while (x < len) {
            char c = s.charAt(x++);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            c = s.charAt(x++);
            switch (c) {
            case 't':
                sb.append('\t');
                break;
            case 'r':
                sb.append('\r');
                break;
            case 'n':
                sb.append('\n');
                break;
            case 'f':
                sb.append('\f');
                break;
            case 'u':
                // Exactly four hex digits are required
                int value = 0;
                for (int i = 0; i < 4; i++) {
                    c = s.charAt(x++);
                    if (c >= '0' && c <= '9') {
                        value = (value << 4) + c - '0';
                    } else if (c >= 'A' && c <= 'F') {
                        value = (value << 4) + c - 'A' + 10;
                    } else if (c >= 'a' && c <= 'f') {
                        value = (value << 4) + c - 'a' + 10;
                    } else {
                        throw new ConverterException(Translate.format("simple.ife!1")); // NOI18N
                    }
                }
                sb.append((char)value);
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Escapes a key or value so that decode restores it: control characters use short escapes
     * where one exists, and a literal backslash is doubled.
     */
    private String encode(String s, boolean escapeSpace) {
        int len = s.length();
        StrBuilder sb = new StrBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\n':
                sb.append('\\');
                sb.append('n');
                break;
            case '\r':
                sb.append('\\');
                sb.append('r');
                break;
            case '\t':
                sb.append('\\');
                sb.append('t');
                break;
            case '\f':
                sb.append('\\');
                sb.append('f');
                break;
            case ' ':
                // A leading space is always escaped, because reading skips leading whitespace. In
                // keys, every space is escaped because whitespace ends a key.
                if (i == 0 || escapeSpace) sb.append('\\');
                sb.append(' ');
                break;
            case ':':
            case '=':
                // ':' and '=' are escaped only in keys; in a value, the reader has already
                // consumed the single separator.
                if (escapeSpace) sb.append('\\');
                sb.append(c);
                break;
            case '\\':
                sb.append('\\');
                sb.append(c);
                break;
            default:
                if (c < ' ' || c > '~') {
                    sb.append('\\');
                    sb.append('u');
                    // Emits the four nibbles from the highest to the lowest as lowercase hex
                    // digits.
                    sb.append("0123456789abcdef".charAt((c>>12)&0xf));
                    sb.append("0123456789abcdef".charAt((c>>8)&0xf));
                    sb.append("0123456789abcdef".charAt((c>>4)&0xf));
                    sb.append("0123456789abcdef".charAt(c&0xf));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    // xsd

    private XWriter m_xsd = null;

    @Override
    protected void initToXsd(XWriter xw, Writer qw, XWriter hw, XWriter ew) {
        // Clearing the cursor makes next() call nextXsd.
        m_xsd = new XWriterInterner(xw, getNameTable());
        m_cursor = null;
    }

    /**
     * Emits the whole schema in one call: a "properties" root holding zero or more "property"
     * elements, each with string content and a required string "name" attribute. m_xsd is then
     * cleared, so later calls return false.
     */
    private boolean nextXsd() throws Exception {
        if (m_xsd == null) {
            return false;
        }
        // Binds the "xs" prefix used by the type references below.
        m_xsd.namespace("xs", "http://www.w3.org/2001/XMLSchema");
        m_xsd.startElement("schema");
        {
            // Each brace block holds the children of the startElement just above it, and the
            // endElement after the block closes it, so nesting must stay balanced.
            m_xsd.startElement("element");
            m_xsd.attribute("name", "properties");
            {
                m_xsd.startElement("complexType");
                {
                    m_xsd.startElement("sequence");
                    {
                        m_xsd.startElement("element");
                        m_xsd.attribute("name", "property");
                        m_xsd.attribute("minOccurs", "0");
                        m_xsd.attribute("maxOccurs", "unbounded");
                        {
                            m_xsd.startElement("complexType");
                            {
                                m_xsd.startElement("simpleContent");
                                {
                                    m_xsd.startElement("extension");
                                    m_xsd.attribute("base", "xs:string");
                                    {
                                        m_xsd.startElement("attribute");
                                        m_xsd.attribute("name", "name");
                                        m_xsd.attribute("use", "required");
                                        m_xsd.attribute("type", "xs:string");
                                        m_xsd.endElement();
                                    }
                                    m_xsd.endElement();
                                }
                                m_xsd.endElement();
                            }
                            m_xsd.endElement();
                        }
                        m_xsd.endElement();
                    }
                    m_xsd.endElement();
                }
                m_xsd.endElement();
            }
            m_xsd.endElement();
        }
        m_xsd.endElement();
        // Ends the output stream after the root schema element closes.
        m_xsd.endStream();
        m_xsd = null;
        return true;
    }
}
