package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.exception.InternalConverterError;
import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 *
 * We use this class to wrap SAXResults that use a ContentHandler.
 *
 */
public class XWriter2SAX implements XWriter {

    /**
     *
     * @param ch The ContentHandler receiving the events
     */
    public XWriter2SAX(ContentHandler ch) {
        m_ch = ch;

        // A handler that also implements LexicalHandler or DTDHandler receives comments, DTD and
        // notation events without a separate call to lexical().
        if (ch instanceof LexicalHandler) {
            m_lh = (LexicalHandler) ch;
        }
        if (ch instanceof DTDHandler) {
            m_dh = (DTDHandler) ch;
        }
    }

    /**
     * Sets the lexical handler of the XWriter2SAX object
     *
     * @param lh The new LexicalHandler
     */
    public void lexical(LexicalHandler lh) {
        m_lh = lh;
    }

    /**
     *
     * @return The content handler
     */
    public ContentHandler content() {
        return m_ch;
    }

    /**
     *
     * @return The lexical handler
     */
    public LexicalHandler lexical() {
        return m_lh;
    }

    public void setUserResult(Result userResult) {
        m_userResult = userResult;
    }

    public Result getUserResult() {
        return m_userResult;
    }

    /**
     *
     * @param name The attribute name
     * @param value The attribute value
     * @exception ConverterException Thrown when no element start is pending
     */
    public void attribute(String name, String value) throws ConverterException {
        // Attributes are only accepted between startElement and the first content event; after
        // element() has emitted the start tag they can no longer be attached.
        if (!m_element) {
            throw new InternalConverterError(Translate.format("io.sax!1"));
        }

        // Namespace declarations are kept out of the attribute list and are reported instead as
        // prefix mappings on the element that is still pending; "xmlns" maps the empty prefix.
        if (name.equals("xmlns")) {
            m_xmlns.peek().put("", value);
        } else if (name.startsWith("xmlns:")){
            m_xmlns.peek().put(name.substring(6), value);
        } else {
            m_attrs.addAttribute(name, value);
        }
    }

    /**
     * Does nothing
     *
     * @param bom The new BOM value
     */
    public void bom(boolean bom) {
    }

    private char[] m_many = null;

    public void characters(CharSequence text) throws SAXException {
        element();

        // Empty text still flushes a pending start tag, so an element followed by "" ends up open
        // with no content.
        if (text == null || text.length() == 0) {
            return;
        }

        // The scratch buffer only grows, so repeated short writes reuse one array; only the first
        // text.length() chars are passed on.
        if (m_many == null || m_many.length < text.length()) {
            m_many = new char[text.length()];
        }

        for (int i = 0; i < text.length(); i++) {
            m_many[i] = text.charAt(i);
        }
        m_ch.characters(m_many, 0, text.length());
    }

    public void characters(char[] text, int offset, int length)
            throws IOException, SAXException {

        // Unlike the CharSequence overload, null or empty input returns before element(), so the
        // pending start tag stays pending.
        if (text == null || length == 0) {
            return;
        }

        element();
        m_ch.characters(text, offset, length);
    }

    public void endStream() throws SAXException {
        leave(0);
    }

    public void comment(String text) throws SAXException {
        element();
        if (m_lh != null) {
            // The length passed is the original text length, which matches because substitution
            // only replaces chars and never inserts or removes them.
            m_lh.comment(getCommentChars(text), 0, text.length());
        }
    }

    // utility routine for comment().
    // perform any character substitution here.
    private char[] getCommentChars(String text) {
        char textchars[] = text.toCharArray();

        // break up any "--" sequence inside the comment
        if (text.indexOf("--") >= 0) {
            // After a '-' the next char is skipped, so "---" becomes "- -" and "----" becomes "- -
            // ": each pair is broken once.
            for (int i = 0; i < textchars.length - 1; i++) {
                if (textchars[i] == '-') {
                    if (textchars[i + 1] == '-') {
                        textchars[i + 1] = ' ';
                    }
                    i++;
                }
            }
        }

        // A comment cannot end with -
        if (textchars.length > 0 && textchars[textchars.length - 1] == '-') {
            textchars[textchars.length - 1] = ' ';
        }

        return textchars;
    }

    /**
     * Does nothing
     *
     * @param charset The new encoding value
     */
    public void encoding(String charset) {
    }

    public void endElement() throws SAXException {
        // Flushing first makes an element with no content produce a start event before its end
        // event.
        element();
        String element = m_stack.pop();
        m_ch.endElement(m_uri == null ? "" : m_uri, element, qName(element));

        // Prefix mappings declared by xmlns attributes on this element end after its endElement,
        // in reverse order of nesting.
        for (Iterator<String> i = m_xmlns.pop().keySet().iterator(); i.hasNext();) {
            m_ch.endPrefixMapping(i.next());
        }

        // Closing the root element ends the document, and also the default namespace mapping that
        // startElement opened for it.
        if (m_stack.size() == 0) {
            if (m_uri != null) {
                m_ch.endPrefixMapping(m_prefix == null ? "" : m_prefix);
            }

            m_ch.endDocument();
        }
    }

