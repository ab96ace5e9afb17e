package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.XWriter;
import com.ellefen.xmlconverter.utilities.StrBuilder;
import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;

public class XWriter2XMLStreamWriter implements XWriter {
    private XMLStreamWriter m_writer;
    private int m_depth;
    private String m_version = "1.0";
    private String m_encoding;
    private boolean m_docStarted = false;
    private String m_pendingElement = null;
    private Map<String, String> m_pendingAttrs = null;

    public XWriter2XMLStreamWriter(XMLStreamWriter xmlWriter) {
        m_writer = xmlWriter;
    }

    /**
     * Throws instead of returning; the return type only allows callers to write "throw
     * unimplemented(...)".
     */
    private RuntimeException unimplemented(String method) {
        throw new RuntimeException(Translate.format("conv.MethodNotSupported", method, getClass().getName()));
    }

    public void setUserResult(Result userResult) {
        // ignore
    }

    public Result getUserResult() {
        return null;
    }

    /**
     * The XML declaration is written lazily on first output, so encoding() and version() still
     * take effect if they are called before then.
     */
    private void startDocument() throws XMLStreamException {
        if (m_docStarted)
            return;

        m_docStarted = true;
        if (m_encoding != null)
            m_writer.writeStartDocument(m_encoding, m_version);
        else
            m_writer.writeStartDocument(m_version);
    }

    public void indent(boolean lines, int count, char character, String newline) {
        // ignore
    }

    public void endStream() throws XMLStreamException {
        flushPending();
        if (m_docStarted) {
            m_docStarted = false;
            m_writer.writeEndDocument();
        }
    }

    public void flush() throws XMLStreamException {
        flushPending();
        m_writer.flush();
    }

    public void comment(String text) throws XMLStreamException {
        startDocument();
        flushPending();
        m_writer.writeComment(text);
    }

    public void notation(String name, String publicId, String systemId) {
        throw unimplemented("notation");
    }

    public void attribute(String name, String value) throws XMLStreamException {
        // Fails with a NullPointerException if no start tag is pending. Namespace declarations
        // wait with the attributes, since the writer takes them only once the start tag is open.
        m_pendingAttrs.put(name, value);
    }

    public void namespace(String prefix, String uri) throws XMLStreamException {
        startDocument();
        // The uri becomes the default namespace even when a prefix is given.
        m_writer.setDefaultNamespace(uri);
        if (prefix != null && prefix.length() > 0)
            m_writer.setPrefix(prefix, uri);
    }

    /**
     * Set DTD declaration. Calls writeDTD method on the XMLStreamWriter. The data subset is ignored.
     *
     * <p>
     * The <code>writeDTD()</code> method writes a DOCTYPE declaration and must be the first call before any elements are written
     * else a XMLStreamException is thrown.
     * </p>
     *
     * @param name The name of the DTD declaration
     * @param publicId The public id of the DTD declaration
     * @param systemId The system id of the DTD declaration
     * @exception XMLStreamException thrown by XMLStreamWriter
     *
     */
    public void dtd(String name, String publicId, String systemId) throws XMLStreamException {
        // Only a capacity hint: 11 covers "<!DOCTYPE >", and each id adds its length
        // plus 10 for the keyword, quotes and space.
        int size = name.length() + 11; // "<!DOCTYPE>" + rootElement + whitespace
        if (publicId != null && publicId.length() > 0)
            size += publicId.length() + 10; // 'PUBLIC " "' + whitespace
        if (systemId != null && systemId.length() > 0)
            size += systemId.length() + 10; // 'SYSTEM " "' + whitespace

        StrBuilder sb = new StrBuilder(size);
        sb.append("<!DOCTYPE ");
        sb.append(name);
        if (publicId != null && publicId.length() > 0) {
            sb.append(" PUBLIC \"");
            sb.append(publicId);
            sb.append('"');
        }
        if (systemId != null && systemId.length() > 0) {
            // The SYSTEM keyword is only written when there is no public id, because after PUBLIC
            // the system id follows directly.
            if (publicId == null || publicId.length() == 0) {
                sb.append(" SYSTEM");
            }
            sb.append(" \"");
            sb.append(systemId);
            sb.append('"');
        }
        sb.append('>');
        startDocument();
        m_writer.writeDTD(sb.toString());
    }

    public void startElement(String name) throws XMLStreamException {
        flushPending();
        // The depth counts elements started, including a pending one not yet written, so size()
        // and leave() count it.
        m_depth++;

        m_pendingElement = name;
        // A TreeMap writes attributes sorted by name, and a repeated name keeps only the last
        // value.
        m_pendingAttrs = new java.util.TreeMap<String, String>();
    }

    public void startElement(String uri, String localName, String qName) throws XMLStreamException {
        flushPending();
        m_depth++;

        m_pendingElement = qName;
        m_pendingAttrs = new java.util.TreeMap<String, String>();
    }

    private void flushPending() throws XMLStreamException {
        if (m_pendingElement == null)
            return;

        startDocument();

        m_writer.writeStartElement(m_pendingElement);

        for (Iterator<Map.Entry<String, String>> t = m_pendingAttrs.entrySet().iterator(); t.hasNext();) {
            Map.Entry<String, String> attrEntry = t.next();
            String name = attrEntry.getKey();
            String value = attrEntry.getValue();
            // Matches "xmlns" and "xmlns:p" but not names like "xmlnsfoo", which are ordinary
            // attributes.
            if (name.startsWith("xmlns") && (name.length() == 5 || name.charAt(5) == ':'))
                m_writer.writeNamespace(name.length() == 5 ? null : name.substring(6), value);
            else
                m_writer.writeAttribute(name, value);
        }

        m_pendingElement = null;
        m_pendingAttrs = null;
    }

    public void endElement() throws XMLStreamException {
        flushPending();
        m_writer.writeEndElement();
        m_depth--;
    }

    public int size() {
        return m_depth;
    }

    public void pop(int pop) throws XMLStreamException {
        // Unlike XWriter2SAX.pop, this does not stop at depth 0, so popping too many reaches the
        // writer's writeEndElement.
        while (pop-- > 0)
            endElement();
    }

    public void leave(int remain) throws XMLStreamException {
        while (m_depth > remain)
            endElement();
    }

    public void characters(CharSequence text) throws XMLStreamException {
        flushPending();
        startDocument();
        m_writer.writeCharacters(text.toString());
    }

    public void characters(char[] text, int offset, int length) throws XMLStreamException {
        flushPending();
        startDocument();
        m_writer.writeCharacters(text, offset, length);
    }

    public void processingInstruction(String target, String data) throws XMLStreamException {
        flushPending();
        startDocument();
        m_writer.writeProcessingInstruction(target, data);
    }

    public void encoding(String charset) {
        m_encoding = charset; // see startDocument
    }

    public void version(String version) {
        m_version = version; // see startDocument
    }

    public void bom(boolean bom) {
        throw unimplemented("bom");
    }

    public void nametable(XNameTable nt) {
        // Ignore
    }
}
