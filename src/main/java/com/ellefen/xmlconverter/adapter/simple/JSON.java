/*
 * Converts JSON text to XML events, and XML events back to JSON text. For the JSON-to-XML
 * direction, initToXml creates a JSONCursor that must exist before next() is called. Its first
 * next() reads the whole source, parses it with org.json, and walks the tree recursively into
 * XWriter calls; every later call returns false. For the XML-to-JSON direction, JSONHandler
 * rebuilds the incoming SAX events as XML text in a buffer. When the root element closes, it
 * converts that text with org.json's XML class and writes indented JSON to the result stream.
 */
package com.ellefen.xmlconverter.adapter.simple;

import com.ellefen.xmlconverter.adapter.AdapterBase;
import com.ellefen.xmlconverter.interfaces.XHandler;
import com.ellefen.xmlconverter.interfaces.XHandlerBase;
import com.ellefen.xmlconverter.interfaces.XWriter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import com.ellefen.xmlconverter.platform.XMLChar;
import com.ellefen.xmlconverter.utilities.Numbers;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.BufferedReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * xConverter XML-to-JSON and JSON-to-XML adapter.
 */

public class JSON extends AdapterBase {
    /**
     * Created by initToXml; next() dereferences it, so a conversion to XML must have been
     * initialised first.
     */
    private JSONCursor m_cursor;

    @Override
    public String getUrlName() {
        return "JSON"; // NOI18N
    }

    @Override
    public String getDescription() {
        return "JavaScript Object Notation"; // NOI18N
    }

    @Override
    public String getExtensions() {
        return "json"; // NOI18N
    }

    @Override
    public String getNativeEncodingString() {
        return "UTF-8"; // NOI18N
    }

    @Override
    protected void initToXml(XWriter writer) {
        m_cursor = new JSONCursor(this, writer);
    }

    @Override
    public boolean next() throws Exception {
        return m_cursor.next();
    }

    private class JSONCursor {
        private boolean m_eof; //flag if we have already posted
        private XWriter m_xw;

        // Interned Strings
        private String m_name_xsinil;
        /**
         * Element name given to each item of an array that has no enclosing key, such as the items
         * of a top-level array.
         */
        private String m_name_array;
        private JSON m_parent;

        public JSONCursor(JSON parent, XWriter xw) {
            m_parent = parent;
            m_xw = xw;
            m_eof = false;

            // Establish interned Strings
            m_name_xsinil = m_parent.getNameTable().internString("xsi:nil");
            m_name_array = m_parent.getNameTable().internString("array");
        }

        /**
         * Reads the entire source into memory before parsing, because org.json parses from a
         * complete string; the whole tree is emitted in this single call.
         */
        public boolean next() throws Exception {
            //only send one tree
            if (m_eof) {
                return false;
            }
            m_eof = true;

            final boolean xsinil = false;

            //get the source
            StrBuilder sb = new StrBuilder(16000);
            char[] cbuf = new char[4000];
            BufferedReader r = m_parent.getSourceAsCharacterStream();
            for (;;) {
                // A read returning -1 (end of stream) or 0 ends the loop, and the data read so far
                // is kept.
                int count = r.read(cbuf);
                if (count <= 0) {
                    break;
                }
                sb.append(cbuf, 0, count);
            }

            //strip a leading byte order mark
            String text = sb.toString();
            Object json = null;

            if (text.length() > 0 && (text.charAt(0) == '\uFFFE'
                                   || text.charAt(0) == '\uFEFF')) {
                text = text.substring(1);
            }

            //a top-level array goes to the JSONArray branch
            json = text.trim().startsWith("[") ? new JSONArray(text) : new JSONObject(text);

            // The root is passed with no tag name, so the members of a top-level object become
            // root-level elements: {"a":1,"b":2} yields <a>1</a><b>2</b> with no wrapping element.
            toString(m_xw, json, null, xsinil);
            return true;
        }