    /**
     *  Does nothing
     */
    public void flush() {
    }

    /**
     *
     * @param remain Number of elements to leave open
     */
    public void leave(int remain) throws SAXException {
        while (m_stack.size() > remain) {
            endElement();
        }
    }

    public void notation(String name, String publicId, String systemId)
            throws SAXException {

        if (m_dh != null) {
            m_dh.notationDecl(name, publicId, systemId);
        }
    }

    /**
     *
     * @param pop Number of elements to close
     */
    public void pop(int pop) throws SAXException {

        // Stops early when the stack empties, so asking for more pops than open elements is
        // harmless.
        for (int i = 0; i < pop && m_stack.size() > 0; i++) {
            endElement();
        }
    }

    public void processingInstruction(String target, String data)
            throws SAXException {
        element();
        m_ch.processingInstruction(target, data);
    }

    /**
     * Does nothing
     */
    public void indent(boolean lines, int count, char character, String newline) {
    }

    public void namespace(String prefix, String uri) {
        // An empty uri counts as no namespace, and a prefix is kept only when there is a uri.
        m_uri = (uri == null || uri.length() == 0) ? null : uri;

        m_prefix = (prefix == null || prefix.length() == 0 || m_uri == null)
                ? null
                : prefix;

        if (m_nt != null) {
            if (m_uri != null) {
                m_uri = m_nt.internString(m_uri);
            }
            if (m_prefix != null) {
                m_prefix = m_nt.internString(m_prefix);
            }
        }
    }

    public void nametable(XNameTable nt) {
        m_nt = nt;
    }

    /**
     *
     * @return Current element stack size
     */
    public int size() {
        return m_stack.size();
    }

    /**
     * Set DTD declaration. Calls the startDTD and endDTD methods on the LexicalHandler.
     * Ignores the data subset.
     * 
     * @param name The name of the DTD declaration
     * @param publicId The public id of the DTD declaration
     * @param systemId The system id of the DTD declaration
     * @exception SAXException thrown by SAX
     *
     */
    public void dtd(String name, String publicId, String systemId) throws SAXException {
        if (m_lh != null) {
            m_lh.startDTD(qName(name), publicId, systemId);
            m_lh.endDTD();
        }
    }

    public void startElement(String name) throws SAXException {

        // The first element starts the document and opens the mapping for the namespace set by
        // namespace(); the namespace should therefore be set before the root element.
        if (m_stack.size() == 0) {
            m_ch.startDocument();
            if (m_uri != null) {
                m_ch.startPrefixMapping(m_prefix == null ? "" : m_prefix, m_uri);
            }
        }

        // Emits the previous pending start tag before this element becomes the pending one.
        element();
        m_element = true;
        // Attributes are collected here until element() emits the start tag, so attribute() may
        // follow startElement.
        m_attrs = new AttributeSet(m_prefix, m_uri);
        m_stack.push(name);
        m_xmlns.push(new HashMap<String, String>());
    }

    /**
     * uri and localName are ignored; the qName is treated as a plain name with the current
     * namespace applied.
     */
    public void startElement(String uri, String localName, String qName)
            throws SAXException {
        startElement(qName);
    }

    /**
     * Does nothing
     *
     * @param version The new version value
     */
    public void version(String version) {
    }

    private String m_uri = null; // the namespace
    private String m_prefix = null; // namespace prefix to use
    private ContentHandler m_ch;
    private LexicalHandler m_lh = null;
    private DTDHandler m_dh = null;
    private boolean m_element = false;
    private Stack<String> m_stack = new Stack<String>();
    private Stack<Map<String, String>> m_xmlns = new Stack<Map<String, String>>();
    private AttributeSet m_attrs = null;
    private Result m_userResult;

    // Emits the pending element start, with its prefix mappings, if there is one.
    private void element() throws SAXException {
        if (!m_element) {
            return;
        }
        
        // Each mapping is started just before the element that declares it, as SAX expects.
        Map<String, String> m = m_xmlns.peek();
        for (Iterator<Map.Entry<String, String>> i = m.entrySet().iterator(); i.hasNext();) {
        	Map.Entry<String, String> entry = i.next();
        	String p = entry.getKey(); 
            m_ch.startPrefixMapping(p, entry.getValue());
        }

        m_ch.startElement(m_uri == null ? "" : m_uri, m_stack.peek(),
                qName(m_stack.peek()), m_attrs);
        m_element = false;
        m_attrs = null;
    }

    private String qName(String element) {

        // Construct a qName only if there is both a prefix and a NT instance.
        //
        if (m_prefix != null && m_nt != null) {
            String qname = m_prefix + ':' + element;
            return m_nt.internString(qname);
        }

        return element;
    }

    private XNameTable m_nt = null;
}

// EOF XWriter2SAX.java