        /**
         * Maps one JSON value to XML. An object becomes an element holding one child per key, an
         * array repeats its items under the same tag, and a scalar becomes an element whose text
         * is the value.
         */
        private void toString(XWriter xw, Object o, String tagName, boolean xsinil) throws Exception {
            // A null name stays null, which marks the top level, where no element is opened.
            tagName = m_parent.fixTagName(tagName);

            if (o instanceof JSONObject) {
                if (tagName != null) {
                    xw.startElement(tagName); // NOI18N
                    // The xmlns:xsi declaration is added only when xw.size() is 1 and xsinil is
                    // set.
                    if (xsinil && xw.size() == 1) {
                        xw.attribute(m_parent.getNameTable().internString("xmlns:xsi"),
                                     "http://www.w3.org/2001/XMLSchema-instance"); // NOI18N
                    }
                }
                JSONObject jo = (JSONObject)o;
                Iterator<?> keys = jo.keys();
                while (keys.hasNext()) {
                    String k = keys.next().toString();
                    Object v = jo.get(k);
                    // A "content" key becomes text of the enclosing element rather than a child;
                    // an array there is joined with newlines, so {"content":["a","b"]} gives the
                    // text "a\nb".
                    if (k.equals("content")) { // NOI18N
                        if (v instanceof JSONArray) {
                            JSONArray ja = (JSONArray)v;
                            int len = ja.length();
                            for (int i = 0; i < len; ++i) {
                                if (i > 0) {
                                    // separate multiple content values with a newline
                                    xw.characters("\n");
                                }
                                xw.characters(ja.get(i).toString());
                            }
                        } else {
                            xw.characters(v.toString());
                        }
                        continue;
                    }
                    // Each item of an array value is emitted under the key's name: {"x":[1,2]}
                    // gives <x>1</x><x>2</x>. A nested array item re-enters the array branch with
                    // the same tag, so it is flattened.
                    if (v instanceof JSONArray) {
                        JSONArray ja = (JSONArray)v;
                        int len = ja.length();
                        for (int i = 0; i < len; ++i) {
                            toString(xw, ja.get(i), k, xsinil);
                        }
                        continue;
                    }
                    toString(xw, v, k, xsinil);
                }
                if (tagName != null) {
                    xw.endElement();
                }
            } else if (o instanceof JSONArray) {
                JSONArray ja = (JSONArray)o;
                int len = ja.length();
                for (int i = 0, l = len; i < l; ++i) {
                    // Items of an untagged array fall back to the interned "array" name, so [1,2]
                    // yields <array>1</array><array>2</array>.
                    toString(xw, ja.opt(i), tagName == null
                                            ? m_name_array : tagName, xsinil);
                }
            } else if (tagName == null) {
                // A scalar with no tag name is written as bare text wrapped in double quotes; a
                // Java null appears as the quoted word null.
                if (o == null) {
                    xw.characters("\"null\"");
                } else {
                    xw.characters('"' + o.toString().replaceAll("\"", "\\\"") + '"');
                }
            } else {
                xw.startElement(tagName); // NOI18N
                // Both Java null and JSONObject.NULL count as nil here.
                if (xsinil && (o == null || o == JSONObject.NULL)) {
                    xw.attribute(m_name_xsinil, "true");
                }
                // JSONObject.NULL prints as null through toString, so both null forms produce the
                // text null.
                if (o == null) {
                    xw.characters("null");
                } else {
                    xw.characters(o.toString());
                }
                xw.endElement();
            }
        }
    }

    /**
     * Makes a JSON key usable as an XML name by replacing each invalid character with '_', keeping
     * the length. For example, "1st name" becomes "_st_name", and an empty key becomes "_".
     * Results are interned in the adapter's name table.
     */
    private String fixTagName(String name) {
        if (name == null) {
            return null;
        } else if (name.length() == 0) {
            return getNameTable().internString("_");
        } else {
            char[] cbuf = new char[name.length()];
            if (XMLChar.isNameStart(name.charAt(0))) {
                cbuf[0] = name.charAt(0);
            } else {
                cbuf[0] = '_';
            }
            for (int i = 1; i < name.length(); i++) {
                if (XMLChar.isName(name.charAt(i))) {
                    cbuf[i] = name.charAt(i);
                } else {
                    cbuf[i] = '_';
                }
            }
            return getNameTable().internString(cbuf, 0, cbuf.length);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected XHandler getXHandlerImpl() {
        // Each call returns a fresh handler with its own buffer and depth state.
        return new JSONHandler();
    }

    private class JSONHandler extends XHandlerBase {
        private StrBuilder m_sb;
        private Stack<String> m_stack;
        /**
         * Number of open elements. Reaching 1 from 0 starts the document, and returning to 0
         * triggers the conversion, so only the first root element is converted.
         */
        private int m_depth = 0;
        /**
         * Together with m_eof, this makes startDocument and endDocument idempotent, since they are
         * called both as SAX events and from the depth checks.
         */
        private boolean m_bof = true;
        private boolean m_eof = false;

        public JSONHandler() {
        }

        @Override
        public void startDocument() {
            if (!m_bof) {
                return;
            }
            m_bof = false;
            // The buffer exists only after startDocument; startElement relies on it being created
            // here first.
            m_sb = new StrBuilder(16000);
            m_stack = new Stack<String>();
        }

        @Override
        public void endDocument() throws Exception {
            if (m_eof) {
                return;
            }
            m_eof = true;

            String xml = null;
            xml = m_sb.toString();
            m_sb = null;

            // The "indent" adapter parameter defaults to 4, and any value outside 0..8 falls back
            // to 4, so "12" is treated as 4.
            int indent = 4;
            if (JSON.this.getAdapterParam("indent") != null) {
                indent = Numbers.toInteger(JSON.this.getAdapterParam("indent"));
            }
            if (indent < 0 || indent > 8) {
                indent = 4;
            }

            try {
                Writer w = JSON.this.getResultAsCharacterStream();
                // Conversion happens only once the whole XML text has been gathered, since
                // org.json converts from a complete string.
                JSONObject jso = XML.toJSONObject(xml);

                String json = jso.toString(indent);
                w.write(json);
                w.flush();
            } finally {
                // Runs even if parsing or writing throws, so the adapter is always told that input
                // is finished.
                JSON.this.OnInputFinished();
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws Exception {
            if (m_depth == 0) {
                startDocument();
            }
            ++m_depth;
            super.startElement(uri, localName, qName, atts);

            // The qualified name is preferred, with the local name as a fallback. It is pushed so
            // endElement closes with exactly the name opened, whatever arguments it receives.
            String name = qName;
            if (name==null || name.length()==0) {
                name = localName;
            }
            m_stack.push(name);
            m_sb.append('<');
            m_sb.append(name);
            for (int a = 0; a < atts.getLength(); a++) {
                name = atts.getQName(a);
                if (name==null || name.length()==0) {
                    name = atts.getLocalName(a);
                }
                // Skips the "xmlns" and "xmlns:prefix" declarations, but keeps names such as
                // "xmlnsx".
                if (name.startsWith("xmlns") && (name.length()==5 || name.charAt(5)==':')) {
                  continue;
                }
                m_sb.append(' ');
                m_sb.append(name);
                m_sb.append("=\"");
                String value = atts.getValue(a);
                // Escapes only &, " and <, which is enough for a double-quoted attribute value to
                // re-parse.
                for (int i = 0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    switch (c) {
                    case '&':
                        m_sb.append("&amp;");
                        break;
                    case '"':
                        m_sb.append("&quot;");
                        break;
                    case '<':
                        m_sb.append("&lt;");
                        break;
                    default:
                        m_sb.append(c);
                    }
                }
                m_sb.append('"');
            }
            m_sb.append('>');
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws Exception {
            m_sb.append("</");
            m_sb.append(m_stack.pop());
            m_sb.append('>');
            --m_depth;
            if (m_depth == 0) {
                endDocument();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (m_depth < 1) {
                return; // ignore text outside the root element
            }
            // Escapes only & and < in text; a bare > is legal in XML content and is left as is.
            while (length-- > 0) {
                char c = ch[start++];
                switch (c)
                {
                case '&':   m_sb.append("&amp;");   break;
                case '<':   m_sb.append("&lt;");    break;
                default:    m_sb.append(c);         break;
                }
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) {
            // Ignorable whitespace is kept as ordinary text inside the buffer.
            characters(ch, start, length);
        }
    }
}
